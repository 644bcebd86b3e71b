/*
 * Renders small RML scenes through RenderSupport and checks chosen pixels to confirm that
 * Algebraic, KummerSurface, Torus and Blobby shapes appear where expected and that they cast, or
 * do not cast, shadows. Each test builds a scene string, renders it and reads pixels as
 * three-channel int arrays. assertShaded is the shared check that a pixel is both off the
 * background and lit above a brightness floor. The shadow tests compare a pixel of a lone lit
 * sphere with the same pixel once another shape is added, so any difference can only come from the
 * added shape.
 */
package org.bouncycastle.graphics.rt.objects;

import static org.bouncycastle.graphics.rt.RenderSupport.brightness;
import static org.bouncycastle.graphics.rt.RenderSupport.isBackground;
import static org.bouncycastle.graphics.rt.RenderSupport.scene;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.graphics.rt.RenderSupport;
import org.junit.Test;

/**
 * Algebraic, KummerSurface, Torus and Blobby rendered from RML, and their shadows.
 */
public class AlgebraicShapesTest
{
    /**
     * A pixel counts as shaded only if it is off the background and its brightness exceeds 60, so
     * a dark shadowed hit fails just as a miss does.
     */
    static void assertShaded(int[] p)
    {
        assertFalse(isBackground(p));
        assertTrue(brightness(p) > 60);
    }

    @Test
    public void algebraicTakesItsDefaultEquation()
        throws Exception
    {
        RenderSupport image = scene("", "<Matte/><Algebraic color=\"1, 0, 0\"/>");

        assertShaded(image.pixel(17, 11));
        // With colour 1, 0, 0 the shaded pixel must carry no green, which shows the colour
        // attribute reached the shading of the default-equation shape.
        assertTrue(image.pixel(17, 11)[1] == 0);
        assertTrue(isBackground(image.pixel(24, 12)));
    }

    @Test
    public void algebraicEquationAndKummerSurface()
        throws Exception
    {
        // The equation describes a sphere of radius 0.5, small enough that column 20 on row 12
        // misses it while column 17 still hits.
        RenderSupport image = scene("", "<Matte/><Algebraic equation=\"x^{2} + y^{2} + z^{2} = 0.25\"/>");

        assertShaded(image.pixel(17, 11));
        assertTrue(isBackground(image.pixel(20, 12)));

        // the default light at (5, 5, 5) lies inside one of its tubes
        image = scene("", "<PointLight location=\"0, 0, 10\"/><Matte/><KummerSurface/>");

        // Column 10 on row 11 lands on the surface while the pixel near the top edge at column 16
        // stays background.
        assertShaded(image.pixel(10, 11));
        assertTrue(isBackground(image.pixel(16, 1)));
    }

    @Test
    public void torusIsSeenThroughItsHole()
        throws Exception
    {
        RenderSupport image = scene("", "<Matte/><Torus ringRadius=\"1\" pipeRadius=\"0.3\" color=\"0, 1, 0\"/>");

        // The ray through the centre passes through the ring's hole, so the centre shows
        // background even though the ring surrounds it on screen.
        assertTrue(isBackground(image.centre()));
        assertShaded(image.pixel(21, 11));
        assertTrue(isBackground(image.pixel(26, 12)));
    }

    @Test
    public void blobbyReachesBeyondTheUnitCube()
        throws Exception
    {
        // Two balls of radius 1.5 centred at x = -1 and x = 1 reach past the unit cube on both
        // sides; columns 24 and 9 test the outer lobes and the centre tests that a surface also
        // exists between them at threshold 0.5.
        RenderSupport image = scene("", "<Matte/><Blobby threshold=\"0.5\">"
            + "<Metaball center=\"-1, 0, 0\" radius=\"1.5\"/><Metaball center=\"1, 0, 0\" radius=\"1.5\"/></Blobby>");

        assertShaded(image.pixel(24, 11));
        assertShaded(image.pixel(9, 11));
        assertShaded(image.centre());
        assertTrue(isBackground(image.pixel(28, 12)));
    }

    @Test
    public void blobbyOfOneBallSeenFromInsideItsReachIsShaded()
        throws Exception
    {
        // The centre ray must still find and shade the surface of a ball this large, whose field
        // already reaches the ray's starting point.
        RenderSupport image = scene("", "<Matte/><Blobby threshold=\"0.5\"><Metaball radius=\"8\"/></Blobby>");

        assertShaded(image.centre());
    }

    /**
     * A unit sphere lit from x = 3, reused so that pixel (19, 12) of the lone sphere serves as the
     * reference for the shadow comparisons.
     */
    static final String LIT_SPHERE = "<PointLight location=\"3, 0, 0\"/><Matte/><Sphere/>";

    @Test
    public void shapesBeyondTheLightCastNoShadow()
        throws Exception
    {
        int[] lit = scene("", LIT_SPHERE).pixel(19, 12);
        // each lies on the line from the lit point through the light, past the light
        String[] beyond = { "6.4, 0, -0.8\"/></Transform><Torus ringRadius=\"1\" pipeRadius=\"0.3\"/>",
            "5.4, 0, -0.8\"/></Transform><Algebraic/>" };

        // The reference point must be clearly lit, otherwise an unchanged pixel would prove
        // nothing about shadows.
        assertTrue(brightness(lit) > 100);

        // Each entry closes the Translate value and then adds the shape inside the Aggregate; the
        // pixel must match the lone sphere exactly, so the shadow ray must stop at the light
        // rather than reach the shape.
        for (int i = 0; i != beyond.length; i++)
        {
            RenderSupport image = scene("", LIT_SPHERE
                + "<Aggregate><Transform><Translate value=\"" + beyond[i] + "</Aggregate>");

            assertArrayEquals(beyond[i], lit, image.pixel(19, 12));
        }
    }

    @Test
    public void algebraicShadowsThoughABlobbyLiesBeyondTheLight()
        throws Exception
    {
        // A floor made of a huge sphere whose top sits at y = -1, a ball of radius 0.5 raised to y
        // = 1, and a light at y = 3.5 above both.
        String floorAndBall = "<PointLight location=\"0, 3.5, 0\"/><Matte/><Sphere center=\"0, -101, 0\" radius=\"100\"/>"
            + "<Aggregate><Transform><Translate value=\"0, 1, 0\"/></Transform>"
            + "<Algebraic equation=\"x^{2} + y^{2} + z^{2} = 0.25\"/></Aggregate>";
        // This ball spans y = 4..10 at most, entirely above the light at 3.5, so it must not
        // darken the floor; only the Algebraic ball's shadow may appear there.
        String blobby = "<Blobby threshold=\"0.5\"><Metaball center=\"0, 7, 0\" radius=\"3\"/></Blobby>";
        String camera = "<Camera><Perspective fov=\"50\"/><LookAt eye=\"0, 4, 12\" reference=\"0, 0, 0\" up=\"0, 1, 0\"/></Camera>";

        RenderSupport image = RenderSupport.render("<Scene width=\"32\" height=\"24\">" + camera + floorAndBall + blobby + "</Scene>");

        // the ball's shadow on the floor, and the lit floor in front of it
        assertArrayEquals(new int[] { 0, 0, 0 }, image.pixel(16, 14));
        assertShaded(image.pixel(16, 20));
    }

    @Test
    public void blobbySeenFromInsideABallLookingAwayFromItsCentre()
        throws Exception
    {
        // The eye and the light both sit at (0, 2, 0), inside the ball of radius 3 at the origin,
        // looking along +x toward the second ball at (1.8, 2, 0).
        RenderSupport image = RenderSupport.render("<Scene width=\"32\" height=\"24\"><Camera><Perspective fov=\"60\"/>"
            + "<LookAt eye=\"0, 2, 0\" reference=\"3, 2, 0\" up=\"0, 1, 0\"/></Camera><Background color=\"0.1, 0.1, 0.3\"/>"
            + "<PointLight location=\"0, 2, 0\"/><Matte/><Blobby threshold=\"0.5\"><Metaball radius=\"3\"/>"
            + "<Metaball center=\"1.8, 2, 0\" radius=\"1.5\"/></Blobby></Scene>");

        // rays above the horizon head away from the big ball's centre: its outline runs on there
        assertShaded(image.pixel(4, 12));
        assertShaded(image.pixel(5, 11));
    }

    @Test
    public void blobbyCastsAShadow()
        throws Exception
    {
        int[] lit = scene("", LIT_SPHERE).pixel(19, 12);
        RenderSupport image = scene("", LIT_SPHERE
            + "<Blobby threshold=\"0.5\"><Metaball center=\"2, 0, 0\" radius=\"1\"/></Blobby>");

        // The blobby ball at (2, 0, 0) of radius 1 lies between the sphere and the light at (3, 0,
        // 0), so the reference pixel must fall below half its lit brightness.
        assertTrue(brightness(image.pixel(19, 12)) < brightness(lit) / 2);
    }
}

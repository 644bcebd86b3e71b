/*
 * Renders small scenes through view, which wraps a body in a 32x24 Scene with the given
 * attributes, camera and a fixed background colour, to check camera projections, twist and motion,
 * named cameras and backgrounds, supersampling, jittering, Gaussian filtering and renderer
 * selection by class name. Several pictures use FLAT, a full white ambient term, so that a fully
 * covered red pixel has red exactly 255, which partlyCovered relies on to count edge pixels mixing
 * object and background. The perturbation test calls Util.generatePerturbationVector directly, and
 * the renderer test also expects an IOException with a fixed message for an unknown class.
 */
package org.bouncycastle.graphics.rt.viewers;

import static org.bouncycastle.graphics.rt.RenderSupport.isBackground;
import static org.bouncycastle.graphics.rt.RenderSupport.render;
import static org.bouncycastle.graphics.rt.RenderSupport.scene;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.RenderSupport;
import org.bouncycastle.graphics.rt.util.Util;
import org.junit.Test;

/**
 * Cameras, backgrounds and the Scene's render options.
 */
public class CameraTest
{
    static final String LIGHT = "<PointLight location=\"0, 0, 10\"/><Matte/>";
    /**
     * PAIR puts a red sphere left and a green one right of the origin, so their places on screen
     * show how a camera moved or turned.
     */
    static final String PAIR = LIGHT + "<Sphere center=\"-1.5, 0, 0\" radius=\"0.6\" color=\"1, 0, 0\"/>"
        + "<Sphere center=\"1.5, 0, 0\" radius=\"0.6\" color=\"0, 1, 0\"/>";

    static RenderSupport view(String scene, String camera, String body)
        throws Exception
    {
        // scene is raw attribute text inserted into the Scene tag, such as supersampling="4x4";
        // camera and body are inserted as given.
        return render("<Scene width=\"32\" height=\"24\" " + scene + ">" + camera
            + "<Background color=\"0.1, 0.1, 0.3\"/>" + body + "</Scene>");
    }

    static String camera(String tags)
    {
        return "<Camera>" + tags + "</Camera>";
    }

    static final String LOOK = "<LookAt eye=\"0, 0, 6\" reference=\"0, 0, 0\" up=\"0, 1, 0\"/>";

    static final String FLAT = "<Ambient ambient=\"1, 1, 1\"/>";

    /**
     * the number of pixels that are neither background nor the full red of a FLAT red object.
     */
    static int partlyCovered(RenderSupport image)
    {
        int count = 0;

        for (int y = 0; y != image.h; y++)
        {
            for (int x = 0; x != image.w; x++)
            {
                int[] p = image.pixel(x, y);

                // Counts pixels off the background whose red is not the full 255, that is blends
                // of sphere and background or darker samples.
                if (!isBackground(p) && p[0] != 255)
                {
                    count++;
                }
            }
        }

        return count;
    }

    @Test
    public void perspectiveAndLookAtPlaceTheScene()
        throws Exception
    {
        RenderSupport image = view("", camera("<Perspective fov=\"45\"/>"
            + "<LookAt eye=\"3, 0, 6\" reference=\"3, 0, 0\" up=\"0, 1, 0\"/>"), PAIR);

        // the camera moved right by 3, so the green sphere sits left of centre, the red one is out
        assertTrue(image.pixel(8, 11)[1] > 100);
        assertTrue(isBackground(image.pixel(2, 11)));
    }

    @Test
    public void orthoKeepsSizeWithDistance()
        throws Exception
    {
        String ortho = camera("<Ortho left=\"-2\" right=\"2\" bottom=\"-1.5\" top=\"1.5\"/>" + LOOK);
        RenderSupport near = view("", ortho, LIGHT + "<Sphere color=\"1, 0, 0\"/>");
        RenderSupport far = view("", ortho, LIGHT + "<Sphere center=\"0, 0, -40\" color=\"1, 0, 0\"/>");

        // x spans -2.67..2.67 across 32 pixels: the unit sphere reaches column 21 at any depth
        assertFalse(isBackground(near.pixel(21, 12)));
        assertFalse(isBackground(far.pixel(21, 12)));
        assertTrue(isBackground(far.pixel(23, 12)));
    }

    @Test
    public void orthoIsCentredOnItsWindow()
        throws Exception
    {
        String sphere = FLAT + "<Sphere center=\"%s\" color=\"1, 0, 0\"/>";
        RenderSupport offCentre = view("", camera("<Ortho left=\"0\" right=\"4\" bottom=\"-0.5\" top=\"2.5\"/>"
            + LOOK), String.format(sphere, "0, 0, 0"));
        RenderSupport centred = view("", camera("<Ortho left=\"-2\" right=\"2\" bottom=\"-1.5\" top=\"1.5\"/>"
            + LOOK), String.format(sphere, "-2, -1, 0"));

        // a window moved by (2, 1) shows what a centred one shows of the scene moved by (-2, -1)
        assertFalse(isBackground(offCentre.pixel(3, 17)));
        // Every pixel must match, not only the sampled one, so the window offset must amount to a
        // pure shift of the scene.
        assertArrayEquals(centred.rgb, offCentre.rgb);
    }

    @Test
    public void depthOfFieldBlursOffTheFocalDistance()
        throws Exception
    {
        // one sphere at the focal distance, one 4 further
        String body = FLAT + "<Sphere center=\"0, 0, -4\" radius=\"1.5\" color=\"1, 0, 0\"/>"
            + "<Sphere center=\"-2, 0, 0\" radius=\"0.8\" color=\"1, 0, 0\"/>";
        // fStop 0 gives sharp edges everywhere; with fStop 0.5 the far sphere spreads up into (16,
        // 7) while the focused one stays clear of (8, 7), and more than ten extra mixed pixels
        // appear.
        RenderSupport pinhole = view("supersampling=\"4x4\"", camera(
            "<DepthOfField fStop=\"0\" focalLength=\"2\" focalDistance=\"6\"/>" + LOOK), body);
        RenderSupport lens = view("supersampling=\"4x4\"", camera(
            "<DepthOfField fStop=\"0.5\" focalLength=\"2\" focalDistance=\"6\"/>" + LOOK), body);

        assertTrue(isBackground(pinhole.pixel(16, 7)));
        assertFalse(isBackground(lens.pixel(16, 7)));
        assertTrue(isBackground(lens.pixel(8, 7)));
        assertTrue(partlyCovered(lens) > partlyCovered(pinhole) + 10);
    }

    @Test
    public void twistRollsThePicture()
        throws Exception
    {
        // Twist placed before and after LookAt must give the same picture, so its place among the
        // camera tags does not matter.
        String[] orders = { "<Perspective fov=\"45\"/><Twist angle=\"90\"/>" + LOOK,
            "<Perspective fov=\"45\"/>" + LOOK + "<Twist angle=\"90\"/>" };
        RenderSupport first = null;

        for (int i = 0; i != orders.length; i++)
        {
            RenderSupport image = view("", camera(orders[i]), PAIR);

            // the pair stands one above the other, centred, and the camera has not moved
            assertTrue(isBackground(image.pixel(9, 11)));
            assertTrue(isBackground(image.pixel(22, 11)));
            assertFalse(isBackground(image.pixel(16, 4)));
            assertFalse(isBackground(image.pixel(16, 19)));
            // first is null on the first pass, so the comparison starts with the second ordering.
            if (first != null)
            {
                assertArrayEquals(first.rgb, image.rgb);
            }
            first = image;
        }
    }

    @Test
    public void changingCameraMovesOverTheSamples()
        throws Exception
    {
        // The second camera is moved 2 to the right; the named ChangingCamera is selected by the
        // Scene's camera attribute and its positions are spread over the 4x4 samples.
        String cameras = "<ChangingCamera name=\"moving\">"
            + camera("<Perspective fov=\"45\"/>" + LOOK)
            + camera("<Perspective fov=\"45\"/><LookAt eye=\"2, 0, 6\" reference=\"2, 0, 0\" up=\"0, 1, 0\"/>")
            + "</ChangingCamera>";
        RenderSupport image = view("camera=\"moving\" supersampling=\"4x4\"", cameras,
            FLAT + "<Sphere radius=\"0.5\" color=\"1, 0, 0\"/>");

        // the sphere is smeared from the centre to about ten pixels left of it
        assertFalse(isBackground(image.pixel(16, 11)));
        assertFalse(isBackground(image.pixel(8, 11)));
        // Red below 255 at the centre shows that only some of the samples there saw the sphere.
        assertTrue(image.pixel(16, 11)[0] < 255);
        assertTrue(isBackground(image.pixel(3, 11)));
    }

    @Test
    public void backgroundColourFillsTheRest()
        throws Exception
    {
        // With no camera or objects only the background shows; 0.5 becomes 127, as in the ambient
        // test.
        RenderSupport image = render("<Scene width=\"32\" height=\"24\"><Background color=\"1, 0.5, 0\"/></Scene>");

        assertArrayEquals(new int[] { 255, 127, 0 }, image.pixel(0, 0));
        assertArrayEquals(new int[] { 255, 127, 0 }, image.pixel(31, 23));
    }

    @Test
    public void namedCameraAndBackgroundAreUsed()
        throws Exception
    {
        // The Scene names camera main and background sky, so the camera at z = -6 and the unnamed
        // green Background must be ignored: the corner is pure blue and the centre sees the red
        // sphere.
        RenderSupport image = render("<Scene width=\"32\" height=\"24\" camera=\"main\" background=\"sky\">"
            + "<Camera name=\"other\"><Perspective fov=\"45\"/><LookAt eye=\"0, 0, -6\" reference=\"0, 0, 0\" up=\"0, 1, 0\"/></Camera>"
            + "<Camera name=\"main\"><Perspective fov=\"45\"/>" + LOOK + "</Camera>"
            + "<Background color=\"0, 1, 0\"/><Background name=\"sky\" color=\"0, 0, 1\"/>"
            + LIGHT + "<Sphere color=\"1, 0, 0\"/></Scene>");

        assertTrue(image.centre()[0] > 200);
        assertArrayEquals(new int[] { 0, 0, 255 }, image.pixel(0, 0));
    }

    @Test
    public void supersamplingSmoothsEdgesAndJitteringVariesThem()
        throws Exception
    {
        String body = FLAT + "<Sphere color=\"1, 0, 0\"/>";
        RenderSupport plain = scene("", body);
        RenderSupport grid = scene("supersampling=\"2x2\" jittering=\"false\"", body);
        RenderSupport jittered = scene("supersampling=\"2x2\"", body);

        // One sample per pixel gives only full red or background; a 2x2 grid mixes edge pixels,
        // and jittering moves the samples so the images differ.
        assertEquals(0, partlyCovered(plain));
        assertTrue(partlyCovered(grid) > 8);
        assertFalse(Arrays.equals(grid.rgb, jittered.rgb));
    }

    @Test
    public void everySquareMaskGivesASymmetricPicture()
        throws Exception
    {
        String body = FLAT + "<Sphere radius=\"1.1\" color=\"1, 0, 0\"/>";

        // Each mask from 2x2 to 4x4 without jitter must give a picture equal to its left-right
        // mirror, column x against column w - 1 - x.
        for (int n = 2; n <= 4; n++)
        {
            RenderSupport image = scene("supersampling=\"" + n + "x" + n + "\" jittering=\"false\"", body);

            for (int y = 0; y != image.h; y++)
            {
                for (int x = 0; x != image.w; x++)
                {
                    assertArrayEquals(n + "x" + n + " at " + x + "," + y, image.pixel(x, y), image.pixel(image.w - 1 - x, y));
                }
            }
        }
    }

    @Test
    public void gaussianBlursEdgesButKeepsAFlatBackground()
        throws Exception
    {
        // An empty scene must stay all background under the Gaussian filter; with the sphere it
        // must add more than eight mixed edge pixels.
        RenderSupport flat = scene("gaussian=\"true\"", "");

        for (int y = 0; y != flat.h; y++)
        {
            for (int x = 0; x != flat.w; x++)
            {
                assertTrue(x + "," + y, isBackground(flat.pixel(x, y)));
            }
        }

        String body = FLAT + "<Sphere color=\"1, 0, 0\"/>";

        assertTrue(partlyCovered(scene("gaussian=\"true\"", body)) > partlyCovered(scene("", body)) + 8);
    }

    @Test
    public void perturbationVectorIsPerpendicularToTheNormal()
    {
        // n = (0, 0.6, 0.8) is a unit normal; the result must be perpendicular to it with squared
        // length 0.5^2 + 0.7^2 = 0.74.
        Vector3f n = new Vector3f(0, 0.6f, 0.8f);
        Vector3f target = new Vector3f();

        Util.generatePerturbationVector(n, 0.5f, 0.7f, target);

        assertEquals(0, n.dot(target), 1e-6);
        assertEquals(0.5f * 0.5f + 0.7f * 0.7f, target.dot(target), 1e-6);
    }

    @Test
    public void rendererIsChosenByClassName()
        throws Exception
    {
        // The fully qualified class name selects the renderer, and the picture must still show the
        // red sphere at the centre.
        RenderSupport image = view("renderer=\"org.bouncycastle.graphics.rt.renderers.StdRenderer\"",
            camera("<Perspective fov=\"45\"/>" + LOOK), LIGHT + "<Sphere color=\"1, 0, 0\"/>");

        assertTrue(image.centre()[0] > 200);

        try
        {
            // An unknown renderer name must fail as an IOException with this exact message; fail()
            // catches the case where no exception is thrown.
            view("renderer=\"NoSuchRenderer\"", "", "");
            fail();
        }
        catch (IOException e)
        {
            assertEquals("Can't find requested renderer NoSuchRenderer", e.getMessage());
        }
    }
}

/*
 * Renders the basic shapes, CSG combinations, triangle strips, bicubic patches, bounding boxes and
 * aggregate transforms from RML and checks chosen pixels; for Patch and Cone it also intersects
 * single rays directly and compares the hit distance with a hand-computed value. Most scene tests
 * go through RenderSupport.scene with LIGHT prepended, so shapes are lit from +z. The direct tests
 * build the shape with read, set up a ray from Ray.getInstance and read ray.hit.t after
 * isIntersected returns true. The helpers net and aggregate assemble repeated RML fragments so one
 * control net or transform can be reused across tests.
 */
package org.bouncycastle.graphics.rt.objects;

import static org.bouncycastle.graphics.rt.RenderSupport.brightness;
import static org.bouncycastle.graphics.rt.RenderSupport.isBackground;
import static org.bouncycastle.graphics.rt.RenderSupport.render;
import static org.bouncycastle.graphics.rt.RenderSupport.scene;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.RenderSupport;
import org.bouncycastle.graphics.rt.Traceable;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.junit.Test;

/**
 * The shapes rendered from RML, and the faults found in them.
 */
public class ShapesTest
{
    /**
     * A point light on the +z axis followed by a Matte shader, prepended to most scenes so the
     * shapes after it are shaded and lit from the front.
     */
    static final String LIGHT = "<PointLight location=\"0, 0, 10\"/><Matte/>";

    /**
     * Same check as the shaded test elsewhere but carrying a label, so a failure inside a loop
     * names the shape or pixel that failed.
     */
    static void assertShaded(String what, int[] p)
    {
        assertFalse(what, isBackground(p));
        assertTrue(what, brightness(p) > 60);
    }

    static Traceable read(String rml)
        throws Exception
    {
        // Parses one RML element without rendering and casts it to Traceable so a test can call
        // isIntersected on it directly; callers cast further to the concrete shape.
        return (Traceable)new RMLReader(new StringReader(rml)).readObject();
    }

    @Test
    public void eachShapeIsShadedWhereItIs()
        throws Exception
    {
        // Each shape is sized to cover (17, 14) and to stop short of column 24 on row 12, so one
        // pair of pixels checks them all.
        String[] shapes = {
            "<Sphere/>",
            "<Box vertex1=\"-1, -1, -1\" vertex2=\"1, 1, 1\"/>",
            "<Cone top=\"0, 1, 0\" base=\"0, -1, 0\" baseRadius=\"1\"/>",
            "<Cylinder top=\"0, 1, 0\" base=\"0, -1, 0\" radius=\"1\"/>",
            "<Polygon><Vertices>-1 -1 0, 1 -1 0, 1 1 0, -1 1 0</Vertices></Polygon>",
            "<TriangleStrip><Vertices>-1 -1 0, 1 -1 0, -1 1 0, 1 1 0</Vertices></TriangleStrip>",
            "<SuperQuadric vertex1=\"-1, -1, -1\" vertex2=\"1, 1, 1\" order=\"3\"/>",
            "<PunchedSphere xHole=\"0.2\" yHole=\"0.2\" zHole=\"0.2\"/>",
            "<BoundingBox vertex1=\"-1, -1, -1\" vertex2=\"1, 1, 1\"><Sphere/></BoundingBox>"
        };

        for (int i = 0; i != shapes.length; i++)
        {
            RenderSupport image = scene("", LIGHT + shapes[i]);

            assertShaded(shapes[i], image.pixel(17, 14));
            assertTrue(shapes[i], isBackground(image.pixel(24, 12)));
        }
    }

    @Test
    public void csgOperations()
        throws Exception
    {
        String operands = "<Sphere center=\"-0.5, 0, 0\"/><Sphere center=\"0.5, 0, 0\"/></Csg>";
        // The closing Csg tag is carried by operands, so each scene string is just the opening tag
        // with its operation plus the shared pair.
        RenderSupport union = scene("", LIGHT + "<Csg operation=\"union\">" + operands);
        RenderSupport intersect = scene("", LIGHT + "<Csg operation=\"intersect\">" + operands);
        RenderSupport subtract = scene("", LIGHT + "<Csg operation=\"subtract\">" + operands);

        // the two spheres span -1.5..1.5; their overlap -0.5..0.5; the left one less the right
        // one keeps -1.5..-0.5 and a hollow in its right side
        assertShaded("union", union.pixel(10, 12));
        assertShaded("union", union.pixel(22, 12));
        assertTrue(isBackground(intersect.pixel(10, 12)));
        assertShaded("intersect", intersect.pixel(16, 12));
        assertShaded("subtract", subtract.pixel(10, 12));
        assertTrue(isBackground(subtract.pixel(22, 12)));
    }

    @Test
    public void triangleStripTakesColorsAndNormals()
        throws Exception
    {
        // Four vertices in strip order make two triangles covering the square -1..1; red on the
        // lower pair and blue on the upper pair means row 8 must be bluer and row 16 redder.
        String vertices = "<Vertices>-1 -1 0, 1 -1 0, -1 1 0, 1 1 0</Vertices>";
        RenderSupport coloured = scene("", LIGHT + "<TriangleStrip>" + vertices
            + "<Colors>1 0 0, 1 0 0, 0 0 1, 0 0 1</Colors></TriangleStrip>");

        assertTrue(coloured.pixel(16, 8)[2] > coloured.pixel(16, 8)[0]);
        assertTrue(coloured.pixel(16, 16)[0] > coloured.pixel(16, 16)[2]);

        // normals turned right on the right-hand vertices darken that side only
        RenderSupport flat = scene("", LIGHT + "<TriangleStrip>" + vertices + "</TriangleStrip>");
        RenderSupport tilted = scene("", LIGHT + "<TriangleStrip smooth=\"true\">" + vertices
            + "<Normals>0 0 1, 1 0 1, 0 0 1, 1 0 1</Normals></TriangleStrip>");

        // The left-hand vertices keep normals facing +z, so that side stays within 20 brightness
        // units of the flat strip.
        assertEquals(brightness(flat.pixel(11, 12)), brightness(tilted.pixel(11, 12)), 20);
        assertTrue(brightness(tilted.pixel(20, 12)) < brightness(flat.pixel(20, 12)) - 30);
    }

    /**
     * A 4x4 control net over -1.5..1.5 in x and y with the four inner points raised to z = 2; the
     * basis name is substituted so one net serves every basis.
     */
    static String net(String basis)
    {
        return "<Patch basis=\"" + basis + "\">"
            + "<XGeometry>-1.5 -0.5 0.5 1.5, -1.5 -0.5 0.5 1.5, -1.5 -0.5 0.5 1.5, -1.5 -0.5 0.5 1.5</XGeometry>"
            + "<YGeometry>-1.5 -1.5 -1.5 -1.5, -0.5 -0.5 -0.5 -0.5, 0.5 0.5 0.5 0.5, 1.5 1.5 1.5 1.5</YGeometry>"
            + "<ZGeometry>0 0 0 0, 0 2 2 0, 0 2 2 0, 0 0 0 0</ZGeometry></Patch>";
    }

    @Test
    public void patchOfEachBasis()
        throws Exception
    {
        // seen from above, the Bezier surface spans the net, the others only its middle
        RenderSupport bezier = scene("", LIGHT + net("Bezier"));
        RenderSupport bspline = scene("", LIGHT + net("B-Spline"));
        RenderSupport cardinal = scene("", LIGHT + net("Cardinal"));

        assertShaded("Bezier", bezier.pixel(16, 12));
        assertShaded("Bezier", bezier.pixel(21, 12));
        assertShaded("B-Spline", bspline.pixel(16, 12));
        assertTrue(isBackground(bspline.pixel(21, 12)));
        assertShaded("Cardinal", cardinal.pixel(16, 12));
        assertTrue(isBackground(cardinal.pixel(21, 12)));
    }

    @Test
    public void bSplinePatchIsHitAtItsHeight()
        throws Exception
    {
        // Built straight from RML so the ray test runs without a camera or shading.
        Patch patch = (Patch)read(net("B-Spline"));
        Ray ray = Ray.getInstance();

        // just off the axis, where the ray's planes are defined
        ray.org.set(0.01f, 0.02f, 10);
        ray.dir.set(0, 0, -1);

        assertTrue(patch.isIntersected(ray));
        // the middle weights are 1/48, 23/48, 23/48, 1/48 each way: z = 2 (46/48)^2
        assertEquals(10 - 2 * (46f / 48) * (46f / 48), ray.hit.t, 0.01);
    }

    @Test
    public void patchMovesWithItsAggregate()
        throws Exception
    {
        // Moving the Bezier patch one unit right must move its whole hit area: a grid over columns
        // 15..24 and rows 6..18 stays shaded while column 8 at the left becomes background.
        RenderSupport image = scene("", LIGHT + "<Aggregate><Transform><Translate value=\"1, 0, 0\"/></Transform>"
            + net("Bezier") + "</Aggregate>");

        for (int x = 15; x <= 26; x += 3)
        {
            for (int y = 6; y <= 18; y += 3)
            {
                assertShaded(x + "," + y, image.pixel(x, y));
            }
        }
        assertTrue(isBackground(image.pixel(8, 12)));
    }

    @Test
    public void patchSplitAlongZFindsEveryHit()
        throws Exception
    {
        // The eye at y = -6 looks along +y with z up, so the net stands in the x-z plane with its
        // middle bulging toward the camera at y = -1; every pixel in the block of columns 6..18
        // and rows 6..17 must be hit.
        RenderSupport image = render("<Scene width=\"32\" height=\"24\">"
            + "<Camera><Perspective fov=\"45\"/><LookAt eye=\"0.7, -6, 0\" reference=\"0.7, 0, 0\" up=\"0, 0, 1\"/></Camera>"
            + "<Background color=\"0.1, 0.1, 0.3\"/><PointLight location=\"0, -10, 0\"/><Matte/><Patch>"
            + "<XGeometry>-1.5 -0.5 0.5 1.5, -1.5 -0.5 0.5 1.5, -1.5 -0.5 0.5 1.5, -1.5 -0.5 0.5 1.5</XGeometry>"
            + "<YGeometry>0 0 0 0, 0 -1 -1 0, 0 -1 -1 0, 0 0 0 0</YGeometry>"
            + "<ZGeometry>-1.5 -1.5 -1.5 -1.5, -0.5 -0.5 -0.5 -0.5, 0.5 0.5 0.5 0.5, 1.5 1.5 1.5 1.5</ZGeometry>"
            + "</Patch></Scene>");

        for (int x = 6; x <= 18; x++)
        {
            for (int y = 6; y <= 17; y++)
            {
                assertShaded(x + "," + y, image.pixel(x, y));
            }
        }
    }

    @Test
    public void spheresAreSeenAndShadowFromInside()
        throws Exception
    {
        // Both shells have radius 20, so the light at z = 30 lies outside them.
        String[] shells = { "<Sphere radius=\"20\"/>", "<PunchedSphere radius=\"20\"/>" };

        for (int i = 0; i != shells.length; i++)
        {
            // the camera inside sees the wall; a small sphere inside is shadowed by the shell
            RenderSupport inside = scene("", "<PointLight location=\"0, 0, 30\"/><Matte/>" + shells[i]
                + "<Sphere radius=\"0.5\"/>");

            assertFalse(shells[i], isBackground(inside.pixel(2, 2)));
            // Zero brightness at the centre means the small sphere's shadow ray toward the light
            // is blocked by the shell.
            assertEquals(shells[i], 0, brightness(inside.centre()));
        }
    }

    @Test
    public void boundingBoxMovesWithItsAggregate()
        throws Exception
    {
        // The box and its sphere both move to x = 2, so the hit appears at column 26 and the
        // centre, where they stood before moving, is empty.
        RenderSupport image = scene("", LIGHT + "<Aggregate><Transform><Translate value=\"2, 0, 0\"/></Transform>"
            + "<BoundingBox vertex1=\"-0.6, -0.6, -0.6\" vertex2=\"0.6, 0.6, 0.6\"><Sphere radius=\"0.6\"/></BoundingBox></Aggregate>");

        assertShaded("moved", image.pixel(26, 11));
        assertTrue(isBackground(image.centre()));
    }

    @Test
    public void boundingBoxBeyondTheLightCastsNoShadow()
        throws Exception
    {
        // The box around the sphere at (5.5, 0, -0.8) lies beyond the light at (3, 0, 0); the lit
        // pixel must be identical with or without it.
        String lit = "<PointLight location=\"3, 0, 0\"/><Matte/><Sphere/>";
        int[] alone = scene("", lit).pixel(19, 12);
        RenderSupport image = scene("", lit + "<BoundingBox vertex1=\"4.5, -1, -1.8\" vertex2=\"6.5, 1, 0.2\">"
            + "<Sphere center=\"5.5, 0, -0.8\"/></BoundingBox>");

        assertTrue(brightness(alone) > 100);
        assertArrayEquals(alone, image.pixel(19, 12));
    }

    @Test
    public void coneHitParallelToItsSide()
        throws Exception
    {
        Cone cone = (Cone)read("<Cone/>");
        Ray ray = Ray.getInstance();

        // the default cone has its apex at the origin and opens along +y; this ray runs parallel
        // to its side x = y and meets it at (-0.25, 0.25, 0)
        ray.org.set(-0.5f, 0, 0);
        ray.dir.set((float)Math.sqrt(0.5), (float)Math.sqrt(0.5), 0);

        assertTrue(cone.isIntersected(ray));
        // The hit distance is the length from (-0.5, 0, 0) to (-0.25, 0.25, 0): sqrt(0.0625 +
        // 0.0625) = 0.25 * sqrt(2).
        assertEquals(0.25 * Math.sqrt(2), ray.hit.t, 1e-5);
    }

    static String aggregate(String transform, String body)
    {
        // Wraps a body in an Aggregate whose Transform holds the given tags; passing one call's
        // result as another's body gives nested aggregates.
        return "<Aggregate><Transform>" + transform + "</Transform>" + body + "</Aggregate>";
    }

    @Test
    public void aggregateTransformsAndNesting()
        throws Exception
    {
        // Scaling x by 2 and y by 0.5 stretches the unit sphere sideways, so column 23 is reached
        // while (16, 7), above the squashed top, is empty.
        RenderSupport scaled = scene("", LIGHT + aggregate("<Scale value=\"2, 0.5, 1\"/>", "<Sphere/>"));
        // Turning the thin box 45 degrees about z puts a corner straight up at column 16 and
        // leaves column 19 on that row empty.
        RenderSupport turned = scene("", LIGHT + aggregate("<Rotate axis=\"0, 0, 1\" angle=\"45\"/>",
            "<Box vertex1=\"-0.7, -0.7, 0\" vertex2=\"0.7, 0.7, 0.1\"/>"));
        // The rows put a translation of 2 in x in the last column, the same move as a Translate of
        // 2, 0, 0.
        RenderSupport moved = scene("", LIGHT + aggregate("<Matrix>1 0 0 2, 0 1 0 0, 0 0 1 0, 0 0 0 1</Matrix>",
            "<Sphere radius=\"0.5\"/>"));
        // the inner scale acts first, then the outer move: the sphere ends at (2, 1, 0)
        RenderSupport nested = scene("", LIGHT + aggregate("<Translate value=\"2, 0, 0\"/>",
            aggregate("<Scale value=\"0.5, 0.5, 0.5\"/>", "<Sphere center=\"0, 2, 0\"/>")));

        assertShaded("scaled", scaled.pixel(23, 11));
        assertTrue(isBackground(scaled.pixel(16, 7)));
        assertShaded("turned", turned.pixel(16, 8));
        assertTrue(isBackground(turned.pixel(19, 8)));
        assertShaded("moved", moved.pixel(25, 11));
        assertTrue(isBackground(moved.centre()));
        assertShaded("nested", nested.pixel(25, 7));
        assertTrue(isBackground(nested.pixel(21, 7)));
    }
}

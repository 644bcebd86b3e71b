/*
 * Renders scenes with each kind of light and shader and checks pixel colours, channel balances and
 * whole-image differences, plus direct checks of Tile lookups. A @BeforeClass step writes one 8x8
 * tile picture twice, as a PNG and as raw RGB bytes after a text header, into the support temp
 * directory. The static fields png and pix hold those files for the tiled and bump-mapped tests.
 * colours collects the distinct non-background pixels and hasPixel searches for a strongly
 * single-channel pixel, so most tests assert on patterns rather than exact values.
 */
package org.bouncycastle.graphics.rt.shaders;

import static org.bouncycastle.graphics.rt.RenderSupport.brightness;
import static org.bouncycastle.graphics.rt.RenderSupport.isBackground;
import static org.bouncycastle.graphics.rt.RenderSupport.scene;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.RenderSupport;
import org.bouncycastle.graphics.rt.Tile;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lights and shaders rendered from RML.
 */
public class LightsAndShadersTest
{
    /**
     * Set once by writeTiles before any test runs and read by the scenes that refer to a tile
     * image by path.
     */
    static File png, pix;

    /**
     * an 8x8 tile: yellow and blue quarters with a red 2x2 corner at the top left.
     */
    static BufferedImage tileImage()
    {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);

        for (int y = 0; y != 8; y++)
        {
            for (int x = 0; x != 8; x++)
            {
                // The parity of x / 4 + y / 4 alternates over the four 4x4 quarters: top-left and
                // bottom-right are yellow, the other two blue.
                int rgb = ((x / 4 + y / 4) % 2 == 0) ? 0xffff00 : 0x0000ff;

                // The red corner overrides the top-left yellow quarter wherever x and y are both
                // below 2.
                image.setRGB(x, y, (x < 2 && y < 2) ? 0xff0000 : rgb);
            }
        }

        return image;
    }

    @BeforeClass
    public static void writeTiles()
        throws IOException
    {
        File dir = RenderSupport.tempDir();
        BufferedImage image = tileImage();

        png = new File(dir, "tile.png");
        ImageIO.write(image, "png", png);
        // deleteOnExit removes the files only when the JVM ends, so they stay in place for every
        // test in the class.
        png.deleteOnExit();

        pix = new File(dir, "tile.pix");
        pix.deleteOnExit();

        FileOutputStream out = new FileOutputStream(pix);

        // The header comes first; the bytes that follow are three per pixel, red, green and blue,
        // in row order.
        out.write("RGB\n8 8 8 8 8\n".getBytes("US-ASCII"));
        for (int y = 0; y != 8; y++)
        {
            for (int x = 0; x != 8; x++)
            {
                int rgb = image.getRGB(x, y);

                // Shifting the packed int and casting to byte keeps the low eight bits, which is
                // one channel each time.
                out.write(new byte[] { (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb });
            }
        }
        out.close();
    }

    static Set<String> colours(RenderSupport image)
    {
        // Arrays.toString gives each colour a string key, so identical colours collapse into one
        // set entry.
        Set<String> set = new HashSet<String>();

        for (int y = 0; y != image.h; y++)
        {
            for (int x = 0; x != image.w; x++)
            {
                if (!isBackground(image.pixel(x, y)))
                {
                    set.add(Arrays.toString(image.pixel(x, y)));
                }
            }
        }

        return set;
    }

    /**
     * whether a pixel left of column maxX has the given channel above both others by margin.
     */
    static boolean hasPixel(RenderSupport image, int channel, int margin, int maxX)
    {
        for (int y = 0; y != image.h; y++)
        {
            for (int x = 0; x != maxX; x++)
            {
                int[] p = image.pixel(x, y);

                // (channel + 1) % 3 and (channel + 2) % 3 name the other two channels; for channel
                // 1 these are 2 and 0.
                if (p[channel] > p[(channel + 1) % 3] + margin && p[channel] > p[(channel + 2) % 3] + margin)
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Test
    public void pointLightShadesAndCastsShadows()
        throws Exception
    {
        // The sphere hovers between the light at y = 6 and a thin slab at y = -1.5..-1, so its top
        // at row 4 must be far brighter than row 9, and the slab under it darker than half the
        // slab at column 4.
        RenderSupport image = scene("", "<PointLight location=\"0, 6, 0\"/><Matte/>"
            + "<Sphere center=\"0, 1, 0\" radius=\"0.7\"/><Box vertex1=\"-4, -1.5, -4\" vertex2=\"4, -1, 4\"/>");

        assertTrue(brightness(image.pixel(16, 4)) > brightness(image.pixel(16, 9)) + 100);
        assertTrue(brightness(image.pixel(16, 16)) < brightness(image.pixel(4, 16)) / 2);
    }

    @Test
    public void directionalLightIsASpot()
        throws Exception
    {
        // A 10-degree cone along -z must light the centre of the slab brightly and leave column 28
        // fully black.
        RenderSupport image = scene("", "<DirectionalLight location=\"0, 0, 10\" direction=\"0, 0, -1\" angle=\"10\"/>"
            + "<Matte/><Box vertex1=\"-4, -4, -1\" vertex2=\"4, 4, 0\"/>");

        assertTrue(brightness(image.centre()) > 500);
        assertArrayEquals(new int[3], image.pixel(28, 12));
    }

    @Test
    public void distantLightShinesAlongItsDirection()
        throws Exception
    {
        // Light travelling along +x strikes the sphere's -x side, so column 12 is lit and column
        // 20 on the far side is black.
        RenderSupport image = scene("", "<DistantLight direction=\"1, 0, 0\"/><Matte/><Sphere/>");

        assertTrue(brightness(image.pixel(12, 12)) > 300);
        assertArrayEquals(new int[3], image.pixel(20, 12));
    }

    @Test
    public void threeLightsAddUp()
        throws Exception
    {
        // Red from the right front, green from the left front and blue from behind; the front
        // pixels of both spheres must show red and green together with no blue.
        RenderSupport image = scene("", "<PointLight location=\"5, 0, 5\" color=\"1, 0, 0\"/>"
            + "<PointLight location=\"0, 0, -10\" color=\"0, 0, 1\"/>"
            + "<PointLight location=\"-5, 0, 5\" color=\"0, 1, 0\"/><Matte/>"
            + "<Sphere center=\"-1.5, 0, 0\"/><Sphere center=\"1.5, 0, 0\"/>");

        for (int x = 9; x <= 23; x += 14)
        {
            int[] p = image.pixel(x, 12);

            assertTrue(Arrays.toString(p), p[0] > 50 && p[1] > 50 && p[2] == 0);
        }
    }

    @Test
    public void ambientIsFlat()
        throws Exception
    {
        // With only an ambient term of 0.5, every hit pixel on the yellow sphere has one colour,
        // 255 * 0.5 = 127.5 stored as 127 in red and green.
        RenderSupport image = scene("", "<Ambient ambient=\"0.5, 0.5, 0.5\"/><Sphere color=\"1, 1, 0\"/>");

        assertEquals(Arrays.asList("[127, 127, 0]"), Arrays.asList(colours(image).toArray()));
    }

    @Test
    public void metalReflectsAColouredNeighbour()
        throws Exception
    {
        // A small green matte sphere right of and slightly in front of a mirrored unit sphere at x
        // = -0.6.
        String green = "<Matte/><Sphere center=\"1.6, 0, 0.5\" radius=\"0.5\" color=\"0, 1, 0\"/>";
        RenderSupport image = scene("", green + "<Metal reflectance=\"1, 1, 1\"/><Sphere center=\"-0.6, 0, 0\"/>");

        // the green sphere lies right of column 21; its reflection shows on the mirror
        assertTrue(hasPixel(image, 1, 30, 19));
    }

    @Test
    public void plasticHasAHighlight()
        throws Exception
    {
        RenderSupport image = scene("", "<PointLight location=\"0, 0, 10\"/>"
            + "<Plastic specular=\"1, 1, 1\" roughness=\"0.2\"/><Sphere color=\"1, 0, 0\"/>");

        // The red sphere has no green of its own, so green at the centre can only come from the
        // white highlight; at column 20, away from it, green stays low.
        assertTrue(image.centre()[1] > 150);
        assertTrue(image.pixel(20, 12)[1] < 50);
    }

    @Test
    public void plasticWeightsItsHighlightAndReflection()
        throws Exception
    {
        RenderSupport dim = scene("", "<PointLight location=\"0, 0, 10\"/>"
            + "<Plastic specular=\"0.2, 0.2, 0.2\" roughness=\"0.2\"/><Sphere color=\"1, 0, 0\"/>");
        String green = "<Matte/><Sphere center=\"1.6, 0, 0.5\" radius=\"0.5\" color=\"0, 1, 0\"/>";
        // Closes the reflectance attribute that the caller opens and adds the mirrored sphere, so
        // only the reflectance value differs between the two scenes.
        String mirror = "\"/><Sphere center=\"-0.6, 0, 0\"/>";

        // a fifth of the full highlight of plasticHasAHighlight
        assertTrue(dim.centre()[1] < 50);
        // Full reflectance shows the green neighbour on the mirror; a tenth of it must leave no
        // pixel with green 30 above both other channels.
        assertTrue(hasPixel(scene("", green + "<Plastic diffuse=\"0\" reflectance=\"1, 1, 1" + mirror), 1, 30, 19));
        assertFalse(hasPixel(scene("", green + "<Plastic diffuse=\"0\" reflectance=\"0.1, 0.1, 0.1" + mirror), 1, 30, 19));
    }

    @Test
    public void turbulenceShadersMakePatternsWithOrWithoutAColorMap()
        throws Exception
    {
        String[] shaders = { "SolidMarble", "SolidMarbleWrl", "SolidWood" };

        for (int i = 0; i != shaders.length; i++)
        {
            RenderSupport plain = scene("", "<PointLight location=\"0, 0, 10\"/><" + shaders[i]
                + " blendColor=\"0, 0, 1\" turbulence=\"2\"/><Sphere radius=\"1.5\"/>");
            RenderSupport mapped = scene("", "<PointLight location=\"0, 0, 10\"/><" + shaders[i]
                + " blendColor=\"0, 0, 1\" turbulence=\"2\"><ColorMap>1 0 0, 0 1 0, 0 1 0, 0 1 0, 1 0 1</ColorMap></"
                + shaders[i] + "><Sphere radius=\"1.5\"/>");

            // Without a ColorMap the pattern must vary, giving more than 40 distinct colours, yet
            // never turn strongly green; the map's green entries must then appear somewhere.
            assertTrue(shaders[i], colours(plain).size() > 40);
            assertFalse(shaders[i], hasPixel(plain, 1, 30, 32));
            assertTrue(shaders[i], hasPixel(mapped, 1, 30, 32));
        }
    }

    @Test
    public void tilesOnASphereAndABox()
        throws Exception
    {
        // The PNG tile on the sphere must show a strongly blue region, and at (16, 16) red must be
        // high and blue low.
        RenderSupport sphere = scene("", "<PointLight location=\"0, 0, 10\"/><MatteTiled><Tile image=\""
            + png.getAbsolutePath() + "\"/></MatteTiled><Sphere radius=\"1.5\"/>");

        assertTrue(hasPixel(sphere, 2, 100, 32));
        assertTrue(sphere.pixel(16, 16)[0] > 150 && sphere.pixel(16, 16)[2] < 50);

        // The raw-byte copy of the same tile on a box must show both strongly red and strongly
        // blue regions.
        RenderSupport box = scene("", "<PointLight location=\"0, 0, 10\"/><MatteTiled><Tile image=\""
            + pix.getAbsolutePath() + "\"/></MatteTiled><Box vertex1=\"-2, -2, -1\" vertex2=\"2, 2, 0\"/>");

        assertTrue(hasPixel(box, 0, 100, 32));
        assertTrue(hasPixel(box, 2, 100, 32));
    }

    @Test
    public void bumpMappedMetalIsBumped()
        throws Exception
    {
        String light = "<PointLight location=\"0, 0, 10\"/>";
        RenderSupport smooth = scene("", light + "<Metal specular=\"1, 1, 1\" roughness=\"0.3\"/><Sphere radius=\"1.5\"/>");
        RenderSupport bumped = scene("", light + "<BumpMappedMetal specular=\"1, 1, 1\" roughness=\"0.3\"><Tile image=\""
            + png.getAbsolutePath() + "\"/></BumpMappedMetal><Sphere radius=\"1.5\"/>");

        // Only inequality of the whole images is checked: the bump map must change at least one
        // pixel of the smooth metal.
        assertFalse(Arrays.equals(smooth.rgb, bumped.rgb));
    }

    @Test
    public void waveShaderRipplesAndAnEmptyListLeavesThePlasticSurface()
        throws Exception
    {
        String light = "<PointLight location=\"0, 0, 10\"/>";
        RenderSupport plastic = scene("", light + "<Plastic/><Sphere radius=\"1.5\"/>");
        RenderSupport flat = scene("", light + "<WaveShader><WaveSourceList></WaveSourceList></WaveShader><Sphere radius=\"1.5\"/>");
        RenderSupport waves = scene("", light + "<WaveShader><WaveSourceList><WaveSource center=\"0, 1.5, 0\""
            + " wavelength=\"0.5\" amplitude=\"0.5\"/></WaveSourceList></WaveShader><Sphere radius=\"1.5\"/>");

        // An empty wave list must leave the picture equal to default Plastic pixel for pixel,
        // while one wave source must change something.
        assertArrayEquals(plastic.rgb, flat.rgb);
        assertFalse(Arrays.equals(plastic.rgb, waves.rgb));
    }

    @Test
    public void csgShaderBeforeItsOperands()
        throws Exception
    {
        // The Matte shader sits inside the Csg before its operands, and the operands' red must
        // still show on the union.
        RenderSupport image = scene("", "<Csg operation=\"union\"><Matte/>"
            + "<Sphere center=\"-0.5, 0, 0\" color=\"1, 0, 0\"/><Sphere center=\"0.5, 0, 0\" color=\"1, 0, 0\"/></Csg>");

        assertTrue(image.pixel(20, 9)[0] > 100);
    }

    @Test
    public void repeatingTileWrapsNegativeCoordinates()
    {
        Tile tile = new Tile(tileImage());
        // Each u wraps by subtracting its floor, e.g. -2.95 - (-3) = 0.05, and -1.05 wraps to 0.95
        // the same way, so both lookups must give equal red and blue.
        float[] us = { -0.2f, -1.2f, -2.95f };

        for (int i = 0; i != us.length; i++)
        {
            Pixel wrapped = tile.getPixel(us[i], -1.05f);
            Pixel inside = tile.getPixel(us[i] - (float)Math.floor(us[i]), 0.95f);

            assertEquals(inside.r, wrapped.r, 0);
            assertEquals(inside.b, wrapped.b, 0);
        }
        // With false as the second argument, a u of -0.2 yields no pixel at all.
        assertNull(new Tile(tileImage(), false).getPixel(-0.2f, 0.5f));
    }

    @Test
    public void polygonTileStartsAtTheFirstVertexWhicheverWayItFaces()
        throws Exception
    {
        // The first square winds clockwise seen from +z and the second tilts about x; with a
        // non-repeating tile both must still show the red corner and a blue quarter.
        String[] squares = { "1 -1 0, -1 -1 0, -1 1 0, 1 1 0", "-1 -0.7 -0.7, 1 -0.7 -0.7, 1 0.7 0.7, -1 0.7 0.7" };

        for (int i = 0; i != squares.length; i++)
        {
            RenderSupport image = scene("", "<PointLight location=\"0, 0, 10\"/><MatteTiled><Tile image=\""
                + png.getAbsolutePath() + "\" repeating=\"false\"/></MatteTiled><Polygon><Vertices>"
                + squares[i] + "</Vertices></Polygon>");

            assertTrue(squares[i], hasPixel(image, 2, 100, 32));
            assertTrue(squares[i], hasPixel(image, 0, 100, 32));
        }
    }
}

/*
 * Starts the command-line programs in a child JVM through RenderSupport.run, feeding a file name
 * or standard input, and checks the files they write and the text they print, error output
 * included. Pix output is read as a text header of two lines followed by raw RGB bytes, three per
 * pixel.
 */
package org.bouncycastle.graphics.rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The four programs, each started as its users start it.
 */
public class ProgramsTest
{
    /**
     * The light sits straight behind the camera, so the red sphere's centre faces it; the
     * background 0.1, 0.1, 0.3 is expected back as 25, 25, 76, those fractions of 255 with the
     * fractions of a unit dropped.
     */
    static final String SCENE = "<Scene width=\"32\" height=\"24\">\n"
        + "<Camera><Perspective fov=\"45\"/><LookAt eye=\"0, 0, 6\" reference=\"0, 0, 0\" up=\"0, 1, 0\"/></Camera>\n"
        + "<Background color=\"0.1, 0.1, 0.3\"/>\n"
        + "<PointLight location=\"0, 0, 10\"/>\n"
        + "<Matte diffuse=\"1\"/>\n"
        + "<Sphere center=\"0, 0, 0\" radius=\"1\" color=\"1, 0, 0\"/>\n"
        + "</Scene>\n";

    /**
     * Returns the index just past the given number of newlines, where a pix or PPM header ends and
     * pixel bytes begin; bytes after that are never read, so a pixel byte of 10 cannot end the
     * header early, but data with too few newlines runs off the array.
     */
    static int indexOfPixels(byte[] data, int lines)
    {
        int i = 0;

        while (lines > 0)
        {
            if (data[i++] == '\n')
            {
                lines--;
            }
        }

        return i;
    }

    @Test
    public void parserRendersSceneToPix()
        throws Exception
    {
        File dir = RenderSupport.tempDir();

        Files.write(new File(dir, "scene.rml").toPath(), SCENE.getBytes(StandardCharsets.US_ASCII));
        RenderSupport.run(dir, "", "org.bouncycastle.graphics.rt.tools.Parser", "scene.rml");

        byte[] pix = Files.readAllBytes(new File(dir, "scene.pix").toPath());
        int start = indexOfPixels(pix, 2);

        assertEquals("RGB\n32 24 8 8 8\n", new String(pix, 0, start, StandardCharsets.US_ASCII));
        assertEquals(32 * 24 * 3, pix.length - start);

        RenderSupport image = new RenderSupport(32, 24, Arrays.copyOfRange(pix, start, pix.length));
        int[] centre = image.centre();

        assertTrue(centre[0] > 200 && centre[1] == 0 && centre[2] == 0);
        assertArrayEquals(new int[] { 25, 25, 76 }, image.pixel(0, 0));
    }

    @Test
    public void parserReadsStandardInput()
        throws Exception
    {
        File dir = RenderSupport.tempDir();

        RenderSupport.run(dir, SCENE, "org.bouncycastle.graphics.rt.tools.Parser");

        // With no file argument the scene comes from standard input and goes to out.pix; 16 is the
        // header "RGB\n32 24 8 8 8\n", 4 bytes plus 12.
        assertEquals(16 + 32 * 24 * 3, new File(dir, "out.pix").length());

        String out = RenderSupport.run(dir, SCENE.replace("</Scene>", ""), "org.bouncycastle.graphics.rt.tools.Parser");

        assertTrue(out, out.startsWith("IOException: unexpected EOF inside Scene at line 8"));
    }

    @Test
    public void pixToPPMConvertsAndRefusesOtherKinds()
        throws Exception
    {
        File dir = RenderSupport.tempDir();
        byte[] pixels = new byte[2 * 2 * 3];

        for (int i = 0; i != pixels.length; i++)
        {
            // Values 0 to 220 in steps of 20 all fit an unsigned byte, so the PPM body must equal
            // them byte for byte.
            pixels[i] = (byte)(i * 20);
        }

        byte[] header = "RGB\n2 2 8 8 8\n".getBytes(StandardCharsets.US_ASCII);
        byte[] pix = Arrays.copyOf(header, header.length + pixels.length);

        System.arraycopy(pixels, 0, pix, header.length, pixels.length);
        Files.write(new File(dir, "image.pix").toPath(), pix);
        RenderSupport.run(dir, "", "org.bouncycastle.graphics.rt.tools.PixToPPM", "image.pix");

        byte[] ppm = Files.readAllBytes(new File(dir, "image.ppm").toPath());
        int start = indexOfPixels(ppm, 3);

        assertEquals("P6\n2 2\n255\n", new String(ppm, 0, start, StandardCharsets.US_ASCII));
        assertArrayEquals(pixels, Arrays.copyOfRange(ppm, start, ppm.length));

        // An RGBA header on standard input, with no file name, must be refused.
        String out = RenderSupport.run(dir, "RGBA\n2 2 8 8 8\n", "org.bouncycastle.graphics.rt.tools.PixToPPM");

        assertTrue(out, out.contains("java.io.IOException: Unknown image type"));
    }

    @Test
    public void equationProgramPrintsEquationOrderAndDerivatives()
        throws Exception
    {
        String out = RenderSupport.run(RenderSupport.tempDir(),
            "x^{4} + y^{4} + z^{4} + 1 - x^{2} - y^{2} - z^{2} - y^{2}z^{2} - z^{2}x^{2} - x^{2}y^{2} = 0\n",
            "org.bouncycastle.math.eqn.test.Test");

        // Order 4 is the highest term degree; each derivative differentiates term by term, so
        // -z^{2}x^{2} gives -2.0xz^{2} for x, and products print with x before y before z.
        assertEquals("1.0x^{4}+1.0y^{4}+1.0z^{4}+1.0-1.0x^{2}-1.0y^{2}-1.0z^{2}-1.0y^{2}z^{2}-1.0x^{2}z^{2}-1.0x^{2}y^{2}\n"
            + "4\n"
            + "4.0x^{3}-2.0x-2.0xz^{2}-2.0xy^{2}\n"
            + "4.0y^{3}-2.0y-2.0yz^{2}-2.0x^{2}y\n"
            + "4.0z^{3}-2.0z-2.0y^{2}z-2.0x^{2}z\n", out);

        out = RenderSupport.run(RenderSupport.tempDir(), "x^{2} + = 1\n", "org.bouncycastle.math.eqn.test.Test");

        assertTrue(out, out.contains("org.bouncycastle.math.eqn.ParseException"));
    }
}

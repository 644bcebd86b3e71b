package org.bouncycastle.graphics.rt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

/**
 * Test helper: renders RML the way tools.Parser does, and runs the programs in a child JVM.
 */
public class RenderSupport
{
    public final int w, h;
    public final byte[] rgb;

    public RenderSupport(int w, int h, byte[] rgb)
    {
        this.w = w;
        this.h = h;
        this.rgb = rgb;
    }

    /**
     * reads a scene through RMLReader and renders it with clamping on, as Parser does.
     */
    public static RenderSupport render(String rml)
        throws IOException
    {
        Renderer renderer = (Renderer)new RMLReader(new StringReader(rml)).readObject();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        renderer.setClamp(true);
        renderer.doRender(Renderer.RGB, out);

        return new RenderSupport(renderer.getImageWidth(), renderer.getImageHeight(), out.toByteArray());
    }

    /**
     * a 32x24 scene with the camera at (0, 0, 6) looking at the origin, a light at (5, 5, 5) and
     * a dark blue background, holding the given elements.
     */
    public static RenderSupport scene(String attributes, String body)
        throws IOException
    {
        return render("<Scene width=\"32\" height=\"24\" " + attributes + ">\n"
            + "<Camera><Perspective fov=\"45\"/><LookAt eye=\"0, 0, 6\" reference=\"0, 0, 0\" up=\"0, 1, 0\"/></Camera>\n"
            + "<Background color=\"0.1, 0.1, 0.3\"/>\n"
            + (body.contains("Light ") ? "" : "<PointLight location=\"5, 5, 5\"/>\n")
            + body + "\n</Scene>\n");
    }

    /**
     * the red, green and blue of the pixel at column x, row y (row 0 at the top).
     */
    public int[] pixel(int x, int y)
    {
        int i = (y * w + x) * 3;

        return new int[] { rgb[i] & 0xff, rgb[i + 1] & 0xff, rgb[i + 2] & 0xff };
    }

    public int[] centre()
    {
        return pixel(w / 2, h / 2);
    }

    public static boolean isBackground(int[] p)
    {
        return Arrays.equals(p, new int[] { 25, 25, 76 });
    }

    /**
     * the sum of the three channels.
     */
    public static int brightness(int[] p)
    {
        return p[0] + p[1] + p[2];
    }

    /**
     * runs a program's main in a child JVM in dir, with the given standard input.
     */
    public static String run(File dir, String input, String mainClass, String... args)
        throws IOException, InterruptedException
    {
        List<String> cmd = new ArrayList<String>();

        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));

        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();

        p.getOutputStream().write(input.getBytes(StandardCharsets.US_ASCII));
        p.getOutputStream().close();

        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes(), StandardCharsets.US_ASCII);

        p.waitFor();

        return out;
    }

    public static File tempDir()
        throws IOException
    {
        File dir = Files.createTempDirectory("rt").toFile();

        dir.deleteOnExit();

        return dir;
    }
}

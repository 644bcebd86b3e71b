/*
 * Writes small OBJ, OFF, DXF and 3D Studio models and heightfield images to temporary files,
 * renders each through scene() or reads it with RMLReader and fires a ray, then checks chosen
 * pixels or the hit. The 3D Studio files are assembled from nested chunks by le, floats, name and
 * chunk, and ThreeDStudioDump is run in a child JVM on two of them.
 */
package org.bouncycastle.graphics.rt.models;

import static org.bouncycastle.graphics.rt.RenderSupport.brightness;
import static org.bouncycastle.graphics.rt.RenderSupport.isBackground;
import static org.bouncycastle.graphics.rt.RenderSupport.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.RenderSupport;
import org.bouncycastle.graphics.rt.Traceable;
import org.bouncycastle.graphics.rt.objects.Heightfield;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.junit.Test;

/**
 * Models read from files, each written here, and the ThreeDStudioDump program.
 */
public class ModelsTest
{
    /**
     * Because this holds "Light ", scene() leaves out its own light at (5, 5, 5), so each scene
     * here is lit from straight behind the camera.
     */
    static final String LIGHT = "<PointLight location=\"0, 0, 10\"/>";

    /**
     * Each file goes in a new temporary directory of its own, and the absolute path is returned so
     * the RML can name it whatever the working directory is.
     */
    static String write(String name, byte[] data)
        throws IOException
    {
        File file = new File(RenderSupport.tempDir(), name);

        Files.write(file.toPath(), data);
        file.deleteOnExit();

        return file.getAbsolutePath();
    }

    static String write(String name, String text)
        throws IOException
    {
        return write(name, text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A pixel counts as shaded when it is not the background colour and its three channels sum
     * past 60.
     */
    static void assertShaded(String what, int[] p)
    {
        assertFalse(what, isBackground(p));
        assertTrue(what, brightness(p) > 60);
    }

    @Test
    public void objFileWithTextureCoordinatesAndNormalIndexes()
        throws Exception
    {
        // a square of two faces; the one normal, listed after an unused one, faces the light
        String obj = write("square.obj", "v -1 -1 0\nv 1 -1 0\nv 1 1 0\nv -1 1 0\n"
            + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 1 0 0\nvn 0 0 1\n"
            + "f 1/1/2 2/2/2 3/3/2\nf 1//2 3//2 4//2\n");
        RenderSupport image = scene("", LIGHT + "<Matte/><ObjFile name=\"" + obj + "\"/>");

        // Vertices 1, 2, 3 make the lower right triangle and 1, 3, 4 the upper left; the v//vn
        // form skips the texture index. Both faces use normal 2, so their two sides must light
        // within 10 of each other, and column 24 lies past x = 1.
        assertShaded("lower face", image.pixel(18, 15));
        assertShaded("upper face", image.pixel(14, 9));
        assertEquals(brightness(image.pixel(18, 15)), brightness(image.pixel(13, 15)), 10);
        assertTrue(isBackground(image.pixel(24, 12)));
    }

    @Test
    public void meshTriangleWithAVertexLevelWithTheRay()
        throws Exception
    {
        // at y = 0 the triangle spans x 0 to 1.5, and its box reaches x 2
        String obj = write("tri.obj", "v 0 0 0\nv 1 -1 0\nv 2 1 0\nf 1 2 3\n");
        Traceable mesh = (Traceable)new RMLReader(new StringReader("<ObjFile name=\"" + obj + "\"/>")).readObject();
        Ray ray = Ray.getInstance();

        // Rays point down -z from z = 5 at height 0: x = 1.8 is inside the box but past the edge
        // from (1, -1) to (2, 1), which crosses y = 0 at x = 1.5, so only the ray at 1.2 may hit.
        ray.dir.set(0, 0, -1);
        ray.org.set(1.8f, 0, 5);
        assertFalse(mesh.isIntersected(ray));
        ray.org.set(1.2f, 0, 5);
        assertTrue(mesh.isIntersected(ray));
    }

    @Test
    public void offFileWithFaceColorsAndVertexNormals()
        throws Exception
    {
        // Face lines start with a vertex count and number vertices from 1; the colour file lists
        // red then blue, and the trailing 1 and 2 are expected to give face one red and face two
        // blue.
        String off = write("square.off", "4 2 6\n-1 -1 0\n1 -1 0\n1 1 0\n-1 1 0\n3 1 2 3\n3 1 3 4\n");
        String ipc = write("square.ipc", "2 2\n1 0 0\n0 0 1\n1\n2\n");
        // normals turned right on the right-hand corners darken that side
        String vnm = write("square.vnm", "2 2 6\n0 0 1\n0.7 0 0.7\n3 1 2 2\n3 1 2 1\n");
        RenderSupport coloured = scene("", LIGHT + "<Matte/><OffFile geometry=\"" + off
            + "\" faceColors=\"" + ipc + "\"/>");
        RenderSupport bent = scene("", LIGHT + "<Matte/><OffFile geometry=\"" + off
            + "\" vertexNormals=\"" + vnm + "\"/>");

        // the lower right face is red, the upper left blue
        assertTrue(coloured.pixel(19, 15)[0] > 100 && coloured.pixel(19, 15)[2] == 0);
        assertTrue(coloured.pixel(13, 9)[2] > 100 && coloured.pixel(13, 9)[0] == 0);
        // Columns 19 and 12 on row 14 fall right and left of centre, and the bent normals must
        // make the right more than 30 darker.
        assertTrue(brightness(bent.pixel(19, 14)) < brightness(bent.pixel(12, 14)) - 30);
    }

    @Test
    public void dxfFileEntitiesBlocksAndLayers()
        throws Exception
    {
        // DXF text alternates a group code line with a value line; the BLOCKS section defines TRI,
        // which the INSERT in ENTITIES names and places at (1.5, 0.5). The SOLID's corners come as
        // (0, 0.5), (1, 0.5), (0, 1.5), (1, 1.5), so joining them in list order would cross.
        String dxf = write("scene.dxf", "0\nSECTION\n2\nBLOCKS\n0\nBLOCK\n2\nTRI\n10\n0\n20\n0\n30\n0\n0\n"
            + "3DFACE\n8\n0\n10\n0\n20\n0\n30\n0\n11\n0.5\n21\n0\n31\n0\n12\n0\n22\n0.5\n32\n0\n13\n0\n23\n0.5\n33\n0\n0\n"
            + "ENDBLK\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n0\n"
            + "3DFACE\n8\nRED\n10\n-2\n20\n0.5\n30\n0\n11\n-1\n21\n0.5\n31\n0\n12\n-1\n22\n1.5\n32\n0\n13\n-2\n23\n1.5\n33\n0\n0\n"
            + "SOLID\n8\n0\n10\n0\n20\n0.5\n30\n0\n11\n1\n21\n0.5\n31\n0\n12\n0\n22\n1.5\n32\n0\n13\n1\n23\n1.5\n33\n0\n0\n"
            + "INSERT\n8\n0\n2\nTRI\n10\n1.5\n20\n0.5\n30\n0\n41\n2\n42\n2\n43\n1\n0\n"
            + "LINE\n8\n0\n39\n1\n10\n-2\n20\n-1.5\n30\n0\n11\n-0.5\n21\n-1.5\n31\n-1\n0\n"
            + "CIRCLE\n8\n0\n39\n0.2\n10\n1\n20\n-1\n30\n0\n40\n0.5\n0\n"
            + "POLYLINE\n8\n0\n66\n1\n70\n1\n0\nVERTEX\n8\n0\n10\n-0.4\n20\n-0.4\n30\n0\n0\n"
            + "VERTEX\n8\n0\n10\n0.4\n20\n-0.4\n30\n0\n0\nVERTEX\n8\n0\n10\n0.4\n20\n0.3\n30\n0\n0\n"
            + "VERTEX\n8\n0\n10\n-0.4\n20\n0.3\n30\n0\n0\nSEQEND\n8\n0\n0\n"
            + "ENDSEC\n0\nEOF\n");
        RenderSupport image = scene("", LIGHT + "<Matte/><DXFFile geometry=\"" + dxf + "\">"
            + "<Matte name=\"RED\"/></DXFFile>");

        // the 3DFACE on layer RED takes the shader of that name, which has no diffuse colour set
        assertFalse(isBackground(image.pixel(8, 7)));
        // the SOLID square fills its middle, where a bowtie would leave gaps at left and right
        assertShaded("solid left", image.pixel(17, 7));
        assertShaded("solid right", image.pixel(20, 6));
        assertShaded("solid middle", image.pixel(18, 7));
        // the inserted block doubled in size, the line's wall, the circle's cylinder and the
        // closed polyline
        assertShaded("insert", image.pixel(24, 8));
        assertShaded("line", image.pixel(10, 19));
        assertShaded("circle", image.pixel(21, 17));
        assertShaded("polyline", image.pixel(16, 12));
        assertTrue(isBackground(image.pixel(16, 15)));
    }

    /**
     * Packs each value little-endian into 2 bytes when bytes is 2 and into 4 bytes for any other
     * width, the casts keeping only the low bits.
     */
    static byte[] le(int bytes, long... values)
    {
        ByteBuffer buf = ByteBuffer.allocate(bytes * values.length).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i != values.length; i++)
        {
            if (bytes == 2)
            {
                buf.putShort((short)values[i]);
            }
            else
            {
                buf.putInt((int)values[i]);
            }
        }

        return buf.array();
    }

    static byte[] floats(float... values)
    {
        ByteBuffer buf = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i != values.length; i++)
        {
            buf.putFloat(values[i]);
        }

        return buf.array();
    }

    /**
     * The string followed by one zero byte.
     */
    static byte[] name(String name)
    {
        return (name + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Writes a 2-byte id and a 4-byte length that counts those 6 header bytes plus the body, so an
     * empty chunk has length 6 and one around 3 colour bytes has length 9.
     */
    static byte[] chunk(int id, byte[]... parts)
        throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        for (int i = 0; i != parts.length; i++)
        {
            body.write(parts[i]);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(le(2, id));
        out.write(le(4, 6 + body.size()));
        out.write(body.toByteArray());

        return out.toByteArray();
    }

    /**
     * a colour chunk holding the colour twice, as 3D Studio writes it.
     */
    static byte[] colour(int id, int r, int g, int b)
        throws IOException
    {
        byte[] rgb = { (byte)r, (byte)g, (byte)b };

        // The outer chunk comes to 6 + 9 + 9 = 24 bytes.
        return chunk(id, chunk(0x11, rgb), chunk(0x12, rgb));
    }

    /**
     * a square of two faces from x0 to x0 + 1.5 and y -1 to 1, in the material "red", with its
     * local axes after the faces.
     */
    static byte[] square(String name, float x0)
        throws IOException
    {
        // Four vertices of three floats each; the face list gives a count of 2, then four shorts
        // per face, three vertex indexes from 0 and a trailing 0, then a chunk naming "red" with a
        // count of 2 and faces 0 and 1.
        byte[] vertices = chunk(0x4110, le(2, 4), floats(x0, -1, 0, x0 + 1.5f, -1, 0, x0 + 1.5f, 1, 0, x0, 1, 0));
        byte[] faces = chunk(0x4120, le(2, 2), le(2, 0, 1, 2, 0, 0, 2, 3, 0), chunk(0x4130, name("red"), le(2, 2, 0, 1)));

        // Twelve floats: a 3 by 3 identity by rows, then three zeros.
        byte[] axes = chunk(0x4160, floats(1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0));

        return chunk(0x4000, name(name), chunk(0x4100, vertices, faces, axes));
    }

    static String twoObjects3ds()
        throws IOException
    {
        // One material, "red", with black, pure red and grey 100 colours and a nested 60 that the
        // test reads as shininess; the squares start at x -2 and 0.5, together spanning -2 to 2.
        byte[] material = chunk(0xAFFF, chunk(0xA000, name("red")), colour(0xA010, 0, 0, 0),
            colour(0xA020, 255, 0, 0), colour(0xA030, 100, 100, 100), chunk(0xA040, chunk(0x30, le(2, 60))));

        return write("two.3ds", chunk(0x4D4D, chunk(0x3D3D, material, square("a", -2), square("b", 0.5f))));
    }

    @Test
    public void threeDStudioFileMaterialsOverridesAndIgnore()
        throws Exception
    {
        String file = twoObjects3ds();
        RenderSupport materials = scene("", LIGHT + "<ThreeDStudioFile geometry=\"" + file + "\"/>");

        // both objects show, red with a highlight from the 60% shininess read after the
        // colours (red alone has no green)
        for (int x = 10; x <= 22; x += 12)
        {
            // Columns 10 and 22 fall on the left and right squares; red must stay at 255 while the
            // highlight adds equal green and blue over 100.
            int[] p = materials.pixel(x, 12);

            assertTrue(x + ": " + p[0] + "," + p[1], p[0] == 255 && p[1] > 100 && p[2] == p[1]);
        }

        // A shader named after the material replaces it, so red equals green; with
        // ignore="materials" the RML's current Plastic applies, checked by red equal to blue.
        RenderSupport named = scene("", LIGHT + "<ThreeDStudioFile geometry=\"" + file + "\"><Matte name=\"red\"/></ThreeDStudioFile>");
        RenderSupport ignored = scene("", LIGHT + "<Plastic/><ThreeDStudioFile geometry=\"" + file + "\" ignore=\"materials\"/>");

        for (int x = 10; x <= 22; x += 12)
        {
            // the RML's Matte named "red" stands in for the file's material: white, no highlight
            assertShaded("named", named.pixel(x, 12));
            assertEquals(named.pixel(x, 12)[0], named.pixel(x, 12)[1]);
            assertShaded("ignored", ignored.pixel(x, 12));
            assertEquals(ignored.pixel(x, 12)[0], ignored.pixel(x, 12)[2]);
        }
    }

    @Test
    public void threeDStudioFacesWithoutAMaterialArePlainWhite()
        throws Exception
    {
        byte[] vertices = chunk(0x4110, le(2, 4), floats(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0));
        byte[] faces = chunk(0x4120, le(2, 2), le(2, 0, 1, 2, 0, 0, 2, 3, 0));
        // One object whose faces carry no material chunk.
        String file = write("bare.3ds", chunk(0x4D4D, chunk(0x3D3D, chunk(0x4000, name("a"), chunk(0x4100, vertices, faces)))));
        int[] p = scene("", LIGHT + "<ThreeDStudioFile geometry=\"" + file + "\"/>").centre();

        assertShaded("centre", p);
        assertTrue(p[0] == p[1] && p[1] == p[2]);

        String out = RenderSupport.run(RenderSupport.tempDir(), "", "org.bouncycastle.graphics.tools.ThreeDStudioDump", file);

        // The square lies flat at z 0, yet the printed box reaches -1.0E-4 to 1.0E-4, and the
        // Materials heading appears though the file defines none.
        assertTrue(out, out.contains("Bounding Box\n[-1.0, -1.0, -1.0E-4, 1.0, 1.0, 1.0E-4]\nMaterials\n"));
    }

    @Test
    public void threeDStudioDumpPrintsBoxAndMaterials()
        throws Exception
    {
        String out = RenderSupport.run(RenderSupport.tempDir(), "", "org.bouncycastle.graphics.tools.ThreeDStudioDump",
            twoObjects3ds());

        assertTrue(out, out.contains("Bounding Box\n[-2.0, -1.0, -1.0E-4, 2.0, 1.0, 1.0E-4]\nMaterials\nmaterial: 'red'\n"));

        // A file that does not exist must make the output begin with the 3dsdump problem line.
        out = RenderSupport.run(RenderSupport.tempDir(), "", "org.bouncycastle.graphics.tools.ThreeDStudioDump", "missing.3ds");

        assertTrue(out, out.startsWith("3dsdump: problem reading file missing.3ds"));
    }

    /**
     * a 3 by 2 PNG, black but for a white right-hand column.
     */
    static String rampPng()
        throws IOException
    {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        File png = new File(RenderSupport.tempDir(), "ramp.png");

        image.setRGB(2, 0, 0xffffff);
        image.setRGB(2, 1, 0xffffff);
        ImageIO.write(image, "png", png);
        png.deleteOnExit();

        return png.getAbsolutePath();
    }

    @Test
    public void imageHeightfieldFromPngOrPix()
        throws Exception
    {
        // ISO-8859-1 turns each \377 into one 0xff byte, so the pix body matches the PNG: two rows
        // of black, black, white.
        String pix = write("ramp.pix", "RGB\n3 2 8 8 8\n\0\0\0\0\0\0\377\377\377\0\0\0\0\0\0\377\377\377"
            .getBytes(StandardCharsets.ISO_8859_1));
        String[] names = { rampPng(), pix };

        for (int i = 0; i != names.length; i++)
        {
            RenderSupport image = scene("", LIGHT + "<Matte/><ImageHeightfield name=\"" + names[i]
                + "\" vertex1=\"-2, -1, 0\" vertex2=\"2, 1, 1\"/>");

            // flat on the left half, rising on the right
            assertShaded(names[i], image.pixel(12, 12));
            assertShaded(names[i], image.pixel(22, 12));
            // Column 12 falls over the flat black part and column 22 over the slope up to white,
            // which must light more than 30 darker.
            assertTrue(names[i], brightness(image.pixel(22, 12)) < brightness(image.pixel(12, 12)) - 30);
        }
    }

    @Test
    public void heightfieldThreeSamplesWideReadsTheThird()
        throws Exception
    {
        Heightfield field = (Heightfield)new RMLReader(new StringReader("<ImageHeightfield name=\""
            + rampPng() + "\"/>")).readObject();
        Ray ray = Ray.getInstance();

        // The ray drops straight down -z from z = 5, so a hit at height 0.8 gives t = 5 - 0.8 =
        // 4.2; no vertex attributes are given here.
        ray.org.set(0.9f, 0.5f, 5);
        ray.dir.set(0, 0, -1);

        // halfway between the middle and the right-hand column, 0.8 of the way up
        assertTrue(field.isIntersected(ray));
        assertEquals(4.2, ray.hit.t, 0.01);
    }

    @Test
    public void heightfieldOneSampleWideHasNoSurface()
        throws Exception
    {
        String pix = write("column.pix", "RGB\n1 3 8 8 8\n\0\0\0\377\377\377\0\0\0"
            .getBytes(StandardCharsets.ISO_8859_1));
        // A 1 by 3 image, one sample across, gives the field no surface, so the centre must show
        // the background.
        RenderSupport image = scene("", LIGHT + "<Matte/><ImageHeightfield name=\"" + pix
            + "\" vertex1=\"-2, -1, 0\" vertex2=\"2, 1, 1\"/>");

        assertTrue(isBackground(image.centre()));
    }
}

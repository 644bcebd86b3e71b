/*
 * Builds a ring and a disk in Java, places them either side of the view, renders them with
 * StdRenderer and checks chosen pixels of the RGB bytes through RenderSupport; a second test
 * checks DiskMap's s and t on three points. No Background is set, so the ring's hole is expected
 * to come out pure black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.RenderSupport;
import org.bouncycastle.graphics.rt.Renderer;
import org.bouncycastle.graphics.rt.Tile;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.DiskMap;
import org.bouncycastle.graphics.rt.objects.Aggregate;
import org.bouncycastle.graphics.rt.objects.Disk;
import org.bouncycastle.graphics.rt.objects.PointLight;
import org.bouncycastle.graphics.rt.objects.Ring;
import org.bouncycastle.graphics.rt.renderers.StdRenderer;
import org.bouncycastle.graphics.rt.shaders.ct.Matte;
import org.junit.Test;

/**
 * Ring and Disk have no markup element: they are built from Java, here with the default-package
 * MatteTiled, and textured through DiskMap.
 */
public class RingAndDiskTest
{
    @Test
    public void ringAndDiskRenderFromJava()
        throws Exception
    {
        StdRenderer renderer = new StdRenderer();
        Aggregate objects = new Aggregate();
        // A two-pixel texture, red in column 0 and blue in column 1, so the colour shows which
        // half a point on the disk samples.
        BufferedImage halves = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);

        halves.setRGB(0, 0, 0xff0000);
        halves.setRGB(1, 0, 0x0000ff);

        Ring ring = new Ring(1, 0.5);
        Disk disk = new Disk(1);
        Transform left = new Transform();
        Transform right = new Transform();

        // Both shapes sit three units down -z, one each side of centre; in the 32 by 24 image the
        // assertions find the ring near column 11 and the disk near column 21.
        left.translate(-1.2, 0, -3);
        right.translate(1.2, 0, -3);
        ring.transform(left);
        disk.transform(right);
        Matte matte = new Matte(renderer.getWorld());
        Matte tiled = new MatteTiled(renderer.getWorld(), new Tile(halves));

        matte.setDiffuse(1);
        tiled.setDiffuse(1);
        ring.setShader(matte);
        disk.setShader(tiled);

        objects.add(new PointLight(new Point3f(0, 0, 10), new Color3f(1, 1, 1)));
        objects.add(ring);
        objects.add(disk);

        renderer.setImageSize(32, 24);
        renderer.setObjects(objects);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        renderer.doRender(Renderer.RGB, out);

        RenderSupport image = new RenderSupport(32, 24, out.toByteArray());

        // the ring's hole, its band, and the disk red above its centre and blue below
        assertEquals(0, RenderSupport.brightness(image.pixel(11, 11)));
        assertTrue(image.pixel(7, 11)[0] > 200);
        // On the disk, s is the angle as a fraction of a turn: a quarter turn above the centre
        // gives 0.25 and is expected red, three quarters below gives 0.75 and is expected blue.
        assertTrue(image.pixel(21, 9)[0] > 200 && image.pixel(21, 9)[2] == 0);
        assertTrue(image.pixel(21, 14)[2] > 200 && image.pixel(21, 14)[0] == 0);
    }

    @Test
    public void diskMapGivesTheAngleAtAnyRadiusAndLeavesThePoint()
    {
        float[] st = new float[2];
        Point3f[] points = { new Point3f(0.3f, 0.3f, 0), new Point3f(0.6f, 0.6f, 0), new Point3f(0.5f, -0.5f, 0) };
        float[] s = { 0.125f, 0.125f, 0.875f };

        for (int i = 0; i != points.length; i++)
        {
            Point3f before = new Point3f(points[i]);

            // Each point has |x| = |y|, so its radius is sqrt(2)|x| and t is 1 minus that: (0.3,
            // 0.3) gives t of about 0.576, while s is 0.125 for 45 degrees and 0.875 for -45.
            new DiskMap().getST(points[i], st);

            assertEquals(s[i], st[0], 1e-6);
            assertEquals(1 - Math.sqrt(2) * Math.abs(before.x), st[1], 1e-6);
            // getST must leave the point it reads unchanged, checked against the copy taken first.
            assertEquals(before, points[i]);
        }
    }
}

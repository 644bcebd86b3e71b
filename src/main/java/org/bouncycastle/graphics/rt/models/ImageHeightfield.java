/*
 * Builds a heightfield whose z values come from an image. Each pixel's red, green and blue are
 * weighted, summed and square-rooted, then scaled by alpha when the pixel is not opaque, giving
 * one height per pixel in a surface[y][x] grid. An optional second tile image is grabbed into the
 * inherited pixVals, pixWidth and pixHeight fields. processParameters reads the same inputs from
 * the "name" and "tile" parameters.
 */
package org.bouncycastle.graphics.rt.models;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;

import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.objects.Heightfield;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ImageUtil;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class ImageHeightfield
    extends Heightfield
{
    /**
     * Leaves the heights unset; getInstance fills the object through readObject.
     */
    private ImageHeightfield()
    {
    }

    public static Heightfield getInstance(RMLReader aReader)
        throws IOException
    {
        ImageHeightfield object = new ImageHeightfield();

        object.readObject(aReader);

        return (object);
    }

    public void setTile(String anImageName)
        throws IOException
    {
        // A null name fails with IOException before any image is loaded. The four-argument
        // constructor passes its tile name straight here, so it needs a non-null one.
        if (anImageName == null)
        {
            throw new IOException("null tile name passed in");
        }
        Image anImage = ImageUtil.loadImage(anImageName);
        // Width and height of -1 grab the whole image. true forces the default ARGB int form,
        // which is why the cast to int[] holds.
        PixelGrabber grabber = new PixelGrabber(anImage, 0, 0, -1, -1, true);
        try
        {
            if (!grabber.grabPixels())
            {
                throw new RuntimeException("can't grab pixels");
            }
            // All three fields are set only after grabPixels succeeds, so a failed grab leaves the
            // previous tile in place.
            pixVals = (int[])grabber.getPixels();
            pixWidth = grabber.getWidth();
            pixHeight = grabber.getHeight();
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    private static float getHeight(
        int    pixVal)
    {
        // Alpha is masked off here and applied by the caller. Weights 0.3, 0.59 and 0.11 sum to 1,
        // so h runs from 0 to 1. For example, mid grey 128 gives h ≈ 0.502, whose square root ≈
        // 0.709.
        int       lPixVal = pixVal & 0x00ffffff;
        double    h = ((lPixVal >> 16) & 0xff) / 255.0f * 0.3 + ((lPixVal >> 8) & 0xff) / 255.0f * 0.59 + ((lPixVal >> 0) & 0xff) / 255.0f * 0.11;

        return ((float)Math.sqrt(h));
    }

    /**
     * Static so that both constructors can call it inside their super(...) arguments, before the
     * object exists.
     */
    private static float[][] zValues(
        String    name)
        throws IOException
    {
        Image anImage = ImageUtil.loadImage(name);
        PixelGrabber grabber = new PixelGrabber(anImage, 0, 0, -1, -1, true);

        int[]      pixVals;
        int         pixWidth, pixHeight;

        try
        {
            if (!grabber.grabPixels())
            {
                throw new RuntimeException("can't grab pixels");
            }
            pixVals = (int[])grabber.getPixels();
            pixWidth = grabber.getWidth();
            pixHeight = grabber.getHeight();
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e.toString());
        }

        // pixels that aren't fully opaque have their height scaled by their alpha.
        float[][] surface = new float[pixHeight][];

        for (int y = 0; y != pixHeight; y++)
        {
            // getPixels is row-major, so pixel (x, y) sits at y * width + x.
            int horizontal_start = y * pixWidth;
            surface[y] = new float[pixWidth];

            for (int x = 0; x != pixWidth; x++)
            {
                int    val = pixVals[horizontal_start + x];
                if (((val >> 24) & 0xff) == 255)
                {
                    surface[y][x] = getHeight(val);
                }
                else
                {
                    // For example, alpha 128 scales a height of 0.709 to about 0.356, and alpha 0
                    // gives height 0.
                    surface[y][x] = getHeight(val) * (((val >> 24) & 0xff) / 255.0f);
                }
            }
        }
        return (surface);
    }

    public ImageHeightfield(
        Point3f  origin,
        Point3f  a1,
        String   name)
        throws IOException
    {
        super(origin, a1, zValues(name));
    }

    public ImageHeightfield(
        Point3f  origin,
        Point3f  a1,
        String   name,
        String   tileName)
        throws IOException
    {
        super(origin, a1, zValues(name));

        // The tile is grabbed only after the superclass has received the heights.
        setTile(tileName);
    }

    protected void processParameters(
        ParametersMap parameters)
    {
        // Superclass parameters are handled first. Then "name" supplies the heights through initZ,
        // and "tile", when present, is grabbed as in setTile.
        super.processParameters(parameters);

        String name = parameters.getString("name", null);
        String tile = parameters.getString("tile", null);

        try
        {
            initZ(zValues(name));
            if (tile != null)
            {
                setTile(tile);
            }
        }
        catch(IOException e)
        {
            // This method declares no checked exceptions, so the IOException is rethrown as a
            // RuntimeException built from its toString text.
            throw new RuntimeException(e.toString());
        }
    }
}

/*
 * Holds an image as packed ARGB ints and samples it at u, v coordinates, where 0..1 covers the
 * image once. getPixel returns the nearest texel as a Pixel with channels in 0..1, and getDeltas
 * returns greyscale differences between a texel's neighbours for bump mapping. The repeating flag
 * chooses whether coordinates outside 0..1 wrap or make these calls return null or false.
 * getInstance builds a tile from an RML tag's image and repeating parameters.
 */
package org.bouncycastle.graphics.rt;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ImageUtil;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * 2D texture map.
 */
public class Tile
{
    protected static final int      U = 0;
    protected static final int      V = 1;

    private int[]     pix;
    private int       width;
    private int       height;
    private boolean   repeating = true;
    
    public Tile(Image  image)
    {
        this(image, true);
    }

    public Tile(
        Image   image,
        boolean repeating)
    {
        PixelGrabber        pg;
        
        this.repeating = repeating;

        // The -1, -1 size grabs the whole image, and forceRGB true makes getPixels return an int[]
        // in the default ARGB model, which the cast below needs.
        pg = new PixelGrabber(image, 0, 0, -1, -1, true);

        try
        {
            if (!pg.grabPixels())
            {
                throw new RuntimeException("can't grab pixels");
            }

            pix = (int[])pg.getPixels();
            width = pg.getWidth();
            height = pg.getHeight();
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public static Tile getInstance(
        RMLReader   reader)
        throws IOException
    {
        ParametersMap params = reader.parameters();

        String  imageName = params.getString("image", null);
        boolean repeating = params.getBoolean("repeating", "true");

        if (imageName == null)
        {
            throw new IOException("No image name specified in tile.");
        }
        
        // Any nested content is skipped.
        if (reader.token() != RMLReader.EMPTY_TAG)
        {
            reader.skipToEndTag(reader.toString());
        }
        
        return new Tile(ImageUtil.loadImage(imageName), repeating);
    }
    
    /*
     * get a pixel from the tile with repeating tiling.
     */
    public Pixel getPixel(
        float      u, 
        float      v)
    {
        int         x, y, col;
        Pixel      rv;
        
        // A u or v of exactly 1 passes this check and then wraps to column or row 0.
        if (!repeating)
        {
            if (u > 1 || u < 0 || v > 1 || v < 0)
            {
                return null;
            }
        }

        // get the nearest pixel: u and v wrap into 0..1, so u = -0.25 and u = -1.25 both give
        // column 0.75 * width.
        x = ((int)(width * (u - Math.floor(u)))) % width;
        // The % keeps the index inside the image when the fraction rounds up to 1.
        y = ((int)(height * (v - Math.floor(v)))) % height;

        col = pix[width * y + x];
        
        rv = new Pixel();

        rv.a = ((col >> 24) & 0xff) / 255.0f;
        rv.r = ((col >> 16) & 0xff) / 255.0f;
        rv.g = ((col >> 8) & 0xff) / 255.0f;
        rv.b = (col & 0xff) / 255.0f;

        return rv;
    }

    private float greyscale(
        float r,
        float g,
        float b)
    {
        // Weights the channels into one brightness value; pure green gives 0.59.
        return .3f * r + .59f * g + .11f * b;
    }

    private float getR(
        int col)
    {
        return ((col >> 16) & 0xff) / 255.0f;
    }

    private float getG(
        int col)
    {
        return ((col >> 8) & 0xff) / 255.0f;
    }

    private float getB(
        int col)
    {
        return (col & 0xff) / 255.0f;
    }
    
    /**
     * return the greyscale shift for a particular u, v coordinate in the bump map.
     */
    public boolean getDeltas(
        float      u, 
        float      v,
        float[]    dxdy)
    {
        int         x, y;
        int         pU, pL, pR, pD;
        float       fU, fL, fR, fD;

        // Scaling by width - 2 and shifting by 1 below keeps all four neighbours inside the image:
        // for width 10, u = 0.5 gives x 4 and centre column 5, read from columns 4 and 6. Needs
        // width and height of at least 3; with w or h of 0 every call enters the wrapping branch,
        // where % 0 throws if repeating.
        x = (int)((width - 2) * u);
        y = (int)((height - 2) * v);

        int w = width - 2;
        int h = height - 2;

        if (u < 0 || x >= w)
        {
            if (!repeating)
            {
                return false;
            }

            if (u < 0)
            {
                // Negative u wraps from the far side: for width 10, u = -0.1 truncates to x 0,
                // which becomes 7, giving centre column 8.
                x = (-x % w);
                x = (w - 1) - x;
            }
            else
            {
                x = (x % w);
            }
        }

        if (v < 0 || y >= h)
        {
            if (!repeating)
            {
                return false;
            }

            if (v < 0)
            {
                y = (-y % h);
                y = (h - 1) - y;
            }
            else
            {
                y = (y % h);
            }
        }

        x = x + 1;
        y = y + 1;

        pL = pix[x - 1 + y * width];
        fL = greyscale(getR(pL), getG(pL), getB(pL));
        pR = pix[x + 1 + y * width];
        fR = greyscale(getR(pR), getG(pR), getB(pR));
        pU = pix[x + (y - 1) * width];
        fU = greyscale(getR(pU), getG(pU), getB(pU));
        pD = pix[x + (y + 1) * width];
        fD = greyscale(getR(pD), getG(pD), getB(pD));

        // Each delta is the first neighbour minus the second: left minus right, and the row above
        // (y - 1) minus the row below.
        dxdy[U] = fL - fR;
        dxdy[V] = fU - fD;

        return true;
    }
}

/*
 * Turns the scene into packed 8-bit RGB or RGBA rows, one image row per call of renderLineByLine,
 * which doRender writes to a stream either directly or after a 3x3 Gaussian blur. renderLineByLine
 * walks currentY down from endY towards startY, shooting samplesPerPixel camera rays per pixel and
 * averaging their traced colours. When currentY reaches startY it resets to endY and returns
 * false, which ends doRender's loops and lets the next render start again from endY. The blur
 * keeps three row buffers that rotate, so each output row is written once the row after it has
 * been rendered.
 */
package org.bouncycastle.graphics.rt.renderers;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderer;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.graphics.rt.util.SampleMask;

public class StdRenderer
    extends Renderer
{
    /**
     * When true, doRender passes every row through applyGaussian before writing it; the reader
     * constructor sets it from the "gaussian" parameter, which defaults to false.
     */
    private boolean useGaussian = false;
    
    public StdRenderer()
    {
    }

    public StdRenderer(
        RMLReader reader)
    {
        ParametersMap params = reader.parameters();
        // Width and height each default to 256 when the parameters omit them.
        setImageSize(params.getInt("width", "256"), params.getInt("height", "256"));
        if (params.get("supersampling") != null)
        {
            String supersampling = (String)params.get("supersampling");
            // Only the digits before the 'x' are used, so "3x3" gives factor 3 and 9 samples per
            // pixel; a value without 'x' makes indexOf return -1 and substring throw, and a
            // non-number before the 'x' makes parseInt throw.
            int ixPos = supersampling.indexOf('x');
            int factor = Integer.parseInt(supersampling.substring(0, ixPos));
            setSupersampling(factor);
        }
        // Jittering defaults to on, but renderLineByLine only applies it when supersampling has
        // set a sample mask.
        setJittering(params.getBoolean("jittering", "true"));
        setGaussian(params.getBoolean("gaussian", "false"));
    }

    /**
     * renderLineByLine reads this flag and, when it is on, limits each averaged channel to 0..1
     * before the byte conversion.
     */
    public void setClamp(
        boolean clamp)
    {
        this.clamp = clamp;
    }

    /**
     * Set supersampling mode.
     */
    public void setSupersampling(
        int factor)
    {
        samplesPerPixel = factor * factor;
        // The factor is per axis, so factor 3 gives 9 samples; a mask is built only when there is
        // more than one sample, and for factor 1 sampleMask is left as it is.
        if (samplesPerPixel != 1)
        {
            sampleMask = SampleMask.getSquareSampleMask(samplesPerPixel);
        }
    }

    public void setGaussian(boolean gaussian)
    {
        this.useGaussian = gaussian;
    }

    /**
     * Set jittering (this only works in supersampling mode)
     */
    public void setJittering(
        boolean jittering)
    {
        jitter = jittering;
    }

    /**
     * Return a random number.
     */
    public float getRandNum()
    {
        return rand.getRandNum();
    }

    public int getImageWidth()
    {
        // Counts columns from startX up to but not including endX, the same range as the x loop in
        // renderLineByLine.
        return (endX - startX);
    }

    public int getImageHeight()
    {
        // This is the number of rows renderLineByLine produces, as currentY steps from endY down
        // to startY + 1.
        return (endY - startY);
    }

    public int getImageDepth()
    {
        return 24;
    }

    /**
     * Blurs one row with a 3x3 kernel weighting the centre 5, its edge neighbours 2 and its
     * diagonals 1, leaving out neighbours beyond the image and dividing by the sum of the weights
     * kept. step is the bytes per pixel, so i - step and i + step are the same channel of the
     * adjacent pixels; a null prev or next marks the first or last row, and each row needs at
     * least two pixels. Bytes are masked with 0xff to read them as 0..255, and the integer
     * division truncates.
     */
    private void applyGaussian(byte[] dst, int step, byte[] prev, byte[] cur, byte[] next)
    {
        // A corner pixel has weights 5 + 2 + 2 + 1 = 10.
        if (prev == null)
        {
            for (int i = 0; i != step; i++)
            {
                dst[i] = (byte)((5 * (cur[i] & 0xff) + 2 * (cur[i + step] & 0xff) + 2 * (next[i] & 0xff) + (next[i + step] & 0xff)) / 10);
            }
            // Interior pixels of an edge row keep weights 5 + 3 * 2 + 2 * 1 = 13; a centre of 200
            // with all five neighbours at 100 gives (1000 + 600 + 200) / 13 = 138.
            for (int i = step; i != dst.length - step; i++)
            {
                dst[i] = (byte)(((next[i - step] & 0xff) + 2 * (next[i] & 0xff) + (next[i + step] & 0xff) + 2 * (cur[i - step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i + step] & 0xff)) / 13);
            }
            for (int i = dst.length - step; i != dst.length; i++)
            {
                dst[i] = (byte)((5 * (cur[i] & 0xff) + 2 * (cur[i - step] & 0xff) + 2 * (next[i] & 0xff) + (next[i - step] & 0xff)) / 10);
            }
            return;
        }

        if (next == null)
        {
            for (int i = 0; i != step; i++)
            {
                dst[i] = (byte)((2 * (prev[i] & 0xff) + (prev[i + step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i + step] & 0xff)) / 10);
            }
            for (int i = step; i != dst.length - step; i++)
            {
                dst[i] = (byte)(((prev[i - step] & 0xff) + 2 * (prev[i] & 0xff) + (prev[i + step] & 0xff) + 2 * (cur[i - step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i + step] & 0xff)) / 13);
            }
            for (int i = dst.length - step; i != dst.length; i++)
            {
                dst[i] = (byte)((2 * (prev[i] & 0xff) + (prev[i - step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i - step] & 0xff)) / 10);
            }
            return;
        }

        // The first and last columns of a middle row lose one side of neighbours, also leaving a
        // total of 13.
        for (int i = 0; i != step; i++)
        {
            dst[i] = (byte)((2 * (prev[i] & 0xff) + (prev[i + step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i + step] & 0xff) + 2 * (next[i] & 0xff) + (next[i + step] & 0xff)) / 13);
        }
        // Full interior weights total 5 + 4 * 2 + 4 * 1 = 17, so a uniform area keeps its value,
        // since 17 * v / 17 = v.
        for (int i = step; i != dst.length - step; i++)
        {
            dst[i] = (byte)(((prev[i - step] & 0xff) + 2 * (prev[i] & 0xff) + (prev[i + step] & 0xff) + 2 * (cur[i - step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i + step] & 0xff) + (next[i - step] & 0xff) + 2 * (next[i] & 0xff) + (next[i + step] & 0xff)) / 17);
        }
        for (int i = dst.length - step; i != dst.length; i++)
        {
            dst[i] = (byte)((2 * (prev[i] & 0xff) + (prev[i - step] & 0xff) + 5 * (cur[i] & 0xff) + 2 * (cur[i - step] & 0xff) + 2 * (next[i] & 0xff) + (next[i - step] & 0xff)) / 13);
        }
    }

    /**
     * Render the image.
     *
     * @param format The desired output format: 0 for RGB, otherwise RGBA.
     * @param stream the desired output stream. This may not be null.
     */
    public void doRender(
        int format,
        OutputStream stream)
        throws IOException
    {
        byte[] buf;
        if (useGaussian)
        {
            int step;
            byte[] prev, cur, next, dst;
            // The step and buffer sizes follow the output layout, 3 bytes per pixel for format 0
            // and 4 otherwise, matching the indexes that renderLineByLine writes.
            if (format == 0)
            {
                step = 3;
                prev = new byte[(endX - startX) * 3];
                cur = new byte[(endX - startX) * 3];
                next = new byte[(endX - startX) * 3];
                dst = new byte[(endX - startX) * 3];
            }
            else // RGBA
            {
                step = 4;
                prev = new byte[(endX - startX) * 4];
                cur = new byte[(endX - startX) * 4];
                next = new byte[(endX - startX) * 4];
                dst = new byte[(endX - startX) * 4];
            }

            // Two rows are rendered before anything is written, because the first output row needs
            // the row after it.
            renderLineByLine(format, prev);
            renderLineByLine(format, cur);

            // The buffer named prev holds the first row here, so it is passed as the current row
            // with no row before it.
            applyGaussian(dst, step, null, prev, cur);
            stream.write(dst, 0, dst.length);

            // Each newly rendered row lets the previous middle row be blurred with both
            // neighbours; the loop ends when renderLineByLine reports that no rows are left.
            while (renderLineByLine(format, next))
            {
                applyGaussian(dst, step, prev, cur, next);
                stream.write(dst, 0, dst.length);

                // Rotating the references reuses the three arrays without copying, and the oldest
                // row's buffer becomes the target of the next render.
                byte[] temp = prev;
                prev = cur;
                cur = next;
                next = temp;
            }

            // After the loop, cur holds the last rendered row, which is blurred with no row after
            // it.
            applyGaussian(dst, step, prev, cur, null);
            stream.write(dst, 0, dst.length);
        }
        else
        {
            if (format == 0)
            {
                buf = new byte[(endX - startX) * 3];
            }
            else // RGBA
            {
                buf = new byte[(endX - startX) * 4];
            }

            while (renderLineByLine(format, buf))
            {
                stream.write(buf, 0, buf.length);
            }
        }
    }

    /**
     * Limit a color component to between 0 and 1.
     */
    private float clamp(float color)
    {
        // Values above 1 become 1 and values below 0 become 0; NaN fails both tests and is
        // returned unchanged.
        if (color > 1)
        {
            return 1;
        }

        if (color < 0)
        {
            return 0;
        }

        return color;
    }

    /**
     * Fills array with the row at currentY, moves currentY down one and returns true; once
     * currentY has reached startY, it instead resets currentY to endY and returns false without
     * touching array. array must hold endX - startX pixels of 3 bytes for format 0 and 4 bytes
     * otherwise.
     */
    public boolean renderLineByLine(
        int format,
        byte[] array)
        throws IOException
    {
        // pixel basics
        int xPos;
        // Red, Green, Blue, Alpha
        float R, G, B, A;
        // One Pixel serves every sample of the row, and its channels are added into R, G, B and A
        // after each trace.
        Pixel pix = new Pixel();

        if (currentY == startY)
        {
            currentY = endY;
            return false;
        }
        else if (currentY == endY)
        {
            // The camera's lens mask is configured for the current sample count and jitter setting
            // only on the first row of a render.
            camera.configureLenseMask(samplesPerPixel, jitter);
        }

        for (xPos = startX; xPos != endX; xPos++)
        {
            A = 0;
            B = 0;
            G = 0;
            R = 0;
            // Each sample i gets its own time slot of width 1/samplesPerPixel, offset within the
            // slot by a random number, which spreads the samples across time.
            for (int i = 0; i != samplesPerPixel; i++)
            {
                // time slice
                currentTimeSlice = (i + rand.getRandNum()) / samplesPerPixel;

                // find exact location in image plane
                float x = xPos + 0.5f;
                // Each sample starts at the pixel centre, half a unit right of xPos and half a
                // unit below currentY.
                float y = (currentY - 0.5f);
                // With no mask, which is the single-sample case, every sample stays at the centre
                // and jitter has no effect.
                if (sampleMask != null)
                {
                    x += sampleMask.points[i].x;
                    y += sampleMask.points[i].y;
                    if (jitter)
                    {
                        // Jitter moves each mask point by magnitude * (1 - 2r) on each axis, a
                        // random shift scaled by the mask's magnitude in either direction.
                        x += sampleMask.magnitude * (1 - (2 * rand.getRandNum()));
                        y += sampleMask.magnitude * (1 - (2 * rand.getRandNum()));
                    }
                }

                // The camera receives the image-plane position scaled by pixelGap, together with
                // the sample index and time slice.
                Ray ray = camera.generateRay(i, currentTimeSlice, x * pixelGap, y * pixelGap);
                ray.trace(world, background, pix);
                R += pix.r;
                G += pix.g;
                B += pix.b;
                A += pix.a;
                ray.dispose();
            }
            // Dividing the sums by the sample count gives the pixel's mean colour.
            R /= samplesPerPixel;
            G /= samplesPerPixel;
            B /= samplesPerPixel;
            A /= samplesPerPixel;

            // Each channel is kept between 0 and 1, so the byte cast below cannot wrap.
            if (clamp)
            {
                R = clamp(R);
                G = clamp(G);
                B = clamp(B);
                A = clamp(A);
            }

            // Each channel is written at (xPos - startX) times the pixel size, so the row begins
            // at index 0 whatever startX is.
            if (format == 0)
            {
                array[(xPos - startX) * 3] = (byte)(R * FACTOR);
                array[(xPos - startX) * 3 + 1] = (byte)(G * FACTOR);
                array[(xPos - startX) * 3 + 2] = (byte)(B * FACTOR);
            }
            else // RGBA
            {
                array[(xPos - startX) * 4] = (byte)(R * FACTOR);
                array[(xPos - startX) * 4 + 1] = (byte)(G * FACTOR);
                array[(xPos - startX) * 4 + 2] = (byte)(B * FACTOR);
                array[(xPos - startX) * 4 + 3] = (byte)(A * FACTOR);
            }
        }
        // Moving down makes the next call render the following row, and eventually makes currentY
        // equal startY, which ends the render.
        currentY--;
        return true;
    }
}

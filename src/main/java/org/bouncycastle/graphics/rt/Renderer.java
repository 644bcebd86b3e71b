/*
 * Traces a rectangle of pixels one row at a time and writes each pixel's averaged colour as bytes
 * to a stream. setImageSize centres the pixel grid on the origin and sets the scale to view
 * coordinates, and setWindow may narrow that grid. renderLineByLine then steps currentY down from
 * endY, tracing samplesPerPixel rays from the viewer for each pixel against the world and
 * background. The constructor and setViewer give the world the same viewer as the renderer.
 * doRender repeats renderLineByLine until the pass ends.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;
import java.io.OutputStream;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.util.RandomTable;
import org.bouncycastle.graphics.rt.util.SampleMask;
import org.bouncycastle.graphics.rt.viewers.Camera;

/**
 * base ray tracer class
 */
public class Renderer
{
    /**
     * Scales a 0..1 channel to the byte range: 0.5 gives 127.5, which is written as 127.
     */
    protected static float
    FACTOR = 255.0f;

    protected Viewer                    camera = new Camera();
    protected World                     world = new World();
    
    protected int                       screenW, screenH;
    protected int                       midX, midY;
    /**
     * Columns run from startX up to endX - 1, and rows run from endY down to startY + 1; currentY
     * is the next row to write.
     */
    protected int                       startX, startY;
    protected int                       endX, endY;
    protected int                       currentY;
    /**
     * View-space distance between neighbouring pixels, chosen so the shorter image side spans 2
     * units.
     */
    protected float                     pixelGap;

    protected int                       hitMovingObj;
    protected float                     currentTimeSlice;
    /**
     * Rays traced and averaged for each pixel; at 0 the average is 0/0, which is NaN, and the byte
     * cast writes NaN as 0.
     */
    protected int                       samplesPerPixel = 1;
    protected int                       timeSamplesPerPixel;
    protected boolean                   jitter = true;
    protected boolean                   clamp = true;

    /**
     * the number of time samples a pixel can take: the largest per-pixel sample count, the 4x4
     * mask in SampleMask.
     */
    public static final int             maxTimeSamples = 16;

    /**
     * Output formats: RGB writes 3 bytes per pixel, and any other value writes 4 bytes with alpha
     * last.
     */
    public static final int             RGB = 0;
    public static final int             RGBA = 1;
    public static final int             RGBAO = 2;

    protected RandomTable               rand = new RandomTable();
    protected Background                background = new Background();
    protected Vector3f                  inc = new Vector3f();
    protected Matrix4f                  trans;
    protected float                     lensRadius;
    protected float                     focalDistance;
    /**
     * When set, sample i of each pixel is moved by points[i], so the mask needs at least
     * samplesPerPixel points.
     */
    protected SampleMask                sampleMask;
    
    protected Renderer()
    {
        world.setViewer(camera);
    }
    
    public void setObjects(
        Illuminated         objects)
    {
        world.setObjects(objects);
    }

    public World getWorld()
    {
        return world;
    }
    
    public void setBackground(
        Background  background)
    {
        this.background = background;
    }

    public Background getBackground()
    {
        return background;
    }
    
    public void setClamp(
        boolean   clamp)
    {
        this.clamp = clamp;
    }

    /**
     * Uses integer halves: 640x480 gives x -320..320, y -240..240 and pixelGap 2/480, while width
     * 641 gives the same x range and so one column fewer. Resetting currentY restarts a pass.
     */
    public void setImageSize(
        int width,
        int height)
    {
        screenH = height;
        screenW = width;

        startX = -screenW / 2;
        endX = screenW / 2;
        startY = -screenH / 2;
        endY = screenH / 2;

        if (screenH < screenW)
        {
            pixelGap = 2.0f / screenH;
        }
        else
        {
            pixelGap = 2.0f / screenW;
        }

        currentY = endY;

        world.setScreenSize(screenW, screenH);
    }

    /**
     * Offsets count from the grid corner (-screenW/2, -screenH/2), so setImageSize must come
     * first: in a 640x480 image, (0, 0, 100, 50) gives x -320..-220 and y -240..-190.
     */
    public void setWindow(
        int x,
        int y,
        int w,
        int h)
    {
        startX = x - screenW / 2;
        endX = startX + w;
        startY = y - screenH / 2;
        endY = startY + h;

        currentY = endY;
    }
    
    public void setSamplesPerPixel(
        int samplesPerPixel)
    {
        this.samplesPerPixel = samplesPerPixel;
    }

    public void setTimeSamplesPerPixel(
        int samplesPerPixel)
    {
        this.timeSamplesPerPixel = samplesPerPixel;
    }

    public void setJittering(
        boolean jitter)
    {
        this.jitter = jitter;
    }
    
    public void setViewer(
        Viewer  viewer)
    {
        camera = viewer;

        world.setViewer(camera);
    }
    
    public float getRandNum()
    {
        return rand.getRandNum();
    }

    /**
     * the width of the rendered image (in pixels).
     */
    public int getImageWidth()
    {
        return endX - startX;
    }

    /**
     * the height of the rendered image (in pixels).
     */
    public int getImageHeight()
    {
        return endY - startY;
    }
    
    /**
     * the depth of the rendered image in bits per pixel.
     */
    public int getImageDepth()
    {
        return 24;
    }
    
    /**
     * render the image as a stream (useful if you're running short of memory!).
     */
    public void doRender(
        int         type,
        OutputStream        out)
        throws IOException
    {
        while(renderLineByLine(type, out))
        {
            
        }
    }
    
    /**
     * This caps values at 1 and raises negative values to 0.
     */
    private float clamp(
        float  c)
    {
        if (c > 1)
        {
            return 1.0f;
        }

        if (c < 0)
        {
            return 0.0f;
        }
        
        return c;
    }

    /**
     * this allows you to render a singe line of pixels at time
     * @return false if there are no more lines left to render.
     */
    public boolean renderLineByLine(
        int         type,
        OutputStream        out)
        throws IOException
    {
        Pixel      pl = new Pixel();

        // all done if true
        if (currentY == startY)
        {
            // Row startY itself is never rendered, so endY 240 and startY -240 give 480 rows;
            // resetting currentY lets the next call begin a new pass.
            currentY = endY;

            return false;
        }
        if (currentY == endY)
        {
            // The lens mask is set up once per pass, before its first row.
            camera.configureLenseMask(samplesPerPixel, jitter);
        }

        for (int x = startX; x != endX; x++)
        {
            float red, green, blue, alpha;

            red = green = blue = alpha = 0;

            for (int i = 0; i != samplesPerPixel; i++)
            {
                Ray  ray;
                float           xd = x;
                float           yd = currentY;
                
                // Spreads the samples over time: with 4 samples and a random value r, sample 2
                // gets (2 + r) / 4, which is 0.625 for r = 0.5.
                currentTimeSlice = (i + rand.getRandNum()) / samplesPerPixel;

                if (sampleMask != null)
                {
                    xd += sampleMask.points[i].x;
                    yd += sampleMask.points[i].y;
                    
                    if (jitter)
                    {
                        // For r in 0..1, 1 - 2r runs from 1 to -1, giving an offset within
                        // magnitude of the mask point on either side.
                        xd += sampleMask.magnitude * (1 - 2 * rand.getRandNum());
                        yd += sampleMask.magnitude * (1 - 2 * rand.getRandNum());
                    }
                }

                // Pixel positions become view coordinates through pixelGap, and i is passed as the
                // lens sample index.
                ray = camera.generateRay(i, currentTimeSlice, xd * pixelGap, yd * pixelGap);

                ray.trace(world, background, pl);

                red += pl.r;
                green += pl.g;
                blue += pl.b;
                alpha += pl.a;

                // The ray is disposed only after its colour has been copied out of pl, which the
                // next sample overwrites.
                ray.dispose();
            }

            red /= samplesPerPixel;
            green /= samplesPerPixel;
            blue /= samplesPerPixel;
            alpha /= samplesPerPixel; 
            
            if (clamp)
            {
                red = clamp(red);
                green = clamp(green);
                blue = clamp(blue);
                alpha = clamp(alpha);
            }
                    
            if (type == Renderer.RGB)
            {
                out.write((byte)(red * FACTOR));
                out.write((byte)(green * FACTOR));
                out.write((byte)(blue * FACTOR));
            }
            else
            {
                out.write((byte)(red * FACTOR));
                out.write((byte)(green * FACTOR));
                out.write((byte)(blue * FACTOR));
                out.write((byte)(alpha * FACTOR));
            }
        }

        currentY--;

        return true;
    }
}

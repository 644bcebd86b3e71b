/*
 * Holds fixed sets of 2D sample offsets around the origin, each paired with a magnitude, as public
 * static preset instances. There are square grids (2x2, 3x3, 4x4) and roughly circular patterns
 * (5, 7, 13, 19 points). Two static selectors map a requested sample count to one preset. Each
 * preset's points field refers to one of the static arrays, so the arrays and presets are shared
 * by every caller.
 */
package org.bouncycastle.graphics.rt.util;

import javax.vecmath.Point2f;

public class SampleMask
{
    /**
     * Corners at plus or minus 1/4: the centres of the four quarter cells of a unit square centred
     * on the origin.
     */
    static Point2f[]    points2x2 =
    {
        new Point2f(-1.0f / 4.0f,  1.0f / 4.0f),
        new Point2f( 1.0f / 4.0f, -1.0f / 4.0f),
        new Point2f(-1.0f / 4.0f, -1.0f / 4.0f),
        new Point2f( 1.0f / 4.0f,  1.0f / 4.0f)
    };

    /**
     * Centre first, then the other eight centres of a 3x3 split of the unit square, at offsets of
     * -1/3, 0 and 1/3, in no row order.
     */
    static Point2f[]    points3x3 =
    {
        new Point2f(0, 0),
        new Point2f(-1f / 3f,  1f / 3f),
        new Point2f(-1f / 3f, -1f / 3f),
        new Point2f(-1f / 3f,  0),
        new Point2f( 1f / 3f,  1f / 3f),
        new Point2f(0,      1f / 3f),
        new Point2f( 1f / 3f, -1f / 3f),
        new Point2f(0,     -1f / 3f),
        new Point2f( 1f / 3f,  0)
    };

    /**
     * Centres of a 4x4 split of the unit square, grouped by x from -3/8 to 3/8, with y falling
     * from 3/8 to -3/8 in each group.
     */
    static Point2f[]    points4x4 =
    {
        new Point2f(-3.0f / 8.0f,  3.0f / 8.0f),
        new Point2f(-3.0f / 8.0f,  1.0f / 8.0f),
        new Point2f(-3.0f / 8.0f, -1.0f / 8.0f),
        new Point2f(-3.0f / 8.0f, -3.0f / 8.0f),
        
        new Point2f(-1.0f / 8.0f,  3.0f / 8.0f),
        new Point2f(-1.0f / 8.0f,  1.0f / 8.0f),
        new Point2f(-1.0f / 8.0f, -1.0f / 8.0f),
        new Point2f(-1.0f / 8.0f, -3.0f / 8.0f),
        
        new Point2f( 1.0f / 8.0f,  3.0f / 8.0f),
        new Point2f( 1.0f / 8.0f,  1.0f / 8.0f),
        new Point2f( 1.0f / 8.0f, -1.0f / 8.0f),
        new Point2f( 1.0f / 8.0f, -3.0f / 8.0f),

        new Point2f( 3.0f / 8.0f,  3.0f / 8.0f),
        new Point2f( 3.0f / 8.0f,  1.0f / 8.0f),
        new Point2f( 3.0f / 8.0f, -1.0f / 8.0f),
        new Point2f( 3.0f / 8.0f, -3.0f / 8.0f)
    };
    
    /**
     * Centre plus four points on the axes at distance 0.5.
     */
    static Point2f[]    circle5Points =
    {
        new Point2f(0, 0),
        new Point2f(0, .5f),
        new Point2f(0, -.5f),
        new Point2f(.5f, 0),
        new Point2f(-.5f, 0)
    };
    
    /**
     * Centre plus a hexagon of radius 2/3; for example 0.57735 squared plus 0.333333 squared is
     * 4/9.
     */
    static Point2f[]  circle7Points =
    {
        new Point2f( 0.0f, 0.0f),
        new Point2f( 0.0f, 0.666667f),
        new Point2f( 0.0f, -0.666667f),
        new Point2f( 0.57735f,  0.333333f),
        new Point2f(-0.57735f,  0.333333f),
        new Point2f( 0.57735f, -0.333333f),
        new Point2f(-0.57735f, -0.333333f)
    };
    
    /**
     * Centre, then six points of radius 2/3 at 60 degree steps starting from the positive y side,
     * then six inner points.
     */
    static Point2f[]  circle13Points =
    {
        new Point2f( 0.0f, 0.0f),
        new Point2f( 0.333333f,  0.57735f),
        new Point2f( 0.666667f,  0.00000f),
        new Point2f( 0.333333f, -0.57735f),
        new Point2f(-0.333333f, -0.57735f),
        new Point2f(-0.666667f,  0.00000f),
        new Point2f(-0.333333f,  0.57735f),

        new Point2f( 0.0f,      0.333333f),
        new Point2f( 0.57735f,  0.166667f),
        new Point2f( 0.57735f, -0.166667f),
        new Point2f( 0.0f,     -0.333333f),
        new Point2f(-0.57735f, -0.166667f),
        new Point2f(-0.57735f,  0.166667f)
    };
    
    /**
     * Centre followed by three rings of six: radius about 0.866 (0.75 squared plus 0.433 squared
     * is 0.75), radius 0.75, and radius about 0.433.
     */
    static Point2f[]  circle19Points =
    {
        new Point2f(     0f,  .000f),
        new Point2f(   .75f,  .433f),
        new Point2f(     0f,  .866f),
        new Point2f(  -.75f,  .433f),
        new Point2f(  -.75f, -.433f),
        new Point2f(     0f, -.866f),
        new Point2f(   .75f, -.433f),
        
        new Point2f(   .75f,    .0f),
        new Point2f(   .375f,  .650f),
        new Point2f(  -.375f,  .650f),
        new Point2f(  -.75f,    .0f),
        new Point2f(  -.375f, -.650f),
        new Point2f(   .375f, -.650f),
        
        new Point2f(   .375f,  .216f),
        new Point2f(   .0f,   .433f),
        new Point2f(  -.375f,  .217f),
        new Point2f(  -.375f, -.216f),
        new Point2f(   .0f,  -.433f),
        new Point2f(   .375f, -.217f)
    };
    
    /**
     * Public and mutable, so changing it on a preset changes it for every user of that preset.
     */
    public float           magnitude;
    /**
     * The array given to the constructor, not a copy.
     */
    public Point2f[]       points;

    /**
     * preset sample masks
     */
    public static SampleMask sample2x2 = new SampleMask(1f/4, points2x2);
    /**
     * These presets hold the static arrays themselves, so editing an element of a preset's points
     * alters the shared table.
     */
    public static SampleMask sample3x3 = new SampleMask(1f/3, points3x3);
    public static SampleMask sample4x4 = new SampleMask(1f/80, points4x4);

    public static SampleMask circle5  = new SampleMask(.25f,  circle5Points);
    public static SampleMask circle7  = new SampleMask(.14f,  circle7Points);
    public static SampleMask circle13 = new SampleMask(.09f,  circle13Points);
    public static SampleMask circle19 = new SampleMask(.075f, circle19Points);
    
    /**
     * Stores both arguments as given, with no copy and no null check.
     */
    public SampleMask(float magnitude, Point2f[] points)
    {
        this.magnitude = magnitude;
        this.points = points;
    }
    
    /**
     * Get the smallest preset sample mask that covers the number of samples 
     * requested. If the number of samples requested is beyond the maximum for
     * sample4x4 then that mask is returned.
     * 
     * @param samples the number of samples.
     * @return a preset mask that matches at least the number of samples required.
     */
    public static SampleMask getSquareSampleMask(
        int samples)
    {
        // Ten or more gives the 16-point grid, 5 to 9 the 9-point grid, and anything up to 4,
        // including zero and negatives, the 4-point grid. For example, 9 gives sample3x3 and 10
        // gives sample4x4.
        if (samples > 9)
        {
            return sample4x4;
        }
        else if (samples > 4)
        {
            return sample3x3;
        }
        else
        {
            return sample2x2;
        }
    }

    /**
     * Get the largest preset circular sample mask that does not have more points
     * than the number of samples requested. If fewer than five samples are
     * requested circle5 is returned.
     * 
     * @param samples the number of samples.
     * @return a preset circular mask chosen by the number of samples.
     */
    public static SampleMask getCircularSampleMask(
        int samples)
    {
        // For example, 12 gives circle7 and 13 gives circle13; any count below 7, including zero
        // and negatives, gives circle5.
        if (samples >= 19)
        {
            return circle19;
        }
        else if (samples >= 13)
        {
            return circle13;
        }
        else if (samples >= 7)
        {
            return circle7;
        }
        else
        {
            return circle5;
        }
    }
}

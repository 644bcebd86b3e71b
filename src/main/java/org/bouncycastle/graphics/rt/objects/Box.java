/*
 * Models a box as a unit cube in object space, which init scales and translates onto the given
 * corners, so the ray test only clips against the slabs 0 to 1 on each axis. The test narrows an
 * entry parameter t1 and an exit parameter t2 one axis at a time. It records which of six shared
 * face normals bounds each end and rejects the ray as soon as the span empties. Texture
 * coordinates come from a shared planar map.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.PlanarMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class Box
    extends SimpleObject
{
    /**
     * Final rejection threshold: a span lying entirely before this t counts as a miss.
     */
    public static final float   TOL = 0.0001f;

    /**
     * Returns the same fixed normal for every hit, since each box face is flat.
     */
    private static class BoxNormalCalculator
        implements NormalCalculator
    {
        float       x, y, z;

        BoxNormalCalculator(
            float dx,
            float dy,
            float dz)
        {
            x = dx;
            y = dy;
            z = dz;
        }

        public void getN(
            Hit         h,
            Vector3f    n)
        {
            n.set(x, y, z);
        }
    }

    /**
     * One calculator per face, shared by all boxes; the first three point along negative axes and
     * the last three along positive ones.
     */
    public static final BoxNormalCalculator     NXFACE = new BoxNormalCalculator(-1.0f, 0.0f, 0.0f);
    public static final BoxNormalCalculator     NYFACE = new BoxNormalCalculator(0.0f, -1.0f, 0.0f);
    public static final BoxNormalCalculator     NZFACE = new BoxNormalCalculator(0.0f, 0.0f, -1.0f);
    
    public static final BoxNormalCalculator     PXFACE = new BoxNormalCalculator(1.0f, 0.0f, 0.0f);
    public static final BoxNormalCalculator     PYFACE = new BoxNormalCalculator(0.0f, 1.0f, 0.0f);
    public static final BoxNormalCalculator     PZFACE = new BoxNormalCalculator(0.0f, 0.0f, 1.0f);

    //
    // a unit cube
    //
    static BBox  canonicalBBox = new BBox(0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    /**
     * Shared by all boxes.
     */
    static TextureMapper planarMap = new PlanarMap();
    BBox    bb;

    /**
     * create a box
     *
     * @param pMin the minimum corner of the box.
     * @param pMax the maximum corner of the box.
     */
    public Box(
        Point3d    pMin,
        Point3d    pMax)
    {
        init(pMin.x, pMin.y, pMin.z, pMax.x, pMax.y, pMax.z);
    }

    /**
     * Used by getInstance, where the geometry comes from the read parameters.
     */
    private Box()
    {
    }

    public static Box getInstance(RMLReader r)
        throws IOException
    {
        Box  box = new Box();

        box.readObject(r);

        return box;
    }

    /**
     * create a box
     *
     * @param pMin the minimum corner of the box.
     * @param pMax the maximum corner of the box.
     */
    public Box(
        Point3f    pMin,
        Point3f    pMax)
    {
        init(pMin.x, pMin.y, pMin.z, pMax.x, pMax.y, pMax.z);
    }

    protected void processParameters(ParametersMap pMap)
    {
        super.processParameters(pMap);

        // A missing corner defaults to the matching unit-cube corner.
        Point3f v1 = pMap.getPoint("vertex1", "0, 0, 0");
        Point3f v2 = pMap.getPoint("vertex2", "1, 1, 1");

        init(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z);
    }
    
    /**
     * Sorts each axis's coordinates into min and max, so corners may be given in any order.
     * Example: (2, 0, 5) and (0, 3, 1) give min (0, 0, 1) and extents 2, 3, 4. Equal values on an
     * axis give a zero scale there.
     */
    private void init(
        double  x1,
        double  y1,
        double  z1,
        double  x2,
        double  y2,
        double  z2)
    {
        // A convex box cannot cast a shadow on itself.
        setSelfShadowing(false);
        
        double    xMax, xMin, yMax, yMin, zMax, zMin;
        
        if (x1 > x2)
        { 
            xMax = x1;
            xMin = x2;
        }
        else
        {
            xMax = x2;
            xMin = x1;
        }
        
        if (y1 > y2)
        { 
            yMax = y1;
            yMin = y2;
        }
        else
        {
            yMax = y2;
            yMin = y1;
        }
        
        if (z1 > z2)
        { 
            zMax = z1;
            zMin = z2;
        }
        else
        {
            zMax = z2;
            zMin = z1;
        }

        // The object-space bound is the unit cube itself.
        setBBox(canonicalBBox);

        Transform     trans = new Transform();

        // Scales by the extents and shifts to the min corner so that the unit cube covers the
        // requested box.
        trans.scale(xMax - xMin, yMax - yMin, zMax - zMin);
        trans.translate(xMin, yMin, zMin);

        transform(trans);

        // the unit cube's x and y give the texture coordinates
        enMap = exMap = planarMap;

        tolerance = TOL;
    }

    /**
     * Slab test against the unit cube. t1 starts at 0 so that hits behind the origin are ignored,
     * and t2 starts at the largest float so that the first clipping axis sets it.
     */
    protected boolean isObjectIntersected(Ray r)
    {
        float rez;

        t1 = 0.0f;
        t2 = Float.MAX_VALUE;
        
        // With a negative direction, plane x = 1 is entered and x = 0 left. Example: org.x = 2 and
        // dir.x = −1 give t1 = 1 and t2 = 2; org.x = 0.5 gives t1 = −0.5, clamped to 0 because the
        // origin is already inside this slab.
        if (r.dir.x != 0.0f)
        {
            if (r.dir.x < 0.0f)
            {
                // Behind the x = 0 plane and moving away, the ray can never reach the slab.
                if (r.org.x < 0.0f)
                {
                    return false;
                }

                rez = -r.org.x;

                t2 = rez / r.dir.x;

                rez = 1.0f - r.org.x;

                t1 = rez / r.dir.x;

                if (t1 < 0.0f)
                {
                     t1 = 0.0f;
                }

                enNorm = PXFACE;
                exNorm = NXFACE;
            }
            else
            {
                // Beyond x = 1 and moving farther out, the ray misses.
                if (r.org.x > 1.0f)
                {
                    return false;
                }

                rez = 1.0f - r.org.x;

                t2 = rez / r.dir.x;

                rez = -r.org.x;

                t1 = rez / r.dir.x;

                if (t1 < 0.0f)
                {
                     t1 = 0.0f;
                }

                exNorm = PXFACE;
                enNorm = NXFACE;
            }
        }
        else
        {
            // Parallel to the slab, the ray hits only if its origin lies within it.
            if (r.org.x < 0.0f || r.org.x > 1.0f)
            {
                return false;
            }
        }

        // Later axes must overlap the span found so far: an exit before t1 or an entry after t2
        // leaves it empty and ends the test.
        if (r.dir.y != 0.0f)
        {
            if (r.dir.y < 0.0f)
            {
                if (r.org.y < 0.0f)
                {
                    return false;
                }

                rez = -r.org.y;

                if ((rez /= r.dir.y) < t1)
                {
                    return false;
                }

                if (rez < t2)
                {
                    t2 = rez;
                    // A face's normal is recorded only when it tightens the span, so the final
                    // normals belong to the faces that bound it.
                    exNorm = NYFACE;
                }

                rez = 1.0f - r.org.y;

                if ((rez /= r.dir.y) > t2)
                {
                    return false;
                }

                if (rez > t1)
                {
                    t1 = rez;
                    enNorm = PYFACE;
                }
            }
            else
            {
                if (r.org.y > 1.0f)
                {
                    return false;
                }

                rez = 1.0f - r.org.y;

                if ((rez /= r.dir.y) < t1)
                {
                    return false;
                }

                if (rez < t2)
                {
                    t2 = rez;
                    exNorm = PYFACE;
                }

                rez = -r.org.y;

                if ((rez /= r.dir.y) > t2)
                {
                    return false;
                }

                if (rez > t1)
                {
                    t1 = rez;
                    enNorm = NYFACE;
                }
            }
        }
        else
        {
            if (r.org.y < 0.0f || r.org.y > 1.0f)
            {
                return false;
            }
        }

        // Clipped the same way as the y axis.
        if (r.dir.z != 0.0f)
        {
            if (r.dir.z < 0.0f)
            {
                if (r.org.z < 0.0f)
                {
                    return false;
                }

                rez = -r.org.z;

                if ((rez /= r.dir.z) < t1)
                {
                    return false;
                }

                if (rez < t2)
                {
                    t2 = rez;
                    exNorm = NZFACE;
                }

                rez = 1.0f - r.org.z;

                if ((rez /= r.dir.z) > t2)
                {
                    return false;
                }

                if (rez > t1)
                {
                    t1 = rez;
                    enNorm = PZFACE;
                }
            }
            else
            {
                if (r.org.z > 1.0f)
                {
                    return false;
                }

                rez = 1.0f - r.org.z;

                if ((rez /= r.dir.z) < t1)
                {
                    return false;
                }

                if (rez < t2)
                {
                    t2 = rez;
                    exNorm = PZFACE;
                }

                rez = -r.org.z;

                if ((rez /= r.dir.z) > t2)
                {
                    return false;
                }

                if (rez > t1)
                {
                    t1 = rez;
                    enNorm = NZFACE;
                }
            }
        }
        else
        {
            if (r.org.z < 0.0f || r.org.z > 1.0f)
            {
                return false;
            }
        }

        // Both ends within tolerance of the origin mean the box lies behind or just at the start
        // of the ray, so a surface just left is not hit again.
        if (t1 < tolerance && t2 < tolerance)
        {
            return false;
        }

        enShade = exShade = getShader();

        return true;
    }
}

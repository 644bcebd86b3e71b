/*
 * Models a cylinder as the unit tube x²+y²=1 between z=0 and z=1, mapped into place by a transform
 * that scales x and y by the radius and z by the base-to-top length, aligns z with that axis and
 * moves the origin to base. isObjectIntersected treats the ray's origin and direction as
 * coordinates in that object space. It solves for where the ray crosses the infinite tube and
 * clips the result against the two cap planes. It then fills the inherited t1 and t2 distances,
 * the entry and exit normal calculators, the shaders and the texture maps for later use.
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
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.CylindricalMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * A cylinder, in object space a unit cylinder (radius = 1, height = 1) along the z-axis.
 */

public
    class Cylinder
    extends SimpleObject
{
    /**
     * intersection tolerance
     */
    public static final float TOL = 0.0001f;

    /**
     * Returns the same normal for every hit, which suits the flat caps.
     */
    private static class FaceNormalCalculator
        implements NormalCalculator
    {
        float x, y, z;

        FaceNormalCalculator(float x, float y, float z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void getN(Hit h, Vector3f N)
        {
            N.set(x, y, z);
        }
    }

    /**
     * The radial normal is the object-space hit point with z dropped. A hit at (0.6, 0.8, 0.3)
     * gives (0.6, 0.8, 0), which has unit length because side points satisfy x²+y²=1.
     */
    static final NormalCalculator SIDE = new NormalCalculator()
    {
        public void getN(Hit h, Vector3f N)
        {
            Point3f oP = h.oP();
            N.set(oP.x, oP.y, 0.0f);
        }
    };

    static final FaceNormalCalculator NZFACE = new FaceNormalCalculator(0.0f, 0.0f, -1.0f);

    static final FaceNormalCalculator PZFACE = new FaceNormalCalculator(0.0f, 0.0f, 1.0f);

    /**
     * Matches the unit cylinder's extent: x and y in [-1, 1], z in [0, 1].
     */
    static BBox canonicalBBox = new BBox(-1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f);

    public Cylinder(Point3d top, Point3d base, double radius)
    {
        this(new Point3f(top), new Point3f(base), radius);
    }

    public Cylinder(Point3f top, Point3f base, double radius)
    {
        init(top, base, radius);
    }

    private Cylinder()
    {
    }

    public static Cylinder getInstance(RMLReader reader)
        throws IOException
    {
        Cylinder cylinder = new Cylinder();
        cylinder.readObject(reader);
        return cylinder;
    }

    protected void processParameters(ParametersMap params)
    {
        super.processParameters(params);

        // The defaults give a radius-1 cylinder one unit tall, standing on the origin along y.
        Point3f top = params.getPoint("top", "0, 1, 0");
        Point3f base = params.getPoint("base", "0, 0, 0");
        float radius = params.getFloat("radius", "1");
        init(top, base, radius);
    }

    private void init(Point3f top, Point3f base, double radius)
    {
        //
        // base bounding box
        //

        setBBox(canonicalBBox);
        setSelfShadowing(false);

        //
        // seek transform
        //

        float x, y, z;

        // Axis vector from base to top. Its length becomes the z scale, so top (0,1,0) and base
        // (0,0,0) give a height of 1.
        x = top.x - base.x;
        y = top.y - base.y;
        z = top.z - base.z;

        Transform xform = new Transform();

        // scale to circle
        xform.scale(radius, radius, (float)Math.sqrt(x * x + y * y + z * z));

        // scale and transform to line
        xform.alignZAxis(x, y, z);

        // The canonical bottom cap lies at z=0, so translating by base puts the bottom cap on
        // base.
        xform.translate(base.x, base.y, base.z);

        transform(xform);

        tolerance = TOL;
    }

    /**
     * Putting org + t·dir into x²+y²=1 gives c·t² − 2b·t + a = 0, whose roots are t = (b ± √(b² −
     * c·a)) / c, with a, b and c as computed below.
     */
    protected boolean isObjectIntersected(Ray ray)
    {
        Point3f org = ray.org;
        Vector3f dir = ray.dir;

        float a, b, c, d;

        a = org.x * org.x + org.y * org.y - 1.0f;
        b = -(org.x * dir.x + org.y * dir.y);
        c = dir.x * dir.x + dir.y * dir.y;

        d = b * b - c * a;

        // c is 0 when the ray runs parallel to the axis, and d < 0 when it misses the infinite
        // tube. Then it can only pass through the caps, which requires the origin to lie within
        // radius 1 (a ≤ 0) and dir.z to be nonzero. Example: org (0,0,-1) and dir (0,0,1) give t1
        // = 1 and t2 = 2, entering through the bottom and leaving through the top.
        if (d < 0.0f || c == 0.0f)
        {
            if (!(a > 0.0f) && dir.z != 0.0f)
            {
                t1 = -org.z / dir.z;
                t2 = (1.0f - org.z) / dir.z;

                // Both cap planes lie behind the origin, within tolerance.
                if (t1 < TOL && t2 < TOL)
                {
                    return false;
                }
                else if (t1 > t2)
                {
                    float temp = t1;
                    t1 = t2;
                    t2 = temp;
                    enNorm = Cylinder.PZFACE;
                    exNorm = Cylinder.NZFACE;
                }
                else
                {
                    enNorm = Cylinder.NZFACE;
                    exNorm = Cylinder.PZFACE;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            // Side normals are the default. The cap checks below replace them where an end falls
            // outside 0 ≤ z ≤ 1.
            enNorm = exNorm = Cylinder.SIDE;

            float root = (float)Math.sqrt(d);

            t1 = (b - root) / c;
            t2 = (b + root) / c;

            float z1 = t1 * dir.z + org.z;
            float z2 = t2 * dir.z + org.z;

            // z changes linearly along the ray, so if both tube crossings are below 0 or both
            // above 1, the ray's stretch inside the tube misses the slab entirely.
            if (z1 < 0.0f && z2 < 0.0f)
            {
                return false;
            }
            else if (z1 > 1.0f && z2 > 1.0f)
            {
                return false;
            }

            // Example: org (0,0,2) and dir (0.6,0,-0.8) give t1 ≈ -1.67 with z1 ≈ 3.33. The entry
            // becomes the top cap at t1 = (1−2)/(−0.8) = 1.25, while the exit stays on the side at
            // t2 ≈ 1.67 with z2 ≈ 0.67.
            if (z1 > 1.0f)
            {
                // entry was on top cap
                enNorm = Cylinder.PZFACE;
                t1 = (1.0f - org.z) / dir.z;
            }
            else if (z1 < 0.0f)
            {
                // entry was on bottom cap
                enNorm = Cylinder.NZFACE;
                t1 = -org.z / dir.z;
            }

            if (z2 > 1.0f)
            {
                // exit was on top cap
                exNorm = Cylinder.PZFACE;
                t2 = (1.0f - org.z) / dir.z;
            }
            else if (z2 < 0.0f)
            {
                // exit was on bottom cap
                exNorm = Cylinder.NZFACE;
                t2 = -org.z / dir.z;
            }
        }

        // The ray misses only if the exit lies behind the origin. A negative t1 is kept, which
        // happens when the origin is inside the cylinder.
        if (t2 < TOL)
        {
            return false;
        }

        // Entry and exit share this object's shader and the canonical cylindrical map.
        enShade = exShade = getShader();
        enMap = exMap = CylindricalMap.canonicalMap;

        return true;
    }
}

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
import org.bouncycastle.graphics.rt.mappers.ConicalMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Represent a truncated conic section
 */
public class Cone
    extends SimpleObject
{
    /**
     * Gives the same normal wherever the hit is; it is used for the flat end faces.
     */
    private static class FaceNormalCalculator
        implements NormalCalculator
    {
        float   x, y, z;

        FaceNormalCalculator(float x, float y, float z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void getN(
            Hit     hit,
            Vector3f       n)
        {
            n.set(x, y, z);
        }
    }

    /**
     * Side normal in canonical space: (x, y, -z) is half the gradient of x*x + y*y - z*z at the
     * hit point.
     */
    static final NormalCalculator SIDE = new NormalCalculator()
    {
        public void getN(
            Hit     hit,
            Vector3f       n)
        {
            Point3f   p = hit.oP();

            // NB if the object we're calculating the normal for leaps into this code you
            // are likely to have an issue, so debug accordingly.
            n.set(p.x, p.y, -p.z);
        }
    };

    /**
     * The canonical cone is cut by z = tipValue (NZFACE, facing -z) and z = 1 (PZFACE, facing +z).
     */
    static final FaceNormalCalculator NZFACE = new FaceNormalCalculator(0.0f, 0.0f, -1.0f);
    static final FaceNormalCalculator PZFACE = new FaceNormalCalculator(0.0f, 0.0f, 1.0f);

    static final float TOL = 0.0001f;

    float   tipValue = 0;
    // z value less than this is on tip face.

    static BBox canonicalBBox = new BBox(-1, -1, 0, 1, 1, 1);

    /**
     * Construct a cone in non-canonical form.
     */
    public Cone (
        Point3d    p1,
        double      r1,
        Point3d    p2,
        double      r2)
    {
        init(new Point3f(p1), r1, new Point3f(p2), r2);
    }

    /**
     * Construct a cone in non-canonical form.
     */
    public Cone (
        Point3f    p1,
        double      r1,
        Point3f    p2,
        double      r2)
    {
        init(p1, r1, p2, r2);
    }


    private Cone()
    {
    }

    public static Cone getInstance(
        RMLReader   in)
        throws IOException
    {
        Cone res = new Cone();

        res.readObject(in);

        return res;
    }

    protected void processParameters(
        ParametersMap param)
    {
        super.processParameters(param);

        Point3f    top = param.getPoint("top", "0, 0, 0");
        Point3f    base = param.getPoint("base", "0, 1, 0");

        this.init(
            top,
            param.getFloat("topRadius", "0"),
            base,
            param.getFloat("baseRadius", "1"));
    }

    /**
     * Builds the canonical cone x*x + y*y = z*z with its apex at the origin and radius 1 at z = 1,
     * plus the transform that places it.
     */
    private void init(
        Point3f    p1,
        double      r1,
        Point3f    p2,
        double      r2)
    {
        setSelfShadowing(false);

        // Equal radii would put the apex infinitely far away, and r2 - r1 is used as a divisor
        // below.
        if (r1 == r2)
        {
            throw new IllegalArgumentException("r1 == r2 in Cone");
        }

        Point3f   ptA;
        Point3f   ptB;
        double      scale;

        // Orders the ends so that ptA is the narrow end, ptB is the wide end and scale is the
        // larger radius.
        if (r1 > r2)
        {
            ptA = p2; ptB = p1;
            scale = r1; r1 = r2; r2 = scale;
        }
        else
        {
            ptA = p1; ptB = p2;
            scale = r2;
        }

        // Moves ptA past the narrow end to the apex, modifying the passed point. For example,
        // narrow end (0,0,0) radius 1 and wide end (0,2,0) radius 3 put the apex at (0,-1,0).
        ptA.x = (float)(ptA.x + (((ptA.x - ptB.x) / (r2 - r1)) * r1));
        ptA.y = (float)(ptA.y + (((ptA.y - ptB.y) / (r2 - r1)) * r1));
        ptA.z = (float)(ptA.z + (((ptA.z - ptB.z) / (r2 - r1)) * r1));


        // Height of the narrow face in canonical space; 1/3 in the example.
        tipValue = (float)(r1 / r2);
        canonicalBBox.minZ = tipValue;
        setBBox(canonicalBBox);

        Transform   trans = new Transform();

        // x and y scale the canonical radius 1 up to the wide radius, and z stretches to the
        // apex-to-wide-end distance, 3 in the example.
        trans.scale(scale, scale, (float)Math.sqrt((ptB.x - ptA.x) * (ptB.x - ptA.x)
                + (ptB.y - ptA.y) * (ptB.y - ptA.y)
                + (ptB.z - ptA.z) * (ptB.z - ptA.z)));
        trans.alignZAxis(ptB.x - ptA.x, ptB.y - ptA.y, ptB.z - ptA.z);

        // translate the object to it's correct location.
        trans.translate(ptA.x, ptA.y, ptA.z);

        transform(trans);

        this.tolerance = TOL;
    }

    /**
     * Works in canonical space. Sets t1 and t2 with their entry and exit normals, and returns true
     * only when the exit is at least TOL ahead.
     */
    protected boolean isObjectIntersected(
        Ray     ray)
    {
        Point3f   org = ray.org;
        Vector3f       dir = ray.dir;

        float   b, c;
        // Quadratic for x*x + y*y = z*z in half-b form, a t^2 + 2 b t + c = 0, so the discriminant
        // is b*b - a*c.
        float   a = (dir.x * dir.x) + (dir.y * dir.y) - (dir.z * dir.z);

        b = (org.x * dir.x) + (org.y * dir.y) - (dir.z * org.z);
        c = (org.x * org.x) + (org.y * org.y) - (org.z * org.z);

        float   b2_4ac = (b * b) - (a * c);

        if (b2_4ac < 0.0f)
        {
            return false;
        }

        // The ray is parallel to a line on the cone's surface, so it crosses the side at most once
        // and otherwise can only pass through the faces.
        if (Math.abs(a) == 0.0)
        {
            //
            // a is zero. We're looking for the side or the faces if
            // they exist
            //
            this.t1 = -c / (2 * b);

            this.enNorm = SIDE;

            float   zVal = org.z + this.t1 * dir.z;

            if (zVal <= 1.0f && zVal >= tipValue)
            {
                this.t2 = (1.0f - org.z) / dir.z;
                this.exNorm = PZFACE;
            }
            else
            {
                this.t1 = (tipValue - org.z) / dir.z;
                this.t2 = (1.0f - org.z) / dir.z;

                if (this.t1 < TOL && this.t2 < TOL)
                {
                    return false;
                }

                float xVal = this.t2 * dir.x + org.x;
                float yVal = this.t2 * dir.y + org.y;

                if ((xVal * xVal + yVal * yVal) > 1.0)
                {
                    return false;
                }

                this.enNorm = NZFACE;
                this.exNorm = PZFACE;
            }
        }
        else
        {
            b2_4ac = (float)Math.sqrt(b2_4ac);

            // assume we are into the cone.
            this.enNorm = SIDE;
            this.exNorm = SIDE;

            //  Solve for the roots.
            this.t1 = (-b - b2_4ac) / a;
            this.t2 = (-b + b2_4ac) / a;

            // find z location for the roots.
            float   topZ = this.t1 * dir.z + org.z;
            float   botZ = this.t2 * dir.z + org.z;

            if (Math.abs(topZ) >= 1.0f && Math.abs(botZ) >= 1.0)
            {
                // doesn't matter if the cone is capped or not. We're not near it.
                return false;
            }

            if (topZ <= 0.0 && botZ <= 0.0)
            {
                // if this is happening we can't have hit the cap so there's no way
                // we can have gone through the cone
                return false;
            }

            //
            //   we've hit the cone somewhere, find out where.
            //
            if (topZ < tipValue && botZ < tipValue)
            {
                if (topZ > 0.0 && botZ > 0.0)
                {
                    // we should have hit the cone somewhere, if we
                    // didn't go through the capped top of the cone at least.
                    return false;
                }

                // only the base cap needs to be worried about.
                this.enNorm = PZFACE;
                this.t1 = (1.0f - org.z) / dir.z;
                this.exNorm = NZFACE;
                this.t2 = (tipValue - org.z) / dir.z;
            }
            else if (topZ >= 1.0f)
            {
                // entry, is the base.
                this.enNorm = PZFACE;
                this.t1 = (1.0f - org.z) / dir.z;

                // exit is into the cone...

                // But does it go through the hole? If not we gotta
                // check the normal exit.
                if (botZ <= tipValue)
                {
                    float   xVal = this.t1 * dir.x + org.x;
                    float   yVal = this.t1 * dir.y + org.y;

                    if ((xVal * xVal + yVal * yVal) > 1.0)
                    {
                        return false;
                    }

                    // did go through the hole...
                    this.exNorm = NZFACE;
                    this.t2 = (tipValue - org.z) / dir.z;
                }
            }
            else if (topZ <= tipValue)
            {
                // down into the hole
                this.enNorm = NZFACE;
                this.t1 = (tipValue - org.z) / dir.z;

                float xVal = this.t1 * dir.x + org.x;
                float yVal = this.t1 * dir.y + org.y;

                float   holeRad = (xVal * xVal + yVal * yVal);

                if (holeRad > (tipValue * tipValue))    // it's > not >= because it's a cone!
                {
                    // must have hit the upper sloping surface of the cone first
                    // if the ray does not go through the bottom.

                    if (botZ >= 1.0f)
                    {
                        // nope...
                        return false;
                    }

                    // entry is through the base
                    this.enNorm = PZFACE;
                    this.t1 = (1.0f - org.z) / dir.z;
                }
                else if (botZ >= 1.0f)
                {
                    // all's well - we go through the top cap and the bottom
                    // so an exit normal must exist.
                    this.exNorm = PZFACE;
                    this.t2 = (1.0f - org.z) / dir.z;
                }
            }
            else if (botZ >= 1.0f)
            {
                // entry is into the side of the cone, exit is into the base.
                this.exNorm = PZFACE;
                this.t2 = (1.0f - org.z) / dir.z;
            }
            else if (botZ <= tipValue)
            {
                // exit through the tip face, unless the ray misses it
                this.exNorm = NZFACE;
                this.t2 = (tipValue - org.z) / dir.z;

                float xVal = this.t2 * dir.x + org.x;
                float yVal = this.t2 * dir.y + org.y;

                if ((xVal * xVal + yVal * yVal) > (tipValue * tipValue))
                {
                    this.exNorm = PZFACE;
                    this.t2 = (1.0f - org.z) / dir.z;
                }
            }
        }

        // The roots come out reversed when a < 0, and face substitutions can also reverse them.
        // Keep t1 <= t2 and swap the normals alongside.
        if (this.t1 > this.t2)
        {
            float   tmpt = this.t1;
            this.t1 = this.t2;
            this.t2 = tmpt;

            NormalCalculator    tmpn = this.enNorm;
            this.enNorm = this.exNorm;
            this.exNorm = tmpn;
        }

        // Only the exit has to be ahead. A negative t1 means the origin is inside, which still
        // counts as a hit.
        if (this.t2 < TOL)
        {
            return false;
        }

        enShade = exShade = getShader();
        enMap = exMap = ConicalMap.canonicalMap;

        return true;
    }
}

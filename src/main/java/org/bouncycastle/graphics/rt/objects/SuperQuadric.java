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
import org.bouncycastle.graphics.rt.mappers.SphericalMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * A super-quadric.
 * <p>
 * <h3>is one defined by an equation of the form: <br>
 * abs( x / x<sub>c</sub>) <sup>p</sup> +
 * abs( y / y<sub>c</sub>) <sup>p</sup> +
 * abs( z / z<sub>c</sub>) <sup>p</sup> = 1</h3>
 * </p>
 * Where: <br>
 * x<sub>c</sub> is one half the size along the x-axis of the object. <br>
 * y<sub>c</sub> is one half the size along the y-axis of the object. <br>
 * z<sub>c</sub> is one half the size along the z-axis of the object. <br>
 * p is the order of the object, used as the exponent for all three axes. <br>
 *
 * @see RMLReader
 */
public class SuperQuadric
    extends SimpleObject
    implements NormalCalculator
{
    /**
     * Largest step, in canonical-space units, that a secant refinement may take. It is divided by
     * the ray direction length to give a limit on the ray parameter.
     */
    static final float MAXDIFF = 2.0f;
    static final float TOLERANCE = 2e-5f;
    static final float TOL = 1e-4f;
    public static final BBox canonicalBBox = new BBox(-1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f);
    /**
     * The exponent applied to every axis. Order 1 gives |x|+|y|+|z|=1, an octahedron, and order 2
     * gives the unit sphere inside the canonical box.
     */
    int order = 1;

    /**
     * Construct a SuperQuadric from two vertices
     *
     * @param order   the order of the SuperQuadric
     * @param vertex1 a vertex of the solid's bounding box
     * @param vertex2 the opposite vertex to vertex1
     */
    public SuperQuadric(
        int order,
        Point3d vertex1,
        Point3d vertex2)
    {
        init(order, new Point3f(vertex1), new Point3f(vertex2));
    }

    /**
     * Construct a SuperQuadric from two floating point vertices
     *
     * @param order   the order of the SuperQuadric
     * @param vertex1 a vertex of the solid's bounding box
     * @param vertex2 the opposite vertex to vertex1
     */
    public SuperQuadric(
        int order,
        Point3f vertex1,
        Point3f vertex2)
    {
        init(order, vertex1, vertex2);
    }

    private SuperQuadric()
    {
    }

    public static SuperQuadric getInstance(
        RMLReader reader)
        throws IOException
    {
        SuperQuadric q = new SuperQuadric();

        q.readObject(reader);

        return q;
    }

    protected void processParameters(
        ParametersMap params)
    {
        super.processParameters(params);

        Point3f vertex1 = params.getPoint("vertex1", "0, 0, 0");
        Point3f vertex2 = params.getPoint("vertex2", "1, 1, 1");

        init(params.getInt("order", "1"), vertex1, vertex2);
    }

    private void init(
        int order,
        Point3f vertex1,
        Point3f vertex2)
    {
        this.order = order;

        // The surface is always solved inside the canonical -1..1 cube. The transform then maps
        // that cube onto the box spanned by the two vertices.
        setBBox(canonicalBBox);

        Transform T = new Transform();
        // For example, vertices (0,0,0) and (4,2,2) give half-sizes (2,1,1) and centre (2,1,1).
        T.scale(Math.abs(vertex1.x - vertex2.x) / 2.0f,
            Math.abs(vertex1.y - vertex2.y) / 2.0f,
            Math.abs(vertex1.z - vertex2.z) / 2.0f);
        T.translate((vertex1.x + vertex2.x) / 2.0f,
            (vertex1.y + vertex2.y) / 2.0f,
            (vertex1.z + vertex2.z) / 2.0f);
        transform(T);

        tolerance = TOLERANCE;
    }

    /**
     * Value of the surface function at parameter t. It is negative inside, zero on the surface and
     * positive outside.
     */
    private float eval(
        Point3f o,
        Vector3f d,
        float t)
    {
        return (float)(Math.pow(Math.abs(o.x + d.x * t), order) +
            Math.pow(Math.abs(o.y + d.y * t), order) +
            Math.pow(Math.abs(o.z + d.z * t), order) - 1);
    }

    /*
     * Refine a ray parameter by secant steps until the surface function
     * drops to the tolerance; returns 0 if the iteration diverges.
     */
    private float getTValue(
        Point3f o,
        Vector3f d,
        float try_t,
        float last_t,
        float tolerance,
        float maxdiff)
    {
        float t = try_t;
        float diff;
        float diff0;

        // If the start point already lies within tolerance, or inside, the loop never runs and
        // try_t is returned unchanged.
        diff = eval(o, d, last_t);
        while (diff > tolerance)
        {
            diff0 = diff;
            diff = eval(o, d, t);
            // A step that fails to lower the function counts as divergence. The result 0 then
            // fails the caller's t2 check.
            if (diff >= diff0)
            {
                return 0.0f;
            }
            // Secant step. Since diff < diff0 here, the denominator is always negative and never
            // zero.
            t = diff * (try_t - last_t) / (diff - diff0);
            if (Math.abs(t) > maxdiff)
            {
                return 0.0f;
            }
            last_t = try_t;
            try_t -= t;
            t = try_t;
        }
        return try_t;
    }

    protected boolean isObjectIntersected(
        Ray ray)
    {
        Point3f org = ray.org;
        Vector3f dir = ray.dir;
        float low;
        float tolerance;
        float maxProgress;

        // Receives the entry and exit parameters of the canonical box.
        float[] tt = new float[2];
        if (!canonicalBBox.isIntersecting(org, dir, tt))
        {
            return false;
        }

        t1 = tt[0];
        t2 = tt[1];

        // For example, a direction of length 4 limits each step to 0.5 in t.
        maxProgress = MAXDIFF / dir.length();

        // A nearby entry point may sit on the surface itself. The start is nudged forward past it
        // when the function is already at or below TOL there, and backward otherwise.
        if (Math.abs(t1) < maxProgress)
        {
            if (eval(org, dir, t1) <= TOL)
            {
                low = t1 + TOL;
            }
            else
            {
                low = t1 - TOL;
            }
        }
        else
        {
            low = t1 - TOL;
        }

        /*
         * Calcuate intersection tolerance
         */
        tolerance = t1 * TOLERANCE;
        // The tolerance grows with distance, e.g. t1 = 10 gives 2e-4. It is floored at TOLERANCE.
        if (tolerance < TOLERANCE)
        {
            tolerance = TOLERANCE;
        }

        // The entry is refined only when it lies ahead of the ray origin.
        if (t1 > tolerance)
        {
            t1 = getTValue(org, dir, t1, low, tolerance, maxProgress);
        }
        // The exit is refined from just beyond the box exit.
        t2 = getTValue(org, dir, t2, t2 + TOL, tolerance, maxProgress);

        // Only the refined exit decides a hit. It is compared with the inherited tolerance set in
        // init.
        if (t2 > this.tolerance)
        {
            exNorm = this;
            enNorm = this;
            enShade = exShade = getShader();
            enMap = exMap = SphericalMap.canonicalMap;
            return true;
        }
        return false;
    }

    public void getN(Hit hit, Vector3f n)
    {
        Point3f i = hit.oP();

        // The gradient of sum |c|^order is order*sign(c)*|c|^(order-1). The constant factor is
        // dropped and the sign is restored per axis.
        n.set(
            (float)((i.x > 0) ?  Math.pow(i.x, order - 1) : -Math.pow(-i.x, order - 1)),
            (float)((i.y > 0) ?  Math.pow(i.y, order - 1) : -Math.pow(-i.y, order - 1)),
            (float)((i.z > 0) ?  Math.pow(i.z, order - 1) : -Math.pow(-i.z, order - 1)));
    }
}

/*
 * Intersects rays with a torus by solving a quartic along the ray in object space, where the ring
 * radius is 1 and the pipe radius is pipeRadius/ringRadius, then scaling by ringRadius into the
 * scene. init sets the constant term, bounds and texture mapper. Each query builds an object-space
 * ray, torusIntersect clips it to a box, initPoly expands the surface equation into a quartic in
 * the ray parameter, and the Sturm solver finds its roots. The arrays held in fields are scratch
 * space reused by every query, so dists holds results only until the next call.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.ToroidalMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.math.QuarticSturmSolver;

/**
 * A Torus.
 */
public class Torus
    extends Bounded
    implements NormalCalculator
{
    static final double TOL = 1e-4d;
    private static final BBox canonicalBBox = new BBox(-2.0f, -2.0f, -2.0f, 2.0f, 2.0f, 2.0f);

    /**
     * Per-axis coefficients of the squared coordinate along the ray, lowest power first, filled by
     * initPoly.
     */
    double[] x2 = new double[3];
    double[] y2 = new double[3];
    double[] z2 = new double[3];
    /**
     * Quartic coefficients indexed by power of the offset from tl; roots receives the solver's
     * output.
     */
    double[] coef = new double[5];
    double[] roots = new double[4];

    /**
     * tVals takes the box entry and exit parameters; dists receives hit distances, at most four.
     */
    float[] tVals = new float[2];
    float[] dists = new float[4];

    /**
     * One minus the squared pipe-to-ring ratio, the constant inside the squared term of the
     * surface equation.
     */
    double constTerm;
    double tolerance = TOL;

    QuarticSturmSolver solver = new QuarticSturmSolver();
    TextureMapper       stMapper;

    /**
     * A Torus
     *
     * @param ringRadius the radius of the ring
     * @param pipeRadius the radius of the pipe
     */
    public Torus(
        double ringRadius,
        double pipeRadius)
    {
        init(ringRadius, pipeRadius);
    }

    private Torus()
    {
    }

    public static Torus getInstance(
        RMLReader reader)
        throws IOException
    {
        Torus t = new Torus();

        t.readObject(reader);

        return t;
    }

    protected void processParameters(
        ParametersMap params)
    {
        super.processParameters(params);

        init(params.getFloat("ringRadius", "1"), params.getFloat("pipeRadius", "0.1"));
    }

    private void init(
        double ringRadius,
        double pipeRadius)
    {
        // Example: ring 1 and pipe 0.1 give constTerm 0.99 and outer 1.1, so the bounds reach the
        // outer rim of the pipe.
        constTerm = 1.0d - (pipeRadius / ringRadius) * (pipeRadius / ringRadius);

        float outer = (float)(1.0d + (pipeRadius / ringRadius));

        setBBox(-outer, -outer, -outer, outer, outer, outer);

        Transform T = new Transform();

        // Only a uniform scale is applied, so the torus stays centred on the origin.
        T.scale(ringRadius, ringRadius, ringRadius);
        transform(T);

        this.stMapper = new ToroidalMap(ringRadius, pipeRadius);
    }

    /*
     * Set the polynomial of (p0 + p1 t + p2 t^2)^2 along the
     * ray for x, y and z coordinates.
     */
    private void initPoly(
        Point3f o,
        Vector3f d,
        double tl)
    {
        // Expands (dx + d.x s)^2 as dx^2 + 2 dx d.x s + d.x^2 s^2; for o.x 3, d.x -1 and tl 0 this
        // gives 9, -6, 1.
        double dx = o.x + tl * d.x;
        x2[0] = dx * dx;
        x2[1] = 2.0d * dx * d.x;
        x2[2] = d.x * d.x;

        double dy = o.y + tl * d.y;
        y2[0] = dy * dy;
        y2[1] = 2.0d * dy * d.y;
        y2[2] = d.y * d.y;

        double dz = o.z + tl * d.z;
        z2[0] = dz * dz;
        z2[1] = 2.0d * dz * d.z;
        z2[2] = d.z * d.z;

        /*
         * calculate the coefficients of R = (1+(p0*p0).x+(p0*p0).y+(p0*p0).z)^2
         * as polynomial of t.
         */
        coef[4] = 0.0d;
        coef[3] = 0.0d;
        // These terms are the -4(x^2 + y^2) part of the equation; z has no such term.
        coef[2] = -4.0d * (x2[2] + y2[2]);
        coef[1] = -4.0d * (x2[1] + y2[1]);
        coef[0] = -4.0d * (x2[0] + y2[0]) + constTerm * constTerm;

        /*
         * Add in p0=x(i) * p0=y(j) term
         */
        for (int i = 0; i <= 2; ++i)
        {
            for (int j = 0; j <= 2; ++j)
            {
                // Summing over every i, j pair forms the coefficients of (X + Y + Z)^2 from the
                // three per-axis quadratics.
                coef[i + j] += x2[i] * x2[j] + y2[i] * y2[j] + z2[i] * z2[j] +
                    2.0d * (x2[i] * y2[j] + y2[i] * z2[j] + x2[i] * z2[j]);
            }

            // Cross term 2c(X + Y + Z), added once for each power i.
            coef[i] += 2.0d * constTerm * (x2[i] + y2[i] + z2[i]);
        }
    }

    private int torusIntersect(
        Ray       ray,
        float[]   dists,
        boolean   allNeeded)
    {
        Point3f   org = ray.org;
        Vector3f  dir = ray.dir;

        if (!canonicalBBox.isIntersecting(org, dir, tVals))
        {
            return 0;
        }

        double tl = 0.0;
        // Far from the origin the polynomial is built from just before box entry instead; entry at
        // 5 gives tl 4.9999, and roots are then offsets from tl that are added back below.
        if (tVals[0] > 2.0d + TOL)
        {
            tl = tVals[0] - TOL;
        }

        /*
         * Initialize the polynomial,
         */
        initPoly(org, dir, tl);

        /*
         * if none of the coefficient is negative, then ray
         * does not have chance to intersection with this
         * *quartic* surface.
         */
        if (coef[0] > 0 && coef[1] > 0 && coef[2] > 0 &&
            coef[3] > 0 && coef[4] > 0)
        {
            return 0;
        }

        solver.init(coef);

        if (!allNeeded)
        {
            // A single root is requested, with the box exit parameter passed as the search limit.
            if (solver.findRoot(tolerance, tVals[1], roots))
            {
                dists[0] = (float)(tl + roots[0]);
                return 1;
            }
            else
            {
                return 0;
            }
        }
        else
        {
            // All roots are requested and copied out shifted back by tl; a quartic has at most
            // four, matching the four slots in roots and dists.
            int nRoots = solver.findRoots(tolerance, tVals[1], roots);

            if (nRoots == 0)
            {
                return 0;
            }

            for (int i = 0; i != nRoots; i++)
            {
                dists[i] = (float)(tl + roots[i]);
            }

            return nRoots;
        }
    }

    public boolean isShadowing(
        Ray ray)
    {
        // The object-space ray is disposed on both paths before returning.
        Ray   objRay = createObjectSpaceRay(ray);

        // only a hit before the light (tMax) shadows
        if (torusIntersect(objRay, dists, false) == 0 || dists[0] >= ray.tMax)
        {
            objRay.dispose();

            return false;
        }

        objRay.dispose();

        return true;
    }

    /**
     * Tests if the given ray intersects this solid.
     * @param ray     the Ray
     * @return a HitList of the intersections, null if there are none
     */
    public HitList intersections(
        Ray ray)
    {
        Ray  objRay = createObjectSpaceRay(ray);
        int nRoots = torusIntersect(objRay, dists, true);

        if (nRoots == 0)
        {
            objRay.dispose();

            return null;
        }

        HitList   list = null;

        for (int i = 0; i != nRoots; i++)
        {
            // Roots at or below tolerance are skipped; if none remain, list stays null and null is
            // returned.
            if (dists[i] > tolerance)
            {
                if (list == null)
                {
                    list = HitList.getInstance();
                }

                list.add(ray, this, dists[i], this, this, stMapper, getShader());
            }
        }

        objRay.dispose();

        return list;
    }

    public boolean isIntersected(
        Ray ray)
    {
        Ray   objRay = createObjectSpaceRay(ray);
        int nRoots = torusIntersect(objRay, dists, false);

        if (nRoots == 0)
        {
            objRay.dispose();

            return false;
        }

        // The first root is recorded on the caller's ray, with this object as its normal
        // calculator and stMapper for texture coordinates.
        ray.setHit(this, dists[0], this, this, stMapper, getShader());

        objRay.dispose();

        return true;
    }

    public void getN(
        Hit     hit,
        Vector3f   n)
    {
        Point3f   i = hit.oP();
        // ftemp is x^2 + y^2 + z^2 + constTerm; the x and y components subtract 2 because of the
        // -4(x^2 + y^2) term, which z lacks.
        float ftemp = (float)(i.x * i.x + i.y * i.y + i.z * i.z + constTerm);

        /*
         * The equation is f(x,y,z,a,b) = (x**2+y**2+z**2+a**2-b**2)**2 - 4*a**2*(x**2+y**2),
         * and the normal is (df/dx, df/dy, df/dz), computed here up to a constant factor.
         */
        n.set(
            i.x * (ftemp - 2.0f),
            i.y * (ftemp - 2.0f),
            i.z * ftemp);
    }
}

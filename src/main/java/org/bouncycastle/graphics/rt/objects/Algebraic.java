/*
 * Finds where rays meet a surface given as a polynomial equation in x, y and z, and supplies its
 * normals. init parses the equation text through one static parser, works out the degree, and
 * builds one RayPoly per power of each coordinate that the terms use. For each query,
 * getPolynomial substitutes the object-space ray into the equation, giving a polynomial in the ray
 * distance t. algebraicIntersect passes its coefficients to a SturmSolver, grows a search bound
 * until the wanted roots lie inside it, and writes the distances into dists. isShadowing,
 * intersections and isIntersected turn those distances into results, and getN evaluates the three
 * derived equations at a hit; the polynomials, root buffers and tolerance are per-instance scratch
 * overwritten by every query.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.CharArrayReader;
import java.io.IOException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.math.SturmSolver;
import org.bouncycastle.math.eqn.Equation;
import org.bouncycastle.math.eqn.EquationParser;
import org.bouncycastle.math.eqn.ParseException;
import org.bouncycastle.math.eqn.Term;

/**
 * A class for rendering surfaces described by a polynomial 
 */
public class Algebraic
    extends Renderable
    implements NormalCalculator
{
    /**
     * Highest total degree over all terms, for example 2 for the default sphere; it sizes roots,
     * dists and every RayPoly, and 0 means no equation has been set yet.
     */
    int           order;
    /**
     * Filled by the solver; a polynomial of degree order has at most order real roots, so this
     * length is enough.
     */
    double[]  roots;
    /**
     * Hit distances copied from roots as floats; all three query methods share it and overwrite it
     * on each call.
     */
    float[]       dists;

    /**
     * The parsed equation; init derives dx, dy and dz from it, and getN evaluates them.
     */
    Equation        e;
    Equation        dx;
    Equation        dy;
    Equation        dz;
    /**
     * Terms of e, each with a coefficient and x, y and z powers; getPolynomial walks them in
     * order.
     */
    Term[]          eTerms;

    /**
     * One solver reused by every query and re-initialised with new coefficients each time.
     */
    SturmSolver     solver = new SturmSolver();

    TextureMapper stMapper;

    /**
     * Default lower bound of the root search, so a root at t = 0, as when a ray starts on the
     * surface, is not reported.
     */
    static final double TOL = 0.0001;

    /**
     * Current lower search bound; each query resets it to TOL, and isIntersected may raise it to
     * the ray's tMin.
     */
    double          tolerance = TOL;
    /**
     * xPolys[k] holds (org.x + t dir.x)^k expanded in t and is indexed by power; slot 0 and powers
     * no term uses stay null. yPolys and zPolys follow the same rule.
     */
    RayPoly[]       xPolys;
    RayPoly[]       yPolys;
    RayPoly[]       zPolys;
    RayPoly[]       dxPolys;
    RayPoly[]       dyPolys;
    RayPoly[]       dzPolys;
    /**
     * Scratch for one term's product and for the running sum; both are sized to order so any
     * term's product fits, and getPolynomial returns total itself.
     */
    RayPoly         subTotal;
    RayPoly         total;

    /**
     * Shared by every instance; parsing runs through EquationParser's static methods, so one
     * parser object is created and later equations are fed in through ReInit.
     */
    static EquationParser   parser = null;

    /**
     * Parses at once; a malformed string makes init throw IllegalArgumentException.
     */
    public Algebraic(
        String equation)
    {
        super();

        //
        // create the equation
        //
        this.init(equation);
    }

    /**
     * Sizes only the root buffers from order and parses nothing, so e, the derived equations,
     * eTerms and the RayPoly arrays stay unset; a nonzero order also makes processParameters keep
     * things as they are unless an equation parameter is given.
     */
    protected Algebraic(
        int     order)
    {
        this.order = order;

        roots = new double[order];
  
        dists = new float[order];
    }

    /**
     * Leaves order at 0, which makes processParameters fall back to the default equation when the
     * parameters carry none.
     */
    private Algebraic()
    {
    }

    /**
     * Builds an empty instance and fills it from the reader; an IOException from reading
     * propagates to the caller.
     */
    public static Algebraic getInstance(RMLReader in)
        throws IOException
    {
        Algebraic      obj = new Algebraic();

        obj.readObject(in);

        return obj;
    }

    protected void processParameters(
        ParametersMap params)
    {
        super.processParameters(params);

        //
        // create the equation - a plain Algebraic has no order until it has one, so it takes
        // the default; a subclass built with its own order keeps its polynomial.
        //
        if (params.get("equation") != null || order == 0)
        {
            // Parsing replaces order and every buffer, so even a subclass takes on the parsed
            // polynomial when an equation parameter is present; the default gives order 2.
            this.init(params.getString("equation", "x^{2} + y^{2} + z^{2} = 1"));            
        }
    }

    //
    // create a RayPoly for each power used by the terms
    //
    private void addPolys(
        Term[]      eTerms,
        RayPoly[]   xPolys,
        RayPoly[]   yPolys,
        RayPoly[]   zPolys)
    {
        // Each distinct power gets one RayPoly, shared by every term that uses it; for example
        // x^{2}y and x^{2}z both use xPolys[2]. Power 0 is skipped because the term's coefficient
        // already stands for it.
        for (int i = 0; i != eTerms.length; i++)
        {
            Term    term = eTerms[i];

            if (term.xPow() > 0)
            {
                if (xPolys[term.xPow()] == null)
                {
                    xPolys[term.xPow()] = new RayPoly(term.xPow());
                }
            }

            if (term.yPow() > 0)
            {
                if (yPolys[term.yPow()] == null)
                {
                    yPolys[term.yPow()] = new RayPoly(term.yPow());
                }
            }
            if (term.zPow() > 0)
            {
                if (zPolys[term.zPow()] == null)
                {
                    zPolys[term.zPow()] = new RayPoly(term.zPow());
                }
            }
        }
    }

    private void init(
        String  equation)
    {
        //
        // create the equation
        //
        if (parser == null)
        {
            // The first call builds the parser; later calls reuse it, since equation() and ReInit
            // are static and work on the one shared input.
            parser = new EquationParser(new CharArrayReader(equation.toCharArray()));
        }
        else
        {
            EquationParser.ReInit(new CharArrayReader(equation.toCharArray()));
        }

        try
        {
            e = EquationParser.equation();
        }
        catch (ParseException err)
        {
            // The ParseException is replaced, so callers see only the equation text that failed.
            throw new IllegalArgumentException("error parsing equation: " + equation);
        }

        // The derived equations are built once here, so getN only evaluates them.
        dx = e.dX();
        dy = e.dY();
        dz = e.dZ();

        eTerms = e.getTerms();

        //
        // calculate the order - I should be checking to see if
        // we are homogenous - later.
        //
        order = 0;

        // A term's total degree is the sum of its powers; for x^{2}y + z the terms give 3 and 1,
        // so order becomes 3.
        for (int i = 0; i != eTerms.length; i++)
        {
            Term    term = eTerms[i];
            int     termOrder = term.xPow() + term.yPow() + term.zPow();

            if (termOrder > order)
            {
                order = termOrder;
            }
        }

        // Every buffer is reallocated on each init, so parsing a new equation discards those of
        // the old one.
        roots = new double[order];

        dists = new float[order];

        total = new RayPoly(order);
        subTotal = new RayPoly(order);
        // Length order + 1, so a term in which one coordinate carries the full degree, like x^{4}
        // in a quartic, still has a slot at index order.
        xPolys = new RayPoly[order + 1];
        yPolys = new RayPoly[order + 1];
        zPolys = new RayPoly[order + 1];

        addPolys(eTerms, xPolys, yPolys, zPolys);
    }

    /**
     * It computes the roots of the XOR (or odd region) of the surface
     * in front of the ray.
     *
     * @param hitList
     * @param ray
     */
    private int algebraicIntersect(
        Ray             ray,
        float[]         hitList,
        boolean         doAll)
    {
        // coefs[i] is the coefficient of t^i, and the array may hold zero slots above the
        // polynomial's actual degree.
        RayPoly     poly = getPolynomial(ray);
        double[]    coefs = poly.getCoefficients();

        //
        // check the signs of the coefficients
        //
        boolean hasNegative = false;

        // Stops at the first negative coefficient, since one is enough for the test below.
        for (int i = 0; i != coefs.length; i++)
        {
            if (coefs[i] < 0.0)
            {
                hasNegative = true;
                break;
            }
        }

        //
        // look for negative coefficients - if we don't have one there can be
        // no roots for the equation. This is a cheap artifact test for
        // quintics and above
        //
        if (!hasNegative)
        {
            return 0;
        }

        solver.init(coefs);

        // The difference of the sign-change counts at the two bounds is the number of distinct
        // real roots between them, as in Sturm's theorem; here that covers every root beyond
        // tolerance.
        int changes = solver.changesAtX(tolerance) - solver.changesAtX(Double.POSITIVE_INFINITY);

        //
        // check we have at least one change in sign
        //
        if (changes == 0)
        {
            return 0;
        }

        // For the nearest hit, the upper bound doubles until at least one root lies in (tolerance,
        // rMax]; a lone root at t = 5 gives no roots below 2 or 4, so the loop stops at rMax = 8.
        if (!doAll)
        {
            double  rMax = 2.0;

            while ((solver.changesAtX(tolerance) - solver.changesAtX(rMax)) == 0)
            {
                rMax *= 2.0;

                // The bound stops growing once it passes the ray's tMax, so a root beyond that may
                // fall outside the search interval.
                if (rMax > ray.tMax)
                {
                    break;
                }
            }

            // The root found is written to roots[0], and only that one distance is reported.
            if (solver.findRoot(tolerance, rMax, roots))
            {
                hitList[0] = (float)roots[0];
                return 1;
            }

            return 0;
        }

        else
        {
            double rMax = 2.0;

            // Here the bound grows until it holds all the changes roots counted up to infinity;
            // roots at 1 and 3 need rMax = 4.
            while ((solver.changesAtX(tolerance) - solver.changesAtX(rMax)) != changes)
            {
                rMax *= 2.0;

                if (rMax > ray.tMax)
                {
                    break;
                }
            }

            // num is at most order, the length of roots and dists, because a polynomial of degree
            // order has no more real roots.
            int num = solver.findRoots(tolerance, rMax, roots);

            if (num != 0)
            {
                for (int i = 0; i != num; i++)
                {
                    // Narrowed to float for the hit list, so the double roots lose precision.
                    hitList[i] = (float)roots[i];
                }
            }

            return num;
        }
    }

    public boolean isShadowing(
        Ray     inRay)
    {
        // Intersection runs in object space, and each return path below disposes that ray.
        Ray     ray = createObjectSpaceRay(inRay);

        tolerance = TOL;

        // A shadow test only needs the nearest root, and only one before the light counts.
        // Tolerance is reset here because isIntersected may have raised it.
        int     hits = algebraicIntersect(ray, dists, false);

        // A root at or past inRay.tMax lies beyond the light, so it casts no shadow.
        if (hits == 0 || dists[0] >= inRay.tMax)
        {
            ray.dispose();

            return false;
        }

        ray.dispose();

        return true;
    }

    /**
     * Given a ray, returns an odered list of intersection distances
     *
     * @param inRay
     */
    public HitList intersections(
        Ray     inRay)
    {
        Ray     ray = createObjectSpaceRay(inRay);

        tolerance = TOL;

        // All roots are requested here, not just the nearest one.
        int     hits = algebraicIntersect(ray, dists, true);

        if (hits == 0)
        {
            ray.dispose();

            // Returns null, not an empty list, when nothing is hit, so callers must check.
            return null;
        }

        HitList hitList = null;

        for (int i = 0; i != hits; i++)
        {
            // Distances at or below tolerance are skipped; if every one is, the list is never
            // created and null is returned.
            if (dists[i] > tolerance)
            {
                if (hitList == null)
                {
                    hitList = HitList.getInstance();
                }

                hitList.add(inRay, this, dists[i], this, this, stMapper, getShader());
            }
        }

        ray.dispose();

        return hitList;
    }

    public boolean isIntersected(
        Ray     inRay)
    {
        Ray     ray = createObjectSpaceRay(inRay);

        tolerance = TOL;

        // Raising the bound to tMin makes the solver ignore roots before the ray's valid start, so
        // the first root found is already in range.
        if (tolerance < inRay.tMin)
        {
            tolerance = inRay.tMin;
        }

        int     hits = algebraicIntersect(ray, dists, false);

        if (hits == 0)
        {
            ray.dispose();

            return false;
        }

        // Only the nearest root is recorded on the caller's ray.
        inRay.setHit(this, dists[0], this, this, stMapper, getShader());
        ray.dispose();

        return true;
    }

    /**
     * Substitutes org + t dir into the equation, giving a polynomial in t whose positive roots are
     * hit distances. The result is the shared total, overwritten by the next call, so callers must
     * use its coefficients before they query again.
     */
    protected RayPoly getPolynomial(
        Ray     ray)
    {
        //
        // create a Poly's for the ray origin and direction
        //
        for (int i = 0; i != xPolys.length; i++)
        {
            if (xPolys[i] != null)
            {
                // Cleared first because addXpow accumulates; without it the previous ray's
                // expansion would remain.
                xPolys[i].zero();

                xPolys[i].addXpow(ray, i);
            }
        }

        for (int i = 0; i != yPolys.length; i++)
        {
            if (yPolys[i] != null)
            {
                yPolys[i].zero();

                yPolys[i].addYpow(ray, i);
            }
        }

        for (int i = 0; i != zPolys.length; i++)
        {
            if (zPolys[i] != null)
            {
                zPolys[i].zero();

                zPolys[i].addZpow(ray, i);
            }
        }

        total.zero();

        for (int i = 0; i != eTerms.length; i++)
        {
            Term    term = eTerms[i];

            // Each term starts from its coefficient, and one expanded power per coordinate is
            // multiplied in; 3x^{2}y becomes 3 (ox + t dx)^2 (oy + t dy), degree 3 in t.
            subTotal.set(term.coefficient());

            if (term.xPow() > 0)
            {
                subTotal.multiply(xPolys[term.xPow()]);
            }
            if (term.yPow() > 0)
            {
                subTotal.multiply(yPolys[term.yPow()]);
            }
            if (term.zPow() > 0)
            {
                subTotal.multiply(zPolys[term.zPow()]);
            }

            // A term's degree never exceeds order, so subTotal fits in total's storage.
            total.add(subTotal);
        }

        return total;
    }

    /**
     * Compute the surface normal at intersection into the passed in vector
     *
     * @param hit
     * @param normal
     */
    public void getN(
        Hit         hit,
        Vector3f    normal)
    {
        // Each normal component is one of the three equations derived in init, evaluated at the
        // object-space hit point; the vector is not normalised here.
        Point3f     hitP = hit.oP();

        normal.set((float)dx.eval(hitP.x, hitP.y, hitP.z),
                   (float)dy.eval(hitP.x, hitP.y, hitP.z),
                   (float)dz.eval(hitP.x, hitP.y, hitP.z));
    }

    /**
     * A class for computing ray intersections on a one dimensional
     * Polynomial
     */
    protected class RayPoly
    {
        /**
         * Degree currently in use, at most coefs.length - 1; the operations touch slots 0 to order
         * and assume that higher slots hold zero.
         */
        private int     order;
        /**
         * coefs[i] is the coefficient of t^i; scratch holds products during multiply and square so
         * that coefs is not overwritten while it is still being read.
         */
        private double[]   coefs;
        private double[]   scratch;

        /**
         * The argument sets capacity only; the polynomial starts at degree 0.
         */
        public RayPoly(
            int     order)
        {
            coefs = new double[order + 1];

            scratch = new double[order + 1];

            this.order = 0;
        }

        private double power(
            double  in,
            int     pow)
        {
            double  res;

            switch (pow)
            {
                case 0:
                    res = 1.0;
                    break;
                case 1:
                    res = in;
                    break;
                case 2:
                    res = in * in;
                    break;
                case 3:
                    res = in * in * in;
                    break;
                case 4:
                    res = in * in;
                    res = res * res;
                    break;
                case 5:
                    res = in * in;
                    res = res * res * in;
                    break;
                case 6:
                    res = in * in;
                    res = res * res * res;
                    break;
                // Larger powers use square-and-multiply on the bits of pow; pow = 9 (binary 1001)
                // multiplies res by in and later by in^8, giving in^9 after four passes.
                default:
                    double scale = in;

                    res = 1.0;

                    do
                    {
                        if ((pow & 1) != 0)
                        {
                            res *= scale;
                        }

                        pow /= 2;
                        scale = scale * scale;
                    }
                    while (pow != 0);
            }

            return res;
        }

        /**
         * Adds (pos + dir t)^pow expanded by the binomial theorem; pow = 2 adds pos^2, 2 pos dir
         * and dir^2 to coefs[0], coefs[1] and coefs[2]. pow must not exceed the capacity.
         */
        private void addPow(
            double  pos,
            double  dir,
            int     pow)
        {
            switch (pow)
            {
                case 1:
                    coefs[0] += pos;
                    coefs[1] += dir;
                    break;
                case 2:
                    coefs[0] += pos * pos;
                    coefs[1] += dir * 2.0 * pos;
                    coefs[2] += dir * dir;
                    break;
                case 3:
                    coefs[0] += pos * pos * pos;
                    coefs[1] += dir * 3.0 * pos * pos;
                    coefs[2] += dir * dir * 3.0 * pos;
                    coefs[3] += dir * dir * dir;
                    break;
                case 4:
                    double  p2 = pos * pos;
                    double  d2 = dir * dir;

                    coefs[0] += p2 * p2;
                    coefs[1] += dir * 4.0 * p2 * pos;
                    coefs[2] += d2 * 6.0 * p2;
                    coefs[3] += d2 * dir * 4.0 * pos;
                    coefs[4] += d2 * d2;
                    break;
                case 5:
                    p2 = pos * pos;
                    d2 = dir * dir;

                    coefs[0] += pos * p2 * p2;
                    coefs[1] += dir * 5.0 * p2 * p2;
                    coefs[2] += d2 * 10.0 * p2 * pos;
                    coefs[3] += d2 * dir * 10.0 * p2;
                    coefs[4] += d2 * d2 * 5.0 * pos;
                    coefs[5] += d2 * dir * d2;
                    break;
                default:
                    //
                    // this does sum pow!/(i! (pow - i)!) p^(pow - i) d^i
                    //
                    for (int i = 0; i <= pow; i++)
                    {
                        // The product from pow down to pow - i + 1 is divided by 2 up to i along
                        // the way when i > 2, which keeps the term small; pow = 7, i = 3 gives 7/2
                        // · 6/3 · 5 = 35. For i up to 2 the trailing loop does the division.
                        double  term = power(pos, pow - i) * power(dir, i);

                        int     k = 2;
                        int     n = pow;

                        while (n > pow - i)
                        {
                            term *= n--;
                            if (i > 2 && k <= i)
                            {
                                term /= k++;
                            }
                        }
                        while (k <= i)
                        {
                            term /= k++;
                        }

                        coefs[i] += term;
                    }
                    break;
            }

            // The degree becomes the larger of the old one and pow.
            this.order = pow > this.order ? pow : this.order;
        }

        /**
         * Mirrors addPow by subtracting the same expansion; the degree can still only grow.
         */
        private void subPow(
            double  pos,
            double  dir,
            int     pow)
        {
            switch (pow)
            {
                case 1:
                    coefs[0] -= pos;
                    coefs[1] -= dir;
                    break;
                case 2:
                    coefs[0] -= pos * pos;
                    coefs[1] -= dir * 2.0 * pos;
                    coefs[2] -= dir * dir;
                    break;
                case 3:
                    coefs[0] -= pos * pos * pos;
                    coefs[1] -= dir * 3.0 * pos * pos;
                    coefs[2] -= dir * dir * 3.0 * pos;
                    coefs[3] -= dir * dir * dir;
                    break;
                case 4:
                    double  p2 = pos * pos;
                    double  d2 = dir * dir;

                    coefs[0] -= p2 * p2;
                    coefs[1] -= dir * 4.0 * p2 * pos;
                    coefs[2] -= d2 * 6.0 * p2;
                    coefs[3] -= d2 * dir * 4.0 * pos;
                    coefs[4] -= d2 * d2;
                    break;
                case 5:
                    p2 = pos * pos;
                    d2 = dir * dir;

                    coefs[0] -= pos * p2 * p2;
                    coefs[1] -= dir * 5.0 * p2 * p2;
                    coefs[2] -= d2 * 10.0 * p2 * pos;
                    coefs[3] -= d2 * dir * 10.0 * p2;
                    coefs[4] -= d2 * d2 * 5.0 * pos;
                    coefs[5] -= d2 * dir * d2;
                    break;
                default:
                    //
                    // this does sum pow!/(i! (pow - i)!) p^(pow - i) d^i
                    //
                    for (int i = 0; i <= pow; i++)
                    {
                        double  term = power(pos, pow - i) * power(dir, i);

                        int     k = 2;
                        int     n = pow;

                        while (n > pow - i)
                        {
                            term *= n--;
                            if (i > 2 && k <= i)
                            {
                                term /= k++;
                            }
                        }
                        while (k <= i)
                        {
                            term /= k++;
                        }

                        coefs[i] -= term;
                    }

                    break;
            }

            this.order = pow > this.order ? pow : this.order;
        }

        public int order()
        {
            return order;
        }

        public void addXpow(
            Ray     ray,
            int     pow)
        {
            addPow(ray.org.x, ray.dir.x, pow);
        }

        public void addYpow(
            Ray     ray,
            int     pow)
        {
            addPow(ray.org.y, ray.dir.y, pow);
        }

        public void addZpow(
            Ray     ray,
            int     pow)
        {
            addPow(ray.org.z, ray.dir.z, pow);
        }

        public void subtractXpow(
            Ray     ray,
            int     pow)
        {
            subPow(ray.org.x, ray.dir.x, pow);
        }

        public void subtractYpow(
            Ray     ray,
            int     pow)
        {
            subPow(ray.org.y, ray.dir.y, pow);
        }

        public void subtractZpow(
            Ray     ray,
            int     pow)
        {
            subPow(ray.org.z, ray.dir.z, pow);
        }

        public void zero()
        {
            // Clears every slot, not just those up to order, so later sums start from zero.
            for (int i = 0; i < coefs.length; i++)
            {
                coefs[i] = 0.0;
            }

            order = 0;
        }

        /**
         * Makes the polynomial the constant term and clears every higher slot.
         */
        public void set(
            double  term)
        {
            for (int i = 1; i < coefs.length; i++)
            {
               coefs[i] = 0.0;
            }

            coefs[0] = term;

            order = 0;
        }

        /**
         * Copies p; p.order must be below this polynomial's capacity.
         */
        public void set(
            RayPoly p)
        {
            for (int i = p.order + 1; i < coefs.length; i++)
            {
               coefs[i] = 0.0;
            }

            for (int i = 0; i <= p.order; i++)
            {
               this.coefs[i] = p.coefs[i];
            }

            this.order = p.order;
        }

        /**
         * Changes only the constant; the degree is unchanged.
         */
        public void add(
            double  term)
        {
            coefs[0] += term;
        }

        /**
         * Adds p slot by slot up to p.order, and the degree becomes the larger of the two.
         */
        public void add(
            RayPoly p)
        {
            for (int i = 0; i <= p.order; i++)
            {
                coefs[i] += p.coefs[i];
            }

            this.order = p.order > this.order ? p.order : this.order;
        }

        public void subtract(
            double  term)
        {
            coefs[0] -= term;
        }

        public void subtract(
            RayPoly p)
        {
            for (int i = 0; i <= p.order; i++)
            {
                this.coefs[i] -= p.coefs[i];
            }

            this.order = p.order > this.order ? p.order : this.order;
        }

        /**
         * Scales only slots up to order and relies on the higher ones being zero.
         */
        public void multiply(
            double  term)
        {
            for (int i = 0; i <= order; i++)
            {
                coefs[i] *= term;
            }
        }

        /**
         * Convolution of the two coefficient lists; {1, 1} times {2, 1} gives {2, 3, 1}. Index i +
         * j reaches order + p.order, which must stay within capacity, as getPolynomial ensures by
         * keeping each term's degree at most the equation's order.
         */
        public void multiply(
            RayPoly p)
        {
            for (int i = 0; i < scratch.length; i++)
            {
                scratch[i] = 0.0;
            }

            for (int i = 0; i <= order; i++)
            {
                double   term = coefs[i];

                for (int j = 0; j <= p.order; j++)
                {
                    scratch[i + j] += term * p.coefs[j];
                }
            }

            order += p.order;

            // The whole scratch is copied, so slots above the new order come back zero.
            System.arraycopy(scratch, 0, coefs, 0, scratch.length);
        }

        /**
         * Like multiplying by itself, but each cross product is counted once and doubled; {1, 2}
         * squared gives {1, 4, 4}. The degree doubles, so twice the order must fit.
         */
        public void square()
        {
            for (int i = 0; i < scratch.length; i++)
            {
                 scratch[i] = 0.0;
            }

            for (int i = 0; i <= order; i++)
            {
                double   term = coefs[i];

                this.scratch[i + i] += term * term;

                for (int j = i + 1; j <= order; j++)
                {
                    scratch[i + j] += 2.0 * term * coefs[j];
                }
            }

            order += order;

            System.arraycopy(scratch, 0, coefs, 0, scratch.length);
        }

        /**
         * Returns the live array at full capacity, so later operations on this polynomial change
         * what the caller holds.
         */
        public double[] getCoefficients()
        {
            return coefs;
        }
    }
}

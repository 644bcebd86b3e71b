package org.bouncycastle.math;

/**
 * Finds the real roots of a polynomial by Sturm sequences. Coefficients are given in ascending
 * order: index i holds the coefficient of t^i. By Sturm's theorem, changesAtX(a) - changesAtX(b)
 * is the number of distinct real roots in (a, b], so roots are isolated by bisecting on those
 * counts and then narrowed down.
 */
public class SturmSolver
{
    /**
     * coefficients smaller than this, relative to the largest of their polynomial, count as zero.
     */
    private static final double EPSILON = 1e-13;
    private static final int    MAX_ITERATIONS = 200;

    private double[][]  seq = new double[0][];
    private int[]       degrees = new int[0];
    private int         count;

    public SturmSolver()
    {
    }

    /**
     * preallocates the sequence for polynomials up to the given degree.
     */
    protected SturmSolver(
        int     maxDegree)
    {
        allocate(maxDegree);
    }

    private void allocate(
        int     degree)
    {
        if (seq.length < degree + 1)
        {
            seq = new double[degree + 1][degree + 1];
            degrees = new int[degree + 1];
        }
    }

    /**
     * the degree of c[0..top], ignoring leading coefficients that are zero next to the rest.
     */
    private static int degree(
        double[]    c,
        int         top)
    {
        double  scale = 0;

        for (int i = 0; i <= top; i++)
        {
            scale = Math.max(scale, Math.abs(c[i]));
        }

        while (top > 0 && Math.abs(c[top]) <= EPSILON * scale)
        {
            top--;
        }

        return top;
    }

    /**
     * divides c[0..deg] by the size of its leading coefficient, keeping its sign.
     */
    private static void normalise(
        double[]    c,
        int         deg)
    {
        double  lead = Math.abs(c[deg]);

        if (lead != 0)
        {
            for (int i = 0; i <= deg; i++)
            {
                c[i] /= lead;
            }
        }
    }

    /**
     * builds the Sturm sequence of the polynomial with the coefficients c (ascending order).
     */
    public void init(
        double[]    c)
    {
        int     n = degree(c, c.length - 1);

        allocate(n);

        System.arraycopy(c, 0, seq[0], 0, n + 1);
        degrees[0] = n;
        normalise(seq[0], n);
        count = 1;

        if (n == 0)
        {
            return;
        }

        // the derivative
        for (int i = 1; i <= n; i++)
        {
            seq[1][i - 1] = i * seq[0][i];
        }
        degrees[1] = n - 1;
        normalise(seq[1], n - 1);
        count = 2;

        // each further entry is minus the remainder of the two before it, until it vanishes
        while (degrees[count - 1] > 0)
        {
            double[]    a = seq[count - 2];
            double[]    b = seq[count - 1];
            int         da = degrees[count - 2];
            int         db = degrees[count - 1];
            double[]    r = seq[count];
            double      scale = 0;

            for (int i = 0; i <= da; i++)
            {
                r[i] = a[i];
                scale = Math.max(scale, Math.abs(a[i]));
            }

            for (int k = da - db; k >= 0; k--)
            {
                double  q = r[db + k] / b[db];

                for (int j = 0; j <= db; j++)
                {
                    r[j + k] -= q * b[j];
                }
            }

            int     dr = db - 1;

            while (dr >= 0 && Math.abs(r[dr]) <= EPSILON * scale)
            {
                dr--;
            }

            if (dr < 0)
            {
                break;
            }

            for (int i = 0; i <= dr; i++)
            {
                r[i] = -r[i];
            }

            degrees[count] = dr;
            normalise(r, dr);
            count++;
        }
    }

    /**
     * the sign of entry k of the sequence at x. Past 1 the polynomial is evaluated as
     * x^n * (c[n] + c[n-1]/x + ... + c[0]/x^n), so the sign survives a huge or infinite x.
     */
    private int sign(
        int     k,
        double  x)
    {
        double[]    c = seq[k];
        int         n = degrees[k];
        double      v;

        if (Math.abs(x) > 1)
        {
            double  y = 1 / x;

            v = c[0];
            for (int i = 1; i <= n; i++)
            {
                v = v * y + c[i];
            }

            if (x < 0 && (n & 1) != 0)
            {
                v = -v;
            }
        }
        else
        {
            v = evaluate(k, x);
        }

        return (v > 0) ? 1 : ((v < 0) ? -1 : 0);
    }

    private double evaluate(
        int     k,
        double  x)
    {
        double[]    c = seq[k];
        double      v = c[degrees[k]];

        for (int i = degrees[k] - 1; i >= 0; i--)
        {
            v = v * x + c[i];
        }

        return v;
    }

    /**
     * the number of sign changes of the Sturm sequence at x, zeros skipped.
     */
    public int changesAtX(
        double  x)
    {
        int     changes = 0;
        int     last = 0;

        for (int k = 0; k != count; k++)
        {
            int     s = sign(k, x);

            if (s != 0)
            {
                if (last != 0 && s != last)
                {
                    changes++;
                }
                last = s;
            }
        }

        return changes;
    }

    private static boolean isNarrow(
        double  min,
        double  max)
    {
        return max - min <= 1e-12 * Math.max(1, Math.abs(max));
    }

    /**
     * narrows (min, max], which holds exactly one distinct root, down to that root.
     */
    private double narrow(
        double  min,
        double  max,
        int     atMax)
    {
        int     sMin = sign(0, min);
        int     sMax = sign(0, max);

        for (int i = 0; i != MAX_ITERATIONS && !isNarrow(min, max); i++)
        {
            double  mid = (min + max) / 2;

            if (sMin != 0 && sMax != 0 && sMin != sMax)
            {
                // the polynomial crosses zero: plain bisection on its sign
                int     s = sign(0, mid);

                if (s == 0)
                {
                    return mid;
                }

                if (s == sMin)
                {
                    min = mid;
                }
                else
                {
                    max = mid;
                    sMax = s;
                }
            }
            else if (changesAtX(mid) == atMax)
            {
                // a root the polynomial only touches: bisection on the Sturm counts
                max = mid;
                sMax = sign(0, max);
            }
            else
            {
                min = mid;
                sMin = sign(0, min);
            }
        }

        return max;
    }

    /**
     * places the smallest root in (min, max] in roots[0].
     *
     * @return false if there is no root there.
     */
    public boolean findRoot(
        double      min,
        double      max,
        double[]    roots)
    {
        int     atMin = changesAtX(min);
        int     atMax = changesAtX(max);

        if (atMin == atMax)
        {
            return false;
        }

        // halve the bracket, keeping the lower part while it holds a root, until one is left
        for (int i = 0; i != MAX_ITERATIONS && atMin - atMax > 1 && !isNarrow(min, max); i++)
        {
            double  mid = (min + max) / 2;
            int     atMid = changesAtX(mid);

            if (atMin != atMid)
            {
                max = mid;
                atMax = atMid;
            }
            else
            {
                min = mid;
            }
        }

        roots[0] = narrow(min, max, atMax);

        return true;
    }

    /**
     * places every distinct root in (min, max] in roots, in ascending order, but no more than
     * roots.length of them.
     *
     * @return the number of roots found.
     */
    public int findRoots(
        double      min,
        double      max,
        double[]    roots)
    {
        return findRoots(min, changesAtX(min), max, changesAtX(max), roots, 0, 0);
    }

    private int findRoots(
        double      min,
        int         atMin,
        double      max,
        int         atMax,
        double[]    roots,
        int         found,
        int         depth)
    {
        int     n = atMin - atMax;

        if (n <= 0 || found == roots.length)
        {
            return found;
        }

        if (n == 1 || depth == MAX_ITERATIONS || isNarrow(min, max))
        {
            roots[found++] = narrow(min, max, atMax);

            return found;
        }

        double  mid = (min + max) / 2;
        int     atMid = changesAtX(mid);

        found = findRoots(min, atMin, mid, atMid, roots, found, depth + 1);

        return findRoots(mid, atMid, max, atMax, roots, found, depth + 1);
    }
}

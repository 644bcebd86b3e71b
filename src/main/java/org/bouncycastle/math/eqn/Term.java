package org.bouncycastle.math.eqn;

/**
 * One term of an Equation: a coefficient times x, y and z raised to whole powers. Terms are
 * never changed once made, so equations may share them.
 */
public class Term
{
    private final double    coefficient;
    private final int       xPow;
    private final int       yPow;
    private final int       zPow;

    /**
     * a constant term.
     */
    public Term(double b)
    {
        this(b, 0, 0, 0);
    }

    /**
     * the variable 'x', 'y' or 'z' on its own.
     */
    public Term(char s)
    {
        this(1d, (s == 'x') ? 1 : 0, (s == 'y') ? 1 : 0, (s == 'z') ? 1 : 0);
    }

    public Term(double coefficient, int xPow, int yPow, int zPow)
    {
        this.coefficient = coefficient;
        this.xPow = xPow;
        this.yPow = yPow;
        this.zPow = zPow;
    }

    public double coefficient()
    {
        return coefficient;
    }

    public int xPow()
    {
        return xPow;
    }

    public int yPow()
    {
        return yPow;
    }

    public int zPow()
    {
        return zPow;
    }

    /**
     * the degree of the term, the sum of its powers.
     */
    public int order()
    {
        return xPow + yPow + zPow;
    }
}

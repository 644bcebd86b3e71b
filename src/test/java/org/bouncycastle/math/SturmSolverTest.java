/*
 * Checks a polynomial root solver that takes coefficients lowest power first. Each test calls init
 * with a polynomial before querying it. Differences of changesAtX serve as root counts over a
 * range, findRoot gives the smallest root in a range, and findRoots gives distinct roots in
 * ascending order. The degree-5 input goes to SturmSolver, and the other tests use
 * QuarticSturmSolver with five coefficients.
 */
package org.bouncycastle.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Root finding by Sturm sequences; coefficients in ascending order.
 */
public class SturmSolverTest
{
    // (t - 1)(t - 2)(t - 3)(t - 4) = t^4 - 10t^3 + 35t^2 - 50t + 24
    static final double[] FOUR_ROOTS = { 24, -50, 35, -10, 1 };

    @Test
    public void changesCountTheRootsInARange()
    {
        SturmSolver solver = new QuarticSturmSolver();

        solver.init(FOUR_ROOTS);

        // Sign changes at 0 minus those at infinity give the four positive roots 1, 2, 3 and 4.
        assertEquals(4, solver.changesAtX(0) - solver.changesAtX(Double.POSITIVE_INFINITY));
        assertEquals(2, solver.changesAtX(1.5) - solver.changesAtX(3.5));
        // The root 2 sits at the right end and is counted, so the range behaves as (1.5, 2].
        assertEquals(1, solver.changesAtX(1.5) - solver.changesAtX(2));
        // An upper bound of 2^128, beyond float range, still counts all four roots.
        assertEquals(4, solver.changesAtX(0) - solver.changesAtX(Math.pow(2, 128)));
        assertEquals(0, solver.changesAtX(Double.NEGATIVE_INFINITY) - solver.changesAtX(0));
    }

    @Test
    public void findRootGivesTheSmallestRootOrNone()
    {
        SturmSolver solver = new QuarticSturmSolver();
        double[] roots = new double[4];

        solver.init(FOUR_ROOTS);

        assertTrue(solver.findRoot(0.5, 100, roots));
        assertEquals(1, roots[0], 1e-9);
        assertTrue(solver.findRoot(2.5, Float.MAX_VALUE, roots));
        assertEquals(3, roots[0], 1e-9);
        // No root lies between 4.5 and 8, so false is returned.
        assertFalse(solver.findRoot(4.5, 8, roots));
    }

    @Test
    public void findRootsGivesDistinctRootsAscendingUpToTheArraySize()
    {
        SturmSolver solver = new SturmSolver();
        double[] roots = new double[4];

        // (t - 0.5)(t - 1)(t - 1.5)(t - 2)(t + 1), degree 5
        solver.init(new double[] { 1.5, -4.75, 2.5, 3.75, -4, 1 });

        assertEquals(4, solver.findRoots(0, 10, roots));
        assertEquals(0.5, roots[0], 1e-9);
        assertEquals(1, roots[1], 1e-9);
        assertEquals(1.5, roots[2], 1e-9);
        assertEquals(2, roots[3], 1e-9);

        double[] two = new double[2];

        // Five roots lie in (-5, 10), but the two-slot array caps the count at 2 and keeps the
        // smallest, -1 and 0.5.
        assertEquals(2, solver.findRoots(-5, 10, two));
        assertEquals(-1, two[0], 1e-9);
        assertEquals(0.5, two[1], 1e-9);
    }

    @Test
    public void leadingZerosAndLowDegrees()
    {
        SturmSolver solver = new QuarticSturmSolver();
        double[] roots = new double[4];

        // t^2 - 4 with vanishing t^4 and t^3 terms
        solver.init(new double[] { -4, 0, 1, 1e-20, 0 });
        // Of the roots of t^2 - 4, only 2 lies in this range.
        assertEquals(1, solver.findRoots(0, Float.MAX_VALUE, roots));
        assertEquals(2, roots[0], 1e-9);

        // 2t - 1
        solver.init(new double[] { -1, 2, 0, 0, 0 });
        assertTrue(solver.findRoot(0, 1, roots));
        assertEquals(0.5, roots[0], 1e-9);

        // a constant, and nothing at all
        solver.init(new double[] { -0.5, 0, 0, 0, 0 });
        assertEquals(0, solver.changesAtX(0) - solver.changesAtX(Double.POSITIVE_INFINITY));
        // An all-zero polynomial yields no root from either method.
        solver.init(new double[5]);
        assertFalse(solver.findRoot(0, 10, roots));
        assertEquals(0, solver.findRoots(0, 10, roots));
    }

    @Test
    public void aDoubleRootIsFound()
    {
        SturmSolver solver = new QuarticSturmSolver();
        double[] roots = new double[4];

        // (t - 2)^2 (t^2 + 1): touches zero at 2 without crossing
        solver.init(new double[] { 4, -4, 5, -4, 1 });

        // The double root at 2 is counted once, though the polynomial does not change sign there.
        assertEquals(1, solver.changesAtX(0) - solver.changesAtX(Double.POSITIVE_INFINITY));
        assertTrue(solver.findRoot(0, 10, roots));
        assertEquals(2, roots[0], 1e-6);
    }
}

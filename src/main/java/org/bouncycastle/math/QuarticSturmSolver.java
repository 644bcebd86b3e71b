package org.bouncycastle.math;

/**
 * A SturmSolver for polynomials of degree 4 at most, as Torus and Blobby give, with its sequence
 * allocated once.
 */
public class QuarticSturmSolver
    extends SturmSolver
{
    public QuarticSturmSolver()
    {
        super(4);
    }
}

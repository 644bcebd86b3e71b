/*
 * Static helpers with no shared state. One builds a vector perpendicular to a given normal from
 * two scalars. One linearly resamples an array of matrices, element by element, to a new length.
 * One evaluates a triangle wave.
 */
package org.bouncycastle.graphics.rt.util;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * a 'dump all my mess here' class.
 */
public class Util {

    /**
     * Writes into target p1 times (det, -nx*ny/det, -nx*nz/det) plus p2 times (0, nz/det,
     * -ny/det). Both vectors are perpendicular to the normal and are of unit length when the
     * normal is. The normal is read into locals first, so target may be the same object as normal.
     */
    public static void generatePerturbationVector(
        Vector3f        normal,
        float           p1,
        float           p2,
        Vector3f        target)
    {
        float             nx = normal.x;
        float             ny = normal.y;
        float             nz = normal.z;

        float             det;

        // When the normal lies along z, the square root would also give |nz|; the result is
        // (|nz|*p1, sign(nz)*p2, 0).
        if (nx == 0 && ny == 0)
        {
            det = Math.abs(nz);
        }
        else
        {
            det = (float)Math.sqrt(ny * ny + nz * nz);
        }

        // det is zero only when ny and nz are both zero, that is a normal along x or a zero
        // normal; (0, p1, -p2) is then perpendicular to x.
        if (det != 0)
        {
            target.set(det * p1, (-nx * ny * p1 + nz * p2) / det, (-nx * nz * p1 - ny * p2) / det);
        }
        else
        {
            target.set(0, p1, -p2);
        }
    }

    /**
     * Spreads size output slots evenly over the intervals between input matrices, copying both
     * ends and blending interior slots linearly. For example, size 5 with 3 positions gives step1
     * = 2 and outputs p0, half p0 plus half p1, p1, half p1 plus half p2, p2. Needs size of at
     * least 2 and a non-empty positions array; every returned matrix is a new object.
     */
    public static Matrix4f[]  interpolate(
        int         size,
        Matrix4f[]  positions)
    {
        Matrix4f[]            loInterp = new Matrix4f[size];

        loInterp[0] = new Matrix4f(positions[0]);
        loInterp[loInterp.length - 1] = new Matrix4f(positions[positions.length - 1]);

        float    step1 = (float)(loInterp.length - 1) / (positions.length - 1);
        float    loPreviousBreakAt = 0;
        float    loNextBreakAt = step1;
        int         originalIndex1 = 0;
        int         originalIndex2 = 1;

        for (int i = 1; i != loInterp.length - 1; i++)
        {
            // Once i passes the current break, the next pair of inputs applies and the break
            // window moves forward by one step.
            if (i > loNextBreakAt)
            {
                originalIndex1 = originalIndex2;
                originalIndex2++;
                loPreviousBreakAt = loNextBreakAt;
                loNextBreakAt += step1;
            }

            Matrix4f orgM1 = positions[originalIndex1];
            Matrix4f orgM2 = positions[originalIndex2];


            // w1 + w2 always equals (next - previous) / step1, which is 1, so each element is a
            // convex blend.
            float        w1 = (loNextBreakAt - i) / step1;
            float        w2 = (i - loPreviousBreakAt) / step1;

            loInterp[i] = new Matrix4f(
                (orgM1.m00 * w1 + orgM2.m00 * w2),
                (orgM1.m01 * w1 + orgM2.m01 * w2),
                (orgM1.m02 * w1 + orgM2.m02 * w2),
                (orgM1.m03 * w1 + orgM2.m03 * w2),
                (orgM1.m10 * w1 + orgM2.m10 * w2),
                (orgM1.m11 * w1 + orgM2.m11 * w2),
                (orgM1.m12 * w1 + orgM2.m12 * w2),
                (orgM1.m13 * w1 + orgM2.m13 * w2),
                (orgM1.m20 * w1 + orgM2.m20 * w2),
                (orgM1.m21 * w1 + orgM2.m21 * w2),
                (orgM1.m22 * w1 + orgM2.m22 * w2),
                (orgM1.m23 * w1 + orgM2.m23 * w2),
                (orgM1.m30 * w1 + orgM2.m30 * w2),
                (orgM1.m31 * w1 + orgM2.m31 * w2),
                (orgM1.m32 * w1 + orgM2.m32 * w2),
                (orgM1.m33 * w1 + orgM2.m33 * w2));
        }

        return loInterp;
    }

    /**
     * Triangle wave with a period of 1 and an amplitude of 1, rising from 0 at
     * x = 0 to 1 at x = 0.25; negative arguments give the negated value.
     */
    public static float triWave(
        float x)
    {
        // Negative input is folded to positive and the sign is reapplied, making the wave odd:
        // triWave(-0.1) is -0.4.
        float sign = 1;

        if (x < 0)
        {
            sign = -1;
            x = -x;
        }

        // x is non-negative here, so the cast truncates toward zero and frac lies in [0, 1).
        float frac = x - (int)x;

        if (frac < 0.25)
        {
            return sign * (4 * frac);
        }
        else if (frac < 0.75)
        {
            // Falls from 1 at 0.25 to -1 at 0.75; for example frac 0.5 gives 0.
            return sign * (1 - 4 * (frac - 0.25f));
        }
        else
        {
            // Rises from -1 back to 0; for example frac 0.9 gives 4 * 0.15 - 1 = -0.4.
            return sign * (4 * (frac - 0.75f)) - sign;
        }
    }
}

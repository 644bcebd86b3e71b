package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Patches.
 */
public class Patch
    extends Bounded
    implements NormalCalculator
{
    public static final String BEZIER = "Bezier";
    public static final String CARDINAL = "Cardinal";
    public static final String B_SPLINE = "B-Spline";

    // Cubic Basis Matrices

    // half matrices are used in subdividing beziers
    private static Matrix4f
        half1 = new Matrix4f(0.125f, 0.0f,   0.0f,  0.0f,
                             0.0f,   0.25f,  0.0f,  0.0f,
                             0.0f,   0.0f,   0.5f,  0.0f,
                             0.0f,   0.0f,   0.0f,  1.0f);

    /**
     * In power form, with coefficients ordered u^3, u^2, u, 1, half1 scales them by 1/8, 1/4, 1/2,
     * 1; this is the substitution u -> u/2 for the lower half. half2 is u -> (u + 1)/2 for the
     * upper half. Its first column is (u + 1)^3 / 8 = 1/8 u^3 + 3/8 u^2 + 3/8 u + 1/8.
     */
    private static Matrix4f
        half2 = new Matrix4f(0.125f, 0.0f,   0.0f,  0.0f,
                             0.375f, 0.25f,  0.0f,  0.0f,
                             0.375f, 0.5f,   0.5f,  0.0f,
                             0.125f, 0.25f,  0.5f,  1.0f);

    private static Matrix4f
        bezier = new Matrix4f(-1.0f, 3.0f, -3.0f, 1.0f,
                              3.0f, -6.0f, 3.0f, 0.0f,
                              -3.0f, 3.0f, 0.0f, 0.0f,
                              1.0f, 0.0f, 0.0f, 0.0f);

    /**
     * bezier is symmetric, so its transpose has the same entries.
     */
    private static Matrix4f
        bezierTranspose = new Matrix4f(-1.0f, 3.0f, -3.0f, 1.0f,
                               3.0f, -6.0f, 3.0f, 0.0f,
                               -3.0f, 3.0f, 0.0f, 0.0f,
                               1.0f, 0.0f, 0.0f, 0.0f);

    /* The Catmull-Rom cubic spline is shown here. Tension, Continuity
     * and Bias rule elements have been left out for simplicity.
     */
    private static Matrix4f
        cardinal = new Matrix4f(-0.5f, 1.5f, -1.5f, 0.5f,
                   1.0f, -2.5f, 2.0f, -0.5f,
                   -0.5f, 0.0f, 0.5f, 0.0f,
                   0.0f, 1.0f, 0.0f, 0.0f);

    /**
     * Each *Transpose matrix must stay the exact transpose of its basis, because the evaluators
     * apply basisTranspose first and basis last.
     */
    private static Matrix4f
        cardinalTranspose = new Matrix4f(-0.5f, 1.0f, -0.5f, 0.0f,
                               1.5f, -2.5f, 0.0f, 1.0f,
                               -1.5f, 2.0f, 0.5f, 0.0f,
                               0.5f, -0.5f, 0.0f, 0.0f);

    private static Matrix4f
        bspline = new Matrix4f((float) -1 / 6, 0.5f, -0.5f, (float) 1 / 6,
                              0.5f, -1.0f, 0.5f, 0.0f,
                              -0.5f, 0.0f, 0.5f, 0.0f,
                              (float) 1 / 6, (float) 2 / 3, (float) 1 / 6, 0.0f);

    private static Matrix4f
        bsplineTranspose = new Matrix4f((float) -1 / 6, 0.5f, -0.5f, (float) 1 / 6,
                                0.5f, -1.0f, 0.0f, (float) 2 / 3,
                                -0.5f, 0.5f, 0.5f, (float) 1 / 6,
                                (float) 1 / 6, 0.0f, 0.0f, 0.0f);

    // split axes of a branch node
    private static final byte PX = 0;
    private static final byte PY = 1;
    private static final byte PZ = 2;

    private class SubNode
    {
        BBox bb = new BBox();

        public void setBBox(Matrix4f ptsX, Matrix4f ptsY, Matrix4f ptsZ)
        {
            float value;
            int i,j;

            /* initialize min and max to first points */
            bb.maxX = bb.minX = ptsX.m00;
            bb.maxY = bb.minY = ptsY.m00;
            bb.maxZ = bb.minZ = ptsZ.m00;

            /* loop through all points */
            for (i = 0; i != 4; i++)
                for (j = 0; j != 4; j++)
                {
                    /* Find  x, y and z extremes. */
                    value = ptsX.getElement(i, j);
                    // Min and max both start at element (0,0), so a value above the max can never
                    // be below the min, and the else-if misses no extreme.
                    if (bb.maxX < value)
                        bb.maxX = value;
                    else if (bb.minX > value)
                        bb.minX = value;

                    value = ptsY.getElement(i, j);
                    if (bb.maxY < value)
                        bb.maxY = value;
                    else if (bb.minY > value)
                        bb.minY = value;

                    value = ptsZ.getElement(i, j);
                    if (bb.maxZ < value)
                        bb.maxZ = value;
                    else if (bb.minZ > value)
                        bb.minZ = value;
                }
        }
    }

    private class BranchNode
        extends SubNode
    {
        byte type;
        float splitval;
        SubNode left;
        SubNode right;
    }

    private class LeafNode
        extends SubNode
    {
        float maxu;
        float midu;
        float minu;
        float maxv;
        float midv;
        float minv;
    }

    Vector4f U = new Vector4f();
    Vector4f V = new Vector4f();
    Vector4f T1 = new Vector4f();
    Vector4f T2 = new Vector4f();

    SubNode tree;
    int maxSubdiv;

    Matrix4f basis;
    Matrix4f basisTranspose;
    Matrix4f oGeomX;
    Matrix4f oGeomY;
    Matrix4f oGeomZ;
    Matrix4f rGeomX = new Matrix4f();
    Matrix4f rGeomY = new Matrix4f();
    Matrix4f rGeomZ = new Matrix4f();

    float hitU, hitV;

        /*
              P(u) = U * M * G
          where
          U = [1,u,u^2, u^3]
          M = Basis Matrix
          G = control matrix
         *
              del_P(u,v)
              _________          = U * M * G * M(t) * V(t)
                 del_u
          where
          U = [1,u,u^2, u^3]
          M = Basis Matrix
          G = control matrix
          V = [1,u,u^2, u^3]
      */
    //  del_fx/del_u   =  del_P(u,v)/((del_u)*x)
    //  del_fy/del_u   =  del_P(u,v)/((del_u)*y)
    //  del_fz/del_u   =  del_P(u,v)/((del_u)*z)

    float tolerance = 0.010f;

    // del_fx/del_u   =  del_P(u,v)/((del_u)*x)
    private float eval_fdu(float u, float v, Matrix4f mat)
    {
        // (3u^2, 2u, 1, 0) is the u-derivative of (u^3, u^2, u, 1), so the same chain yields
        // dP/du, still a cubic in v. U and V are shared fields, so evaluations on one Patch must
        // not run concurrently.
        U.set(3.0f * u * u, 2.0f * u, 1.0f, 0.0f);

        //multiply M * G * M(t)
        basisTranspose.transform(U);
        mat.transform(U);
        basis.transform(U);

        // do it Horner's triangle
        return v * (v * (v * U.x + U.y) + U.z)
            + U.w;
    }

    // del_fx/del_v   =  del_P(u,v)/((del_v)*x)
    private float eval_fdv(float u, float v, Matrix4f mat)
    {

        V.w = 1.0f;
        V.z = u;
        V.y = u * u;
        V.x = V.y * u;

        // multiply M * G * M(t)
        basisTranspose.transform(V);
        mat.transform(V);
        basis.transform(V);

        // do Horner
        return v * (3.0f * v * V.x + 2.0f * V.y)
            + V.z;

    }

    /**
     * The vector order u^3, u^2, u, 1 matches the basis rows; for example, u = 0.5 gives (0.125,
     * 0.25, 0.5, 1).
     */
    private float eval_f(float u, float v, Matrix4f mat)
    {

        // store stuff in V
        V.w = 1.0f;
        V.z = u;
        V.y = u * u;
        V.x = V.y * u;

        // multiply M * G * M(t)
        basisTranspose.transform(V);
        mat.transform(V);
        basis.transform(V);

        // do Horner
        return v * (v * (v * V.x + V.y)
            +V.z) + V.w;

    }


    private Vector3f P = new Vector3f();
    private Matrix4f H1 = new Matrix4f();
    private Matrix4f H2 = new Matrix4f();
    private Vector3f P1 = new Vector3f();
    private Vector3f P2 = new Vector3f();
    private float D1, D2;


    private static float REL_ERROR = 0.001f;

    /**
     * Uses Newton's method to solve f1 = f2 = 0. Each fi is the offset of the surface point P(u,
     * v) from one of two planes that both contain the ray, so a common root lies on the ray line.
     * Reads H1, H2, D1, D2 and the ray-space rGeomX..Z prepared by isObjectIntersected, and writes
     * hitU/hitV and the shared scratch vectors, so calls on one Patch must not interleave.
     */
    private boolean intersect(Ray ray, float u, float v)
    {
        float f1, f2;
        float Derr = Float.MAX_VALUE, err = Float.MAX_VALUE;

        int iter = 0;
        int MaxIter = 50;    // set > 1
        int EarlyBail = 5;    // set >= 0

        while (iter != MaxIter) // cycle iteration limit
        {

            // Compute F1,2(u[i],v[i]) and its error bounds ERR1,2
            // reject point if either is outside its error bounds.

            // f1(u,v,h,P) = ( P(u,v) )*P1 - D1 = 0
            /* Here we assign our Hitherto defined Function f1 = f(u,v,h) to
             * the value f1(u,v,..) = f1(u,v,h(u,v)) = f1(u,v,H1)
             * Here H1 is a vector describing h(u,v) implicitly. Now we must
             * calculate f1 and for that the line P1.
             * P1 describes a Plane, defined by the ray origin and the ray plane
             * normal (cross product of origin and direction).
             * P is a transformed (new basis) control point vector. We only need
             * the x coordinates (like p1(x)).
             */
            f1 = eval_f(u, v, H1) - D1;
            /* The f2 is `projectionplane' dependent and could be the y or z
             * coordinate of that control point, too.
             */
            f2 = eval_f(u, v, H2) - D2;

            // improve our guess using the last increment delta
            // as error value with inverse Jacobi

            err = Math.abs(f1) + Math.abs(f2);

            // Test absolute termination criterion for part 2
            // also see below: test termination criterion:
            // if we can't improve, terminate.
            if (err < REL_ERROR || (iter > EarlyBail && err > Derr))
                break;

            // this computes d1 = del_f1/del_u  and d2= del_f1/del_v
            // and also for h = h(u,v): d3 = del_f1/del_u  and d4 =
            // del_f1/del_v
            float d1 = eval_fdu(u, v, H1);
            float d2 = eval_fdv(u, v, H1);
            float d3 = eval_fdu(u, v, H2);
            float d4 = eval_fdv(u, v, H2);

            // use the function below to improve guess...
            u += (f2 * d2 - f1 * d4) / (d1 * d4 - d2 * d3); // u-guess
            v += (f2 * d1 - f1 * d3) / (d2 * d3 - d1 * d4); // v-guess

            // prepare for next loop

            // increment iteration counter
            iter += 1;
            // save this error value for next comparison
            Derr = err;
        } // end while loop for iterative improvement

        // Since patches are C2 continuous we must increase the required
        // relative accuracy of our hit to find the silhouette outline
        // properly. Surface schading is not precise enough using just
        // an `enlarged' geometry to bounce a reflection ray of.

        // Test relative accuracy of solution and exit if larger
        // u,v absolute accuracy = err is improved by n times, when
        // reaching the silhouette outline

        // since patch is c2 continuous we return only hit if error
        // is small enough. Otherwise we would not find the
        // real contour.

        if (err < REL_ERROR && err < Derr)
        {
            if (u < 0.0 || u > 1.0)
                return false;  // patch has open corners!!!

            if (v < 0.0 || v > 1.0)
                return false;

            // patch has open corners!!!
            // (unfortunately numerically hits are accepted outside of the patch)

            // Yes, we have a hit!

            hitU = u;
            hitV = v; // Save u and v value at intersection

            // This whole thing here is to set the ray
            // correct t-value (and therefore the correct
            // hit point
            // = solve equation for 1 of 3 coordinates

            float t = 0;

            // jetzt noch t ech hochpraezise bestimmen!
            // finde die achse die den groeszten 'impact' auf den t-wert hat
            // also finde achse entlang des strahls in die die komponente mit
            // dem absolut groeszten betrag des richtungsvektors des strahls
            // zeigt.

            float x = ray.dir.x;
            float y = ray.dir.y;
            float z = ray.dir.z;

            float xd = Math.abs(x);
            float yd = Math.abs(y);
            float zd = Math.abs(z);

            // Solves the ray equation on the axis with the largest direction component, which is
            // the largest divisor. For example, dir (0.1, 0.9, 0.4) uses the y equation. When x
            // equals y the y/z test decides, and when y equals z the z equation is used.
            if (xd > yd)
            {
                if (xd > zd)
                {
                    // X richtungskoponente ist die größte - löse X gleichung a)
                    t = (eval_f(u, v, rGeomX) - ray.org.x)
                        / ray.dir.x;

                }
                else
                {
                    // Z richtungskoponente ist die größte - löse Z gleichung a)
                    t = (eval_f(u, v, rGeomZ) - ray.org.z)
                        / ray.dir.z;
                }
            }
            else
            {
                if (yd > zd)
                {
                    // Y richtungskoponente ist die größte - löse Y gleichung a)
                    t = (eval_f(u, v, rGeomY) - ray.org.y)
                        / ray.dir.y;
                }
                else
                {
                    // Z richtungskoponente ist die größte - löse Z gleichung a)
                    t = (eval_f(u, v, rGeomZ) - ray.org.z)
                        / ray.dir.z;
                }
            }

            // No self-shadowing!
            if (t < tolerance)
                return false;

            ray.setHit(this, t, this, this, null, getShader());

            return true;
        }

        return false;
    }


    /**
     * Descends the box tree and stops at the first leaf where the Newton solve accepts a hit,
     * starting from the centre of that leaf's u/v range. The child on the origin's side of the
     * split is tried first. The far child is tried only when the ray's direction component along
     * the split axis points toward it or is zero.
     */
    final private boolean findnode(Ray ray, SubNode sub)
    {
        float u, v, sp;

        if (sub instanceof LeafNode)
        {
            LeafNode l = (LeafNode) sub;
            u = (l.minu + l.maxu) / 2.0f; // start with uv-center of patch
            v = (l.minv + l.maxv) / 2.0f;

            return intersect(ray, u, v);
        }

        BranchNode b = (BranchNode) sub;

        // depending on split type
        if (b.type == PX)
        {
            sp = ray.org.x;
            v = ray.dir.x;
        }
        else if (b.type == PY)
        {
            sp = ray.org.y;
            v = ray.dir.y;
        }
        else
        {
            sp = ray.org.z;
            v = ray.dir.z;
        }

        // splitval is the right child's lower bound on the split axis, so an origin at or below it
        // starts on the left side.
        if (sp <= b.splitval)
        {
            if (!b.left.bb.isMissedBy(ray))
                if (findnode(ray, b.left))
                    return true;
            if (v >= 0)
                if (!b.right.bb.isMissedBy(ray))
                    return findnode(ray, b.right);
        }
        else
        {
            if (!b.right.bb.isMissedBy(ray))
                 if (findnode(ray, b.right))
                      return true;
            if (v <= 0)
                if (!b.left.bb.isMissedBy(ray))
                    return findnode(ray, b.left);
         }
         return false;
     }


    private boolean isObjectIntersected(final Ray ray)
    {
        // Here we Set up our Plane P1
        // This Plane describes the plane where the ray _must_ be located.
        // The plane is defined by the ray origin and the cross product of
        // Origin and direction. This means that the ray direction itself
        // and the zero point of the excess-plane must be in this plane.

        // make plane for first coordinate function
        P1.set(ray.org);
        // P1 is perpendicular to both the origin vector and the direction. The plane through the
        // ray origin with this normal therefore holds the whole ray, and D1 = P1·org comes out
        // near 0. A zero origin, or one along the direction, gives a zero cross product, which
        // normalize turns into NaN.
        P1.cross(P1, ray.dir);
        P1.normalize();
        // plane prefactors
        D1 = P1.x * ray.org.x
            + P1.y * ray.org.y
            + P1.z * ray.org.z;

        // make plane for second coordinate function
        P2.cross(P1, ray.dir);
        P2.normalize();
        // plane prefactors
        D2 = P2.x * ray.org.x
            + P2.y * ray.org.y
            + P2.z * ray.org.z;

        // $ Set up H1 and H2.
        // This is where we create(!) the function h=h(u,v)...

        // turn all control points to fit into the plane:
        // first, x-coordinate
        P.set(rGeomX.m00,
              rGeomY.m00,
              rGeomZ.m00);

        // Plane dot control point = implicit function value;
        H1.m00 = P.dot(P1);
        H2.m00 = P.dot(P2);

        P.set(rGeomX.m01,
              rGeomY.m01,
              rGeomZ.m01);
        H1.m01 = P.dot(P1);
        H2.m01 = P.dot(P2);

        P.set(rGeomX.m02,
              rGeomY.m02,
              rGeomZ.m02);
        H1.m02 = P.dot(P1);
        H2.m02 = P.dot(P2);

        P.set(rGeomX.m03,
              rGeomY.m03,
              rGeomZ.m03);
        H1.m03 = P.dot(P1);
        H2.m03 = P.dot(P2);

        P.set(rGeomX.m10,
              rGeomY.m10,
              rGeomZ.m10);
        H1.m10 = P.dot(P1);
        H2.m10 = P.dot(P2);

        P.set(rGeomX.m11,
              rGeomY.m11,
              rGeomZ.m11);
        H1.m11 = P.dot(P1);
        H2.m11 = P.dot(P2);

        P.set(rGeomX.m12,
              rGeomY.m12,
              rGeomZ.m12);
        H1.m12 = P.dot(P1);
        H2.m12 = P.dot(P2);

        P.set(rGeomX.m13,
              rGeomY.m13,
              rGeomZ.m13);
        H1.m13 = P.dot(P1);
        H2.m13 = P.dot(P2);

        P.set(rGeomX.m20,
              rGeomY.m20,
              rGeomZ.m20);
        H1.m20 = P.dot(P1);
        H2.m20 = P.dot(P2);

        P.set(rGeomX.m21,
              rGeomY.m21,
              rGeomZ.m21);
        H1.m21 = P.dot(P1);
        H2.m21 = P.dot(P2);

        P.set(rGeomX.m22,
              rGeomY.m22,
              rGeomZ.m22);
        H1.m22 = P.dot(P1);
        H2.m22 = P.dot(P2);

        P.set(rGeomX.m23,
              rGeomY.m23,
              rGeomZ.m23);
        H1.m23 = P.dot(P1);
        H2.m23 = P.dot(P2);

        P.set(rGeomX.m30,
              rGeomY.m30,
              rGeomZ.m30);
        H1.m30 = P.dot(P1);
        H2.m30 = P.dot(P2);

        P.set(rGeomX.m31,
              rGeomY.m31,
              rGeomZ.m31);
        H1.m31 = P.dot(P1);
        H2.m31 = P.dot(P2);

        P.set(rGeomX.m32,
              rGeomY.m32,
              rGeomZ.m32);
        H1.m32 = P.dot(P1);
        H2.m32 = P.dot(P2);

        P.set(rGeomX.m33,
              rGeomY.m33,
              rGeomZ.m33);
        H1.m33 = P.dot(P1);
        H2.m33 = P.dot(P2);

        return findnode(ray, tree);
    }

    public boolean isIntersected(Ray r)
    {
        return isObjectIntersected(r);
    }

    public HitList intersections(Ray r)
    {
        return null;
    }

    /**
     * True only for an accepted hit before ray.tMax; hits under tolerance were already rejected.
     */
    public boolean isShadowing(Ray ray)
    {
        if (!isObjectIntersected(ray))
            return false;
        
        if (ray.hit.t < ray.tMax)
            return true;
        return false;
    }

    private Vector3f v1 = new Vector3f();
    private Vector3f v2 = new Vector3f();

    /**
     * Reads hitU/hitV left by the last accepted hit on this patch and ignores obj, so it must run
     * before this patch is intersected again. Derivatives come from oGeomX..Z. A zero derivative
     * at a collapsed edge gives a zero cross product, which normalize turns into NaN.
     */
    public void getN(Hit obj, Vector3f Nray)
    {
        // get normal from the analytic partial derivatives of the patch

        // This is quick and direct, but dependant of the quality of u and v!!
        // Neverthless the result is OK if you jitter over it...
        v1.x = eval_fdu(hitU, hitV, oGeomX);
        v1.y = eval_fdu(hitU, hitV, oGeomY);
        v1.z = eval_fdu(hitU, hitV, oGeomZ);

        v2.x = eval_fdv(hitU, hitV, oGeomX);
        v2.y = eval_fdv(hitU, hitV, oGeomY);
        v2.z = eval_fdv(hitU, hitV, oGeomZ);

        Nray.cross(v1, v2);
        Nray.normalize();
    }

    /**
     * Builds a binary tree of 2^(maxLevel - level) leaves by halving the parameter range. With
     * the default of 6, starting at level 0, that is 64 leaves under 63 branch nodes. The node
     * passed as me, with its box already set, is returned unchanged once level reaches
     * maxLevel. A maxLevel below level never matches, so recursion only ends when the stack
     * overflows.
     */
    public SubNode subdivide(SubNode me,
                             Matrix4f ptsX,
                             Matrix4f ptsY,
                             Matrix4f ptsZ,
                             float minu,
                             float maxu,
                             float minv,
                             float maxv,
                             int maxLevel,
                             int level)
    {
        //temporary variables
        SubNode left, right;
        Matrix4f lPtsX = new Matrix4f(), lPtsY = new Matrix4f(), lPtsZ = new Matrix4f();
        Matrix4f m = new Matrix4f();
      
        // End of subdivide for maxlevel
        if (level == maxLevel)
            return me;

        // Subdivide rekursiv nach boxsize
        // weiter einschraenken bis fertig
        BranchNode newnode = new BranchNode();

        // Odd levels split the patch in v, even levels split it in u.

        if ((level & 1) != 0) // long
        {
            LeafNode lLeaf = new LeafNode();
            // The product basis^-1 * half1 * basis carries half1's parameter halving over to the
            // control points. The same product with half2 gives the upper half.
            m.set(basis);
            m.invert();
            m.mul(m, half1);
            m.mul(m, basis);

            lPtsX.mul(m, ptsX);
            lPtsY.mul(m, ptsY);
            lPtsZ.mul(m, ptsZ);

            lLeaf.setBBox(lPtsX, lPtsY, lPtsZ);
            lLeaf.minu = minu;
            lLeaf.maxu = maxu;
            lLeaf.minv = minv;
            lLeaf.maxv = (minv + maxv) / 2.0f;

            left = subdivide(lLeaf, lPtsX, lPtsY, lPtsZ, minu, maxu, minv, (maxv + minv) / 2, maxLevel, level + 1);

            LeafNode rLeaf = new LeafNode();
            m.set(basis);
            m.invert();
            m.mul(m, half2);
            m.mul(m, basis);

            // The left recursion is done with lPtsX..Z and keeps no reference to them, so they can
            // be overwritten for the right half.
            lPtsX.mul(m, ptsX);
            lPtsY.mul(m, ptsY);
            lPtsZ.mul(m, ptsZ);

            rLeaf.setBBox(lPtsX, lPtsY, lPtsZ);
            rLeaf.minu = minu;
            rLeaf.maxu = maxu;
            rLeaf.minv = (minv + maxv) / 2.0f;
            rLeaf.maxv = maxv;

            right = subdivide(rLeaf, lPtsX, lPtsY, lPtsZ, minu, maxu, (maxv + minv) / 2, maxv, maxLevel, level + 1);
        }
        else // short
        {
            LeafNode lLeaf = new LeafNode();
            m.set(basis);
            m.invert();
            m.mul(m, half1);
            m.mul(m, basis);
            m.transpose();

            lPtsX.mul(ptsX, m);
            lPtsY.mul(ptsY, m);
            lPtsZ.mul(ptsZ, m);

            lLeaf.setBBox(lPtsX, lPtsY, lPtsZ);
            lLeaf.minu = minu;
            lLeaf.maxu = (minu + maxu) / 2.0f;
            lLeaf.minv = minv;
            lLeaf.maxv = maxv;


            left = subdivide(lLeaf, lPtsX, lPtsY, lPtsZ, minu, (maxu + minu) / 2.0f, minv, maxv, maxLevel, level + 1);

            LeafNode rLeaf = new LeafNode();

            m.set(basis);
            m.invert();
            m.mul(m, half2);
            m.mul(m, basis);
            m.transpose();

            lPtsX.mul(ptsX, m);
            lPtsY.mul(ptsY, m);
            lPtsZ.mul(ptsZ, m);

            rLeaf.setBBox(lPtsX, lPtsY, lPtsZ);
            rLeaf.minu = (minu + maxu) / 2.0f;
            rLeaf.maxu = maxu;
            rLeaf.minv = minv;
            rLeaf.maxv = maxv;

            right = subdivide(rLeaf, lPtsX, lPtsY, lPtsZ, (maxu + minu) / 2.0f, maxu, minv, maxv, maxLevel, level + 1);
        }


        // Split along the axis where the children's lower bounds differ most
        newnode.bb.set(left.bb);
        newnode.bb.adjustFor(right.bb);

        float dx = Math.abs(left.bb.minX - right.bb.minX);
        float dy = Math.abs(left.bb.minY - right.bb.minY);
        float dz = Math.abs(left.bb.minZ - right.bb.minZ);
        // The axis is chosen by the largest difference of the children's lower bounds. If dx
        // equals dy, dy > dz picks PY and otherwise PZ; all three equal picks PZ.
        if (dx > dy)
        {
            if (dx > dz)
                newnode.type = PX;
            else
                newnode.type = PZ;
        }
        else
        {
            if (dy > dz)
                newnode.type = PY;
            else
                newnode.type = PZ;
        }

        newnode.left = left;
        newnode.right = right;
        // order children along the split axis and split at the right child's lower bound
        switch (newnode.type)
        {
        // After the swap, left has the smaller lower bound on the split axis; findnode relies on
        // this order.
        case PX:
            if (left.bb.minX > right.bb.minX)
            {
                newnode.right = left;
                newnode.left = right;
            }
            newnode.splitval = newnode.right.bb.minX;
            break;
        case PY:
            if (left.bb.minY > right.bb.minY)
            {
                newnode.right = left;
                newnode.left = right;
            }
            newnode.splitval = newnode.right.bb.minY;
            break;
        case PZ:
            if (left.bb.minZ > right.bb.minZ)
            {
                newnode.right = left;
                newnode.left = right;
            }
            newnode.splitval = newnode.right.bb.minZ;
            break;
        default:
            // Never reached, since type is set to PX, PY or PZ just above.
            throw new IllegalStateException("subdivide: unknown type in switch.");
        }

        return newnode;
    }

    /**
     * rGeomX..Z are rebuilt from oGeomX..Z on every call, so successive transforms replace each
     * other instead of accumulating. The control points move as points, and the tree is rebuilt
     * from them, since rays are tested in ray space.
     */
    public void transform(Matrix4f transform)
    {
        Point3f v = new Point3f();

        super.transform(transform);

        for (int i = 0; i != 4; i++)
            for (int j = 0; j != 4; j++)
            {
                v.x = oGeomX.getElement(i,j);
                v.y = oGeomY.getElement(i,j);
                v.z = oGeomZ.getElement(i,j);

                objToRay.transform(v);

                rGeomX.setElement(i,j,v.x);
                rGeomY.setElement(i,j,v.y);
                rGeomZ.setElement(i,j,v.z);
            }

        buildTree(rGeomX, rGeomY, rGeomZ);
    }

    public Patch(
                 String basis,
                 Matrix4f v_cx,
                 Matrix4f v_cy,
                 Matrix4f v_cz)
    {
        init(basis, 6, v_cx, v_cy, v_cz);
    }

    public Patch(String basis,
                 int int_maxSubdiv,
                 Matrix4f v_cx,
                 Matrix4f v_cy,
                 Matrix4f v_cz)
    {
        init(basis,int_maxSubdiv, v_cx, v_cy, v_cz);
    }

    private Patch()
    {
    }

    public static Patch getInstance(RMLReader reader)
        throws IOException
    {
        Patch patch = new Patch();

        patch.readObject(reader);

        return patch;
    }

    protected void readObject(RMLReader reader)
        throws IOException
    {
        ParametersMap params = reader.parameters();
        int maxSubDivLevel = params.getInt("maxSubdivisionLevel", "6");
        String basis = params.getString("basis", BEZIER);

        // init needs oGeomX..Z filled in, so it runs after super.readObject; maxSubdivisionLevel
        // defaults to 6 and basis to Bezier.
        super.readObject(reader);

        init(basis, maxSubDivLevel, oGeomX, oGeomY, oGeomZ);
    }

    protected void processObject(Object o)
    {
        if (o instanceof XGeometry)
        {
            oGeomX = ((XGeometry) o).geometry();
        }
        else if (o instanceof YGeometry)
        {
            oGeomY = ((YGeometry) o).geometry();
        }
        else if (o instanceof ZGeometry)
        {
            oGeomZ = ((ZGeometry) o).geometry();
        }
    }

    protected void init(String basis,
                        int int_maxSubdiv,
                        Matrix4f v_cx,
                        Matrix4f v_cy,
                        Matrix4f v_cz)
    {
        // Names match case-sensitively. An unknown name leaves basis unchanged; on a new Patch
        // that is null, and subdivide's m.set(basis) then throws.
        if (basis.equals(BEZIER))
        {
            this.basis = bezier;
            basisTranspose = bezierTranspose;
        }
        else if (basis.equals(CARDINAL))
        {
            this.basis = cardinal;
            basisTranspose = cardinalTranspose;
        }
        else if (basis.equals(B_SPLINE))
        {
            this.basis = bspline;
            basisTranspose = bsplineTranspose;
        }

        oGeomX = v_cx;
        oGeomY = v_cy;
        oGeomZ = v_cz;

        // rGeomX..Z start as copies so intersection works before any transform is applied.
        rGeomX.set(oGeomX);
        rGeomY.set(oGeomY);
        rGeomZ.set(oGeomZ);

        maxSubdiv = int_maxSubdiv;
        buildTree(v_cx, v_cy, v_cz);
    }

    private void buildTree(Matrix4f v_cx,
                           Matrix4f v_cy,
                           Matrix4f v_cz)
    {
        // The root covers u and v in [0, 1] and is returned as is when maxSubdiv is 0.
        LeafNode root = new LeafNode();
        root.setBBox(v_cx,v_cy,v_cz);
        root.minu = 0;
        root.maxu = 1;
        root.minv = 0;
        root.maxv = 1;

        tree = subdivide(root, v_cx, v_cy, v_cz, 0, 1, 0, 1, maxSubdiv, 0);
        setBBox(tree.bb);
    }
}

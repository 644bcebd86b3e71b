/*
 * Finds where a ray meets a blobby surface: the level set where the summed field of a set of
 * metaballs equals a threshold. Along a ray, each ball's field is a quartic in t. The code gathers
 * the ray's crossings of the balls from a bounding tree into a list sorted by t. It walks that
 * list in order, keeping a running sum of the quartics of the balls the ray is in, and asks a
 * Sturm-sequence solver whether each span between crossings holds a root. The first root becomes
 * the hit, and getN sums field gradients over the balls still flagged inside. Crossing nodes come
 * from and return to a static pool.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.ArrayList;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.math.QuarticSturmSolver;

public class Blobby
    extends Bounded
    implements NormalCalculator
{
    /**
     * Ray parameter where the root search starts when the ray origin already lies inside a ball,
     * so a surface just left is not found again near t = 0.
     */
    double      tolerance = 0.001;
    TextureMapper stMapper = null;

    BvTree      tree;
    Metaball[]  mBalls;
    /**
     * Collects balls while reading; getInstance copies it into mBalls and then drops it.
     */
    ArrayList   mBArray = new ArrayList();

    /**
     * One crossing of the ray with a ball's sphere of influence, stored as a node of a singly
     * linked list ordered by t.
     */
    static class MBHit
    {
        /**
         * Set when the ray starts inside this ball; such hits seed the running sum before the walk
         * begins.
         */
        boolean inside;
        /**
         * Set when the crossing leaves the ball, so its quartic is subtracted from the running sum
         * instead of added.
         */
        boolean exit;

        Metaball    mb;
        double      t;
        /**
         * Coefficients of the ball's field along the ray, where coef[k] multiplies t to the k.
         */
        double[]    coef = new double[5];
        MBHit       next;

        boolean             disposed = false;
        /**
         * Free list of disposed nodes; it is static, so every Blobby shares it.
         */
        private static MBHit hitList = null;

        /**
         * Reuses a pooled node when one is free and resets every field, including next and
         * disposed, so nothing carries over from its last use.
         */
        static MBHit getInstance(
            Metaball    mb,
            double      t,
            boolean     inside,
            boolean     exit)
        {
            MBHit h;

            if (hitList == null)
            {
                h = new MBHit();
            }
            else
            {
                h = hitList;
                hitList = hitList.next;
            }

            h.mb = mb;
            h.t = t;
            h.inside = inside;
            h.exit = exit;
            h.disposed = false;
            h.next = null;

            return h;
        }
        
        /**
         * Builds s·q(t)² where q(t) = (dv0·t² + 2(v·dir)·t + v·v)/radSqu − 1. dv0 is dir·dir,
         * passed in because the object-space direction need not be unit length. Example: dv0 = 1,
         * v·dir = 0, v·v = 0 and radSqu = 1 give d = 1, e = 0, f = −1 and coefficients s, 0, −2s,
         * 0, s, that is s(t² − 1)².
         */
        void calcPoly(
            Ray     ray,
            double  dv0)
        {
            double d = dv0 / mb.radSqu;
            double e = 2.0f * mb.v.dot(ray.dir) / mb.radSqu;
            double f = mb.v.dot(mb.v) / mb.radSqu - 1.0;

            coef[4] = mb.s * d * d;
            coef[3] = mb.s * 2.0f * d * e;
            coef[2] = mb.s * (e * e + 2.0 * d * f);
            coef[1] = mb.s * 2.0f * e * f;
            coef[0] = mb.s * f * f;
        }

        /**
         * Pushes the node back on the free list; a second dispose before reuse throws, which keeps
         * the list from forming a cycle.
         */
        void dispose()
        {
            if (disposed)
            {
                throw new IllegalStateException("attempt to free metaball hit twice");
            }
    
            disposed = true;
    
            this.next = hitList;
            hitList = this;
        }
    }

    /**
     * Running sum, minus the threshold, of the quartics of the balls the ray is in; its roots are
     * where the field equals the threshold. The end of the last span is remembered, so successive
     * hasNoRoots calls cover adjacent spans.
     */
    private class Function
    {
        double[]           coef = new double[5];
        QuarticSturmSolver solver = new QuarticSturmSolver();

        int             atStart;
        int             atEnd;
        double          xStart;
        double          xEnd;
        double          threshold;

        Function(
            double value)
        {
            // Stored negated so that init can place it straight into the constant term.
            this.threshold = -value;
        }

        void init()
        {
            coef[0] = threshold;
            coef[1] = coef[2] = coef[3] = coef[4] = 0;
        }

        /**
         * Only the end is set, because hasNoRoots moves the old end into xStart.
         */
        void startAt(
            double   x)
        {
            xEnd = x;
        }

        /**
         * Counts Sturm-sequence sign changes at the previous end and at x; their difference is the
         * number of distinct real roots between the two. Example: 2 changes at xStart and 1 at x
         * mean one root, so the result is false. x becomes the new end either way.
         */
        boolean hasNoRoots(
            double  x)
        {
            solver.init(coef);

            xStart = xEnd;
            atStart = solver.changesAtX(xStart);
            atEnd = solver.changesAtX(x);

            xEnd = x;

            return (atStart - atEnd == 0);
        }

        /**
         * Searches only the span fixed by the last hasNoRoots call, so it must follow a call that
         * returned false.
         */
        boolean findRoot(
            double[] roots)
        {
            return solver.findRoot(xStart, xEnd, roots);
        }
        
        void addPoly(
            double[] coef)
        {
            this.coef[4] += coef[4];
            this.coef[3] += coef[3];
            this.coef[2] += coef[2];
            this.coef[1] += coef[1];
            this.coef[0] += coef[0];
        }

        void subPoly(
            double[] coef)
        {
            this.coef[4] -= coef[4];
            this.coef[3] -= coef[3];
            this.coef[2] -= coef[2];
            this.coef[1] -= coef[1];
            this.coef[0] -= coef[0];
        }
    }

    /**
     * Threshold 1 until processParameters replaces it.
     */
    private Function                            f = new Function(1.0);

    /**
     * Freezes the collected balls into an array and a bounding tree after reading; with no balls,
     * no bound is set here.
     */
    public static Blobby getInstance(RMLReader r)
        throws IOException
    {
        Blobby  bb = new Blobby();

        bb.readObject(r);

        bb.mBalls = (Metaball[])bb.mBArray.toArray(new Metaball[bb.mBArray.size()]);
        bb.tree = new BvTree(bb.mBalls);
        bb.mBArray = null;

        // the blob reaches as far as its balls' spheres of influence
        if (bb.mBalls.length != 0)
        {
            BBox    box = new BBox(bb.mBalls[0].bBox());

            for (int i = 1; i != bb.mBalls.length; i++)
            {
                box.adjustFor(bb.mBalls[i].bBox());
            }

            bb.setBBox(box);
        }

        return bb;
    }

    protected void processParameters(ParametersMap pMap)
    {
        super.processParameters(pMap);

        // A missing threshold parameter falls back to 1.
        f = new Function(pMap.getFloat("threshold", "1"));
    }

    /**
     * Metaballs are claimed as children and collected; any other object goes to the superclass.
     */
    protected void processObject(
        Object    obj)
    {
        if (obj instanceof Metaball)
        {
            ((Metaball)obj).setParent(this);
            mBArray.add(obj);
        }
        else
        {
            super.processObject(obj);
        }
    }

    /**
     * Head of the sorted crossing list for the ray being tested.
     */
    private MBHit hits = null;

    /**
     * Merges a list sorted by ascending t into hits by relinking nodes, not copying them; both
     * lists must already be sorted. On equal t the node from l1 comes first. Example: hits 1, 4
     * and l1 2, 3 become 1, 2, 3, 4.
     */
    void mergeHits(
        MBHit l1)
    {
        if (l1 == null)
        {
            return;
        }

        if (hits == null)
        {
            hits = l1;
            return;
        }

        MBHit h1 = hits;
        MBHit h2 = l1;
        MBHit tail = null;

        hits = null;

        if (h1.t < h2.t)
        {
            tail = h1;
            hits = h1;
            h1 = h1.next;
        }
        else
        {
            tail = h2;
            hits = h2;
            h2 = h2.next;
        }

        while (h1 != null && h2 != null)
        {
            if (h1.t < h2.t)
            {
                tail.next = h1;
                h1 = h1.next;
            }
            else
            {
                tail.next = h2;
                h2 = h2.next;
            }

            tail = tail.next;
        }

        if (h1 != null)
        {
            tail.next = h1;
        }
        else
        {
            tail.next = h2;
        }
    }

    /**
     * Sums the gradient 4s(|p − c|²/radSqu − 1)(p − c)/radSqu over balls whose inside flag is set,
     * with p the hit point and c the centre. It reads the flags left by the last
     * isObjectIntersected, so it must run before another ray is tested on this blob. n doubles as
     * scratch, and the sum is not normalised here.
     */
    public void getN(
        Hit         h,
        Vector3f    n)
    {
        Point3f     hp = h.oP();
        double      x = 0, y = 0, z = 0;

        for(int i = 0; i != mBalls.length; i++)
        {
            Metaball mBall = mBalls[i];

            if (mBall.inside)
            {
                n.sub(hp, mBall.center);
    
                double    d = n.dot(n);
                double    t = mBall.s * (2.0f * d / mBall.radSqu - 2.0f) / mBall.radSqu * 2.0f;
    
                x += t * n.x;
                y += t * n.y;
                z += t * n.z;
            }
        }

        n.set((float)x, (float)y, (float)z);
    }

    public boolean isObjectIntersected(Ray r)
    {
        boolean allInside = false;

        Ray r0 = createObjectSpaceRay(r);

        // Cleared so that the list read after the tree traversal holds only this ray's crossings.
        hits = null;

        tree.intersections(r0);

        if (hits == null)
        {
            r0.dispose();
            return false;
        }

        // The squared length of the direction, needed because the object-space direction may not
        // be unit length.
        double dv0 = r0.dir.dot(r0.dir);

        f.init();

        // Flags from the previous ray are cleared; getN relies on them afterwards.
        for (int i = 0; i != mBalls.length; i++)
        {
            mBalls[i].inside = false;
        }

        /*
         * see if we start off inside
         */
        for (MBHit h = hits; h != null; h = h.next)
        {
            Metaball mb = h.mb;
            h.calcPoly(r0, dv0);

            // A ball that already contains the origin contributes from the start of the search.
            if (h.inside)
            {
                allInside = true;
                mb.inside = true;
                f.addPoly(h.coef);
            }
        }

        MBHit h = hits;

        // When starting inside, the search begins at tolerance. Otherwise it begins at the first
        // crossing, where only that ball's field starts, and that crossing is used up here.
        if (allInside)
        {
            f.startAt(tolerance);
        }
        else
        {
            f.startAt(h.t);
            f.addPoly(h.coef);
            h.mb.inside = true;

            h = h.next;
        }

        for (; h != null; h = h.next)
        {
            Metaball mb = h.mb;

            // With no root before this crossing, the sum and membership flags are updated so that
            // the next span uses the right balls.
            if (f.hasNoRoots(h.t))
            {
                if (h.exit)
                {
                    mb.inside = false;
                    f.subPoly(h.coef);
                }
                else
                {
                    mb.inside = true;
                    f.addPoly(h.coef);
                }

                continue;
            }

            // roots[0] is reported as the hit distance on the caller's ray r.
            double[] roots = new double[4];

            f.findRoot(roots);
    
            r.setHit(this, (float)roots[0], this, this, stMapper, getShader());

            MBHit next;
            // Every node and the object-space ray go back to the pool before returning, on both
            // paths.
            for (h = hits; h != null; h = next)
            {
                next = h.next;
                h.dispose();
            }

            r0.dispose();

            return true;
        }

        // No span held a root, so nodes and ray are released just as on the hit path.
        MBHit next;
        for (h = hits; h != null; h = next)
        {
            next = h.next;
            h.dispose();
        }

        r0.dispose();

        return false;
    }

    public boolean isIntersected(
        Ray r)
    {
        if (isObjectIntersected(r))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public HitList intersections(
        Ray r)
    {
        return null;
    }

    public boolean isShadowing(
        Ray r)
    {
        // a hit shadows only when it lies before the light (tMax)
        return isObjectIntersected(r) && r.hit.t < r.tMax;
    }
}

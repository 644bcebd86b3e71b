/*
 * Speeds up ray queries over a set of Partitionable objects with a lazily built bounding volume
 * tree whose branches have three children. All objects live in one shared array. Each split
 * reorders a leaf's index range in place, so the left, straddling and right objects on the chosen
 * axis become three contiguous sub-ranges; the parallel partition array holds each object's
 * per-axis side codes during that split. The root is split at construction, but every other leaf
 * splits only when a ray first reaches it, and then replaces itself in its parent. Queries descend
 * from the root and visit children in the order the ray crosses them, while lights are kept apart
 * and used only by visibleLights.
 */
package org.bouncycastle.graphics.rt.objects;

import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.Illuminated;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.LightIterator;
import org.bouncycastle.graphics.rt.Partitionable;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Traceable;
import org.bouncycastle.graphics.rt.TraceableIterator;

/**
 * A class for a Bounding Volume Tree for objects implementing the Partitionable interface.
 */
public class BvTree
    extends Renderable
    implements Illuminated
{
    /**
     * Axis codes double as bit shifts into a partition byte, two bits per axis, and as the type of
     * a BranchNode split on that axis.
     */
    static final byte X = 0;
    static final byte Y = 2;
    static final byte Z = 4;
    /**
     * Leaf types, kept distinct from the axis codes: EMPTY has no objects and no box, LEAF is
     * searched linearly, and SPLITABLE holds more than one object and is split on first use.
     */
    static final byte EMPTY = 5;
    static final byte SPLITABLE = 6;
    static final byte LEAF = 7;

    /**
     * Side codes for one object on one axis: RIGHT lies wholly above the split value, LEFT wholly
     * below, and BOTH touches or straddles it.
     */
    static final byte RIGHT = 0;
    static final byte LEFT = 1;
    static final byte BOTH = 2;

    /**
     * Extracts one two-bit side code after shifting by an axis code; for example a byte of 36
     * gives RIGHT for X (36 & 3 = 0), LEFT for Y ((36 >> 2) & 3 = 1) and BOTH for Z ((36 >> 4) & 3
     * = 2).
     */
    static final byte MASK = 3;

    /**
     * Either a BranchNode, or a LeafNode when there are fewer than two objects or the first split
     * found no preferred axis; the no-argument constructor leaves it null.
     */
    TreeNode    root;

    Aggregate   lights;

    /**
     * Shared by all leaves, which refer to it by [start, end) ranges; partition is its parallel
     * array of side codes, rewritten by each split for the range being split.
     */
    Partitionable[] objects;
    byte[]          partition;

    /**
     * Base of both node kinds; bBox stays null for an EMPTY leaf, which is why contains and
     * isMissedBy test the type first.
     */
    private abstract class TreeNode
    {
        byte    type;

        BBox    bBox;

        TreeNode(
            byte    type)
        {
            this.type = type;
        }

        boolean contains(
            Point3f  pt)
        {
            if (type == EMPTY)
            {
                return false;
            }

            return bBox.contains(pt);
        }

        boolean isMissedBy(
            Ray     ray)
        {
            if (type == EMPTY)
            {
                return true;
            }

            return bBox.isMissedBy(ray);
        }

        abstract HitList   intersections(Ray ray);
        abstract boolean isIntersected(Ray ray);
        abstract boolean isShadowing(Ray ray);
    }

    @SuppressWarnings("synthetic-access")
    private class LeafNode
        extends TreeNode
    {
        /**
         * Half-open range [start, end) into objects and partition.
         */
        int  start;
        int  end;

        /**
         * Null only for the root leaf, which the constructors split at once, so a leaf that splits
         * lazily always has a parent slot to update.
         */
        BranchNode  parent;

        LeafNode(
            BranchNode  parent,
            int         start,
            int         end)
        {
            // The type follows from the range size: 0 objects is EMPTY, 1 is LEAF, and 2 or more
            // is SPLITABLE.
            super((end - start) > 1 ? SPLITABLE : (end == start) ? EMPTY : LEAF);

            this.parent = parent;
            this.start = start;
            this.end = end;
            
            if (type != EMPTY)
            {
                // Starts from the first object's box and grows it with adjustFor, so the result
                // covers every box in the range.
                this.bBox = new BBox(objects[start].bBox());

                for (int i = start + 1; i != end; i++)
                {
                    this.bBox.adjustFor(objects[i].bBox());
                }
            }
        }

        private int adjustStats(
            int     axis,
            float   min,
            float   max,
            float   split,
            int[]   stats)
        {
            // min > split - in right
            if (min > split)
            {
                stats[RIGHT]++;
                return RIGHT;
            }

            // max < split - in left
            if (max < split)
            {
                stats[LEFT]++;
                return LEFT;
            }

            // Reached when min <= split <= max, which includes an extent that only touches the
            // split value.
            stats[BOTH]++;
            return BOTH;
        }

        /**
         * Reorders objects[start, end) together with partition so the entries read LEFT, then
         * BOTH, then RIGHT on the given axis, then builds a BranchNode over three new leaves for
         * those sub-ranges. leftCount and rightCount alone fix the child boundaries, so they must
         * be the exact counts from the same classification; for example 10 objects with 3 LEFT and
         * 4 RIGHT give children [0,3), [3,6) and [6,10) relative to start.
         */
        private BranchNode splitNode(
            byte    axis,
            float   split,
            int     leftCount,
            int     rightCount,
            int     start,
            int     end)
        {
            // first pass moves the RIGHT entries to the end of the range
            int     i = start;
            int     k = end - 1;

            // Each round scans back from k past trailing RIGHT entries and forward from i to the
            // first RIGHT entry, then swaps the two; once the scans meet, the swap is of an entry
            // with itself.
            while (i < k)
            {
                int     bias = (partition[i] >> axis) & MASK;

                int     j = partition[k] >> axis & MASK;

                while (j == RIGHT && i != k)       // skip RIGHT entries already at the end
                {
                    j = (partition[--k] >> axis) & MASK;
                }

                // j is LEFT or BOTH
                while (bias != RIGHT && i != k)    // find a RIGHT entry from the front
                {
                    bias = (partition[++i] >> axis) & MASK;
                }

                Partitionable   tmp = objects[i];
                objects[i] = objects[k];
                objects[k] = tmp;

                byte    b = partition[i];
                partition[i] = partition[k];
                partition[k] = b;
            }

            // second pass moves the BOTH entries after the LEFT ones
            i = start;
            // k is not reset, so this pass begins from where the first pass stopped rather than
            // from end - 1.
            while (i < k)
            {
                int     bias = (partition[i] >> axis) & MASK;

                int     j = (partition[k] >> axis) & MASK;

                while (j == BOTH && i != k)        // same as above but with middle entry
                {
                    j = (partition[--k] >> axis) & MASK;
                }

                // j is LEFT or RIGHT
                while (bias != BOTH && i != k)
                {
                    bias = (partition[++i] >> axis) & MASK;
                }

                Partitionable tmp = objects[i];
                objects[i] = objects[k];
                objects[k] = tmp;

                byte    b = partition[i];
                partition[i] = partition[k];
                partition[k] = b;
            }

            // The branch takes the leaf's own box object and uses the axis code as its type, which
            // the branch queries switch on.
            BranchNode   node = new BranchNode(axis, bBox);

            node.splitValue = split;

            // Children start as leaves, and any with two or more objects splits itself later when
            // a ray first reaches it.
            node.left = new LeafNode(node, start, start + leftCount);
            node.mid = new LeafNode(node, start + leftCount, end - rightCount);
            node.right = new LeafNode(node, end - rightCount, end);

            return node;
        }

        /**
         * Splits at the box midpoint on the axis that leaves the fewest straddling objects, or
         * turns this leaf into a LEAF when no axis is preferred; returns either the new BranchNode
         * or this.
         */
        private TreeNode split()
        {
            // Split candidates are the box midpoints; for example minX 0 and maxX 4 give 2.
            float tmp0 = (bBox.minX + bBox.maxX) / 2.0f;
            float tmp1 = (bBox.minY + bBox.maxY) / 2.0f;
            float tmp2 = (bBox.minZ + bBox.maxZ) / 2.0f;

            int[]   cntX = new int[3];
            int[]   cntY = new int[3];
            int[]   cntZ = new int[3];

            for (int i = start; i != end; i++)
            {
                BBox    b = objects[i].bBox();
                // Packs the three side codes into one byte at shifts X, Y and Z, and each call
                // also bumps the count array for its axis.
                partition[i] = (byte)(
                                (      adjustStats(X, b.minX, b.maxX, tmp0, cntX) << X) | 
                                (adjustStats(Y, b.minY, b.maxY, tmp1, cntY) << Y) |
                                (adjustStats(Z, b.minZ, b.maxZ, tmp2, cntZ) << Z));
            }


            //
            // Penalise an axis whose split leaves one side empty.
            //
            if (cntX[LEFT] == 0 || cntX[RIGHT] == 0)
            {
                // Only BOTH is doubled; LEFT and RIGHT stay exact because splitNode uses them as
                // range sizes.
                cntX[BOTH] *= 2;
            }
            if (cntY[LEFT] == 0 || cntY[RIGHT] == 0)
            {
                cntY[BOTH] *= 2;
            }
            if (cntZ[LEFT] == 0 || cntZ[RIGHT] == 0)
            {
                cntZ[BOTH] *= 2;
            }

            //
            // We all stuck on the same axis if the BOTH cases are all the same.
            //
            if (cntX[BOTH] == cntY[BOTH] && cntY[BOTH] == cntZ[BOTH])
            {
                // With equal straddle counts on every axis no split is preferred, so the range is
                // searched linearly from now on; setting LEAF also stops later queries from
                // retrying the split.
                this.type = LEAF;
                return this;
            }
            else
            {
                TreeNode    newNode;

                // Ties go to the later axis: equal X and Y counts move to the Y-or-Z test, and a
                // tie with Z picks Z; for example BOTH counts 3, 3, 5 give Y, and 2, 4, 2 give Z.
                if (cntX[BOTH] < cntY[BOTH])   // X or Z
                {
                    if (cntX[BOTH] < cntZ[BOTH])
                    {
                        newNode = splitNode(X, tmp0, cntX[LEFT], cntX[RIGHT], start, end);
                    }
                    else
                    {
                        newNode = splitNode(Z, tmp2, cntZ[LEFT], cntZ[RIGHT], start, end);
                    }
                }
                else                            // Y or Z
                {
                    if (cntY[BOTH] < cntZ[BOTH])
                    {
                        newNode = splitNode(Y, tmp1, cntY[LEFT], cntY[RIGHT], start, end);
                    }
                    else
                    {
                        newNode = splitNode(Z, tmp2, cntZ[LEFT], cntZ[RIGHT], start, end);
                    }
                }

                return newNode;
            }
        }

        HitList intersections(
            Ray ray)
        {
            // A miss on the box ends the query before any split, so parts of the tree no ray
            // reaches are never built.
            if (isMissedBy(ray))
            {
                return null;
            }

            if (type == SPLITABLE)
            {
                // Splits on the first ray to reach this leaf and stores the result in whichever
                // parent slot holds this node; if split returns this as a LEAF, the slot keeps the
                // same node.
                TreeNode    split = split();

                if (this == parent.left)
                {
                    parent.left = split;
                }
                else if (this == parent.mid)
                {
                    parent.mid = split;
                }
                else // right
                {
                    parent.right = split;
                }

                // Answers through the replacement so this ray still gets its result.
                return split.intersections(ray);
            }
            else
            {
                HitList hits = null;

                // The first non-null list is kept and later lists are merged into it, so the
                // result is null only when no object in the range is hit.
                for (int i = start; i != end; i++)
                {
                    HitList temp = objects[i].intersections(ray);
                    if (temp != null)
                    {
                        if (hits == null)
                        {
                            hits = temp;
                        }
                        else
                        {
                            hits.merge(temp);
                        }
                    }
                }

                return hits;
            }
        }

        boolean isIntersected(
            Ray ray)
        {
            if (isMissedBy(ray))
            {
                return false;
            }

            if (type == SPLITABLE)
            {
                TreeNode    split = split();

                if (this == parent.left)
                {
                    parent.left = split;
                }
                else if (this == parent.mid)
                {
                    parent.mid = split;
                }
                else // right
                {
                    parent.right = split;
                }

                return split.isIntersected(ray);
            }
            else
            {
                boolean    hit = false;

                // Every object is tested rather than stopping at the first hit, so the ray's
                // recorded nearest hit ends at the smallest t in the range.
                for (int i = start; i != end; i++)
                {
                    boolean flag = objects[i].isIntersected(ray);
                    hit |= flag;
                    // setTheHit is called only when this object's hit is nearer than the ray's
                    // current theHit.
                    if (flag && ray.hit.t < ray.theHit.t)
                    {
                        ray.setTheHit();
                    }
                }

                return hit;
            }
        }

        boolean isShadowing(
            Ray ray)
        {
            if (isMissedBy(ray))
            {
                return false;
            }

            if (type == SPLITABLE)
            {
                TreeNode    split = split();

                if (this == parent.left)
                {
                    parent.left = split;
                }
                else if (this == parent.mid)
                {
                    parent.mid = split;
                }
                else // right
                {
                    parent.right = split;
                }

                return split.isShadowing(ray);
            }
            else
            {
                boolean    shadow = false;

                for (int i = start; i != end; i++)
                {
                    boolean flag = objects[i].isShadowing(ray);
                    shadow |= flag;
                    if (flag && ray.hit.t < ray.theHit.t)
                    {
                        ray.setTheHit();
                    }
                }

                return shadow;
            }
        }
    }

    @SuppressWarnings("synthetic-access")
    private class BranchNode
        extends TreeNode
    {
        /**
         * Objects wholly above splitValue on this node's axis are in right, those wholly below are
         * in left, and those touching it are in mid.
         */
        float   splitValue;
        TreeNode    left;
        TreeNode    mid;
        TreeNode    right;

        BranchNode(
            byte    type,
            BBox    bBox)
        {
            super(type);

            this.bBox = bBox;
        }

        /**
         * Visits children in the order the ray reaches them along the split axis and skips the
         * side it moves away from. A ray starting at or below splitValue with a negative direction
         * never reaches right, and one starting above it with a non-negative direction never
         * reaches left. Lists from the visited children are merged as in a leaf.
         */
        HitList intersections(
            Ray ray)
        {
            if (isMissedBy(ray))
            {
                return null;
            }

            float   value;
            float   t;

            // type holds the axis code given by splitNode, so it selects which coordinate of the
            // ray's origin and direction to compare.
            switch (type)
            {
            case X:  // X
                value = ray.org.x;
                t     = ray.dir.x;
                break;
            case Y:  // Y
                value = ray.org.y;
                t     = ray.dir.y;
                break;
            case Z:  // Z
                value = ray.org.z;
                t     = ray.dir.z;
                break;
            default:
                throw new IllegalStateException("bad type in bv-tree");
            }

            HitList hits = null;

            // A zero direction component falls into the non-negative branch.
            if (t < 0.0f)       // right, mid, left
            {
                if (value <= splitValue)       // left, mid
                {
                    hits = left.intersections(ray);
                    if (hits != null)
                    {
                        hits.merge(mid.intersections(ray));
                    }
                    else
                    {
                        hits = mid.intersections(ray);
                    }
                }
                else                            // right, mid, left
                {
                    hits = right.intersections(ray);
                    if (hits != null)
                    {
                        hits.merge(mid.intersections(ray));
                    }
                    else
                    {
                        hits = mid.intersections(ray);
                    }
                    if (hits != null)
                    {
                        hits.merge(left.intersections(ray));
                    }
                    else
                    {
                        hits = left.intersections(ray);
                    }
                }
            }
            else                                // left, mid, right
            {
                if (value <= splitValue)       // left, mid, right
                {
                    hits = left.intersections(ray);
                    if (hits != null)
                    {
                        hits.merge(mid.intersections(ray));
                    }
                    else
                    {
                        hits = mid.intersections(ray);
                    }
                    if (hits != null)
                    {
                        hits.merge(right.intersections(ray));
                    }
                    else
                    {
                        hits = right.intersections(ray);
                    }
                }
                else                            // right, mid
                {
                    hits = right.intersections(ray);
                    if (hits != null)
                    {
                        hits.merge(mid.intersections(ray));
                    }
                    else
                    {
                        hits = mid.intersections(ray);
                    }
                }
            }

            return hits;
        }

        /**
         * Skips the far child once the near child reports a hit, because any hit on near-side
         * objects comes before the ray crosses the split plane. The straddling mid child is always
         * tested, and the non-short-circuit | makes each call run, since each can update the ray's
         * recorded nearest hit.
         */
        boolean isIntersected(
            Ray ray)
        {
            if (isMissedBy(ray))
            {
                return false;
            }

            float   value;
            float   t;

            switch (type)
            {
            case X:  // X
                value = ray.org.x;
                t     = ray.dir.x;
                break;
            case Y:  // Y
                value = ray.org.y;
                t     = ray.dir.y;
                break;
            case Z:  // Z
                value = ray.org.z;
                t     = ray.dir.z;
                break;
            default:
                throw new IllegalStateException("bad type in bv-tree");
            }



            if (t < 0.0f)       // right, mid, left
            {
                if (value <= splitValue)       // left, mid
                {
                    return left.isIntersected(ray)
                            | mid.isIntersected(ray);
                }
                else                            // right, mid, left
                {
                    boolean hit = right.isIntersected(ray);

                    boolean any = hit | mid.isIntersected(ray);
                    if (!hit)
                    {
                        any |= left.isIntersected(ray);
                    }

                    return any;
                }
            }
            else                                // left, mid, right
            {
                if (value <= splitValue)       // left, mid, right
                {
                    boolean hit = left.isIntersected(ray);

                    boolean any = hit | mid.isIntersected(ray);
                    if (!hit)
                    {
                        any |= right.isIntersected(ray);
                    }

                    return any;
                }
                else
                {
                    return right.isIntersected(ray)
                            | mid.isIntersected(ray);
                }
            }
        }

        /**
         * Mirrors isIntersected with the shadow test, including the skip of the far child after a
         * near-side hit.
         */
        boolean isShadowing(
            Ray ray)
        {
            if (isMissedBy(ray))
            {
                return false;
            }

            float   value;
            float   t;

            switch (type)
            {
            case X:  // X
                value = ray.org.x;
                t     = ray.dir.x;
                break;
            case Y:  // Y
                value = ray.org.y;
                t     = ray.dir.y;
                break;
            case Z:  // Z
                value = ray.org.z;
                t     = ray.dir.z;
                break;
            default:
                throw new IllegalStateException("bad type in bv-tree");
            }



            if (t < 0.0f)       // right, mid, left
            {
                if (value <= splitValue)       // left, mid
                {
                    return left.isShadowing(ray)
                            | mid.isShadowing(ray);
                }
                else                            // right, mid, left
                {
                    boolean hit = right.isShadowing(ray);

                    boolean any = hit | mid.isShadowing(ray);
                    if (!hit)
                    {
                        any |= left.isShadowing(ray);
                    }

                    return any;
                }
            }
            else                                // left, mid, right
            {
                if (value <= splitValue)       // left, mid, right
                {
                    boolean hit = left.isShadowing(ray);

                    boolean any = hit | mid.isShadowing(ray);
                    if (!hit)
                    {
                        any |= right.isShadowing(ray);
                    }

                    return any;
                }
                else
                {
                    return right.isShadowing(ray)
                            | mid.isShadowing(ray);
                }
            }
        }
    }

    public BvTree()
    {}

    /**
     * Construct a BvTree from the Partitionable objects contained in
     * the aggregate in.
     */
    public BvTree(
        Aggregate   in)
    {
        // Makes two passes over the aggregate: the first counts Partitionable members to size
        // objects and partition, and the second fills objects in iteration order. Other traceables
        // are left out of the tree.
        TraceableIterator    it;
        int         i;

        for (i = 0, it = in.traceables(); it.hasNext();)
        {
            if (it.next() instanceof Partitionable)
            {
                i++;
            }
        }

        it.dispose();
        objects = new Partitionable[i];
        partition = new byte[i];

        for (i = 0, it = in.traceables(); it.hasNext();)
        {
            Traceable    obj = it.next();

            if (obj instanceof Partitionable)
            {
                objects[i++] = (Partitionable)obj;
            }
        }

        it.dispose();

        // The lights are copied into a new Aggregate that holds nothing else.
        LightIterator   lit = in.lights();

        lights = new Aggregate();

        while (lit.hasNext())
        {
            lights.add(lit.next());
        }

        lit.dispose();

        // The root leaf covers every object and is split at once when it holds two or more, so
        // only non-root leaves ever split lazily.
        LeafNode   root = new LeafNode(null, 0, objects.length);

        if (root.type == SPLITABLE)
        {
            this.root = root.split();
        }
        else
        {
            this.root = root;
        }
    }

    /**
     * Construct a BvTree from the partitionable objects given.
     */
    public BvTree(
        Partitionable[]   objects)
    {
        // The array is used in place, so splitting reorders the caller's array. There are no
        // lights, so visibleLights finds none.
        this.objects = objects;
        this.partition = new byte[objects.length];
        this.lights = new Aggregate();

        LeafNode   root = new LeafNode(null, 0, this.objects.length);

        if (root.type == SPLITABLE)
        {
            this.root = root.split();
        }
        else
        {
            this.root = root;
        }
    }

    /**
     * Delegates to the lights aggregate, passing the hit and this tree.
     */
    public LightDataList visibleLights(
        Hit hit)
    {
        return lights.visibleLights(hit, this);
    }

    public boolean isIntersected(
        Ray ray)
    {
        // Each query starts at the root, which is still a leaf when there are fewer than two
        // objects or no axis was preferred.
        return root.isIntersected(ray);
    }

    public HitList intersections(
        Ray ray)
    {
        return root.intersections(ray);
    }

    public boolean isShadowing(
        Ray ray)
    {
        return root.isShadowing(ray);
    }
}

/*
 * Ray-traces a surface defined by a rectangular grid of height samples placed in a unit
 * object-space box, which a transform maps onto the box between two corner points. A binary tree
 * of nodes covers the grid and is built lazily: a branch node splits its index range along its
 * longer side on its first query, and each leaf turns one grid cell into four flat triangles that
 * meet at the cell's centre. The public queries convert the world ray into an object-space ray and
 * pass it to the root. The boolean queries then copy the nearest triangle hit, collected in the
 * ray's theHit, back onto the world ray. Until initZ has built the root, root is null and every
 * query reports no hit.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.ColorCalculator;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Partitionable;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class Heightfield extends Bounded
{
    /**
     * These three values double as the axis codes stored in Triangle.axis and BranchNode.type, so
     * the switch statements below depend on them being 0, 1 and 2.
     */
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    /**
     * Used for three things: it widens every triangle box and node box so that hits on shared
     * edges are not lost, and it is the smallest ray parameter accepted as a hit, so a ray that
     * starts on the surface does not hit it again at t near 0.
     */
    public static final float tolerance = 1.0e-4f;

    /**
     * Object space is the unit cube. Grid x and y indices and the raw z samples are placed inside
     * it, and initDim's transform maps it onto the user's box.
     */
    private static final BBox canonicalBBox = new BBox(0, 0, 0, 1, 1, 1);

    BBox bb;

    /**
     * Reports the same fixed vector as the normal for every hit, whatever the hit point.
     */
    private static class BoxNormalCalculator
        implements NormalCalculator
    {
        float x, y, z;

        BoxNormalCalculator(float x, float y, float z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void getN(Hit hit, Vector3f normal)
        {
            normal.set(x, y, z);
        }
    }

    /**
     * One flat facet of a leaf cell. It also serves as its own colour, normal and texture
     * calculator, so a hit recorded on a ray carries the triangle that was struck.
     */
    private class Triangle
        implements Partitionable, ColorCalculator, NormalCalculator, TextureMapper
    {
        /**
         * Unit face normal once init has run. cnst is the plane offset, so points on the facet
         * satisfy n·p + cnst = 0.
         */
        Vector3f n;
        BBox bb;
        float cnst;
        /**
         * Coefficients that turn the two projected coordinates of a plane point into its
         * barycentric weights; axis is the dropped coordinate, chosen from the normal.
         */
        float m00, m01, m02;
        float m10, m11, m12;
        byte axis;
        Vector3f[] norms;

        Triangle()
        {
            n = new Vector3f();
            bb = new BBox();
            norms = new Vector3f[3];
        }

        /**
         * Must run before any intersection test. The vertex order sets which way the normal faces,
         * and the vertices must not be collinear.
         */
        void init(Vector3f v0, Vector3f v1, Vector3f v2)
        {
            Vector3f e1 = new Vector3f();
            Vector3f e2 = new Vector3f();
            e1.sub(v1, v0);
            e2.sub(v2, v1);
            // The raw cross product (v1-v0)×(v2-v1) has a length of twice the triangle's area. The
            // m coefficients below divide by this unnormalized value, so normalizing has to wait
            // until after them.
            n.cross(e1, e2);

            // Picks the largest normal component as the axis to drop, which keeps the projected
            // triangle as large as possible. On equal magnitudes the test falls through to the
            // later axis, so |x| = |y| > |z| gives Y and any tie with z gives Z.
            if (Math.abs(n.x) > Math.abs(n.y))
            {
                if (Math.abs(n.x) > Math.abs(n.z))
                {
                    axis = X;
                }
                else
                {
                    axis = Z;
                }
            }
            else
            {
                if (Math.abs(n.y) > Math.abs(n.z))
                {
                    axis = Y;
                }
                else
                {
                    axis = Z;
                }
            }

            // A zero normal means the vertices are collinear or coincide. Without this check the
            // divisions below would produce infinities or NaN.
            if (n.x == 0 && n.y == 0 && n.z == 0)
            {
                throw new IllegalStateException("invalid polygon in heightfield\n");
            }

            // With p projected to (c1, c2), alpha = c2*m00 - c1*m01 + m02 is the weight of v1 and
            // beta is the weight of v2. For example, v0=(0,0,0), v1=(1,0,0), v2=(0,1,0) gives
            // n=(0,0,1), axis Z, m00=0, m01=-1, m02=0, m10=1, m11=0, m12=0. The point (0.25,0.5)
            // then gives alpha=0.25 and beta=0.5.
            switch (axis)
            {
            case X:

                m00 = (v0.y - v2.y) / n.x;
                m10 = (v1.y - v0.y) / n.x;
                m01 = (v0.z - v2.z) / n.x;
                m11 = (v1.z - v0.z) / n.x;
                m02 = (v2.y * m01) - (v2.z * m00);
                m12 = (v0.y * m11) - (v0.z * m10);
                break;

            case Y:
                m00 = (v2.x - v0.x) / n.y;
                m10 = (v0.x - v1.x) / n.y;
                m01 = (v2.z - v0.z) / n.y;
                m11 = (v0.z - v1.z) / n.y;
                m02 = (v2.x * m01) - (v2.z * m00);
                m12 = (v0.x * m11) - (v0.z * m10);
                break;

            case Z:
                m00 = (v0.x - v2.x) / n.z;
                m10 = (v1.x - v0.x) / n.z;
                m01 = (v0.y - v2.y) / n.z;
                m11 = (v1.y - v0.y) / n.z;
                m02 = (v2.x * m01) - (v2.y * m00);
                m12 = (v0.x * m11) - (v0.y * m10);
                break;

            default:
                throw new IllegalStateException("bad axis in maketriangle.\n");
            }

            n.normalize();

            // Computed from the unit normal, so the t found in isTriangleIntersected is measured
            // along the ray's own direction vector.
            cnst = -n.dot(v0);

            // The box starts as the single point v0, grows to include the other two vertices, and
            // is then padded by tolerance. It acts as a quick reject before the barycentric test.
            bb.set(v0.x, v0.y, v0.z, v0.x, v0.y, v0.z);
            bb.adjustFor(v1.x, v1.y, v1.z);
            bb.adjustFor(v2.x, v2.y, v2.z);
            bb.expand(Heightfield.tolerance);
        }

        public BBox bBox()
        {
            return bb;
        }

        /**
         * Stores the three references as given; no copy is made.
         */
        void setNorms(Vector3f norm0, Vector3f norm1, Vector3f norm2)
        {
            norms[0] = norm0;
            norms[1] = norm1;
            norms[2] = norm2;
        }

        /**
         * Intersects the ray with the plane, rejects the point if it falls outside the padded box
         * in the two projected coordinates, then checks it against the barycentric range. On
         * success it overwrites ray.hit.
         */
        boolean isTriangleIntersected(Ray ray)
        {
            float t;

            float dot = n.dot(ray.dir);
            // A ray parallel to the plane never meets it. This check also prevents division by
            // zero just below.
            if (dot == 0)
            {
                return false;
            }
            // Solves n·(org + t·dir) + cnst = 0 for t.
            t = -(n.x * ray.org.x + n.y * ray.org.y + n.z * ray.org.z + cnst) / dot;

            // Hits behind the origin, or closer than tolerance, are discarded.
            if (t < Heightfield.tolerance)
            {
                return false;
            }

            float c1, c2, alpha, beta;

            // c1 and c2 are the hit point's coordinates on the two axes that are kept. They must
            // use the same pairing as init (Y,Z for X; X,Z for Y; X,Y for Z) for the m
            // coefficients to apply.
            switch (axis)
            {

            case X:
                if ((c1 = ray.org.y + t * ray.dir.y) < bb.minY || c1 > bb.maxY)
                {
                    return false;
                }
                if ((c2 = ray.org.z + t * ray.dir.z) < bb.minZ || c2 > bb.maxZ)
                {
                    return false;
                }
                break;

            case Y:
                if ((c1 = ray.org.x + t * ray.dir.x) < bb.minX || c1 > bb.maxX)
                {
                    return false;
                }
                if ((c2 = ray.org.z + t * ray.dir.z) < bb.minZ || c2 > bb.maxZ)
                {
                    return false;
                }
                break;

            case Z:
                if ((c1 = ray.org.x + t * ray.dir.x) < bb.minX || c1 > bb.maxX)
                {
                    return false;
                }
                if ((c2 = ray.org.y + t * ray.dir.y) < bb.minY || c2 > bb.maxY)
                {
                    return false;
                }
                break;

            default:
                throw new IllegalStateException("bad axis in inttri.");
            }

            // Inside the triangle means alpha ≥ 0, beta ≥ 0 and alpha + beta ≤ 1. The check alpha
            // > 1 fails early, before beta is computed.
            if ((alpha = c2 * m00 - c1 * m01 + m02) < 0.0
                 || (alpha > 1.0))
            {
                return false;
            }

            if (((beta = c2 * m10 - c1 * m11 + m12) < 0.0)
                     || ((alpha + beta) > 1.0))
            {
                return false;
            }

            // Records the hit against the owning heightfield, with this triangle as the colour,
            // normal and texture source. Later tests on the same ray overwrite it.
            ray.setHit(parent, t, this, this, this, shader);
            return true;
        }

        /**
         * Returns null on a miss. On a hit it returns a one-entry list built from the distance and
         * shader just written to ray.hit.
         */
        public HitList intersections(Ray ray)
        {
            HitList intersections = null;

            if (isTriangleIntersected(ray))
            {
                intersections = HitList.getInstance();

                intersections.add(Hit.getInstance(parent, ray.hit.distance(),
                        this, this, this, ray.hit.shader));
            }

            return intersections;
        }

        public boolean isIntersected(Ray ray)
        {
            return isTriangleIntersected(ray);
        }

        /**
         * Uses exactly the same test as isIntersected, so a shadow ray also gets ray.hit set.
         */
        public boolean isShadowing(Ray ray)
        {
            return isTriangleIntersected(ray);
        }

        /**
         * Every facet takes the heightfield's single colour; the hit point is ignored.
         */
        public void getColor(Hit hit, Color3f color3f)
        {
            color3f.set(parent.getColor());
        }

        /**
         * Flat shading: the face normal is returned for every point, and the per-vertex norms
         * array is not consulted.
         */
        public void getN(Hit hit, Vector3f normal)
        {
            normal.set(n);
        }

        /**
         * Texture coordinates are simply the point's x and y; z is ignored.
         */
        public boolean getST(Tuple3f point, float[] st)
        {
            st[0] = point.x;
            st[1] = point.y;
            return true;
        }

        /**
         * Object.clone copies field by field, so the copy shares the n, bb and norms objects with
         * the original.
         */
        public Object clone()
            throws CloneNotSupportedException
        {
            return super.clone();
        }
    }

    /**
     * Base for tree nodes covering the inclusive sample range [xStart..xEnd] × [yStart..yEnd]. Its
     * box bounds every triangle that could be built inside that range.
     */
    private abstract class Node
    {
        protected BBox nBB = new BBox();

        protected int xStart, xEnd, yStart, yEnd;
        protected float zMin, zMax;

        protected Node(int xStart, int xEnd, int yStart, int yEnd)
        {
            this.xStart = xStart;
            this.xEnd = xEnd;
            this.yStart = yStart;
            this.yEnd = yEnd;
            // Starts from the first sample, so the else-if below is enough: a single value can
            // never be both above zMax and below zMin.
            zMin = zMax = zVals[yStart][xStart];

            for (int y = yStart; y <= yEnd; ++ y)
            {
                float[] row = zVals[y];
                for (int x = xStart; x <= xEnd; ++ x)
                {
                    float val = row[x];
                    if (val > zMax)
                    {
                        zMax = val;
                    }
                    else if (val < zMin)
                    {
                        zMin = val;
                    }
                }
            }

            // Grid indices are divided by fieldsize - 1 for both x and y, which keeps cells
            // square. For example, a 5-wide, 3-high grid gives a divisor of 4, so x runs over
            // [0,1] and y only over [0,0.5]. z uses the raw sample values.
            nBB.set(
                (float)xStart / (float)(fieldsize - 1),
                (float)yStart / (float)(fieldsize - 1),
                zMin,
                (float)xEnd / (float)(fieldsize - 1),
                (float)yEnd / (float)(fieldsize - 1),
                zMax);
            nBB.expand(Heightfield.tolerance);
        }

        abstract HitList intersections(Ray ray);

        abstract boolean isIntersected(Ray ray);

        abstract boolean isShadowing(Ray ray);
    }

    /**
     * Interior node. Its two children share the sample line at midPoint and are only created by
     * split, on this node's first query.
     */
    private class BranchNode
        extends Node
    {
        /**
         * Axis code (X or Y) of the split, used during traversal to decide which child lies nearer
         * the ray origin.
         */
        private int type;
        private Node left, right;

        BranchNode(int xStart, int xEnd, int yStart, int yEnd)
        {
            super(xStart, xEnd, yStart, yEnd);
            right = null;
            left = null;
        }

        /**
         * Splits along the longer index span, with ties going to Y. For example, x 0..3 and y 0..1
         * splits on X at 1, giving a leaf over 0..1 and a branch over 1..3. That branch later
         * splits at 2 into two leaves.
         */
        void split()
        {
            int midPoint;
            if (xEnd - xStart > yEnd - yStart)
            {
                type = X;
                midPoint = (xEnd + xStart) / 2;

                // When the node is one cell thick across the split, any half that spans exactly
                // one cell becomes a leaf. Otherwise both halves stay branches and keep splitting.
                if (yEnd - yStart == 1)
                {
                    if (midPoint - xStart == 1)
                    {
                        left = new LeafNode(xStart, midPoint, yStart, yEnd);
                    }
                    else
                    {
                        left = new BranchNode(xStart, midPoint, yStart, yEnd);
                    }

                    if (xEnd - midPoint == 1)
                    {
                        right = new LeafNode(midPoint, xEnd, yStart, yEnd);
                    }
                    else
                    {
                        right = new BranchNode(midPoint, xEnd, yStart, yEnd);
                    }
                }
                else
                {
                    left = new BranchNode(xStart, midPoint, yStart, yEnd);
                    right = new BranchNode(midPoint, xEnd, yStart, yEnd);
                }
            }

            else
            {
                type = Y;
                midPoint = (yEnd + yStart) / 2;

                if (xEnd - xStart == 1)
                {
                    if (midPoint - yStart == 1)
                    {
                        left = new LeafNode(xStart, xEnd, yStart, midPoint);
                    }
                    else
                    {
                        left = new BranchNode(xStart, xEnd, yStart, midPoint);
                    }

                    if (yEnd - midPoint == 1)
                    {
                        right = new LeafNode(xStart, xEnd, midPoint, yEnd);
                    }
                    else
                    {
                        right = new BranchNode(xStart, xEnd, midPoint, yEnd);
                    }
                }
                else
                {
                    left = new BranchNode(xStart, xEnd, yStart, midPoint);
                    right = new BranchNode(xStart, xEnd, midPoint, yEnd);
                }
            }
        }

        /**
         * Returns null if the ray misses this node's box. Otherwise it visits the child on the ray
         * origin's side of the box centre first. It also collects the far child's hits when the
         * ray direction points toward that child, merging them into the near child's list when
         * both hit.
         */
        HitList intersections(Ray ray)
        {
            if (nBB.isMissedBy(ray))
            {
                return null;
            }

            //
            // check left child
            //

            HitList intersections = null;

            // Children are built on the first traversal and kept; every later query reuses them.
            if (left == null)
            {
                split();
            }

            if (type == X)
            {
                // Origin at or left of the box centre along x: the left child is the near one.
                if (ray.org.x <= (nBB.minX + nBB.maxX) / 2.0)
                {
                    //
                    // check left
                    //

                    if ((intersections = left.intersections(ray)) == null)
                    {
                        // A ray moving toward smaller x cannot reach the right child from this
                        // side, so it is skipped.
                        if (ray.dir.x >= 0)
                        {
                            //
                            // check right
                            //

                            intersections = right.intersections(ray);
                        }
                    }
                    else
                    {
                        //
                        // found an intersection - check right child
                        //

                        if (ray.dir.x >= 0)
                        {
                            intersections.merge(right.intersections(ray));
                        }
                    }
                }

                else
                {
                    //
                    // check right
                    //

                    if ((intersections = right.intersections(ray)) == null)
                    {
                        if (ray.dir.x <= 0)
                        {
                            //
                            // check left
                            //

                            intersections = left.intersections(ray);
                        }
                    }
                    else
                    {
                        //
                        // found an intersection - check left child
                        //

                        if (ray.dir.x <= 0)
                        {
                            intersections.merge(left.intersections(ray));
                        }
                    }
                }
            }

            else
            {
                if (ray.org.y <= (nBB.minY + nBB.maxY) / 2.0)
                {
                    //
                    // check left
                    //

                    if ((intersections = left.intersections(ray)) == null)
                    {
                        if (ray.dir.y >= 0)
                        {
                            //
                            // check right
                            //

                            intersections = right.intersections(ray);
                        }
                    }
                    else
                    {
                        //
                        // found an intersection - check right child
                        //

                        if (ray.dir.y >= 0)
                        {
                            intersections.merge(right.intersections(ray));
                        }
                    }
                }

                else
                {
                    //
                    // check right
                    //

                    if ((intersections = right.intersections(ray)) == null)
                    {
                        if (ray.dir.y <= 0)
                        {
                            //
                            // check left
                            //

                            intersections = left.intersections(ray);
                        }
                    }
                    else
                    {
                        //
                        // found an intersection - check left child
                        //

                        if (ray.dir.y <= 0)
                        {
                            intersections.merge(left.intersections(ray));
                        }
                    }
                }
            }

            return intersections;
        }

        /**
         * Walks the same near-first order as intersections. Unlike that method, the far child is
         * always tested when the near child misses, and also tested after a near hit whenever the
         * ray heads toward it. The leaves keep the nearest hit in ray.theHit.
         */
        boolean isIntersected(Ray ray)
        {
            if (nBB.isMissedBy(ray))
            {
                return false;
            }

            //
            // check left child
            //

            boolean isIntersected = false;

            if (left == null)
            {
                split();
            }

            if (type == X)
            {
                // The |= below keeps a near-child hit as true even when the far child misses.
                if (ray.org.x <= (nBB.minX + nBB.maxX) / 2.0)
                {
                    //
                    // check left
                    //

                    if ((isIntersected = left.isIntersected(ray)) == false
                            || ray.dir.x >= 0)
                    {
                        //
                        // check right
                        //

                        isIntersected |= right.isIntersected(ray);
                    }
                }

                else
                {
                    //
                    // check right
                    //

                    if ((isIntersected = right.isIntersected(ray)) == false
                            || ray.dir.x <= 0)
                    {
                        //
                        // check left
                        //

                        isIntersected |= left.isIntersected(ray);
                    }
                }
            }

            else
            {
                if (ray.org.y <= (nBB.minY + nBB.maxY) / 2.0)
                {
                    //
                    // check left
                    //

                    if ((isIntersected = left.isIntersected(ray)) == false
                            || (ray.dir.y >= 0))
                    {
                        //
                        // check right
                        //

                        isIntersected |= right.isIntersected(ray);
                    }
                }

                else
                {
                    //
                    // check right
                    //

                    if ((isIntersected = right.isIntersected(ray)) == false
                            || (ray.dir.y <= 0))
                    {
                        //
                        // check left
                        //

                        isIntersected |= left.isIntersected(ray);
                    }
                }
            }

            return isIntersected;
        }

        /**
         * Returns true if any triangle under this node blocks the ray, following the same visiting
         * order as isIntersected.
         */
        boolean isShadowing(Ray ray)
        {
            if (nBB.isMissedBy(ray))
            {
                return false;
            }

            //
            // check left child
            //

            boolean isShadowing = false;

            if (left == null)
            {
                split();
            }

            if (type == X)
            {
                if (ray.org.x <= (nBB.minX + nBB.maxX) / 2.0)
                {
                    //
                    // check left
                    //

                    if ((isShadowing = left.isShadowing(ray)) == false
                            || (ray.dir.x >= 0))
                    {
                        //
                        // check right
                        //

                        isShadowing |= right.isShadowing(ray);
                    }
                }

                else
                {
                    //
                    // check right
                    //

                    if ((isShadowing = right.isShadowing(ray)) == false
                            || (ray.dir.x <= 0))
                    {
                        //
                        // check left
                        //

                        isShadowing |= left.isShadowing(ray);
                    }
                }
            }

            else
            {
                if (ray.org.y <= (nBB.minY + nBB.maxY) / 2.0)
                {
                    //
                    // check left
                    //

                    if ((isShadowing = left.isShadowing(ray)) == false
                            || (ray.dir.y >= 0))
                    {
                        //
                        // check right
                        //

                        isShadowing |= right.isShadowing(ray);
                    }
                }

                else
                {
                    //
                    // check right
                    //

                    if ((isShadowing = right.isShadowing(ray)) == false
                            || (ray.dir.y <= 0))
                    {
                        //
                        // check left
                        //

                        isShadowing |= left.isIntersected(ray);
                    }
                }
            }

            return isShadowing;
        }
    }

    /**
     * Covers exactly one grid cell, split into four triangles that all share the cell's centre
     * point.
     */
    private class LeafNode
        extends Node
    {
        Triangle tri0, tri1, tri2, tri3;

        Vector3f cNorm;

        /**
         * Reads samples at xS, xS+1, yS and yS+1, so it assumes xE = xS+1 and yE = yS+1.
         * BranchNode.split and initZ only create leaves of that size.
         */
        LeafNode(int xS, int xE, int yS, int yE)
        {
            super(xS, xE, yS, yE);
            tri0 = new Triangle();
            tri1 = new Triangle();
            tri2 = new Triangle();
            tri3 = new Triangle();

            cNorm = new Vector3f();

            Vector3f v0 = new Vector3f();
            Vector3f v1 = new Vector3f();
            Vector3f v2 = new Vector3f();
            Vector3f v3 = new Vector3f();

            // The x and y of the corners come from the node box, and z comes from the cell's four
            // samples. The corners go round the cell in the order v0, v1, v2, v3.
            v0.set(nBB.minX, nBB.minY, zVals[yS][xS]);
            v1.set(nBB.maxX, nBB.minY, zVals[yS][xS + 1]);
            v2.set(nBB.maxX, nBB.maxY, zVals[yS + 1][xS + 1]);
            v3.set(nBB.minX, nBB.maxY, zVals[yS + 1][xS]);

            // The centre's height is the average of the four corners. Fanning around it keeps the
            // cell symmetric rather than favouring one diagonal.
            Vector3f center = new Vector3f();
            center.x = (v0.x + v1.x + v2.x + v3.x) / 4;
            center.y = (v0.y + v1.y + v2.y + v3.y) / 4;
            center.z = (v0.z + v1.z + v2.z + v3.z) / 4;

            // Each triangle follows the same corner order and ends at the centre, so all four are
            // wound the same way.
            tri0.init(v0, v1, center);
            tri1.init(v1, v2, center);
            tri2.init(v2, v3, center);
            tri3.init(v3, v0, center);
        }

        /**
         * Merges the four triangles' lists, starting a new list from the first non-null result.
         * The result is null only if all four miss.
         */
        HitList intersections(Ray ray)
        {
            HitList intersections = tri0.intersections(ray);

            if (intersections != null)
            {
                intersections.merge(tri1.intersections(ray));
            }
            else
            {
                intersections = tri1.intersections(ray);
            }

            if (intersections != null)
            {
                intersections.merge(tri2.intersections(ray));
            }
            else
            {
                intersections = tri2.intersections(ray);
            }

            if (intersections != null)
            {
                intersections.merge(tri3.intersections(ray));
            }
            else
            {
                intersections = tri3.intersections(ray);
            }

            return intersections;
        }

        /**
         * All four triangles are tested, with no early exit. Each hit overwrites ray.hit, so
         * theHit keeps the nearest hit seen so far, across triangles and across leaves.
         */
        boolean isIntersected(Ray ray)
        {
            boolean isIntersected = false;

            if (tri0.isIntersected(ray))
            {
                // tri0 sets ray.hit
                isIntersected = true;

                // Only a nearer hit replaces theHit, so the order in which triangles and leaves
                // are visited does not change which hit wins.
                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            if (tri1.isIntersected(ray))
            {
                // tri1 sets ray.hit
                isIntersected = true;

                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            if (tri2.isIntersected(ray))
            {
                // tri2 sets ray.hit
                isIntersected = true;

                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            if (tri3.isIntersected(ray))
            {
                // tri3 sets ray.hit
                isIntersected = true;

                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            return isIntersected;
        }

        /**
         * Same nearest-hit bookkeeping as isIntersected, so a shadow query also leaves the nearest
         * blocker in ray.theHit.
         */
        boolean isShadowing(Ray ray)
        {
            boolean isShadowing = false;

            if (tri0.isShadowing(ray))
            {
                // tri0 sets ray.hit
                isShadowing = true;

                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            if (tri1.isShadowing(ray))
            {
                // tri1 sets ray.hit
                isShadowing = true;

                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            if (tri2.isShadowing(ray))
            {
                // tri2 sets ray.hit
                isShadowing = true;

                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }

            if (tri3.isShadowing(ray))
            {
                // tri3 sets ray.hit
                isShadowing = true;

                if (ray.hit.t < ray.theHit.t)
                {
                     ray.setTheHit();
                }
            }

            return isShadowing;
        }
    }

    /**
     * Sample counts along x and y, taken from the row length and the row count of zVals.
     */
    private int xFieldsize;
    private int yFieldsize;
    /**
     * The larger of the two sample counts. Both x and y indices are divided by fieldsize - 1.
     */
    private int fieldsize;
    private int reset;
    private int freecount;

    private Triangle[] tris;
    private Node[] treenodes;
    private Node[] freenodes;
    private Vector3f[] norms;

    /**
     * Height samples indexed [y][x]. The tree nodes read them directly, so replacing this array
     * after initZ leaves the tree's bounds out of date.
     */
    protected float[][] zVals;
    protected int[] pixVals;
    protected int pixWidth, pixHeight;

    /**
     * Top of the tree: null when the grid has no cell, otherwise a leaf or a branch chosen by
     * initZ.
     */
    private Node root;

    /**
     * The renderable that triangle hits report; the inner classes reach the heightfield through
     * it.
     */
    private Renderable parent = this;

    protected Heightfield()
    {
    }

    /**
     * initDim places the object and initZ then supplies the grid; either order works, since
     * neither reads the other's fields.
     */
    protected Heightfield(Point3f corner1, Point3f corner2, float[][] zVals)
    {
        initDim(corner1, corner2);
        initZ(zVals);
    }

    /**
     * Builds an empty instance and lets readObject fill it. Until initZ runs, root stays null and
     * the object reports no hits.
     */
    public static Heightfield getInstance(RMLReader reader)
        throws IOException
    {
        Heightfield obj = new Heightfield();
        obj.readObject(reader);
        return obj;
    }

    /**
     * Sorts the two corners per axis into a min and a max, then sets the object-space box to the
     * unit cube and applies a transform that stretches and moves that cube onto the sorted box.
     */
    private void initDim(Point3f corner1, Point3f corner2)
    {
        double maxX, maxY, maxZ;
        double minX, minY, minZ;

        if (corner1.x > corner2.x)
        {
            maxX = corner1.x;
            minX = corner2.x;
        }
        else
        {
            maxX = corner2.x;
            minX = corner1.x;
        }
        if (corner1.y > corner2.y)
        {
            maxY = corner1.y;
            minY = corner2.y;
        }
        else
        {
            maxY = corner2.y;
            minY = corner1.y;
        }
        if (corner1.z > corner2.z)
        {
            maxZ = corner1.z;
            minZ = corner2.z;
        }
        else
        {
            maxZ = corner2.z;
            minZ = corner1.z;
        }

        setBBox(canonicalBBox);

        //
        // map the unit box onto the box spanned by the two corners
        //

        Transform t = new Transform();
        // For example, corners (2,5,0) and (-2,1,3) give min (-2,1,0) and max (2,5,3), so the
        // scale is (4,4,3) and the offset is (-2,1,0).
        t.scale(maxX - minX, maxY - minY, maxZ - minZ);
        t.translate(minX, minY, minZ);
        transform(t);
    }

    protected void initZ(float[][] zVals)
    {
        this.zVals = zVals;

        // The row length is taken from row 0 alone, so every row is assumed to be at least that
        // long. A zVals with no rows fails at zVals[0].
        xFieldsize = zVals[0].length;
        yFieldsize = zVals.length;

        if (xFieldsize > yFieldsize)
        {
            fieldsize = xFieldsize;
        }
        else
        {
            fieldsize = yFieldsize;
        }

        // A grid one sample wide in either direction holds no cell, so it has no root and no
        // surface. A grid 2 samples wide in both directions is handled by one leaf covering the
        // whole field. Larger grids start from a branch that splits on demand.
        if (xFieldsize < 2 || yFieldsize < 2)
        {
            root = null;
        }
        else if (xFieldsize <= 2 && yFieldsize <= 2)
        {
            root = new LeafNode(0, xFieldsize - 1, 0, yFieldsize - 1);
        }
        else
        {
            root = new BranchNode(0, xFieldsize - 1, 0, yFieldsize - 1);
        }
    }

    /**
     * Sets only the placement, from vertex1 and vertex2, which default to the unit cube corners.
     * The height grid has to come from initZ.
     */
    protected void processParameters(ParametersMap parameters)
    {
        super.processParameters(parameters);

        initDim(
            parameters.getPoint("vertex1", "0, 0, 0"),
            parameters.getPoint("vertex2", "1, 1, 1"));
    }

    /**
     * Returns the hit list found in object space, or null when the grid is empty or nothing is
     * hit.
     */
    public HitList intersections(Ray ray)
    {
        Ray objRay = this.createObjectSpaceRay(ray);

        HitList intersections = (root == null) ? null : root.intersections(objRay);

        // The object-space ray is only needed for the traversal; the returned list does not hold
        // on to it.
        objRay.dispose();

        return intersections;
    }

    /**
     * On a hit, the nearest triangle hit gathered in objRay.theHit is copied onto the world ray,
     * with this heightfield as the hit object, before the object-space ray is disposed.
     */
    public boolean isIntersected(Ray ray)
    {
        Ray objRay = this.createObjectSpaceRay(ray);

        boolean isIntersected = root != null && root.isIntersected(objRay);

        if (isIntersected)
        {
            ray.setHit(this,
                       objRay.theHit.t,
                       objRay.theHit.colorCalc,
                       objRay.theHit.normCalc,
                       objRay.theHit.stMapper,
                       objRay.theHit.shader);
        }

        objRay.dispose();

        return isIntersected;
    }

    /**
     * Runs the same root traversal as isIntersected and, on success, copies the nearest blocking
     * hit onto the world ray in the same way.
     */
    public boolean isShadowing(Ray ray)
    {
        Ray objRay = this.createObjectSpaceRay(ray);

        boolean isShadowing = root != null && root.isIntersected(objRay);

        if (isShadowing)
        {
            ray.setHit(this,
                       objRay.theHit.t,
                       objRay.theHit.colorCalc,
                       objRay.theHit.normCalc,
                       objRay.theHit.stMapper,
                       objRay.theHit.shader);
        }

        objRay.dispose();

        return isShadowing;
    }
}

/*
 * An indexed polygon mesh for a ray tracer: vertex coordinates sit in three parallel float arrays,
 * and each face is a row of vertex numbers. init copies the vertices and builds one facet per face
 * through makePoly, which keeps the face's unit normal, plane constant and projection axis. When
 * smooth is set, init also sums face normals into per-vertex normals, then pads the mesh's
 * bounding box and hands the non-degenerate facets to a BvTree. Ray queries turn the ray into
 * object space, walk the tree to the facets, solve the plane equation and run an even-odd test in
 * the plane that drops the normal's largest axis. Facets read the mesh's arrays and the shared
 * interpMat directly, so init must run before any intersection query or setShader call.
 */
package org.bouncycastle.graphics.rt.objects;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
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
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class IndexedMesh extends Bounded implements TextureMapper
{
    /**
     * Axis codes for the coordinate a facet drops when projected into 2D; makePoly picks the one
     * where the normal's magnitude is largest.
     */
    static final byte X = 0;
    static final byte Y = 1;
    static final byte Z = 2;

    /**
     * Smallest ray parameter accepted as a hit, and smallest box extent; a box thinner than this
     * along an axis is widened by it on both sides.
     */
    static final float TOLERANCE = 1E-4f; 

    /**
     * Vertex coordinates indexed by vertex number, filled from the Point3f array given to init.
     */
    float[]     xVerts;
    float[]     yVerts;
    float[]     zVerts;

    /**
     * One slot per face row, in the same order; a slot is null when makePoly finds the face's
     * first three vertices collinear or coincident.
     */
    MeshFacet[] facets;

    Vector3f[]  norms;
    Color3f[]   colors;

    /**
     * The face rows given to init, kept as passed; row i holds the vertex numbers of face i.
     */
    short[][]   vertexIndexes;
                                              // Face colors.
    Color3f[]   faceColors;
    /**
     * Indexed by face number; each entry picks the face's color out of faceColors.
     */
    short[]     faceColorIndexes;

                                              // Vertex normals.
    Vector3f[]  vertexNormals;
    /**
     * Row i picks the normals for face i's corners; in smooth mode init sets it to the vertex rows
     * themselves.
     */
    short[][]   vertexNormalIndexes;

                                              // Vertex texture coordinates.
    Point3f[]   vertexTxtCoords;
    short[][]   vertexTxtCoordsIndexes;

                                              // Vertex colors.
    Color3f[]   vertexColors;
    /**
     * Row i picks the colors for face i's corners; only triangles read it.
     */
    short[][]   vertexColorsIndexes;

    /**
     * When true, init averages the normals of the faces around each vertex into vertexNormals.
     */
    boolean     smooth = false;

    /**
     * Set by either setShader overload and reported by hasShader.
     */
    boolean     setShaderCalled = false;

    /**
     * Holds only non-null facets; every ray query on the mesh goes through it.
     */
    BvTree       tree;
    /**
     * Object named in hits and asked for the default color; it is cast to TextureMapper when a hit
     * is recorded, so it must implement that interface.
     */
    Renderable   parent = this;

    /**
     * Scratch matrix shared by every triangle's interp3; each call overwrites all nine entries
     * before reading them.
     */
    Matrix3f     interpMat = new Matrix3f();

    /**
     * One face of the mesh as a partitionable item. index is the face number that selects rows in
     * the per-face arrays, n is the unit normal, and cnst is the plane constant, so n·p + cnst = 0
     * for points p on the face's plane.
     */
    private abstract class MeshFacet implements Partitionable, ColorCalculator, NormalCalculator
    {
        short index;
        byte  axis;
        Vector3f n;
        float cnst;
        short[] indexes;
        Shader shader;

        /**
         * Box around the facet's vertices. Any axis thinner than TOLERANCE is widened both ways,
         * so a face in the plane z = 2 spans z from 2 - 1E-4 to 2 + 1E-4 and gets nonzero
         * thickness.
         */
        public BBox bBox()
        {
            BBox result = new BBox(
               xVerts[indexes[0]],
               yVerts[indexes[0]],
               zVerts[indexes[0]],
               xVerts[indexes[0]],
               yVerts[indexes[0]],
               zVerts[indexes[0]]);

            // Starts at 1 because vertex 0 seeded the box.
            for (int i = 1; i != indexes.length; ++i)
            {
                result.adjustFor(xVerts[indexes[i]], yVerts[indexes[i]], zVerts[indexes[i]]);
            }

            if ((result.maxX - result.minX) < IndexedMesh.TOLERANCE)
            {
                result.maxX += IndexedMesh.TOLERANCE;
                result.minX -= IndexedMesh.TOLERANCE;
            }

            if ((result.maxY - result.minY) < IndexedMesh.TOLERANCE)
            {
                result.maxY += IndexedMesh.TOLERANCE;
                result.minY -= IndexedMesh.TOLERANCE;
            }

            if ((result.maxZ - result.minZ) < IndexedMesh.TOLERANCE)
            {
                result.maxZ += IndexedMesh.TOLERANCE;
                result.minZ -= IndexedMesh.TOLERANCE;
            }

            return result;
        }

        public boolean isIntersected(Ray ray)
        {
            // isFacetIntersected also records the hit on the ray, so this call changes ray.hit as
            // well as testing.
            return isFacetIntersected(ray);
        }

        /**
         * Returns null on a miss, or a one-entry list. The distance and shader are read from
         * ray.hit, which isFacetIntersected has just filled, so that call must come first.
         */
        public HitList intersections(Ray ray)
        {
            if (isFacetIntersected(ray))
            {
                HitList result = HitList.getInstance();
                result.add(Hit.getInstance(parent, ray.hit.distance(),
                    this, this, (TextureMapper)parent, ray.hit.shader));
                return result;
            }

            return null;
        }

        abstract boolean isFacetIntersected(Ray ray);

        /**
         * A hit shadows only when t is above TOLERANCE and below ray.tMax. isFacetIntersected
         * already drops t below TOLERANCE, so this test also drops t exactly equal to it.
         */
        public boolean isShadowing(Ray ray)
        {
            if (isFacetIntersected(ray))
            {
                if (ray.hit.t > IndexedMesh.TOLERANCE)
                {
                    return (ray.hit.t < ray.tMax) ? true : false;
                }
            }

            return false;
        }

        public abstract void getColor(Hit hit, Color3f returnedColor);

        public abstract void getN(Hit hit, Vector3f n);

        /**
         * Delegates to Object.clone, whose copy would share n, indexes and shader with this facet.
         */
        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }

    /**
     * Facet for faces with exactly three vertex numbers; it can interpolate vertex normals and
     * vertex colors.
     */
    private class MeshTriangle extends MeshFacet
    {
        MeshTriangle(short index, byte axis, Vector3f n, float cnst, short[] indexes)
        {
            this.index = index;
            this.axis = axis;
            this.n = n;
            this.cnst = cnst;
            this.indexes = indexes;
        }

        /**
         * Even-odd test on the projected triangle, unrolled over its three edges. An edge counts
         * only when one end lies below y and the other at or above it, so a vertex lying exactly
         * on the line counts as above it, and a line passing through it is crossed once or not
         * at all, as the neighbouring vertices require.
         */
        private boolean isPointIn2DPolygon(float x, float y, float[] xVerts, float[] yVerts)
        {
            int crossCount = 0;
                                              // Count the edges that cross the line through
                                              // (x, y) parallel to the x axis at a point left
                                              // of x; an odd count means the point is inside.
                                              // Edge from vertex 0 to vertex 1.
            if ((yVerts[indexes[0]] < y) != (yVerts[indexes[1]] < y))
            {
                                              // Crossing occurs, is it to the left?
                if (xVerts[indexes[0]] < x)
                {
                                              // If the other end is also to the left, then
                                              // the crossing is to the left.
                    if(xVerts[indexes[1]] < x)
                        ++crossCount;
                    else
                    {
                                              // The edge meets the line at
                                              // xVerts[indexes[1]] - x1y * (yVerts[indexes[1]] - y),
                                              // only its position relative to x matters.
                        float x1y = (xVerts[indexes[1]] - xVerts[indexes[0]]) /
                            (yVerts[indexes[1]] - yVerts[indexes[0]]);
                        // x1y's divisor is never zero here, since one end lies below y and the
                        // other does not.
                        float crossSign = (xVerts[indexes[1]] - x) - (x1y * (yVerts[indexes[1]] - y));
                        // Example: for an edge from (0, 0) to (2, 2) and the point (1.5, 1), x1y =
                        // 1 and crossSign = (2 - 1.5) - 1 * (2 - 1) = -0.5. The crossing at x = 1
                        // is left of 1.5, so it counts.
                        if (crossSign < 0)
                            ++crossCount;
                    }
                }
                else
                {
                    // When the first end is at or right of x, only an edge whose other end is left
                    // of x can cross left of the point.
                    if(xVerts[indexes[1]] < x)
                    {
                                              // The edge meets the line at
                                              // xVerts[indexes[1]] - x1y * (yVerts[indexes[1]] - y),
                                              // only its position relative to x matters.
                        float x1y = (xVerts[indexes[1]] - xVerts[indexes[0]]) /
                            (yVerts[indexes[1]] - yVerts[indexes[0]]);
                        float crossSign = (xVerts[indexes[1]] - x) - (x1y * (yVerts[indexes[1]] - y));
                        if (crossSign < 0)
                            ++crossCount;
                    }
                }
            }
                                              // Edge from vertex 1 to vertex 2.
            if ((yVerts[indexes[1]] < y) != (yVerts[indexes[2]] < y))
            {
                                              // Crossing occurs, is it to the left?
                if (xVerts[indexes[1]] < x)
                {
                                              // If the other end is also to the left, then
                                              // the crossing is to the left.
                    if(xVerts[indexes[2]] < x)
                        ++crossCount;
                    else
                    {
                                              // The edge meets the line at
                                              // xVerts[indexes[2]] - x1y * (yVerts[indexes[2]] - y),
                                              // only its position relative to x matters.
                        float x1y = (xVerts[indexes[2]] - xVerts[indexes[1]]) /
                            (yVerts[indexes[2]] - yVerts[indexes[1]]);
                        float crossSign = (xVerts[indexes[2]] - x) - (x1y * (yVerts[indexes[2]] - y));
                        if (crossSign < 0)
                            ++crossCount;
                    }
                }
                else
                {
                    if(xVerts[indexes[2]] < x)
                    {
                                              // The edge meets the line at
                                              // xVerts[indexes[2]] - x1y * (yVerts[indexes[2]] - y),
                                              // only its position relative to x matters.
                        float x1y = (xVerts[indexes[2]] - xVerts[indexes[1]]) /
                            (yVerts[indexes[2]] - yVerts[indexes[1]]);
                        float crossSign = (xVerts[indexes[2]] - x) - (x1y * (yVerts[indexes[2]] - y));
                        if (crossSign < 0)
                            ++crossCount;
                    }
                }
            }
                                              // Edge from vertex 2 to vertex 0.
            if ((yVerts[indexes[2]] < y) != (yVerts[indexes[0]] < y))
            {
                                              // Crossing occurs, is it to the left?
                if (xVerts[indexes[2]] < x)
                {
                                              // If the other end is also to the left, then
                                              // the crossing is to the left.
                    if(xVerts[indexes[0]] < x)
                        ++crossCount;
                    else
                    {
                                              // The edge meets the line at
                                              // xVerts[indexes[0]] - x1y * (yVerts[indexes[0]] - y),
                                              // only its position relative to x matters.
                        float x1y = (xVerts[indexes[0]] - xVerts[indexes[2]]) /
                            (yVerts[indexes[0]] - yVerts[indexes[2]]);
                        float crossSign = (xVerts[indexes[0]] - x) - (x1y * (yVerts[indexes[0]] - y));
                        if (crossSign < 0)
                            ++crossCount;
                    }
                }
                else
                {
                    if(xVerts[indexes[0]] < x)
                    {
                                              // The edge meets the line at
                                              // xVerts[indexes[0]] - x1y * (yVerts[indexes[0]] - y),
                                              // only its position relative to x matters.
                        float x1y = (xVerts[indexes[0]] - xVerts[indexes[2]]) /
                            (yVerts[indexes[0]] - yVerts[indexes[2]]);
                        float crossSign = (xVerts[indexes[0]] - x) - (x1y * (yVerts[indexes[0]] - y));
                        if (crossSign < 0)
                            ++crossCount;
                    }
                }
            }

            return (crossCount & 1) == 1;
        }

        /**
         * Solves the plane equation for t, then rejects a parallel ray or a hit too close or
         * behind. Otherwise it projects the hit point and tests it against the face, recording the
         * hit on the ray on success. Example: plane z = 2 (n = (0, 0, 1), cnst = -2) with a ray
         * from the origin along +z gives t = -(0 - 2) / 1 = 2.
         */
        boolean isFacetIntersected(Ray ray)
        {
            Point3f org = ray.org;
            Vector3f dir = ray.dir;
            float NDotDir = n.dot(dir);
            float t;
            float x, y, z;

            // The ray is parallel to the plane. Only an exact zero is caught, so a nearly parallel
            // ray yields a very large t instead.
            if (NDotDir == 0)
                return false;
                                              // Find out if the ray crosses the polygon.
            t = -(((n.x * org.x) + (n.y * org.y) + (n.z * org.z) + cnst) / NDotDir);
            // Drops hits behind the origin and hits within TOLERANCE of it, which keeps a ray that
            // starts on a surface from hitting that same surface at once.
            if (t < TOLERANCE)
                return false;
                                              // Find out if the point of intersection with the
                                              // polygon is inside it.
            boolean isIntnlPt = false;
            // Dropping the axis where the normal is largest keeps the projected face from
            // collapsing into a line.
            switch (axis)
            {
                case X:
                    y = org.y + (t * dir.y);
                    z = org.z + (t * dir.z);

                    isIntnlPt = isPointIn2DPolygon(y, z, yVerts, zVerts);
                    break;

                case Y:
                    x = org.x + (t * dir.x);
                    z = org.z + (t * dir.z);

                    isIntnlPt = isPointIn2DPolygon(x, z, xVerts, zVerts);
                    break;

                case Z:
                    x = org.x + (t * dir.x);
                    y = org.y + (t * dir.y);

                    isIntnlPt = isPointIn2DPolygon(x, y, xVerts, yVerts);
                    break;

                default:
                    // makePoly only assigns X, Y or Z, so facets built by init never reach this
                    // case.
                    throw new IllegalStateException("isFacetIntersected: bad axis.\n");
            }

            if (isIntnlPt)
            {
                ray.setHit(parent, t, this, this, (TextureMapper)parent, shader);
                return true;
            }
            else
                return false;
        }

        /**
         * Interpolates a per-vertex attribute at (x, y) in the projected plane. Each lambda is
         * twice the signed area of the triangle formed by one edge and the point, so it weighs the
         * vertex opposite that edge. Each corner's attribute is picked through attrIndexes, the
         * face's own index row for that attribute, which may differ from its vertex row.
         */
        private void interp3(float x, float y, float[] xVerts, float[] yVerts, Tuple3f[] attribute, short[] attrIndexes, Tuple3f returnedValue)
        {
            short idx1 = indexes[0];
            short idx2 = indexes[1];
            short idx3 = indexes[2];

            // In the Y branch every entry, and so every lambda and det, is the negation of the
            // other branch's. The quotients below therefore come out the same either way.
            if (axis == Y)
            {
                interpMat.m00 = xVerts[idx3] - xVerts[idx1];
                interpMat.m10 = xVerts[idx1] - xVerts[idx2];
                interpMat.m20 = xVerts[idx2] - xVerts[idx3];
                interpMat.m01 = yVerts[idx3] - yVerts[idx1];
                interpMat.m11 = yVerts[idx1] - yVerts[idx2];
                interpMat.m21 = yVerts[idx2] - yVerts[idx3];
            }
            else
            {
                interpMat.m00 = xVerts[idx1] - xVerts[idx3];
                interpMat.m10 = xVerts[idx2] - xVerts[idx1];
                interpMat.m20 = xVerts[idx3] - xVerts[idx2];
                interpMat.m01 = yVerts[idx1] - yVerts[idx3];
                interpMat.m11 = yVerts[idx2] - yVerts[idx1];
                interpMat.m21 = yVerts[idx3] - yVerts[idx2];
            }
            interpMat.m02 = (interpMat.m01 * xVerts[idx3]) -
                              (interpMat.m00 * yVerts[idx3]);

            interpMat.m12 = (interpMat.m11 * xVerts[idx1]) -
                              (interpMat.m10 * yVerts[idx1]);

            interpMat.m22 = (interpMat.m21 * xVerts[idx2]) -
                              (interpMat.m20 * yVerts[idx2]);

            // Worked example: for the triangle (0, 0), (1, 0), (0, 1) and the point (0, 0), the
            // lambdas are 0, 0 and 1, and det = 1. The result is attr1, the first corner's value.
            float lambda1 = interpMat.m00 * y - interpMat.m01 * x + interpMat.m02;
            float lambda2 = interpMat.m10 * y - interpMat.m11 * x + interpMat.m12;
            float lambda3 = interpMat.m20 * y - interpMat.m21 * x + interpMat.m22;

            // The sum is twice the signed area of the projected triangle. It is nonzero for faces
            // makePoly accepts, because the dropped axis carries the normal's largest component.
            float det = lambda1 + lambda2 + lambda3;

            Tuple3f attr1 = attribute[attrIndexes[0]];
            Tuple3f attr2 = attribute[attrIndexes[1]];
            Tuple3f attr3 = attribute[attrIndexes[2]];
            returnedValue.x = (lambda1 * attr2.x + lambda2 * attr3.x + lambda3 * attr1.x) / det;
            returnedValue.y = (lambda1 * attr2.y + lambda2 * attr3.y + lambda3 * attr1.y) / det;
            returnedValue.z = (lambda1 * attr2.z + lambda2 * attr3.z + lambda3 * attr1.z) / det;
        }

        /**
         * Uses the corner normals weighted by interp3 when vertexNormals is set, and the flat face
         * normal otherwise. The weighted normal is not normalized here, so its length can fall
         * below one between corners.
         */
        public void getN(Hit hit, Vector3f N)
        {
            if (vertexNormals != null)
            {
                Point3f oP = hit.oP();
                switch (axis)
                {
                    case X:
                        // vertexNormalIndexes[index] is this face's row, so each corner takes the
                        // normal chosen for it.
                        interp3(oP.y, oP.z, yVerts, zVerts, vertexNormals, vertexNormalIndexes[index], N);
                        break;

                    case Y:
                        interp3(oP.x, oP.z, xVerts, zVerts, vertexNormals, vertexNormalIndexes[index], N);
                        break;

                    case Z:
                        interp3(oP.x, oP.y, xVerts, yVerts, vertexNormals, vertexNormalIndexes[index], N);
                        break;

                    default:
                        throw new IllegalStateException("getN: bad axis.\n");
                }
            }
            else
                N.set(n);
        }

        /**
         * Color source in order of preference: interpolated vertex colors, then this face's entry
         * in faceColors, then the parent's own color.
         */
        public void getColor(Hit hit, Color3f color)
        {
            if (vertexColors != null)
            {
                Point3f oP = hit.oP();
                switch (axis)
                {
                    case X:
                        interp3(oP.y, oP.z, yVerts, zVerts, vertexColors, vertexColorsIndexes[index], color);
                        break;

                    case Y:
                        interp3(oP.x, oP.z, xVerts, zVerts, vertexColors, vertexColorsIndexes[index], color);
                        break;

                    case Z:
                        interp3(oP.x, oP.y, xVerts, yVerts, vertexColors, vertexColorsIndexes[index], color);
                        break;

                    default:
                        throw new IllegalStateException("getColor: bad axis.\n");
                }
            }
            else if (faceColors != null)
            {
                color.set(faceColors[faceColorIndexes[index]]);
            }
            else
            {
                color.set(parent.getColor());
            }
        }
    }

    /**
     * Facet for faces with other than three vertex numbers. It does no per-vertex interpolation,
     * so its normal is always flat and its color is per face or per parent.
     */
    private class MeshPolygon extends MeshFacet
    {
        MeshPolygon(short index, byte axis, Vector3f n, float cnst, short[] indexes)
        {
            this.index = index;
            this.axis = axis;
            this.n = n;
            this.cnst = cnst;
            this.indexes = indexes;
        }

        private boolean isPointIn2DPolygon(float x, float y, float[] xVerts, float[] yVerts)
        {
            int crossCount = 0;
                                              // Positions in indexes of the ends of the
                                              // current edge.
            int curIndex = 0;
            // Starting prevIndex at the last vertex makes the first edge the closing one. For four
            // vertices the loop visits edges (0, 3), (3, 2), (2, 1) and (1, 0), then stops when
            // prevIndex reaches -1.
            int prevIndex = indexes.length - 1;
                                              // Count the edges that cross the line through
                                              // (x, y) parallel to the x axis at a point left
                                              // of x; an odd count means the point is inside.

            for (; prevIndex > -1; curIndex = prevIndex--)
            {
                                              // Check if the edge from
                                              // (xVerts[indexes[curIndex]], yVerts[indexes[curIndex]]) to
                                              // (xVerts[indexes[prevIndex]], yVerts[indexes[prevIndex]])
                                              // crosses the line.
                if (yVerts[indexes[curIndex]] < y)
                {
                    // Both ends lie below y, so the edge cannot cross the line. A vertex exactly
                    // at y counts as above it in both branches.
                    if (yVerts[indexes[prevIndex]] < y)
                        continue;
                }
                else
                {
                    if (yVerts[indexes[prevIndex]] >= y)
                        continue;
                }
                                              // Crossing occurs, is it to the left?
                if (xVerts[indexes[curIndex]] < x)
                {
                                              // If the other end is also to the left, then
                                              // the crossing is to the left.
                    if(xVerts[indexes[prevIndex]] < x)
                    {
                        ++crossCount;
                        continue;
                    }
                }
                else
                {
                    // Both ends lie at or right of x, so any crossing is not to the left.
                    if(xVerts[indexes[prevIndex]] >= x)
                        continue;
                }
                                              // The edge meets the line at
                                              // xVerts[indexes[prevIndex]] - x1y * (yVerts[indexes[prevIndex]] - y),
                                              // only its position relative to x matters.
                float x1y = (xVerts[indexes[prevIndex]] - xVerts[indexes[curIndex]]) /
                    (yVerts[indexes[prevIndex]] - yVerts[indexes[curIndex]]);
                // Reached only when the ends straddle x. The divisor above is nonzero because the
                // ends also straddle y, and a negative value puts the crossing left of x.
                float crossSign = (xVerts[indexes[prevIndex]] - x) - (x1y * (yVerts[indexes[prevIndex]] - y));
                if (crossSign < 0)
                    ++crossCount;
            }

            return (crossCount & 1) == 1;
        }

        /**
         * Same plane test and projection as the triangle version; only the inside test differs.
         */
        boolean isFacetIntersected(Ray ray)
        {
            Point3f org = ray.org;
            Vector3f dir = ray.dir;
            float NDotDir = n.dot(dir);
            float t;
            float x, y, z;

            if (NDotDir == 0)
                return false;
                                              // Find out if the ray crosses the polygon.
            t = -(((n.x * org.x) + (n.y * org.y) + (n.z * org.z) + cnst) / NDotDir);
            if (t < TOLERANCE)
                return false;
                                              // Find out if the point of intersection with the
                                              // polygon is inside it.
            boolean isIntnlPt = false;
            switch (axis)
            {
                case X:
                    y = org.y + (t * dir.y);
                    z = org.z + (t * dir.z);

                    isIntnlPt = isPointIn2DPolygon(y, z, yVerts, zVerts);
                    break;

                case Y:
                    x = org.x + (t * dir.x);
                    z = org.z + (t * dir.z);

                    isIntnlPt = isPointIn2DPolygon(x, z, xVerts, zVerts);
                    break;

                case Z:
                    x = org.x + (t * dir.x);
                    y = org.y + (t * dir.y);

                    isIntnlPt = isPointIn2DPolygon(x, y, xVerts, yVerts);
                    break;

                default:
                    throw new IllegalStateException("isFacetIntersected: bad axis.\n");
            }

            if (isIntnlPt)
            {
                ray.setHit(parent, t, this, this, (TextureMapper)parent, shader);
                return true;
            }
            else
                return false;
        }

        /**
         * Polygons ignore vertexColors even when it is set.
         */
        public void getColor(Hit hit, Color3f color)
        {
            if (faceColors != null)
            {
                color.set(faceColors[faceColorIndexes[index]]);
            }
            else
            {
                color.set(parent.getColor());
            }
        }

        /**
         * Always the flat face normal, so smooth shading and setVertexNormals affect triangles
         * only.
         */
        public void getN(Hit hit, Vector3f N)
        {
            N.set(n);
        }
    }

    /**
     * Builds a mesh with flat shading.
     */
    public IndexedMesh(Point3f[] vertices, short[][] indexes)
    {
        init(vertices, indexes, false);
    }

    public IndexedMesh(Point3f[] vertices, short[][] indexes, boolean smooth)
    {
        init(vertices, indexes, smooth);
    }

    /**
     * Leaves every array null; a subclass must call init before the mesh is queried.
     */
    protected IndexedMesh()
    {
    }

    /**
     * A "smooth" entry must be a String, since it is cast to one. Boolean.valueOf gives true only
     * for "true" in any case. The field affects shading only if set before the two-argument init
     * runs.
     */
    protected void processParameters(ParametersMap paramMap)
    {
        super.processParameters(paramMap);

        if (paramMap.get("smooth") != null)
            smooth = Boolean.valueOf((String)paramMap.get("smooth"));
    }

    /**
     * Sets smooth first because the two-argument init reads the field.
     */
    protected void init(Point3f[] vertices, short[][] indexes, boolean smooth)
    {
        this.smooth = smooth;

        init(vertices, indexes);
    }

    /**
     * Needs at least one vertex, since vertices[0] seeds the box. It also needs at least three
     * valid vertex numbers in every face row, and face numbers are narrowed to short in makePoly.
     */
    protected void init(Point3f[] vertices, short[][] indexes)
    {
        vertexIndexes = indexes;

        xVerts = new float[vertices.length];
        yVerts = new float[vertices.length];
        zVerts = new float[vertices.length];

        for (int i = 0; i != vertices.length; ++i)
        {
            xVerts[i] = vertices[i].x;
            yVerts[i] = vertices[i].y;
            zVerts[i] = vertices[i].z;
        }

        int unresolvedCount = 0;
                                              // facets keeps one slot per face (null for
                                              // degenerate ones); the tree gets only the
                                              // non-null ones.
        facets = new MeshFacet[indexes.length];
        // Aliases facets until a degenerate face forces a compacted copy below.
        MeshFacet[] treeFacets = facets;
        if (smooth)
        {
            // In smooth mode each vertex gets its own accumulator, and the vertex rows double as
            // normal rows.
            vertexNormalIndexes = indexes;
            vertexNormals = new Vector3f[vertices.length];
            for (int i = 0; i != vertexNormals.length; ++i)
            {
                vertexNormals[i] = new Vector3f();
            }
        }

        for (int i = 0; i != indexes.length; ++i)
        {
            short[] vertIndexes = indexes[i];

            facets[i] = makePoly(i, vertIndexes);
            if (facets[i] == null)
                ++unresolvedCount;
            else if (smooth)
            {
                // Adds each accepted face's unit normal to all its corners. A vertex shared by
                // faces with normals (1, 0, 0) and (0, 1, 0) sums to (1, 1, 0), which normalizes
                // to about (0.707, 0.707, 0).
                for (int k = 0; k != vertIndexes.length; ++k)
                    vertexNormals[vertIndexes[k]].add((facets[i]).n);
            }
        }

        if (smooth)
        {
            for (int i = 0; i != vertexNormals.length; ++ i)
            {
                Vector3f vec = vertexNormals[i];
                // A vertex used by no accepted face keeps a zero vector; normalizing it would
                // divide by zero.
                if (vec.x != 0 || vec.y != 0 || vec.z != 0)
                    vec.normalize();
            }
        }

        // Copies the non-null facets in order, so the tree gets exactly indexes.length -
        // unresolvedCount entries.
        if (unresolvedCount != 0)
        {
            int idx = 0;

            treeFacets = new MeshFacet[indexes.length - unresolvedCount];
            for (int i = 0; i != indexes.length; ++i)
                if (facets[i] != null)
                    treeFacets[idx++] = facets[i];
        }

        // Box over every vertex given, including any that no face uses.
        bBox = new BBox(
            vertices[0].x,
            vertices[0].y,
            vertices[0].z,
            vertices[0].x,
            vertices[0].y,
            vertices[0].z);

        for (int i = 1; i != vertices.length; ++ i)
            bBox.adjustFor(vertices[i]);

                                              // To keep the box from degenerating into a plane
                                              // when the mesh is flat along an axis.
        if ((bBox.maxX - bBox.minX) < TOLERANCE)
        {
            bBox.minX -= TOLERANCE;
            bBox.maxX += TOLERANCE;
        }
        if ((bBox.maxY - bBox.minY) < TOLERANCE)
        {
            bBox.minY -= TOLERANCE;
            bBox.maxY += TOLERANCE;
        }
        if ((bBox.maxZ - bBox.minZ) < TOLERANCE)
        {
            bBox.minZ -= TOLERANCE;
            bBox.maxZ += TOLERANCE;
        }

        // Built last, after every facet exists, since the tree partitions the facets' boxes.
        tree = new BvTree(treeFacets);
    }

    /**
     * The normal is the cross product of the edges v0→v1 and v1→v2, so only the first three
     * vertices define the plane. Returns null when that product is exactly zero. Example axis
     * choice: normal (0.6, 0, 0.8) gives Z; on a tie between |x| and |y| the else branch runs, so
     * (0.707, 0.707, 0) gives Y.
     */
    private MeshFacet makePoly(int facetIndex, short[] facetIndexes)
    {
        Vector3f V1 = new Vector3f();
        Vector3f V2 = new Vector3f();
        Vector3f V3 = new Vector3f();

        V1.x = xVerts[facetIndexes[1]] - xVerts[facetIndexes[0]];
        V1.y = yVerts[facetIndexes[1]] - yVerts[facetIndexes[0]];
        V1.z = zVerts[facetIndexes[1]] - zVerts[facetIndexes[0]];

        V2.x = xVerts[facetIndexes[2]] - xVerts[facetIndexes[1]];
        V2.y = yVerts[facetIndexes[2]] - yVerts[facetIndexes[1]];
        V2.z = zVerts[facetIndexes[2]] - zVerts[facetIndexes[1]];

        V3.cross(V1, V2);
        if (V3.x != 0 || V3.y != 0 || V3.z != 0)
            V3.normalize();
        else
            return null;

        Vector3f B = new Vector3f();
        B.x = xVerts[facetIndexes[0]];
        B.y = yVerts[facetIndexes[0]];
        B.z = zVerts[facetIndexes[0]];

        // With k = -n·v0, every point p on the plane gives n·p + k = 0, which is the form
        // isFacetIntersected solves.
        float k = -V3.dot(B);

        byte axis;
        if (Math.abs(V3.x) > Math.abs(V3.y))
        {
            if (Math.abs(V3.x) > Math.abs(V3.z))
                 axis = X;
            else axis = Z;
        }
        else
        {
            if (Math.abs(V3.y) > Math.abs(V3.z))
                 axis = Y;
            else axis = Z;
        }

        // Exactly three vertex numbers make a triangle; any other count makes a general polygon.
        if (facetIndexes.length == 3)
            return new MeshTriangle((short)facetIndex, axis, V3, k, facetIndexes);
        else
            return new MeshPolygon((short)facetIndex, axis, V3, k, facetIndexes);
    }

    /**
     * Queries the tree with an object-space copy of the ray. The hit is copied onto the caller's
     * ray with this mesh as the object, and the copy is disposed only after its hit fields have
     * been read.
     */
    private boolean isObjectIntersected(Ray ray)
    {
        Ray objRay = createObjectSpaceRay(ray);

        boolean retVal = tree.isIntersected(objRay);

        if (retVal)
            ray.setHit(this,
                objRay.theHit.t,
                objRay.theHit.colorCalc,
                objRay.theHit.normCalc,
                objRay.theHit.stMapper,
                objRay.theHit.shader);

        objRay.dispose();

        return retVal;
    }

    /**
     * Same shadow window as a facet's: t above TOLERANCE and below ray.tMax.
     */
    public boolean isShadowing(Ray ray)
    {
        if (isObjectIntersected(ray))
        {
            if (ray.hit.t > TOLERANCE)
            {
                return (ray.hit.t < ray.tMax) ? true : false;
            }
        }

        return false;
    }

    /**
     * The object-space ray is disposed after the tree has built the list.
     */
    public HitList intersections(Ray ray)
    {
        Ray objRay = createObjectSpaceRay(ray);

        HitList result = tree.intersections(objRay);

        objRay.dispose();
        return result;
    }

    public boolean isIntersected(Ray ray)
    {
        return isObjectIntersected(ray);
    }

    /**
     * Planar mapping: s and t are the point's x and y, z is ignored, and the mapping always
     * succeeds.
     */
    public boolean getST(Tuple3f p, float[] st)
    {
        st[0] = p.x;
        st[1] = p.y;
        return true;
    }

    public boolean hasShader()
    {
        return setShaderCalled;
    }

    /**
     * Facets exist only after init, and null slots for degenerate faces are skipped.
     */
    public void setShader(Shader shader)
    {
        setShaderCalled = true;
        for (int i = 0; i != facets.length; ++i)
            if (facets[i] != null)
                facets[i].shader = shader;
    }

    /**
     * shaderIndexes is read by face number, so it needs at least facets.length entries.
     */
    public void setShader(Shader[] shader, short[] shaderIndexes)
    {
        setShaderCalled = true;
        for (int i = 0; i != facets.length; ++i)
            if (facets[i] != null)
                facets[i].shader = shader[shaderIndexes[i]];
    }

    protected short[][] vertexIndexes()
    {
        return vertexIndexes;
    }

    /**
     * Stored only; getColor reads these at shading time, so they may be set after init.
     */
    public void setColors(Color3f[] colors, short[] colorIndexes)
    {
        this.faceColors = colors;
        this.faceColorIndexes = colorIndexes;
    }

    /**
     * Replaces any normals computed by init in smooth mode; only triangles read them.
     */
    public void setVertexNormals(Vector3f[] normals, short[][] normalIndexes)
    {
        this.vertexNormals = normals;
        this.vertexNormalIndexes = normalIndexes;
    }

    public void setVertexTextureCoordinates(Point3f[] txtCoords, short[][] txtCoordsIndexes)
    {
        this.vertexTxtCoords = txtCoords;
        this.vertexTxtCoordsIndexes = txtCoordsIndexes;
    }

    /**
     * Stored only; triangles read these in getColor ahead of any face colors.
     */
    public void setVertexColors(Color3f[] colors, short[][] colorsIndexes)
    {
        this.vertexColors = colors;
        this.vertexColorsIndexes = colorsIndexes;
    }
}

/*
 * Represents a flat polygon with three or more vertices and finds where rays cross it. init takes
 * the plane normal from the first three vertices and picks its dominant axis, so the polygon can
 * be projected onto the other two axes. init also builds a bounding box, padded where it is flat,
 * and a transform from object space to texture st coordinates. isPolygonIntersected solves the
 * ray-plane equation in object space and stores the distance in the shared field t. It then
 * rejects points outside the projected bounds and applies an even-odd crossing test. isShadowing,
 * intersections and isIntersected read t right after calling it.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;

/**
 *  This implements a polygon in any 3-d plane. The tolerance is based
 *  on the size of the bounding box of the polygon.
 */
public class Polygon
    extends Bounded
    implements NormalCalculator, TextureMapper
{
    /**
     * Relative tolerance: half of it times the box diagonal becomes the absolute tolerance, and it
     * is also the extent below which a box side counts as flat.
     */
    static final float  TOLERANCE  = 0.0001f;
    static final byte  X = 0, Y = 1, Z = 2;

    /**
     * Axis along which the unnormalised normal is largest; the polygon is projected by dropping
     * this axis.
     */
    byte  axis;
    int  nSides;
    Vector3f  n;
    float  constantTerm;
    Transform  txtM = new Transform();  // local to st coords
    float[]  uCoords;       // vertex u coords
    float[]  vCoords;       // vertex v coords
    float  uMin, uMax;
    float  vMin, vMax;
    /**
     * Ray parameter of the last plane hit, written by isPolygonIntersected and read by its
     * callers.
     */
    float  t;
    /**
     * Absolute tolerance of 0.00005 times the box diagonal; for example, a diagonal of 10 gives
     * 0.0005.
     */
    float  tolerance;

    public Polygon(Point3f[] vertices)
    {
        init(vertices.length, vertices);
    }

    public Polygon(int nSides, Point3f[] vertices)
    {
        init(nSides, vertices);
    }

    /**
     * Used by getInstance; the geometry stays unset until a Vertices element reaches
     * processObject.
     */
    private Polygon()
    {

    }

    public static Polygon getInstance(RMLReader pars)
          throws IOException
    {
        Polygon p = new Polygon();
        p.readObject(pars);
        return p;
    }

    /**
     * Receives child elements read by readObject. A Vertices element builds the polygon, Normals
     * and Colors are accepted but ignored, and anything else goes to the parent class.
     */
    protected void processObject(Object obj)
    {
        if (obj instanceof Vertices)
        {
            Point3f[]  vertices = ((Vertices)obj).vertices();
            init(vertices.length, vertices);
        }
        else if (obj instanceof Normals)
        {

        }
        else if (obj instanceof Colors)
        {

        }
        else
        {
            super.processObject(obj);
        }
    }

    private void init(int count, Point3f[] p)
    {
        // At least three points are needed, since the normal below reads p[0], p[1] and p[2].
        if (count < 3)
        {
            throw new IllegalArgumentException("polygon with < 3 sides!");
        }
        nSides = count;
        // Per-axis copies of the vertex coordinates; two of these arrays later become uCoords and
        // vCoords.
        float[]  x = new float[count];
        float[]  y = new float[count];
        float[]  z = new float[count];
        for (int i = 0; i != count; i++)
        {
            x[i] = p[i].x;
            y[i] = p[i].y;
            z[i] = p[i].z;
        }
        Vector3f  a = new Vector3f();
        Vector3f  b = new Vector3f();
        n = new Vector3f();
        a.sub(p[1], p[0]);
        b.sub(p[2], p[1]);
        // The normal is (p1-p0) x (p2-p1), so its direction follows the winding of the first three
        // vertices; for example, (0,0,0), (1,0,0), (1,1,0) gives (0,0,1).
        n.cross(a, b);
        // A tie never selects an earlier axis: an x-y tie moves on to compare y with z, and any
        // tie with z selects Z.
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
        else if (Math.abs(n.y) > Math.abs(n.z))
        {
            axis = Y;
        }
        else
        {
            axis = Z;
        }
        // Collinear or repeated first vertices give a zero cross product and no plane, so
        // construction fails here.
        if (n.x == 0f && n.y == 0f && n.z == 0f)
        {
            // zero length surface normal
            throw new IllegalArgumentException("zero length surface normal for polygon");
        }
        BBox b1;
        // The box starts from the first two vertices and is grown over the rest.
        b1 = new BBox(p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z);
        int i = 2;
        for (; i != count; i++)
        {
            b1.adjustFor(p[i]);
        }
        double  diag = (b1.maxX-b1.minX)*(b1.maxX-b1.minX) + (b1.maxY-b1.minY)*(b1.maxY-b1.minY) + (b1.maxZ-b1.minZ)*(b1.maxZ-b1.minZ);
        diag = Math.sqrt(diag);
        tolerance = (float)(TOLERANCE/2*diag);
        // A box side thinner than TOLERANCE, as for a polygon lying in an axis plane, is widened
        // by tolerance on each side so the box is not flat.
        if (b1.maxX-b1.minX < TOLERANCE)
        {
            b1.minX -= tolerance;
            b1.maxX += tolerance;
        }
        if (b1.maxY-b1.minY < TOLERANCE)
        {
            b1.minY -= tolerance;
            b1.maxY += tolerance;
        }
        if (b1.maxZ-b1.minZ < TOLERANCE)
        {
            b1.minZ -= tolerance;
            b1.maxZ += tolerance;
        }
        if (nSides >= 3)
        {
            // The two kept axes supply the projected vertex coordinates and their box ranges; for
            // axis Z, u is x and v is y.
            switch (axis)
            {
            case X:
                uCoords = y;
                uMin = b1.minY; uMax = b1.maxY;
                vCoords = z;
                vMin = b1.minZ; vMax = b1.maxZ;
                break;
            case Y:
                uCoords = x;
                uMin = b1.minX; uMax = b1.maxX;
                vCoords = z;
                vMin = b1.minZ; vMax = b1.maxZ;
                break;
            case Z:
                uCoords = x;
                uMin = b1.minX; uMax = b1.maxX;
                vCoords = y;
                vMin = b1.minY; vMax = b1.maxY;
                break;
            default:
                throw new IllegalStateException("rend: bad axis in polygon.\n");
            }
        }
        else
        {
            Matrix3f boundsM = new Matrix3f();// build parametric bounds matrix
            float  s;           // length of ext prod
            switch (axis)
            {
            case X:
                s = n.x;
                boundsM.m00 = (p[0].y - p[2].y)/s;          // compute r-alpha coeffs
                boundsM.m10 = (p[1].y - p[0].y)/s;
                boundsM.m20 = (p[2].y - p[1].y)/s;
                boundsM.m01 = (p[0].z - p[2].z)/s;          // compute beta coeffs
                boundsM.m11 = (p[1].z - p[0].z)/s;
                boundsM.m21 = (p[2].z - p[1].z)/s;
                boundsM.m02 = (p[2].y*boundsM.m01 - p[2].z*boundsM.m00); // st-alpha coeffs
                boundsM.m12 = (p[0].y*boundsM.m11 - p[0].z*boundsM.m10);
                boundsM.m22 = (p[1].y*boundsM.m21 - p[1].z*boundsM.m20);
                break;
            case Y:
                s = n.y;
                boundsM.m00 = (p[2].x - p[0].x)/s;          // compute r-alpha coeffs
                boundsM.m10 = (p[0].x - p[1].x)/s;
                boundsM.m20 = (p[1].x - p[2].x)/s;
                boundsM.m01 = (p[2].z - p[0].z)/s;          // compute beta coeffs
                boundsM.m11 = (p[0].z - p[1].z)/s;
                boundsM.m21 = (p[1].z - p[2].z)/s;
                boundsM.m02 = (p[2].x*boundsM.m01 - p[2].z*boundsM.m00); // st-alpha coeffs
                boundsM.m12 = (p[0].x*boundsM.m11 - p[0].z*boundsM.m10);
                boundsM.m22 = (p[1].x*boundsM.m21 - p[1].z*boundsM.m20);
                break;
            case Z:
                s = n.z;
                boundsM.m00 = (p[0].x - p[2].x)/s;          // compute r-alpha coeffs
                boundsM.m10 = (p[1].x - p[0].x)/s;
                boundsM.m20 = (p[2].x - p[1].x)/s;
                boundsM.m01 = (p[0].y - p[2].y)/s;          // compute beta coeffs
                boundsM.m11 = (p[1].y - p[0].y)/s;
                boundsM.m21 = (p[2].y - p[1].y)/s;
                boundsM.m02 = (p[2].x*boundsM.m01 - p[2].y*boundsM.m00); // st-alpha coeffs
                boundsM.m12 = (p[0].x*boundsM.m11 - p[0].y*boundsM.m10);
                boundsM.m22 = (p[1].x*boundsM.m21 - p[1].y*boundsM.m20);
                break;
            default:
                throw new IllegalStateException("rend: bad axis in polygon.\n");
            }
        }
        // Normalised only after the bounds work, so that n·p + constantTerm is the signed distance
        // from the plane, zero for points on it.
        n.normalize();
        constantTerm = -(n.x*p[0].x + n.y*p[0].y + n.z*p[0].z);

        // Align the texture plane with the plane of the polygon
        txtM.alignZAxis(n.x, n.y, n.z);
        // The box is measured once aligned to the polygon's plane; txtM is then reset to build the
        // actual mapping.
        txtM.translate(x[0], y[0], z[0]);
        BBox b2;
        b2 = b1.getTransformedBBox(txtM);
        txtM.setIdentity();
        // First determine which side of the aligned box is shorter
        if (b2.maxX-b2.minX < b2.maxY-b2.minY)
        {
        // Rescale so that the shorter side is 1 unit long
            txtM.scale((b2.maxX-b2.minX),(b2.maxX-b2.minX),1.0);
        }
        else
        {
            txtM.scale((b2.maxY-b2.minY),(b2.maxY-b2.minY),1.0);
        }
        // Now align the patch with the plane of the polygon and move its corner to the first
        // vertex, so the first vertex maps to the origin of st space
        txtM.alignZAxis(n.x, n.y, n.z);
        txtM.translate(x[0], y[0], z[0]);
        // Inverting makes txtM map object points into st space, which is the direction getST
        // needs.
        txtM.invert();
        setBBox(b1);
    }

    private boolean isPolygonIntersected(Ray eye)
    {
        float  epsilon;    // float error tolerance
        Ray localEye = createObjectSpaceRay(eye);
        // t first holds n·dir; zero means the ray runs parallel to the plane.
        t = n.dot(localEye.dir);
        if (t == 0f) // ray parallel to polygon
        {
            localEye.dispose();
            return false;
        }
        // compute r - alpha ( intersection parameter)
        t = -(n.x*localEye.org.x + n.y*localEye.org.y + n.z*localEye.org.z + constantTerm)/t;
        // hit and miss tolerance
        epsilon = tolerance;
        // Hits closer than the tolerance are dropped too, so a ray leaving this surface does not
        // hit it again at its start.
        if (t < epsilon)               // t is less than eps then ray is behind eye
        {
            localEye.dispose();
            return false;
        }
        int               i;                // loop index for polygon sides
        float  u=0,v=0;           // test uCoord u and v values to compare
        int               hits=0;       // number of times the st ray hit
        //compute the hit point
        switch(axis)
        {
        // Each case rejects early when the projected hit point lies outside the padded bounds,
        // before the crossing test.
        case Z:        //drop the z-axis and keep the x & y
            u = localEye.org.x  +  t * localEye.dir.x;
            if (u < uMin || u > uMax)
            {
                localEye.dispose();
                return false;
            }
            v = localEye.org.y  +  t * localEye.dir.y;
            if (v < vMin || v > vMax)
            {
                localEye.dispose();
                return false;
            }
            break;
        case Y:        //drop the y-axis and keep the x & z
            u = localEye.org.x  +  t * localEye.dir.x;
            if (u < uMin || u > uMax)
            {
                localEye.dispose();
                return false;
            }
            v = localEye.org.z  +  t * localEye.dir.z;
            if (v < vMin || v > vMax)
            {
                localEye.dispose();
                return false;
            }
            break;
        case X:                    	//drop the x-axis and keep the y & z
            u = localEye.org.y  +  t * localEye.dir.y;
            if (u < uMin || u > uMax)
            {
                localEye.dispose();
                return false;
            }
            v = localEye.org.z  +  t * localEye.dir.z;
            if (v < vMin || v > vMax)
            {
                localEye.dispose();
                return false;
            }
            break;
        default:
            throw new IllegalStateException("bad axis in polygon.");
        }
        // test u v for being in the polygon by counting edge crossings
        i = nSides-1;
        // Walks each edge (i, j), where j is the vertex after i, starting with the closing edge
        // (last, first); j = i-- sets j before i decreases.
        for (int j = 0; i > -1; j = i--)
        {
            // Edges that do not straddle the line at height v are skipped; using < on one side and
            // >= on the other counts a vertex exactly on that line once.
            if ((vCoords[i] < v && vCoords[j] < v) ||
                 (vCoords[i] >= v && vCoords[j] >= v))
            {
                continue;
            }
            // Counts crossings by a ray from the point toward smaller u: edges wholly at or above
            // u are ignored, and edges wholly below u always count.
            if (uCoords[i] >= u && uCoords[j] >= u)
            {
                continue;
            }
            if (uCoords[i] < u && uCoords[j] < u)
            {
                hits++;
                continue;
            }
            // For a straddling edge, its u at height v is compared with the point's u; the v
            // values differ here, so the division is defined. For example, edge (0,0)-(2,2) with
            // point (1.5, 1) gives slope 1 and 0-1.5-1*(0-1) = -0.5, a crossing.
            float slope = (uCoords[j] - uCoords[i])/(vCoords[j] - vCoords[i]);
            if ((uCoords[i] - u) - slope * (vCoords[i] - v) < 0)
            {
                hits++;
            }
        }
        localEye.dispose();
        // An odd crossing count means the point is inside.
        if ((hits & 1) == 0)
        {
            return false;
        }
        return true;
    }

    public boolean isShadowing(Ray eye)
    {
        // A ray starting on this polygon never counts it as a blocker.
        if (eye.orgObj == this)
        {
            return false; // not self shadowing
        }
        if (!isPolygonIntersected(eye))
        {
            return false;
        }
        // Only a hit before tMax, the distance to the light, casts a shadow.
        return t < eye.tMax;
    }

    public HitList intersections(Ray eye)
    {
        if (!isPolygonIntersected(eye))
        {
            return null;
        }
        HitList hits = HitList.getInstance();
        // A single hit is listed, with the polygon serving as both normal calculator and texture
        // mapper.
        hits.add(eye, this, t, this, this, this, getShader());
        return hits;
    }

    public boolean isIntersected(Ray eye)
    {
        if (!isPolygonIntersected(eye))
        {
            return false;
        }
        if (t > tolerance)
        {
            eye.setHit(this, t, this, this, this, getShader());
            return true;
        }
        return false;
    }

    /**
     * The normal is the same at every point on the plane.
     */
    public void getN(Hit hitP, Vector3f dest)
    {
        dest.set(n);
    }

    /**
     * Only the first two rows of txtM are used, and every point gets a mapping.
     */
    public boolean getST(Tuple3f p, float[]  st)
    {
        st[0] = txtM.m00*p.x + txtM.m01*p.y + txtM.m02*p.z + txtM.m03;
        st[1] = txtM.m10*p.x + txtM.m11*p.y + txtM.m12*p.z + txtM.m13;
        return true;
    }
}

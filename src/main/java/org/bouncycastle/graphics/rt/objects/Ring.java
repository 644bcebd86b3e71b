/*
 * Represents a flat ring centred on the origin in the xy plane of its own space, scaled by the
 * outer radius passed in. Rays are tested in object space against the canonical ring, which has
 * outer radius 1 and inner radius minor/major. The hit distance is left in the shared field t for
 * the calling method. isShadowing, intersections and isIntersected each build a pooled
 * object-space ray, run the test and dispose the ray on every path. Texture coordinates come from
 * a shared disk mapper.
 */
package org.bouncycastle.graphics.rt.objects;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.DiskMap;

/**
  *  A finite ring: a disk with a hole in the middle. The inner radius is
  *  stored squared.
*/
public class Ring
    extends Bounded
    implements NormalCalculator
{
    static final float  TOL = 0.0001f;
    static final TextureMapper canonicalRingMap = new DiskMap();

    float innerR;
    float innerRSquared;
    float t;
    float tolerance;
    TextureMapper stMapper = canonicalRingMap;
    /**
     * Unit-disk box with a thin z extent of plus or minus TOL, so the flat ring still has volume.
     */
    static BBox canonicalBBox = new BBox(-1, -1, -TOL, 1, 1, TOL);

    public Ring(double major, double minor)
    {
        innerR = (float)(major/major);
        // Stored squared so the hit test compares x*x+y*y without a square root; for example,
        // major 2 and minor 1 give 0.25.
        innerRSquared = (float)(minor/major*(minor/major));
        setBBox(canonicalBBox);
        //Scale canonical object by radius parameters
        Transform m = new Transform();
        // A uniform scale by major turns the unit outer radius into major and the inner radius
        // into minor.
        m.scale((float)major, (float)major, (float)major);
        transform(m);
        tolerance = TOL;
    }

    private boolean isRingIntersected(Ray eye)
    {
        Point3f org = eye.org;
        Vector3f dir = eye.dir;
        // A ray with no z motion never reaches the z = 0 plane, and this check also keeps the
        // division below defined.
        if (dir.z == 0)
            return false; // parallel to xy plane
        //compute parameteric t value
        t = -org.z / dir.z;
        if (t < TOL) // intersection behind origin
            return false;

        float xPt = t*dir.x + org.x;   //x at intersection
        float yPt = t*dir.y + org.y;   //y at intersection

        // miss if x*x+y*y wrong
        float xySquare = xPt*xPt + yPt*yPt;
        // Points beyond radius 1 or inside the hole miss; a point exactly on either edge counts as
        // a hit.
        if (xySquare > 1)
            return false;   // geometric miss

        if (xySquare < innerRSquared)
            return false;
        return true;
    }

    public boolean isShadowing(Ray eye)
    {
         // A ray starting on this ring never counts it as a blocker.
         if (eye.orgObj == this)
            return false;

        Ray localEye = createObjectSpaceRay(eye);

        if (!isRingIntersected(localEye))
        {
            localEye.dispose();
            return false;
        }
        localEye.dispose();
        return t < eye.tMax;
    }

    public HitList intersections(Ray eye)
    {
        Ray localEye = createObjectSpaceRay(eye);

        if (!isRingIntersected(localEye))
        {
            localEye.dispose();
            return null;
        }
        HitList hits = HitList.getInstance();
        hits.add(eye, this, t, this, this, stMapper, getShader());
        localEye.dispose();
        return hits;
    }

    public boolean isIntersected(Ray eye)
    {
        Ray localEye = createObjectSpaceRay(eye);

        if (!isRingIntersected(localEye))
        {
            localEye.dispose();
            return false;
        }
        if (t > tolerance)
        {
            eye.setHit(this, t, this, this, stMapper, getShader());
            localEye.dispose();
            return true;
        }
        localEye.dispose();
        return false;
    }

    public void getN(Hit hitP, Vector3f dest)
    {
        // The normal is +z at every point in object space, whichever side is hit.
        dest.set(0, 0, 1);
    }
}

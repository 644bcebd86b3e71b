/*
 * Represents one spherical metaball of a Blobby, built from a center, radius and strength, either
 * directly or from RML parameters. init stores the squared radius and an axis-aligned bounding
 * box. intersections solves the ray–sphere quadratic and hands the entry and exit distances to the
 * parent Blobby through mergeHits instead of returning them. setParent must therefore be called
 * before any intersection test.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.Partitionable;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class Metaball
    implements Partitionable
{
    Point3f   center;
    BBox     bBox;
    float    radSqu;
    float    s;

    boolean  inside;

    int      inside1, inside2;

    /**
     * Scratch vector reused by every intersections call to hold the ray origin relative to the
     * center; each call overwrites it.
     */
    Vector3f v = new Vector3f();

    /**
     * Roots at or below this distance are ignored, so a ray that starts on the surface does not
     * hit it again at distance zero.
     */
    float    tolerance = 0.0001F;

    Blobby   parent;

    public Metaball(
        Point3f center,
        double  radius,
        double  strength)
    {
        init(center, radius, strength);
    }

    private Metaball()
    {
    }

    public static Metaball getInstance(
        RMLReader reader)
        throws IOException
    {
        Metaball mb = new Metaball();

        ParametersMap parms = reader.parameters();

        // Missing attributes default to a unit ball of strength 1 at the origin.
        mb.init(
            parms.getPoint("center", "0, 0, 0"),
            parms.getFloat("radius", "1"),
            parms.getFloat("strength", "1"));

        // For a non-empty tag, its content is skipped up to the matching end tag, leaving the
        // reader after the element.
        if (reader.token() != RMLReader.EMPTY_TAG)
        {
            reader.skipToEndTag(reader.toString());
        }
        
        return mb;
    }

    private void init(Point3f center, double r, double s)
    {
        this.center = center;
        this.s = (float)s;

        radSqu = (float)(r * r);

        // The box is the cube of side 2r around the center; for example, center (1,2,3) with r 2
        // gives (-1,0,1) to (3,4,5).
        bBox = new BBox(
            (float)(center.x - r),
            (float)(center.y - r),
            (float)(center.z - r),

            (float)(center.x + r),
            (float)(center.y + r),
            (float)(center.z + r));
    }

    public BBox bBox()
    {
        return bBox;
    }

    void setParent(Blobby parent)
    {
        this.parent = parent;
    }

    public boolean isIntersected(Ray ray)
    {
        throw new RuntimeException("not implemented!");
    }

    public HitList intersections(Ray ray)
    {
        v.set(ray.org);
        v.sub(center);

        double vs, b, d, dist;

        // With v the origin relative to the center, the roots are t = (b ± sqrt(d)) / vs. For
        // example, origin (0,0,-5), direction (0,0,1) and a unit ball at the origin give vs 1, b
        // 5, d 1 and roots 4 and 6.
        vs = ray.dir.dot(ray.dir);   // a is vs
        b = -v.dot(ray.dir);
        // Rejects the ray when the sphere center lies behind the ray origin along the direction
        // and the origin is outside the sphere; from inside the ray still meets the wall.
        if (b < 0 && v.dot(v) > radSqu)
        {
            return null;
        }

        d = b * b - vs * (v.dot(v) - radSqu);
        if (d < 0)
        {
            return null;
        }

        d = Math.sqrt(d);
        Blobby.MBHit last = null;

        /*
         * two-point insertion (maybe)
         */

        if ((dist = (b-d) / vs) > tolerance)
        {
            last = Blobby.MBHit.getInstance(this, dist, false, false);
            last.next = Blobby.MBHit.getInstance(this, (b+d) / vs, false, true);
            parent.mergeHits(last);
        }
        /*
         * else check pt 2 only
         */
        else if ((dist = (b+d) / vs) > tolerance)
        {
            last = Blobby.MBHit.getInstance(this, dist, true, true);
            parent.mergeHits(last);
        }

        // Hits reach the caller only through parent.mergeHits.
        return null;
    }

    public boolean isShadowing(Ray ray)
    {
        throw new RuntimeException("not implemented!");
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }
}

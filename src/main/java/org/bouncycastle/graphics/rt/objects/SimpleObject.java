/*
 * Base class for solids that a ray meets at most twice. A subclass's isObjectIntersected sets t1
 * for the entry hit and t2 for the exit hit, along with the normal calculator, texture mapper and
 * shader for each side. The three query methods turn these fields into a shadow answer, a hit list
 * or a single hit. They use the entry hit when it lies past tolerance and fall back to the exit
 * hit, as when the ray starts inside.
 */
package org.bouncycastle.graphics.rt.objects;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.TextureMapper;

public abstract class SimpleObject
    extends Bounded
{
    Vector3f  clip = null;
    Vector3f  v = new Vector3f();// for clipping calculation
    float  tolerance = 0;
    float  t1;          // front side intersection
    float  t2;          // back side intersection
    NormalCalculator  enNorm;
    NormalCalculator  exNorm;
    Shader  enShade;
    Shader  exShade;
    TextureMapper  enMap;
    TextureMapper  exMap;
    BBox  bb;

    /**
     * On true, implementations must have set t1, t2 and the per-side fields for this ray.
     */
    protected abstract boolean isObjectIntersected(Ray eye);

    public boolean isShadowing(Ray eye)
    {
        // A ray from this object's own surface is ignored unless the object is marked
        // self-shadowing.
        if (eye.orgObj == this && !isSelfShadowing())
        {
            return false;
        }
        Ray localEye = createObjectSpaceRay(eye);
        if (!isObjectIntersected(localEye))
        {
            localEye.dispose();
            return false;
        }
        localEye.dispose();
        // If the entry point is not past tolerance, the exit point decides.
        if (t1 > tolerance)
        {
            return t1 < eye.tMax;
        }
        return t2 < eye.tMax;
    }

    public HitList intersections(Ray eye)
    {
        Ray localEye = createObjectSpaceRay(eye);
        if (!isObjectIntersected(localEye))
        {
            localEye.dispose();
            return null;
        }
        HitList hits = null;
        // When the entry lies ahead, both hits are listed; when only the exit does, one is listed;
        // when neither does, null is returned.
        if (t1 > tolerance)
        {
            hits = HitList.getInstance();
            hits.add(eye, this, t1, this, enNorm, enMap, enShade);
            hits.add(eye, this, t2, this, exNorm, exMap, exShade);
        }
        else if (t2 > tolerance)
        {
            hits = HitList.getInstance();
            hits.add(eye, this, t2, this, exNorm, exMap, exShade);
        }
        localEye.dispose();
        return hits;
    }

    public boolean isIntersected(Ray eye)
    {
        Ray localEye = createObjectSpaceRay(eye);
        if (!isObjectIntersected(localEye))
        {
            localEye.dispose();
            return false;
        }
        if (t1 > tolerance)
        {
            eye.setHit(this, t1, this, enNorm, enMap, enShade);
            localEye.dispose();
            return true;
        }
        if (t2 > tolerance)
        {
            eye.setHit(this, t2, this, exNorm, exMap, exShade);
            localEye.dispose();
            return true;
        }
        localEye.dispose();
        return false;
    }

    /**
     * Returns t if the point p1 + t*dist has non-negative x and y and clip·point >= 0, and returns
     * 0 otherwise; clip must be set first. For example, p1 (0,0,0), dist (1,1,0) and t 2 give
     * (2,2,0), which is kept when clip·(2,2,0) >= 0.
     */
    protected float doClip(float t,Point3f p1,Vector3f dist)
    {
		//test if clipping
		//compute the coordinates of the point that we saved
        v.set(p1);
		v.scaleAdd(t, dist);
        if (v.x < 0.0 || v.y < 0.0)
		{
            return 0;		//		rej. w2
        }
		//compute the dot product of the clip plane and v
		if (clip.dot(v) < 0.0)
		{
            return 0;		//		rej. w2
        }
        return t;
    }
}

/*
 * Wraps one renderable in an axis-aligned box so that the child is tested only for rays crossing
 * the box. Each test builds an object-space ray and checks it against the box to get entry and
 * exit parameters. It then narrows the caller's ray to that span for the child's test and restores
 * it afterwards. Transforms and shaders pass on to the child.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class BoundingBox
    extends Bounded
{
    BBox                   bBox = null;
    Renderable             obj;    
    
    public BoundingBox(
        BBox                   bBox,
        Renderable             obj)
    {
        this.bBox = bBox;
        this.obj = obj;

        // Bounded's box moves with every transform, while this one stays in object space for
        // the ray tests.
        setBBox(bBox);
    }

    /**
     * Corners default to the unit cube. Each object read is cast to Renderable, and only the last
     * one is kept as the child.
     */
    public static BoundingBox getInstance(RMLReader r)
        throws IOException
    {
        Renderable  obj = null;
        ParametersMap  pMap = r.parameters();
        Point3f v1 = pMap.getPoint("vertex1", "0, 0, 0");
        Point3f v2 = pMap.getPoint("vertex2", "1, 1, 1");

        BBox bb = new BBox(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z);

        Object  o;
        
        while ((o = r.readObject()) != null)
        {
            obj = (Renderable)o;
        }
        
        return new BoundingBox(bb, obj);
    }

	/**
	 * Moves the bound and the child together so that they stay aligned.
	 */
	public void transform(Matrix4f transform)
    {
        super.transform(transform);

        obj.transform(transform);
    }

    public void setShader(Shader    shader)
    {
        super.setShader(shader);

        obj.setShader(shader);
    }

    /**
     * Scratch space for the box's entry and exit parameters, vals[0] and vals[1], rewritten by
     * each test.
     */
    float []      vals = new float[2];

    public boolean isIntersected(Ray ray)
    {
        Ray r = createObjectSpaceRay(ray);
        boolean             rVal;

        rVal = false;

        if (bBox.isIntersecting(r.org, r.dir, vals))
        {
            // The ray's range is narrowed to the box span, never past its own tMax, only while the
            // child is tested. It is restored afterwards so callers see it unchanged.
            float        t0 = ray.tMin, t1 = ray.tMax;

            ray.tMin = vals[0];
            ray.tMax = Math.min(t1, vals[1]);

            rVal = obj.isIntersected(ray);

            ray.tMin = t0;
            ray.tMax = t1;
        }

        // The object-space ray is released whether or not the box was hit.
        r.dispose();

        return rVal;
    }

    /**
     * Narrows the ray as isIntersected does; the result is null when the box is missed.
     */
    public HitList intersections(Ray ray)
    {
        Ray r = createObjectSpaceRay(ray);
        HitList             rVal;

        rVal = null;

        if (bBox.isIntersecting(r.org, r.dir, vals))
        {
            float        t0 = ray.tMin, t1 = ray.tMax;

            ray.tMin = vals[0];
            ray.tMax = Math.min(t1, vals[1]);

            rVal = obj.intersections(ray);

            ray.tMin = t0;
            ray.tMax = t1;
        }

        r.dispose();

        return rVal;
    }

    public boolean isShadowing(
        Ray ray)
    {
        Ray r = createObjectSpaceRay(ray);
        boolean             rVal;

        rVal = false;

        if (bBox.isIntersecting(r.org, r.dir, vals))
        {
            float        t0 = ray.tMin, t1 = ray.tMax;

            ray.tMin = vals[0];
            ray.tMax = Math.min(t1, vals[1]);

            // A shadow counts only inside the box span and no farther than the ray's own tMax.
            rVal = obj.isShadowing(ray);

            ray.tMin = t0;
            ray.tMax = t1;
        }

        r.dispose();

        return rVal;
    }
}

package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.Illuminated;
import org.bouncycastle.graphics.rt.Light;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.LightIterator;
import org.bouncycastle.graphics.rt.Partitionable;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.ShaderIterator;
import org.bouncycastle.graphics.rt.Traceable;
import org.bouncycastle.graphics.rt.TraceableIterator;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;

/**
 * Holds traceables, lights and shaders in three singly linked lists. Every add prepends, so
 * iteration runs newest first, and each item is transformed by trans at the moment it is added.
 */
public class Aggregate extends Renderable implements Illuminated
{
    /**
     * Each traceable object is held in a
     * list item.
     */
    private class ObjItem
    {
        /**
         * A pointer to the next list item. May be null.
         */
        ObjItem next;
        /**
         * A pointer to the object.
         */
        Traceable obj;
    }

    private class LightItem
    {
        /**
         * A pointer to the next list item. May be null.
         */
        LightItem next;
        /**
         * A pointer to the object.
         */
        Light    obj;
    }

    private class ShaderItem
    {
        /**
         * A pointer to the next list item. May be null.
         */
        ShaderItem next;
        /**
         * A pointer to the object.
         */
        Shader obj;
    }

    /**
     * Free lists of disposed iterators, shared by every Aggregate. getInstance takes from them and
     * dispose puts back, so an iterator must not be used after dispose because a later call may
     * hand the same instance out again.
     */
    private static TraceableIteratorImpl traceItList = null;
    private static LightIteratorImpl     lightItList = null;
    private static ShaderIteratorImpl    shaderItList = null;

    private static class TraceableIteratorImpl implements TraceableIterator
    {
        ObjItem head;
        boolean disposed;
        TraceableIteratorImpl next;

        /**
         * Reuses a pooled iterator if one is free, resetting head and disposed so no state
         * survives from its earlier use.
         */
        static TraceableIteratorImpl getInstance(ObjItem head)
        {
            TraceableIteratorImpl it;

            if (traceItList == null)
            {
                it = new TraceableIteratorImpl();
            }
            else
            {
                it = traceItList;
                traceItList = traceItList.next;
            }

            it.head = head;
            it.disposed = false;

            return it;
        }

        public boolean hasNext()
        {
            return head != null;
        }

        /**
         * Calling next when hasNext is false throws NullPointerException, because head is null.
         */
        public Traceable next()
        {
            ObjItem item = head;

            head = head.next;

            return item.obj;
        }

        /**
         * A second dispose throws rather than pushing the same instance onto the pool twice, which
         * would let two callers share it.
         */
        public void dispose()
        {
            if (disposed)
            {
                throw new IllegalStateException("attempt to dispose of renderable iterator twice");
            }

            disposed = true;

            next = traceItList;
            traceItList = this;
        }
    }

    private static class LightIteratorImpl implements LightIterator
    {
        LightItem head;
        boolean disposed;
        LightIteratorImpl next;

        static LightIteratorImpl getInstance(LightItem head)
        {
            LightIteratorImpl it;

            if (lightItList == null)
            {
                it = new LightIteratorImpl();
            }
            else
            {
                it = lightItList;
                lightItList = lightItList.next;
            }

            it.head = head;
            it.disposed = false;

            return it;
        }

        public boolean hasNext()
        {
            return head != null;
        }

        public Light next()
        {
            LightItem item = head;

            head = head.next;

            return item.obj;
        }

        public void dispose()
        {
            if (disposed)
            {
                throw new IllegalStateException("attempt to dispose of light iterator twice");
            }

            disposed = true;

            next = lightItList;
            lightItList = this;
        }
    }

    private static class ShaderIteratorImpl implements ShaderIterator
    {
        ShaderItem head;
        boolean   disposed;
        ShaderIteratorImpl next;

        static ShaderIteratorImpl getInstance(ShaderItem head)
        {
            ShaderIteratorImpl it;

            if (shaderItList == null)
            {
                it = new ShaderIteratorImpl();
            }
            else
            {
                it = shaderItList;
                shaderItList = shaderItList.next;
            }

            it.head = head;
            it.disposed = false;

            return it;
        }

        public boolean hasNext()
        {
            return head != null;
        }

        public Shader next()
        {
            ShaderItem item = head;

            head = head.next;

            return item.obj;
        }

        public void dispose()
        {
            if (disposed)
            {
                throw new IllegalStateException("attempt to dispose of shader iterator twice");
            }

            disposed = true;

            next = shaderItList;
            shaderItList = this;
        }
    }

    /*
     * Transformation to be used
     */
    Transform trans = new Transform();

    /**
     * A pointer to the header of the linear list
     * of objects.
     */
    private ObjItem head = null;
    /**
     * A pointer to the header of the linear list
     * of lights.
     */
    private LightItem lights = null;
    /**
     * A pointer to the header of the linear list
     * of shaders.
     */
    private ShaderItem shaders = null;
    /**
     * The current number of objects in the linear list.
     */
    private int count = 0;
    /**
     * The bounding box of all the objects in the scene.
     */
    BBox bBox = null;

    /**
     * Objects are applied in stream order. A Transform only affects objects read after it, and a
     * shader only becomes the default for traceables read after it. Objects of any other type are
     * ignored.
     */
    public static Aggregate getInstance(RMLReader rr)
        throws IOException
    {
        Aggregate agg = new Aggregate();

        Object obj;

        while ((obj = rr.readObject()) != null)
        {
            if (obj instanceof Transform)
            {
                agg.trans.transform((Transform)obj);
            }
            else if (obj instanceof Light)
            {
                agg.add((Light)obj);
            }
            else if (obj instanceof Aggregate)
            {
                agg.add((Aggregate)obj);
            }
            else if (obj instanceof Traceable)
            {
                agg.add((Traceable)obj);
            }
            else if (obj instanceof Shader)
            {
                agg.add((Shader)obj);
            }
        }

        return agg;
    }
    /**
     * Adds an light object to the Aggregate scene.
     * @param obj
     *            The light object to be added.
     */
    public void add(Light obj)
    {
        LightItem item = new LightItem();

        obj.transform(trans);

        item.obj = obj;
        item.next = lights;

        lights = item;
    }

    /**
     * Adds a shader object to the Aggregate scene.
     * @param obj
     *            The shader object to be added.
     */
    public void add(Shader obj)
    {
        ShaderItem item = new ShaderItem();

        obj.transform(trans);

        item.obj = obj;
        item.next = shaders;

        shaders = item;
    }

    /**
     * Adds a traceable object to the Aggregate scene.
     * @param obj
     *            The object to be added.
     */
    public void add(Traceable obj)
    {
        if (obj instanceof Aggregate)
        {
            addAggregate((Aggregate)obj);
        }
        else
        {
            ObjItem item = new ObjItem();

            // The shader used is the most recently added one, since the shader list is prepended.
            // Renderables that already have a shader keep it.
            if (trans != null && obj instanceof Renderable)
            {
                Renderable r = (Renderable)obj;

                r.transform(trans);

                if (shaders != null && !r.hasShader())
                {
                    r.setShader(shaders.obj);
                }
            }

            if (obj instanceof Partitionable)
            {
                // The aggregate box starts as null and is only set once a Partitionable is added.
                // It is built as a new BBox, so later adjustFor calls act on the aggregate's own
                // instance.
                if (bBox == null)
                {
                    bBox = new BBox(((Partitionable)obj).bBox());
                }
                else
                {
                    bBox.adjustFor(((Partitionable)obj).bBox());
                }
            }

            item.obj = obj;
            item.next = head;

            head = item;

            // Counts only leaf traceables. A nested aggregate adds its members one by one, not
            // itself.
            count++;
        }
    }

    /**
     * Flattens a nested aggregate. Its members, already transformed by their own aggregate, are
     * transformed again by this trans. Its shaders are added last, so they do not become defaults
     * for its own traceables here. Each iterator is disposed to return it to the pool.
     */
    private void addAggregate(Aggregate agg)
    {
        TraceableIterator ti = agg.traceables();
        while (ti.hasNext())
        {
            add(ti.next());
        }
        ti.dispose();

        LightIterator li = agg.lights();
        while (li.hasNext())
        {
            add(li.next());
        }
        li.dispose();

        ShaderIterator si = agg.shaders();
        while (si.hasNext())
        {
            add(si.next());
        }
        si.dispose();
    }

    /**
     * Returns the number of objects in the
     * Aggregate scene.
     */
    public int objectCount()
    {
        return count;
    }

    /**
     * Returns a reference to the bounding box
     * for all the objects in the scene.
     */
    public BBox bBox()
    {
        return bBox;
    }

    /**
     * Determines whether a ray intersects any objects in
     * the Aggregate scene.
     * @param ray
     *            A ray to intersect with the
     *            objects in the scene.
     * @return Whether any of the objects in the scene were
     *         intersected by the ray.
     */
    public boolean isIntersected(Ray ray)
    {
        ObjItem curr;

        for (curr = head; curr != null; curr = curr.next)
        {
            if (curr.obj.isIntersected(ray))
            {
                // Keeps only the nearest hit across all objects by comparing each new hit with the
                // best so far.
                if (ray.hit.t < ray.theHit.t)
                {
                    ray.setTheHit();
                }
            }
        }

        // Depends on theHit.t starting at Float.MAX_VALUE. A hit already stored on the ray before
        // this call also makes the result true.
        return (ray.theHit.t!=Float.MAX_VALUE);
    }

    public HitList intersections (Ray ray)
    {
        ObjItem curr;
        HitList l, ret = null;

        // Returns null if no object is hit. The first non-null list becomes the result and later
        // lists are merged into it, so that object's list is modified.
        for (curr = head; curr != null; curr = curr.next)
        {
            l = curr.obj.intersections (ray);
            if (l != null)
            {
                if (ret == null)
                {
                    ret = l;
                }
                else
                {
                    ret.merge (l);
                }
            }
        }

        return ret;
    }

    public boolean isShadowing (Ray ray)
    {
        ObjItem curr;

        for (curr = head; curr != null; curr = curr.next)
        {
            // Stops at the first blocker in front of tMax. A shadow test needs any blocker, not
            // the nearest one. Objects that answer for themselves leave ray.hit alone, so its t
            // starts in front of everything; a hit that an object records is still held to tMax.
            ray.hit.t = -Float.MAX_VALUE;
            if (curr.obj.isShadowing(ray))
            {
                if (ray.hit.t < ray.tMax)
                {
                    ray.setTheHit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The visible lights from a given hit point
     * are the lights that are visible unblocked
     * line of site. This function iterators through
     * the light list in the Aggregate scene and
     * determines the visible lights from a hit-point.
     * @param hit
     *            The hit point to view the lights
     *            from.
     * @return A list of all the information about a light
     *         source as viewed from the hit point.
     */
    public LightDataList visibleLights(Hit hit)
    {
        return visibleLights(hit, this);
    }

    /**
     * Takes one entry per light, in list order, from whatever getLightData returns. The source is
     * passed on so a light can test against it rather than against this aggregate.
     */
    public LightDataList visibleLights(Hit hit, Illuminated source)
    {
        LightDataList list = LightDataList.getInstance();
        LightItem curr;

        for (curr = lights; curr != null; curr = curr.next)
        {
            list.add(curr.obj.getLightData(hit, source));
        }

        return list;
    }

    public TraceableIterator traceables()
    {
        return TraceableIteratorImpl.getInstance(head);
    }

    public LightIterator lights()
    {
        return LightIteratorImpl.getInstance(lights);
    }

    public ShaderIterator shaders()
    {
        return ShaderIteratorImpl.getInstance(shaders);
    }
}

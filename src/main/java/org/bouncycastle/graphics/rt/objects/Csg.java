/*
 * Combines two renderable operands into one solid by union, intersection or subtraction, built
 * either from the public constructor or from an RML reader. When reading, processParameters picks
 * the operation and processObject collects the operands, applying the transform and shader read so
 * far, and getInstance then hands them to init, which fixes the bounding box. intersections first
 * rejects rays that miss that box, then merges the operands' hit lists with the HitList operation
 * that matches. isIntersected and isShadowing reduce that merged list to a single answer and
 * dispose of it.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Matrix4f;

import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitIterator;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.Partitionable;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.TraceableIterator;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class Csg
    extends Bounded
{
    /**
     * The union operation yields the volume within either one of two properly topologically-bounded 3D objects.
     */

    public static final int UNION = 1;

    /**
     * The intersection operation yields the volume within both objects.
     * Note that objects that are tangent to each other will result in a null
     * expression since tangent objects have no interior intersection, i.e., intersect
     * over a null volume.
     */

    public static final int INTERSECT = 2;

    /**
     * The difference operation subtracts one object's volume from the other yielding
     * the difference in the two sets. Note that anti-tangent objects will result in
     * a null expression since there is no volume difference between the two objects.
     * Reversing object order reverses the difference.
     */

    public static final int SUBTRACT = 3;

    /**
     * Holds UNION, INTERSECT or SUBTRACT; init throws for any other value.
     */
    int operation;
    /**
     * left is the first operand read and right the second; with SUBTRACT, right is taken away from
     * left.
     */
    Renderable left, right;

    private Csg()
    {
    }

    protected void processParameters(ParametersMap params)
    {
        super.processParameters(params);
        String op = params.getString("operation", "union");

        // Any string other than "intersect" or "subtract" gives UNION, including unknown ones.
        operation = UNION;
        if (op.equals("intersect"))
        {
            operation = INTERSECT;
        }
        else if (op.equals("subtract"))
        {
            operation = SUBTRACT;
        }
    }

    public static Csg getInstance(RMLReader reader)
        throws IOException
    {
        Csg csg = new Csg();
        csg.readObject(reader);
        // Both operands must have been read by now, because init casts each one and asks for its
        // bounding box.
        csg.init(csg.operation, csg.left, csg.right);
        return csg;
    }

    protected void processObject(Object objv)
    {
        if (objv instanceof Transform)
        {
            transform((Transform)objv);
        }
        else if (objv instanceof Shader)
        {
            setShader((Shader)objv);
        }
        else if (objv instanceof Renderable)
        {
            if (objv instanceof Aggregate)
            {
                // An Aggregate supplies only its first traceable as the operand; the rest of its
                // members are dropped.
                TraceableIterator traceables = ((Aggregate)objv).traceables();
                objv = (Renderable)traceables.next();
                traceables.dispose();
            }

            // The first renderable becomes left and each later one replaces right, so a third
            // operand overwrites the second.
            if (left != null)
            {
                right = (Renderable)objv;
                // An operand gets only the shader and objToRay transform read before it; ones read
                // after it reach it through the setShader and transform overrides below.
                right.setShader(getShader());
                right.transform(objToRay);
            }
            else
            {
                left = (Renderable)objv;
                left.setShader(getShader());
                left.transform(objToRay);
            }
        }
        else
        {
            super.processObject(objv);
        }
    }

    public Csg(int operation, Renderable left, Renderable right)
    {
        init(operation, left, right);
    }

    private void init(int operation, Renderable left, Renderable right)
    {
        this.operation = operation;
        this.left = left;
        this.right = right;
        switch (operation)
        {
        case UNION:
            // Operands must implement Partitionable or this cast throws. A union spans both boxes,
            // an intersection only their overlap, and a difference can never reach beyond left.
            bBox = ((Partitionable)left).bBox().add(((Partitionable)right).bBox());
            break;
        case INTERSECT:
            bBox = ((Partitionable)left).bBox().intersects(((Partitionable)right).bBox());
            break;
        case SUBTRACT:
            bBox = ((Partitionable)left).bBox();
            // A later setSelfShadowing call on this Csg forwards to both operands and replaces
            // this setting.
            right.setSelfShadowing(true);
            break;
        default:
            throw new IllegalArgumentException("unknown operation in Csg");
        }
    }

    public void transform(Matrix4f xform)
    {
        // The matrix is forwarded to each operand already read so that they stay aligned with the
        // composite.
        super.transform(xform);
        if (left != null)
        {
            left.transform(xform);
        }
        if (right != null)
        {
            right.transform(xform);
        }
    }

    public void setSelfShadowing(boolean val)
    {
        super.setSelfShadowing(val);
        if (left != null)
        {
            left.setSelfShadowing(val);
        }
        if (right != null)
        {
            right.setSelfShadowing(val);
        }
    }

    /**
     * An operand that already has a shader keeps it; only one without a shader inherits this one.
     * An operand not read yet takes the shader when it is read.
     */
    public void setShader(Shader shader)
    {
        super.setShader(shader);
        if (left != null && left.getShader() == null)
        {
            left.setShader(shader);
        }

        if (right != null && right.getShader() == null)
        {
            right.setShader(shader);
        }
    }

    public HitList intersections(Ray ray)
    {
        // Returns null, meaning no hits, when the ray misses the box, and also when the combined
        // list is empty.
        if (bBox.isMissing(ray.org, ray.dir))
        {
            return null;
        }

        HitIterator itr;
        HitList result = null;

        switch (operation)
        {
        case UNION:
            HitList leftIntersections = left.intersections(ray);
            if (leftIntersections != null)
            {
                // right's list may be null here. If left has no hits, the union is just right's
                // list.
                result = leftIntersections.union(right.intersections(ray));
            }
            else
            {
                result = right.intersections(ray);
            }
            break;
        case INTERSECT:
            leftIntersections = left.intersections(ray);
            if (leftIntersections != null)
            {
                // When left has no hits the intersection is empty, so right is not traced.
                result = leftIntersections.intersect(right.intersections(ray));
            }
            break;
        case SUBTRACT:
            leftIntersections = left.intersections(ray);
            if (leftIntersections != null)
            {
                HitList rightIntersections = right.intersections(ray);
                if (rightIntersections != null)
                {
                    // mark the hits of the subtracted object
                    itr = rightIntersections.iterator();
                    while (itr.hasNext())
                    {
                        Hit h = itr.next();
                        h.subtractedSurface = true;
                    }
                    itr.dispose();
                }
                // subtract is called even when right produced no hits and rightIntersections is
                // null.
                result = leftIntersections.subtract(rightIntersections);
            }
            break;
        default:
            // init rejects unknown operations, so this is reached only if operation is changed
            // after construction.
            throw new IllegalStateException("unknown operation in Csg");
        }

        return result;
    }

    public boolean isIntersected(Ray ray)
    {
        HitList hits = intersections(ray);

        if (hits == null)
        {
            return false;
        }

        // The head hit is copied into the ray before the list is disposed, since the hit is not
        // used after disposal.
        ray.copyHit(hits.head());

        hits.dispose();

        return true;
    }

    public boolean isShadowing(Ray ray)
    {
        HitList hits = intersections(ray);
        if (hits == null)
        {
            return false;
        }

        float t = hits.head().distance();

        hits.dispose();

        // Only a hit nearer than the light counts. With tMax 5, a head at distance 3 shadows and
        // one at 7 does not.
        return t < ray.tMax;
    }
}

/*
 * Same camera model as Camera, without RML parsing, plus motion: an array form of lookAt builds
 * one view transform per keyframe and replaces rTrans with Util.interpolate's result, which
 * generateRay indexes by time_sample. Each keyframe starts from a copy of rTrans[0], so a
 * projection must be set before that call to reach every keyframe. Projection setters called later
 * reset element 0 only. As in Camera, projection setters reset rTrans[0] to identity while lookAt
 * and setTwist premultiply a view onto it.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.util.RandomTable;
import org.bouncycastle.graphics.rt.util.SampleMask;
import org.bouncycastle.graphics.rt.util.Util;

/**
* a camera class with transformation capabilities
*/
public class MovingCamera
{
    Vector3f    up = new Vector3f(0.0F, 1.0F, 0.0F);
    Vector3f    eye = new Vector3f(0.0F, 0.0F, 0.0F);
    Vector3f    ref = new Vector3f(0.0F, 0.0F, -1.0F);
    /**
     * Length 1 until the array lookAt replaces it with the interpolated set.
     */
    Matrix4f[]  rTrans = new Matrix4f[1];
    float       twist = 0.0F;
    float       focalLength = -1.0F;
    float       lensRadius = 0.0F;
    float       lensFocalDistance = 0.0F;
    boolean     orthographic = false;
    float           screenX = 1.0F;
    float           screenY = 1.0F;
    RandomTable     rand = new RandomTable();
    SampleMask      sampleMask = null;
    SampleMask      lensMask = null;
    boolean         jitter = true;
    /**
     * Set true by the array lookAt and false by the single-view lookAt.
     */
    boolean         moving = false;
    float           zNear = 0;
    float           zFar = Float.POSITIVE_INFINITY;

    /**
     * make a camera with an identity transform.
     */
    public MovingCamera()
    {
        rTrans[0] = new Matrix4f(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    }
    
    /**
     * Premultiplies m by translate(eye) * [right, up, backward basis] * twist rotation, built from
     * the current eye, ref, up and twist fields.
     */
    private void calculateViewMatrix(Matrix4f m)
    {
        double theta = twist * Math.PI / 180.0D;
        double theta_sin = Math.sin(theta);
        double theta_cos = Math.cos(theta);
        Matrix4f tm = new Matrix4f((float)theta_cos, (float)(-theta_sin), 0.0F, 0.0F, (float)theta_sin, (float)theta_cos, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        Vector3f v = new Vector3f(eye);
        
        v.sub(ref);
        
        Vector3f            rv = new Vector3f(up);
        
        v.normalize();
        rv.normalize();
        
        double          d = v.dot(rv);
        
        // Rejects an up vector exactly parallel to the view axis; nothing else is checked.
        if (Math.abs(d) == 1.0D)
        {
            throw new IllegalStateException("getViewMatrix: up vector and direction of view are the same.");
        }
        
        double          cosValue = d;
        double          sinValue = (float)Math.sqrt(1.0D - cosValue * cosValue);
        
        // Makes rv the unit component of up perpendicular to v.
        rv.scaleAdd((float)(-d), v, rv);
        rv.scale((float)(1 / sinValue));
        
        Vector3f        cu = new Vector3f();
        
        cu.cross(rv, v);
        
        Matrix4f    cm = new Matrix4f(cu.x, rv.x, v.x, 0.0F, cu.y, rv.y, v.y, 0.0F, cu.z, rv.z, v.z, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        
        tm.mul(cm, tm);
        
        // cm becomes a translation to the eye, applied last.
        cm.set(eye);
        
        tm.mul(cm, tm);
        
        m.mul(tm, m);
    }

    /**
     * Single static view: converts the double-precision inputs to float copies and premultiplies
     * the view onto rTrans[0].
     */
    public void lookAt(Point3d e, Point3d r, Vector3d u)
    {
        moving = false;
        eye = new Vector3f(e);
        ref = new Vector3f(r);
        up = new Vector3f(u);
        calculateViewMatrix(rTrans[0]);
    }

    public void lookAt(Point3d eye[], Point3d ref[], Vector3d up[])
    {
        // Keyframe arrays must match in length; an empty set passes zero transforms to
        // Util.interpolate.
        if (eye.length != ref.length || ref.length != up.length)
        {
            throw new IllegalArgumentException("lookAt: eye, ref, and up arrays of different length.");
        }
        
        moving = true;
        
        Matrix4f[]      transforms = new Matrix4f[eye.length];
        
        for (int i = 0; i != eye.length; i++)
        {
            // The fields hold each keyframe in turn because calculateViewMatrix reads them; after
            // the loop they keep the last keyframe.
            this.eye = new Vector3f(eye[i]);
            this.ref = new Vector3f(ref[i]);
            this.up = new Vector3f(up[i]);
            
            // Copying rTrans[0] keeps the current projection under each keyframe's view.
            transforms[i] = new Matrix4f(rTrans[0]);
            
            calculateViewMatrix(transforms[i]);
        }
        
        // Whenever the result's length isn't 1, generateRay picks rTrans[time_sample], so
        // time_sample must stay within it.
        rTrans = Util.interpolate(Renderer.maxTimeSamples, transforms);
    }
    
    /**
     * Premultiplies a new view, built from the stored fields, onto rTrans[0] only; after the array
     * lookAt, the other time samples keep their transforms.
     */
    public void setTwist(double angle)
    {
        twist = (float)angle;
        calculateViewMatrix(rTrans[0]);
    }
    
    /**
     * fLength 50 and fNumber 2 give lensRadius 12.5; rTrans[0] is reset to identity scaled by
     * 1/fLength, so fLength 0 yields infinite scales.
     */
    public void setDepthOfField(double fNumber, double fLength, double fDistance)
    {
        if (fNumber != 0)
        {
            lensRadius = (float)((fLength / fNumber) / 2);
        }
        else
        {
            lensRadius = 0;
        }
        lensFocalDistance = (float)(fDistance);

        focalLength = (float)fLength;
        
        Matrix4f    transform = rTrans[0];
        
        transform.setIdentity();
        transform.m00 = 1/(float)fLength;
        transform.m11 = 1/(float)fLength;
        orthographic = false;
    }

    public void perspective(double fovY)
    {
        Matrix4f    transform = rTrans[0];

        transform.setIdentity();

        // For fovY 90 the scales are tan(45 degrees) = 1; unlike Camera, no view factor is kept.
        float           angle = (float)(1.0D / Math.tan((Math.PI / 360.0D) * fovY));
        
            transform.m00 =  1/angle;
            transform.m11 = 1/angle;
        
        orthographic = false;
        zNear = 0;
        zFar = Float.POSITIVE_INFINITY;
    }

    /**
     * Rejects equal clipping planes and exactly 0 or 180 degrees, then builds the same scales as
     * the one-argument form and keeps zNear and zFar.
     */
    public void perspective(double fovY, double zNear, double zFar)
    {
        if (zFar - zNear == 0)
        {
            throw new IllegalArgumentException("perspective: near clipping plane same as far one.");
        }
        if (fovY == 0.0D || fovY == 180.0D)
        {
            throw new IllegalArgumentException("perspective: bad field of view passed.");
        }

        Matrix4f    transform = rTrans[0];

        transform.setIdentity();

        float           angle = (float)(1.0D / Math.tan((Math.PI / 360.0D) * fovY));
        
            transform.m00 =  1/angle;
            transform.m11 = 1/angle;

        orthographic = false;
        this.zNear = (float)zNear;
        this.zFar = (float)zFar;
    }

    
    public void ortho(double left, double right, double bottom, double top, double near, double far)
    {
        if (right - left == 0)
        {
            throw new IllegalArgumentException("ortho: left clipping plane same as right one.");
        }
        if (top - bottom == 0)
        {
            throw new IllegalArgumentException("ortho: bottom clipping plane same as top one.");
        }
        if (near - far == 0)
        {
            throw new IllegalArgumentException("ortho: near clipping plane same as far one.");
        }

        Matrix4f    transform = rTrans[0];

        transform.setIdentity();

        // Half-width and half-height become the x and y scales and z is flipped; offsets and
        // near/far are only validated.
        transform.m00 = (float)((right - left) / 2.0D);
        transform.m11 = (float)((top - bottom) / 2.0D);
        transform.m22 = -1;

        orthographic = true;
    }

    
    /**
     * Needed before generateRay when lensRadius is non-zero, since lensMask starts null.
     */
    public void configureLenseMask(int mask, boolean jitter)
    {
        lensMask = SampleMask.getCircularSampleMask(mask);
        this.jitter = jitter;
    }
    
    /**
     *  generateRay generates a ray based on the camera properties 
     *  that will be used for tracing a pixel.
     *
     *  @param index the sample index
     *  @param time_sample the time sample selecting the transform
     *  @param xCoor the x defining the pixel to be ray traced
     *  @param yCoor the y defining the pixel to be ray traced
     */
    public Ray generateRay(int index, int time_sample, float xCoor, float yCoor)
    {
        Ray             ray = Ray.getInstance();
        Matrix4f        transform;
        
        // After the array lookAt, time_sample selects one interpolated transform.
        if (rTrans.length != 1)
        {
            transform = rTrans[time_sample];
        }
        else
        {
            transform = rTrans[0];
        }
        
        if (orthographic)
        {
            // Orthographic: shared direction from the third column, origin from the mapped screen
            // point.
            ray.dir.set(transform.m02, transform.m12, transform.m22);
            
            ray.org.set(xCoor, yCoor, 0.0F);
        
            transform.transform(ray.org);
        }
        else
        {       
            // Perspective: direction through (x, y, -1) in camera space, origin at the transform's
            // translation.
            ray.dir.set(xCoor, yCoor, -1);
        
            transform.transform(ray.dir);
        
            ray.org.set(transform.m03, transform.m13, transform.m23);
        }
        
        ray.dir.normalize();
        
        if (lensRadius != 0)
        {
            if (index >= lensMask.points.length)
            {
                // Wraps sample indices; e.g. index 20 on a 16-point mask uses point 4.
                index %= lensMask.points.length;
            }
            
            float       dx = lensRadius * lensMask.points[index].x;
            float       dy = lensRadius * lensMask.points[index].y;

            if (jitter)
            {
                // Jitter adds lensRadius * magnitude * (1 - 2r) per axis, for a random r from the
                // table.
                dx = (float)(dx + lensRadius * lensMask.magnitude * (1.0 - rand.getRandNum() * 2.0F));
                dy = (float)(dy + lensRadius * lensMask.magnitude * (1.0 - rand.getRandNum() * 2.0F));
            }

            // Shifts the origin across the lens along the transform's x and y columns.
            ray.org.x = ray.org.x + ((dx * transform.m00) + (dy * transform.m01));
            ray.org.y = ray.org.y + ((dx * transform.m10) + (dy * transform.m11));
            ray.org.z = ray.org.z + ((dx * transform.m20) + (dy * transform.m21));

            //
            // calculate new ray direction using the lens focal distance.
            //

            ray.dir.scale(lensFocalDistance);
            
            // With dir scaled to the focal distance, removing the same shift aims the ray at the
            // in-focus point, where rays from all lens positions meet.
            ray.dir.x = ray.dir.x - ((dx * transform.m00) + (dy * transform.m01));
            ray.dir.y = ray.dir.y - ((dx * transform.m10) + (dy * transform.m11));
            ray.dir.z = ray.dir.z - ((dx * transform.m20) + (dy * transform.m21));

            ray.dir.normalize();
        }
        return ray;
    }
}

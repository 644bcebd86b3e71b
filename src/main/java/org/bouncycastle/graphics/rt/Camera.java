/*
 * Builds a pinhole, thin-lens or orthographic camera and turns screen coordinates into rays for
 * tracing. getInstance reads camera settings from RML empty tags and applies them in document
 * order through the public setters. The projection setters (perspective, ortho, depthOfField)
 * reset the shared transform rTrans[0] to identity before filling in scale terms. lookAt and twist
 * premultiply a view transform onto whatever rTrans[0] holds, so a view set before a projection is
 * lost. generateRay reads rTrans together with orthographic, lensRadius, lensFocalDistance and
 * lensMask to build each ray.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.graphics.rt.util.RandomTable;
import org.bouncycastle.graphics.rt.util.SampleMask;

/**
* a camera class with transformation capabilities
*/
public class Camera
{
    Vector3f    up = new Vector3f(0.0F, 1.0F, 0.0F);
    Vector3f    eye = new Vector3f(0.0F, 0.0F, 0.0F);
    Vector3f    ref = new Vector3f(0.0F, 0.0F, -1.0F);
    /**
     * Transforms indexed by time sample in generateRay; this class only ever creates and uses
     * element 0, which starts as the identity.
     */
    Matrix4f[]  rTrans = new Matrix4f[1];
    /**
     * Roll angle about the view axis, in degrees; calculateViewMatrix converts it to radians.
     */
    float       twist = 0.0F;
    float       focalLength = -1.0F;
    /**
     * Radius of the lens aperture; zero, the default, makes generateRay skip lens sampling and
     * emit pinhole rays.
     */
    float       lensRadius = 0.0F;
    float       lensFocalDistance = 0.0F;
    boolean     orthographic = false;
    float           screenX = 1.0F;
    float           screenY = 1.0F;
    RandomTable     rand = new RandomTable();
    SampleMask      sampleMask = null;
    /**
     * Must be set by configureLenseMask before generateRay runs with a non-zero lensRadius,
     * because generateRay reads its points then.
     */
    SampleMask      lensMask = null;
    boolean         jitter = true;
    boolean         moving = false;
    float           zNear = 0;
    float           zFar = Float.POSITIVE_INFINITY;
    String          name = "default";
    /**
     * Cotangent of half the vertical field of view, written only by the perspective setters; 1
     * matches a 90 degree view.
     */
    float           viewFactor = 1;

    public Camera()
    {
        // With the identity, a camera with no settings maps screen point (x, y) to direction (x,
        // y, -1) from the origin.
        rTrans[0] = new Matrix4f(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    }
    
    public static Camera getInstance(RMLReader r)
        throws IOException
    {
        Camera         tempCamera = new Camera();
        int            i;
        
        // Consumes tokens up to the closing Camera tag or end of input; start tags, text and other
        // closing tags are passed over.
        while ((i = r.readNext()) != RMLReader.EOF)
        {
            String  tag = r.toString();
            
            if (i == RMLReader.END_TAG && tag.equals("Camera"))
            {
                break;
            }
            else if (i == RMLReader.EMPTY_TAG)
            {
                ParametersMap    params = r.parameters();
                
                if (tag.equals("LookAt"))
                {
                    // Missing attributes fall back to the default view: eye at the origin looking
                    // down -z with +y up.
                    tempCamera.lookAt(params.getPoint("eye", "0, 0, 0"), params.getPoint("reference", "0, 0, -1"), params.getVector("up", "0, 1, 0"));
                }
                else if (tag.equals("Twist"))
                {
                    tempCamera.twist(params.getFloat("angle", "0"));
                }
                else if (tag.equals("Perspective"))
                {
                    // With zNear present the validating three-argument form runs, so equal
                    // near/far or a field of view of 0 or 180 raise IllegalArgumentException;
                    // otherwise clipping resets to 0 and infinity.
                    if (params.get("zNear") != null)
                    {
                        tempCamera.perspective(params.getFloat("fov", "45"), params.getFloat("zNear", "0"), params.getFloat("zFar", Float.toString(Float.POSITIVE_INFINITY)));
                    }
                    else
                    {
                        tempCamera.perspective(params.getFloat("fov", "45"));
                    }
                }
                else if (tag.equals("Ortho"))
                {
                    tempCamera.ortho(params.getFloat("left", "-1"), params.getFloat("right", "1"), params.getFloat("bottom", "-1"), params.getFloat("top", "1"), params.getFloat("near", "0"), params.getFloat("far", Float.toString(Float.POSITIVE_INFINITY)));
                }
                else if (tag.equals("DepthOfField"))
                {
                    // Defaults of zero give lensRadius 0, so no lens sampling, but they also make
                    // the x and y scale entries 1/0, which is infinite in float.
                    tempCamera.depthOfField(params.getFloat("fStop", "0"), params.getFloat("focalLength", "0"), params.getFloat("focalDistance", "0"));
                }
                else
                {
                    // Any other empty tag aborts parsing with a RuntimeException naming it.
                    throw new RuntimeException("Unknown tag - " + tag + " in Camera");
                }
            }
        }
        
        return tempCamera;
    }
    
    /**
     * name is never assigned in this class, so this returns "default".
     */
    public String getName()
    {
        return name;
    }
    
    float viewFactor()
    {
        return viewFactor;
    }
    
    /**
     * Premultiplies m by translate(eye) * basis * twist, where basis has columns cu, rv, v: the
     * camera's right, up and backward axes. Example: the default eye (0,0,0), ref (0,0,-1), up
     * (0,1,0) gives v = (0,0,1), d = 0, rv = (0,1,0), cu = (1,0,0), so with no twist m is left
     * unchanged.
     */
    protected void calculateViewMatrix(Matrix4f m)
    {
        double theta = twist * Math.PI / 180.0D;
        double theta_sin = Math.sin(theta);
        double theta_cos = Math.cos(theta);
        // Rotation by twist about the z axis, applied first so it rolls the image in camera space.
        Matrix4f tm = new Matrix4f((float)theta_cos, (float)(-theta_sin), 0.0F, 0.0F, (float)theta_sin, (float)theta_cos, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        Vector3f v = new Vector3f(eye);
        
        // v points from the reference point back toward the eye, opposite the view direction.
        v.sub(ref);
        
        Vector3f            rv = new Vector3f(up);
        
        v.normalize();
        rv.normalize();
        
        double          d = v.dot(rv);
        
        // Rejects an up vector parallel to the view axis, where no perpendicular up exists; the
        // test is exact, so nearly parallel vectors pass.
        if (Math.abs(d) == 1.0D)
        {
            throw new IllegalStateException("getViewMatrix: up vector and direction of view are the same.");
        }
        
        double          cosValue = d;
        double          sinValue = (float)Math.sqrt(1.0D - cosValue * cosValue);
        
        // Removes the component of up along v, leaving rv perpendicular to the view direction,
        // and rescales what is left, of length sinValue, to unit length.
        rv.scaleAdd((float)(-d), v, rv);
        rv.scale((float)(1 / sinValue));
        
        Vector3f        cu = new Vector3f();
        
        // Right axis: rv cross v, completing a right-handed basis with rv as up and v as backward.
        cu.cross(rv, v);
        
        Matrix4f    cm = new Matrix4f(cu.x, rv.x, v.x, 0.0F, cu.y, rv.y, v.y, 0.0F, cu.z, rv.z, v.z, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        
        tm.mul(cm, tm);
        
        // cm is reused as a pure translation to eye, applied last.
        cm.set(eye);
        
        tm.mul(cm, tm);
        
        // Premultiplying keeps any scale already in m applied first, in camera space.
        m.mul(tm, m);
    }

    /**
     * Stores eye and ref as copies but keeps the caller's up object, then premultiplies the view
     * onto rTrans[0] as it stands.
     */
    public void lookAt(Point3f e, Point3f r, Vector3f u)
    {
        moving = false;
        eye = new Vector3f(e);
        ref = new Vector3f(r);
        up = u;
        calculateViewMatrix(rTrans[0]);
    }

    /**
     * Premultiplies a freshly built view, from the stored eye, ref, up and this angle, onto
     * rTrans[0] as it currently is.
     */
    public void twist(double angle)
    {
        twist = (float)angle;
        calculateViewMatrix(rTrans[0]);
    }
    
    /**
     * Aperture diameter is fLength / fNumber, halved for the radius; e.g. fLength 50 and fNumber 2
     * give lensRadius 12.5. The transform is reset to identity scaled by 1/fLength in x and y,
     * discarding any view, and fNumber 0 turns lens sampling off.
     */
    public void depthOfField(double fNumber, double fLength, double fDistance)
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

        // (PI/360)*fovY is half the field of view in radians, so angle is its cotangent and the
        // scales are its tangent: fovY 90 gives scales 1, fovY 45 gives angle about 2.414 and
        // scales about 0.414.
        float           angle = (float)(1.0D / Math.tan((Math.PI / 360.0D) * fovY));
        
            transform.m00 =  1/angle;
            transform.m11 = 1/angle;
        
        viewFactor = angle;
        orthographic = false;
        zNear = 0;
        zFar = Float.POSITIVE_INFINITY;
    }

    /**
     * Same transform as the one-argument form, but validated first and keeping the clipping
     * distances; only exact equality of zNear and zFar, or exactly 0 or 180 degrees, is rejected.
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

        viewFactor = angle;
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

        // Only half the box width and height reach the transform; the centre offsets of left/right
        // and bottom/top and the near/far values are checked but not stored.
        transform.m00 = (float)((right - left) / 2.0D);
        transform.m11 = (float)((top - bottom) / 2.0D);
        transform.m22 = -1;
        
        // The perspective setters and depthOfField clear this flag.
        orthographic = true;
    }

    
    /**
     * mask is passed straight to SampleMask.getCircularSampleMask; call this before generateRay
     * whenever lensRadius is non-zero.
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
        
        // With a single transform time_sample is ignored, which is always the case in this class.
        if (rTrans.length != 1)
        {
            transform = rTrans[time_sample];
        }
        else
        {
            transform = rTrans[0];
        }
        
        // Orthographic rays all share the transform's third column as direction and start from the
        // screen point mapped through the transform.
        if (orthographic)
        {
            ray.dir.set(transform.m02, transform.m12, transform.m22);
            
            ray.org.set(xCoor, yCoor, 0.0F);
        
            transform.transform(ray.org);
        }
        else
        {       
            // Perspective rays start at the transform's translation, the eye after lookAt, and
            // point through (x, y) on the plane z = -1 in camera space.
            ray.dir.set(xCoor, yCoor, -1);
        
            transform.transform(ray.dir);
        
            ray.org.set(transform.m03, transform.m13, transform.m23);
        }
        
        ray.dir.normalize();
        
        if (lensRadius != 0)
        {
            // Sample indices past the mask size wrap; e.g. index 20 on a 16-point mask uses point
            // 4.
            if (index >= lensMask.points.length)
            {
                index %= lensMask.points.length;
            }
            
            float       dx = lensRadius * lensMask.points[index].x;
            float       dy = lensRadius * lensMask.points[index].y;

            // Jitter moves the lens point by lensRadius * magnitude times (1 - 2r) per axis, for a
            // random r from the table.
            if (jitter)
            {
                dx = (float)(dx + lensRadius * lensMask.magnitude * (1.0 - rand.getRandNum() * 2.0F));
                dy = (float)(dy + lensRadius * lensMask.magnitude * (1.0 - rand.getRandNum() * 2.0F));
            }

            // The lens offset runs along the transform's first two columns, the camera x and y
            // axes.
            ray.org.x = ray.org.x + ((dx * transform.m00) + (dy * transform.m01));
            ray.org.y = ray.org.y + ((dx * transform.m10) + (dy * transform.m11));
            ray.org.z = ray.org.z + ((dx * transform.m20) + (dy * transform.m21));

            //
            // calculate new ray direction using the lens focal distance.
            //

            ray.dir.scale(lensFocalDistance);
            
            // dir was scaled to reach the in-focus point at lensFocalDistance from the old origin;
            // subtracting the same offset aims the shifted ray at that point, so rays through one
            // pixel meet there.
            ray.dir.x = ray.dir.x - ((dx * transform.m00) + (dy * transform.m01));
            ray.dir.y = ray.dir.y - ((dx * transform.m10) + (dy * transform.m11));
            ray.dir.z = ray.dir.z - ((dx * transform.m20) + (dy * transform.m21));

            ray.dir.normalize();
        }
        return ray;
    }
}

/*
 * Turns a screen point (sx, sy) into a world-space ray, using a single matrix rTrans that combines
 * projection scaling with camera placement. getInstance applies RML tags in document order by
 * calling the setters. perspective, ortho and depthOfField reset rTrans to identity and then set
 * their scale. lookAt multiplies its view transform on the left of rTrans and twist multiplies a
 * roll on the right, so a projection must be set before LookAt. generateRay reads rTrans and, when
 * lensRadius is nonzero, shifts each ray across a lens disc taken from lensMask.
 */
package org.bouncycastle.graphics.rt.viewers;

import java.io.IOException;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Viewer;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.graphics.rt.util.RandomTable;
import org.bouncycastle.graphics.rt.util.SampleMask;

public class Camera 
	extends Viewer
{
	Vector3f up = new Vector3f(0, 1, 0);
	Vector3f eye = new Vector3f(0, 0, 0);
	Vector3f ref = new Vector3f(0, 0, -1);
	/**
	 * Screen-to-world transform read by generateRay: its upper 3x3 maps screen offsets and view
	 * directions, and its last column holds the origin of perspective rays; it starts as identity.
	 */
	Matrix4f rTrans = new Matrix4f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	/**
	 * Roll angle in degrees that calculateViewMatrix applies as a rotation about z before the
	 * look-at rotation.
	 */
	float twist = 0.0f;
	
	float focalLength = -1;
	/**
	 * Radius of the lens disc that rays start from; zero turns the depth-of-field offset in
	 * generateRay off. lensFocalDistance is how far along the ray the in-focus point lies.
	 */
	float lensRadius = 0;
	float lensFocalDistance = 0;
	
	boolean orthographic = false;
	float screenX = 1;
	float screenY = 1;
	
	RandomTable rand = new RandomTable();
	SampleMask sampleMask = null;
	SampleMask lensMask = null;
	boolean jitter = true;
	
	boolean moving = false;
	
	float zNear = 0;
	float zFar = Float.POSITIVE_INFINITY;
	
	/**
	 * Set by perspective to 1/tan(fov/2), e.g. about 2.414 for a fov of 45.
	 */
	float viewFactor = 1;
	
	public Camera()
	{
	}
	
	public static Viewer getInstance(
		RMLReader reader)
		throws IOException
	{
		Camera cam = new Camera();
		
		// The reader refills its parameters on every tag, so the name is taken first.
		cam.name = reader.parameters().getString("name", "default");

		int tag;
		
		// Loops until the matching Camera end tag or EOF, handling only empty tags and applying
		// each in document order, so a projection tag that resets rTrans erases any LookAt or
		// Twist read before it.
		while ((tag = reader.readNext()) != RMLReader.EOF)
		{
			String name = reader.toString();
			
			if (tag == RMLReader.END_TAG && name.equals("Camera"))
			{
				break;
			}
			else if (tag == RMLReader.EMPTY_TAG)
			{
				ParametersMap mps = reader.parameters();
			
				if (name.equals("LookAt"))
				{
					cam.lookAt(
						mps.getPoint("eye", "0, 0, 0"), 
						mps.getPoint("reference", "0, 0, -1"),
						mps.getVector("up", "0, 1, 0"));
				}
				else if (name.equals("Twist"))
				{
					cam.twist(mps.getFloat("angle", "0"));
				}
				else if (name.equals("Perspective"))
				{
					// The three-argument form, which checks its arguments, is used only when zNear
					// is given.
					if (mps.get("zNear") != null)
					{
					cam.perspective(
						mps.getFloat("fov", "45"),
						mps.getFloat("zNear", "0"),
						mps.getFloat("zFar", Float.toString(Float.POSITIVE_INFINITY)));
					}
					else
					{
						cam.perspective(mps.getFloat("fov", "45"));
					}
				}
				else if (name.equals("Ortho"))
				{
					cam.ortho(
						mps.getFloat("left", "-1"),
						mps.getFloat("right", "1"),
						mps.getFloat("bottom", "-1"),
						mps.getFloat("top", "1"),
						mps.getFloat("near", "0"),
						mps.getFloat("far", Float.toString(Float.POSITIVE_INFINITY)));
				}
				else if (name.equals("DepthOfField"))
				{
					cam.depthOfField(
							mps.getFloat("fStop", "0"),
							mps.getFloat("focalLength", "0"),
							mps.getFloat("focalDistance", "0"));
				}
				else
				{
					throw new RuntimeException("Unknown tag - " + name + " in Camera");
				}
			}
		}
		
		return cam;
	}
	
	protected void calculateViewMatrix(Matrix4f result)
	{
		double theta = twist*Math.PI/180;
		double s = Math.sin(theta);
		double c = Math.cos(theta);
		Matrix4f Rz = new Matrix4f(
				(float) c, (float) -s, 0, 0, 
				(float) s, (float) c, 0, 0, 
				0, 0, 1, 0, 
				0, 0, 0, 1);
		// f points from the reference back to the eye, so the camera looks along -f, which matches
		// the -z screen direction used in generateRay.
		Vector3f f = new Vector3f(eye);
		f.sub(ref);
		Vector3f up = new Vector3f(this.up);
		f.normalize();
		up.normalize();
		
		// Gram-Schmidt step: up loses its part along f and is rescaled by 1/sqrt(1 - mag²) to unit
		// length, which is why |mag| of 1 is rejected. With up (0,1,0) and f (0,0,1), mag is 0 and
		// up is unchanged.
		double mag = f.dot(up);

		if (Math.abs(mag) >= 1)
		{
			throw new IllegalStateException("getViewMatrix: up vector and direction of view are the same.");
		}
		
		double sdiv = (float) Math.sqrt(1 - mag * mag);

		up.scaleAdd((float) -mag, f, up);
		up.scale((float) (1 / sdiv));

		Vector3f r = new Vector3f();
		// r = up × f completes a right-handed basis; in the example above r is (1,0,0).
		r.cross(up, f);
		
		// The basis vectors become the columns, so camera x, y and z map to r, up and f.
		Matrix4f translation = new Matrix4f(r.x, up.x, f.x, 0, r.y, up.y, f.y, 0, r.z, up.z, f.z, 0, 0, 0, 0, 1);
		
		// Builds eye translation × basis × roll and multiplies it on the left of result, so any
		// projection scale already in rTrans stays the innermost step.
		Rz.mul(translation, Rz);
		
		translation.set(eye);
		
		Rz.mul(translation, Rz);

		result.mul(Rz, result);
	}

	public void lookAt(
		Point3f eye, 
		Point3f ref, 
		Vector3f up)
	{
		moving = false;
		this.eye = new Vector3f(eye);
		this.ref = new Vector3f(ref);
		this.up = up;
		
		// Because this multiplies onto the current rTrans, a projection method must be called
		// first; calling one afterwards resets rTrans to identity and drops this view.
		calculateViewMatrix(rTrans);
	}
	
	/**
	 * Rolls the picture: the screen point is turned about the view axis before the rest of rTrans
	 * acts, so the roll is the same before or after LookAt, which multiplies on the other side.
	 */
	public void twist(double degrees)
	{
		Matrix4f roll = new Matrix4f();

		roll.rotZ((float)Math.toRadians(degrees));
		rTrans.mul(rTrans, roll);
	}
	
	public void depthOfField(
		double aperture,
		double focalLength,
		double lensDistance)
	{
		// An fStop of 0 turns the lens off; otherwise the radius is half the aperture diameter
		// focalLength/fStop, e.g. 50 and 2 give 12.5.
		if (aperture == 0.0)
		{
			lensRadius = 0.0f;
		}
		else
		{
			lensRadius = (float)(focalLength/aperture/2);
		}

		lensFocalDistance = (float)lensDistance;
		
		this.focalLength = (float)focalLength;
		
		rTrans.setIdentity();
		
		// Screen coordinates are divided by the focal length to form the direction; zNear and zFar
		// keep their previous values.
		rTrans.m00 = 1/((float)focalLength);
		rTrans.m11 = 1/((float)focalLength);
		orthographic = false;
	}
	
	/**
	 * Set a perspective projection without clipping planes
	 * @param angle field of vision
	 */
	public void perspective(
		double angle)
	{
		rTrans.setIdentity();
	
		// angle*(PI/360) is half the field of view in radians, and m00 and m11 become its tangent,
		// so sx = ±1 reaches the edge of the field; for a fov of 90 they are 1.
		float scale = (float) (1 / Math.tan(angle * (Math.PI / 360)));
		rTrans.m00 = 1/scale;
		rTrans.m11 = 1/scale;
		
		viewFactor = scale;
		orthographic = false;
		
		// This form always clears clipping to the range from 0 to infinity.
		zNear = 0;
		zFar = Float.POSITIVE_INFINITY;
	}
	
	/**
	 * Set zNear and zFar on projection
	 * @param angle field of vision
	 * @param near near plane for clipping
	 * @param far far plane for clipping
	 */
	public void perspective(
		double angle,
		double near,
		double far)
	{
		if (far - near == 0.0)
		{
			throw new IllegalArgumentException("perspective: near clipping plane same as far one.");
		}
		
		// These angles give a half-angle whose tangent is 0 or unbounded, which would make the
		// screen scale 0 or infinite.
		if (angle == 0.0 || angle == 180.0)
		{
			throw new IllegalArgumentException("perspective: bad field of view passed.");
		}
		
		rTrans.setIdentity();
	
		float scale = (float) (1 / Math.tan(angle * (Math.PI / 360)));
		rTrans.m00 = 1/scale;
		rTrans.m11 = 1/scale;
		
		viewFactor = scale;
		orthographic = false;
		
		zNear = (float)near;
		zFar = (float)far;
	}
	
	public void ortho(
		double left,
		double right,
		double bottom,
		double top,
		double near,
		double far)
	{
		// Each pair must differ, so that the window and the depth range have nonzero size.
		if (right - left == 0.0)
		{
			throw new IllegalArgumentException("ortho: left clipping plane same as right one.");
		}
		if (top - bottom == 0.0)
		{
			throw new IllegalArgumentException("ortho: bottom clipping plane same as top one.");
		}
		if (near - far == 0.0)
		{
			throw new IllegalArgumentException("ortho: near clipping plane same as far one.");
		}
		
		rTrans.setIdentity();
	
		// Half-width and half-height, so sx = ±1 reaches the edges, moved to the window's centre;
		// m22 = -1 makes the direction column look down -z.
		rTrans.m00 = (float) ((right - left) / 2);
		rTrans.m11 = (float) ((top - bottom) / 2);
		rTrans.m03 = (float) ((right + left) / 2);
		rTrans.m13 = (float) ((top + bottom) / 2);
		rTrans.m22 = -1;
		
		orthographic = true;
		zNear = (float)near;
		zFar = (float)far;
	}
	
	public void configureLenseMask(
		int size, 
		boolean jitter)
	{
		// Must be called before generateRay on a camera whose lensRadius is nonzero, since
		// lensMask starts out null.
		this.lensMask = SampleMask.getCircularSampleMask(size);
		this.jitter = jitter;
	}

	public Ray generateRay(
		int sampleIndex,
		float sampleLevel,
		float sx,
		float sy)
	{
		Ray ray = Ray.getInstance();
		// Orthographic rays all take rTrans's third column as their direction and start at the
		// transformed screen point; perspective rays start at the translation column and aim
		// through the transformed point (sx, sy, -1).
		if (orthographic)
		{
			ray.dir.set(rTrans.m02, rTrans.m12, rTrans.m22);
			ray.org.set(sx, sy, 0);
			
 			rTrans.transform(ray.org);
		}
		else
		{
			ray.dir.set(sx, sy, -1);
			
 			rTrans.transform(ray.dir);
 			
			ray.org.set(rTrans.m03, rTrans.m13, rTrans.m23);
		}
		
		ray.dir.normalize();
		
		if (lensRadius != 0.0f)
		{
			float xOff;
			float yOff;
			
			// An index past the end of the mask falls back to a random point; the clamp keeps it
			// in range if the random number times the length reaches the length.
			if (sampleIndex >= lensMask.points.length)
			{
				sampleIndex = (int)(rand.getRandNum() * lensMask.points.length);
				if (sampleIndex >= lensMask.points.length)
				{
					sampleIndex = lensMask.points.length - 1;
				}
			}
			
			xOff = lensRadius * lensMask.points[sampleIndex].x;
			yOff = lensRadius * lensMask.points[sampleIndex].y;
			
			// Jitter adds up to ±lensRadius·magnitude on each axis.
			if (jitter)
			{
				xOff += lensRadius * lensMask.magnitude * (1.0 - rand.getRandNum() * 2.0f);
				yOff += lensRadius * lensMask.magnitude * (1.0 - rand.getRandNum() * 2.0f);
			}
			
			// The offset is taken along the first two columns of rTrans, which are the screen x
			// and y axes, so the lens disc lies in the image plane.
			ray.org.x += xOff * rTrans.m00 + yOff * rTrans.m01;
			ray.org.y += xOff * rTrans.m10 + yOff * rTrans.m11;
			ray.org.z += xOff * rTrans.m20 + yOff * rTrans.m21;
			
			// Scaling by the focal distance gives the in-focus point relative to the old origin,
			// and subtracting the offset re-aims the ray from the new origin at that same point.
			// For example, dir (0,0,-1), distance 5 and offset (0.1,0) with identity axes give
			// origin (0.1,0,0) and dir (-0.1,0,-5), both reaching (0,0,-5).
			ray.dir.scale(lensFocalDistance);
			ray.dir.x -= xOff * rTrans.m00 + yOff * rTrans.m01;
			ray.dir.y -= xOff * rTrans.m10 + yOff * rTrans.m11;
			ray.dir.z -= xOff * rTrans.m20 + yOff * rTrans.m21;
			ray.dir.normalize();
		}
		
		return ray;
	}
}

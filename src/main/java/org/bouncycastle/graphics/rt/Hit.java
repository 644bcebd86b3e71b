/*
 * Records one ray-surface intersection and lazily derives shading data from it: the object-space
 * hit point, the surface normal turned to face the incoming ray, and texture coordinates. Each
 * cached value has a flag that getInstance clears, so a reused Hit recomputes them. Instances come
 * from a static free list threaded through next; dispose pushes a Hit back and a later getInstance
 * hands it out again. Secondary rays built here start at the hit point one level deeper and carry
 * the accumulated distance t + tTotal.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.util.RandomTable;
import org.bouncycastle.graphics.rt.util.SampleMask;
import org.bouncycastle.graphics.rt.util.Util;

public class Hit
{
	public Renderable obj;
	public float t;
	/**
	 * Distance covered by earlier rays in the chain; continuationRay and the other ray builders
	 * pass t + tTotal on to the next hit.
	 */
	public float tTotal;
	public NormalCalculator normCalc;
	public ColorCalculator colorCalc;
	public TextureMapper stMapper;
	public Shader shader;
	public int timeSlice;
	public Ray i;

	Point3f loc = new Point3f();
	private Point3f objLoc = new Point3f();
	boolean objLocSet = false;
	private float[] st = new float[2];
	boolean stSet = false;
	private Color3f color = new Color3f();
	private Vector3f objN = new Vector3f();
	private Vector3f n = new Vector3f();
	public boolean subtractedSurface = false;
	/**
	 * Dot product of the world normal with the ray direction, kept at or below zero once the
	 * normal is computed.
	 */
	private float nDotI;
	private boolean inside;

	private RandomTable rand = new RandomTable();

	boolean normalSet = false;

	boolean disposed = false;

	Hit next = null;
	private static Hit freeList = null;

	Hit()
	{
	}

	/**
	 * Pops the free list when it is non-empty; loc, i and timeSlice are not reset here and keep
	 * whatever they held before.
	 */
	public static Hit getInstance(Renderable obj, float t, ColorCalculator colorCalc, NormalCalculator normCalc, TextureMapper stMapper, Shader shader)
	{
		Hit h;

		if (freeList != null)
		{
			h = freeList;
			freeList = freeList.next;
		}
		else
		{
			h = new Hit();
		}
		h.t = t;
		h.tTotal = 0;
		h.obj = obj;
		h.colorCalc = colorCalc;
		h.normCalc = normCalc;
		h.stMapper = stMapper;
		h.shader = shader;
		h.stSet = false;
		h.objLocSet = false;
		h.disposed = false;
		h.normalSet = false;
		h.subtractedSurface = false;
		h.next = null;

		return h;
	}

	/**
	 * Pushes this Hit onto the free list; a second dispose before reuse throws, and a reference
	 * kept afterwards sees its fields overwritten by the next getInstance.
	 */
	public void dispose()
	{
		if (disposed)
		{
			throw new IllegalStateException("attempt to free Hit already freed");
		}

		disposed = true;
		next = freeList;
		freeList = this;
	}

	public LightDataList visibleLights(World world)
	{
		return world.visibleLights(this);
	}

	public final int level()
	{
		return i.level;
	}

	public Vector3f N()
	{
		if (!normalSet)
		{
			calculateN();
		}

		return n;
	}

	/**
	 * The object-space normal is normalized in place here; the world normal was derived from it
	 * before that.
	 */
	public Vector3f oN()
	{
		if (!normalSet)
		{
			calculateN();
		}

		objN.normalize();

		return objN;
	}

	private void calculateN()
	{
		if (normalSet)
		{
			return;
		}

		// The object-space normal is mapped to world space, normalized, and reversed for a
		// subtracted surface before the facing test.
		normCalc.getN(this, objN);
		obj.transformNormal(objN, n);
		n.normalize();

		if (subtractedSurface)
		{
			n.scale(-1);
		}

		// A positive dot product means the ray arrived from behind, so the normal is flipped, the
		// hit is marked inside and nDotI stays at or below zero.
		if ((nDotI = n.dot(i.dir)) > 0.0f)
		{
			n.scale(-1);
			nDotI = -nDotI;
			inside = true;
		}
		else
		{
			inside = false;
		}

		normalSet = true;
	}

	/**
	 * Jitters the normal by a random point of a circular sample mask plus a random offset within
	 * the mask's magnitude, both scaled by sd.
	 */
	public void perturbN(float sd)
	{
		Vector3f p = new Vector3f();

		SampleMask sm = SampleMask.getCircularSampleMask(7);
		int ci = (int)(rand.getRandNum() * sm.points.length);
		float x = sm.magnitude * (1 - 2 * rand.getRandNum());
		float y = sm.magnitude * (1 - 2 * rand.getRandNum());
		float xd = sd * (sm.points[ci].x + x);
		float yd = sd * (sm.points[ci].y + y);

		if (!normalSet)
		{
			calculateN();
		}

		Util.generatePerturbationVector(n, xd, yd, p);
		n.add(p);
		n.normalize();

		// Re-orients after perturbing; inside keeps the value calculateN gave it.
		if ((nDotI = n.dot(i.dir)) > 0.0f)
		{
			n.scale(-1);
			nDotI = -nDotI;
		}
	}

	public void perturbN(float xd, float yd)
	{
		Vector3f p = new Vector3f();

		if (!normalSet)
		{
			calculateN();
		}

		Util.generatePerturbationVector(n, xd, yd, p);
		n.add(p);
		n.normalize();

		if ((nDotI = n.dot(i.dir)) > 0.0f)
		{
			n.scale(-1);
			nDotI = -nDotI;
		}
	}

	public void perturbN(Vector3f v)
	{
		if (!normalSet)
		{
			calculateN();
		}

		// v is overwritten: moved to world space, then rescaled to its original length. A zero
		// vector leaves the normal as it is.
		float m = v.dot(v);

		if (m == 0)
		{
			return;
		}

		obj.transformNormal(v, v);
		v.scale((float)Math.sqrt(m / v.dot(v)));
		n.add(v);
		n.normalize();

		if ((nDotI = n.dot(i.dir)) > 0.0f)
		{
			n.scale(-1);
			nDotI = -nDotI;
		}
	}

	public Vector3f I()
	{
		return i.dir;
	}

	public float NDotI()
	{
		if (!normalSet)
		{
			calculateN();
		}

		return nDotI;
	}

	/**
	 * Both coordinates come from one getST call on the object-space point, so whichever of S or T
	 * runs first fills st for the other.
	 */
	public float S()
	{
		if (stSet)
		{
			return st[0];
		}

		stSet = true;
		stMapper.getST(this.oP(), st);

		return st[0];
	}

	public float T()
	{
		if (stSet)
		{
			return st[1];
		}

		stSet = true;
		stMapper.getST(this.oP(), st);

		return st[1];
	}

	/**
	 * Recomputed on every call into one shared Color3f, so a result kept by the caller changes on
	 * the next call.
	 */
	public Color3f color()
	{
		colorCalc.getColor(this, color);

		return color;
	}

	public Point3f oP()
	{
		if (!objLocSet)
		{
			objLocSet = true;
			objLoc.set(loc);
			obj.toObjectSpace(objLoc);
		}

		return objLoc;
	}

	public Point3f P()
	{
		return loc;
	}

	public float distance()
	{
		return t;
	}

	/**
	 * Expects obj to be a Bounded; the screen size is judged at the total distance t + tTotal.
	 */
	public float size()
	{
		Bounded o = (Bounded)obj;

		return shader.world.calculateScreenSize(t + tTotal, o.bBox());
	}

	public Renderable object()
	{
		return obj;
	}

	public boolean isInside()
	{
		if (!normalSet)
		{
			calculateN();
		}

		return inside;
	}

	public Ray continuationRay()
	{
		Ray r = Ray.getInstance();

		r.dir.set(i.dir);
		r.org.set(loc);
		r.level = i.level + 1;
		r.done = false;
		r.theHit.obj = null;
		r.theHit.tTotal = t + tTotal;

		return r;
	}

	public Ray reflectedRay()
	{
		if (!normalSet)
		{
			calculateN();
		}

		Ray r = Ray.getInstance();

		r.org.set(loc);
		// Mirror direction I - 2(N.I)N, using the normal already turned to face the ray.
		r.dir.scaleAdd(-2 * nDotI, n, i.dir);
		r.level = i.level + 1;
		r.done = false;
		r.theHit.obj = null;
		r.theHit.tTotal = t + tTotal;

		return r;
	}

	public Ray refractedRay(float iNot, float ir)
	{
		if (!normalSet)
		{
			calculateN();
		}

		Ray newRay = Ray.getInstance();

		// Snell's law: the tangential part of the new direction is etaRatio times I - (N.I)N.
		// Example: etaRatio 1 and I = -N give a zero tangential part, cosT 1 and a new direction
		// of -N, so the ray goes straight on.
		float etaRatio = iNot / ir;
		newRay.org.set(loc);
		newRay.dir.scaleAdd(-nDotI, n, i.dir);
		newRay.dir.scale(etaRatio);

		float sinTSquared = newRay.dir.dot(newRay.dir);

		// sin squared of 1 or more is total internal reflection: the pooled ray is disposed and
		// null is returned.
		if (sinTSquared < 1.0f)
		{
			float cosT = (float)Math.sqrt(1.0 - sinTSquared);

			newRay.dir.scaleAdd(-cosT, n, newRay.dir);
			newRay.level = i.level + 1;
			newRay.done = false;
			newRay.theHit.obj = null;
			newRay.theHit.tTotal = t + tTotal;
		}
		else
		{
			newRay.dispose();
			newRay = null;
		}

		return newRay;
	}
}

/*
 * Axis-aligned box stored as six float bounds, used to bound scene objects and to test rays
 * against them. Boxes are built by set, which orders each min/max pair, and grown in place by the
 * adjustFor overloads or expand. add, intersects and getTransformedBBox return new boxes and leave
 * this one unchanged. All three ray tests share clipToPlanes, which narrows a parametric interval
 * one axis slab at a time; isIntersecting hands that interval back to the caller, while isMissing
 * and isMissedBy only report whether it became empty.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class BBox
{
	public float minX, minY, minZ, maxX, maxY, maxZ;

	float t1, t2;

	/**
	 * Starts as the unit cube from (0,0,0) to (1,1,1).
	 */
	public BBox()
	{
		set(0, 0, 0, 1, 1, 1);
	}

	public BBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ)
	{
		set(minX, minY, minZ, maxX, maxY, maxZ);
	}

	public BBox(BBox bBox)
	{
		this.set(bBox);
	}

	public BBox add(BBox b)
	{
		BBox r = new BBox(this);
		r.adjustFor(b);
		return r;
	}

	/**
	 * Returns the overlap as a new box, or null when it is empty on any axis; boxes that only
	 * touch give a box of zero thickness on that axis rather than null.
	 */
	public BBox intersects(BBox b)
	{
		BBox r = new BBox(this);

		if (b.minX > r.minX) r.minX = b.minX;
		if (b.maxX < r.maxX) r.maxX = b.maxX;
		if (b.minY > r.minY) r.minY = b.minY;
		if (b.maxY < r.maxY) r.maxY = b.maxY;
		if (b.minZ > r.minZ) r.minZ = b.minZ;
		if (b.maxZ < r.maxZ) r.maxZ = b.maxZ;
		if ((r.maxX < r.minX) || (r.maxY < r.minY) || (r.maxZ < r.minZ))
		{
			return null;
		}

		return r;
	}

	public void set(BBox b)
	{
		this.minX = b.minX;
		this.minY = b.minY;
		this.minZ = b.minZ;
		this.maxX = b.maxX;
		this.maxY = b.maxY;
		this.maxZ = b.maxZ;
	}

	/**
	 * Each axis pair is swapped when given in reverse, so min <= max holds afterwards; set(2,0,0,
	 * 1,1,1) stores x from 1 to 2.
	 */
	public void set(float minX, float minY, float minZ,
		float maxX, float maxY, float maxZ)
	{
		if (minX < maxX)
		{
			this.minX = minX;
			this.maxX = maxX;
		}
		else
		{
			this.minX = maxX;
			this.maxX = minX;
		}
		if (minY < maxY)
		{
			this.minY = minY;
			this.maxY = maxY;
		}
		else
		{
			this.minY = maxY;
			this.maxY = minY;
		}
		if (minZ < maxZ)
		{
			this.minZ = minZ;
			this.maxZ = maxZ;
		}
		else
		{
			this.minZ = maxZ;
			this.maxZ = minZ;
		}
	}

	/**
	 * Grows the box just enough to include the point; else-if is enough because, while min <= max,
	 * a coordinate cannot lie both below min and above max.
	 */
	public void adjustFor(float nx, float ny, float nz)
	{
		if (nx < minX)
		{
			minX = nx;
		}
		else if (nx > maxX)
		{
			maxX = nx;
		}

		if (ny < minY)
		{
			minY = ny;
		}
		else if (ny > maxY)
		{
			maxY = ny;
		}
		if (nz < minZ)
		{
			minZ = nz;
		}
		else if (nz > maxZ)
		{
			maxZ = nz;
		}
	}

	public void adjustFor(Point3f p)
	{
		if (p.x < minX)
		{
			minX = p.x;
		}
		else if (p.x > maxX)
		{
			maxX = p.x;
		}

		if (p.y < minY)
		{
			minY = p.y;
		}
		else if (p.y > maxY)
		{
			maxY = p.y;
		}

		if (p.z < minZ)
		{
			minZ = p.z;
		}
		else if (p.z > maxZ)
		{
			maxZ = p.z;
		}
	}

	public void expand(double p)
	{
		minX -= p;
		minY -= p;
		minZ -= p;
		maxX += p;
		maxY += p;
		maxZ += p;
	}

	/**
	 * Transforms all eight corners and returns the axis-aligned box around them, which can be
	 * larger than the turned box itself; the first corner seeds the result so no starting bounds
	 * are needed.
	 */
	public BBox getTransformedBBox(Matrix4f m)
	{
		Point3f t = new Point3f(minX, minY, minZ);

		m.transform(t);

		BBox b = new BBox(t.x, t.y, t.z, t.x, t.y, t.z);
		t.set(maxX, maxY, maxZ);
		m.transform(t);
		b.adjustFor(t);
		t.set(minX, maxY, maxZ);
		m.transform(t);
		b.adjustFor(t);
		t.set(maxX, minY, maxZ);
		m.transform(t);
		b.adjustFor(t);
		t.set(maxX, maxY, minZ);
		m.transform(t);
		b.adjustFor(t);
		t.set(minX, minY, maxZ);
		m.transform(t);
		b.adjustFor(t);
		t.set(minX, maxY, minZ);
		m.transform(t);
		b.adjustFor(t);
		t.set(maxX, minY, minZ);
		m.transform(t);
		b.adjustFor(t);

		return b;
	}

	public void adjustFor(BBox b)
	{
		if (b.minX < minX)
		{
			minX = b.minX;
		}
		if (b.maxX > maxX)
		{
			maxX = b.maxX;
		}
		if (b.minY < minY)
		{
			minY = b.minY;
		}
		if (b.maxY > maxY)
		{
			maxY = b.maxY;
		}
		if (b.minZ < minZ)
		{
			minZ = b.minZ;
		}
		if (b.maxZ > maxZ)
		{
			maxZ = b.maxZ;
		}
	}

	/**
	 * Slab test for one axis. For positive dir, t1 becomes the exit parameter at max and t2 the
	 * entry at min, swapped for negative dir; the early returns reject a ray that starts beyond
	 * the slab and heads away. The interval t[0]..t[1] is then cut to its overlap with
	 * entry..exit, and false means it became empty. Example: slab 0..1, org -1, dir 2 gives entry
	 * 0.5 and exit 1, so [0, MAX] becomes [0.5, 1]. A ray parallel to the slab passes only if its
	 * origin lies inside.
	 */
	private final boolean clipToPlanes(float org, float dir,
		float min, float max, float[] t)
	{
		float t1, t2;

		if (dir != 0.0f)
		{
			if (dir < 0)
			{
				t1 = min - org;
				if (t1 > 0.0f)
					return false;
				t2 = max - org;
			}
			else
			{
				t1 = max - org;
				if (t1 < 0.0f)
					return false;
				t2 = min - org;
			}

			if ((t1 /= dir) < t[0])
				return false;
			if ((t2 /= dir) > t[1])
				return false;
			if (t1 < t[1])
				t[1] = t1;
			if (t2 > t[0])
				t[0] = t2;
		}
		else if ((org < min)
			|| (org > max))
			return false;
		return true;
	}

	/**
	 * On true, t holds the entry and exit distances along rDir, with t[0] staying 0 when the
	 * origin is inside; t needs at least two elements.
	 */
	public boolean isIntersecting(Point3f rOrg, Vector3f rDir, float[] t)
	{
		t[0] = 0.0f;
		t[1] = Float.MAX_VALUE;
		if (clipToPlanes(rOrg.x, rDir.x, minX, maxX, t) &&
			clipToPlanes(rOrg.y, rDir.y, minY, maxY, t) &&
			clipToPlanes(rOrg.z, rDir.z, minZ, maxZ, t))
			return true;
		else
			return false;
	}

	public boolean contains(Point3f p)
	{
		if ((p.x < minX) || (p.x > maxX))
		{
			return false;
		}
		if ((p.y < minY) || (p.y > maxY))
		{
			return false;
		}
		if ((p.z < minZ) || (p.z > maxZ))
		{
			return false;
		}

		return true;
	}

	public boolean isMissing(Point3f rOrg, Vector3f rDir)
	{
		float[] t = new float[2];
		t[0] = 0.0f;
		t[1] = Float.MAX_VALUE;
		if (clipToPlanes(rOrg.x, rDir.x, minX, maxX, t) &&
			clipToPlanes(rOrg.y, rDir.y, minY, maxY, t) &&
			clipToPlanes(rOrg.z, rDir.z, minZ, maxZ, t))
			return false;
		else
			return true;
	}

	/**
	 * The ray's current hit distance is the far limit, so a box lying wholly beyond an already
	 * found hit counts as missed.
	 */
	public boolean isMissedBy(Ray ray)
	{
		float[] t = new float[2];
		t[0] = 0.0f;
		t[1] = ray.theHit.t;

		if (clipToPlanes(ray.org.x, ray.dir.x, minX, maxX, t) &&
			clipToPlanes(ray.org.y, ray.dir.y, minY, maxY, t) &&
			clipToPlanes(ray.org.z, ray.dir.z, minZ, maxZ, t))
			return false;
		else
			return true;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append('[');

		s.append(this.minX);
		s.append(", ");
		s.append(this.minY);
		s.append(", ");
		s.append(this.minZ);
		s.append(", ");
		s.append(this.maxX);
		s.append(", ");
		s.append(this.maxY);
		s.append(", ");
		s.append(this.maxZ);
		s.append(']');

		return s.toString();
	}
}

/*
 * Base for renderables that carry an axis-aligned bounding box and can be tested against rays;
 * transforming one also replaces its box with the box around the transformed corners.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Matrix4f;

public abstract class Bounded
	extends Renderable
	implements Partitionable
{
	protected BBox bBox = new BBox();

	protected void setBBox(BBox bBox)
	{
		this.bBox.set(bBox);
	}

	protected void setBBox(float minX, float minY, float minZ,
		float maxX, float maxY, float maxZ)
	{
		bBox.set(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Returns the field itself, so changes made by the caller alter this object's box.
	 */
	public BBox bBox()
	{
		return bBox;
	}

	public void transform(Matrix4f m)
	{
		super.transform(m);
		bBox = bBox.getTransformedBBox(m);
	}

	public abstract boolean isIntersected(Ray ray);
	public abstract boolean isShadowing(Ray ray);
}

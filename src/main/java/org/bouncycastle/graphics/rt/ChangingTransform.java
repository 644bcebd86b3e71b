/*
 * Holds a sequence of transform matrices read from RML, handed out as an array by toMatrix4fArray.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;
import java.util.ArrayList;

import javax.vecmath.Matrix4f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class ChangingTransform
{
	Matrix4f[] choices;

	public ChangingTransform(Matrix4f[] choices)
	{
		this.choices = choices;
	}

	/**
	 * Reads objects until readObject returns null; any object that is not a Transform aborts with
	 * an IOException.
	 */
	public static ChangingTransform getInstance(RMLReader r)
		throws IOException
	{
		ArrayList al = new ArrayList();

		Object o;

		while ((o = r.readObject()) != null)
		{
			if (o instanceof Transform)
			{
				al.add(o);
			}
			else
			{
				throw new IOException("unknown object in ChangingTransform");
			}
		}

		return new ChangingTransform((Matrix4f[])al.toArray(new Matrix4f[al.size()]));
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public Matrix4f[] toMatrix4fArray()
	{
		return choices;
	}
}

/*
 * Maps a parameter in [0,1] to a color along a Catmull-Rom spline through at least four colors.
 * init precomputes one coefficient matrix per segment, the basis times the four control colors, so
 * colorAt only has to pick a segment and evaluate a cubic. Colors come either from an array or
 * from the text of an RML ColorMap element.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class ColorMap
{
	// Catmull-Rom spline basis matrix
	private static Matrix4f basis = new Matrix4f(
		-0.5f, 1.5f, -1.5f, 0.5f,
		1.0f, -2.5f, 2.0f, -0.5f,
		-0.5f, 0.0f, 0.5f, 0.0f,
		0.0f, 1.0f, 0.0f, 0.0f);

	/**
	 * One matrix per segment, colors.length - 1 in all; rows hold the v cubed, v squared, v and
	 * constant coefficients and the first three columns the red, green and blue channels.
	 */
	Matrix4f[] steps;

	public ColorMap(Color3f[] colors)
	{
		init(colors);
	}

	/**
	 * Reads a ColorMap element's text, as RMLReader does for every element.
	 */
	public static ColorMap getInstance(RMLReader r)
		throws IOException
	{
		return new ColorMap(r);
	}

	/**
	 * Reads tokens until the ColorMap end tag or end of input; every other token's text is split
	 * on commas, spaces and tabs into r g b triples, and a later token's colors replace earlier
	 * ones. A count not divisible by three is an IOException, and fewer than four colors fail in
	 * init.
	 */
	public ColorMap(RMLReader r)
		throws IOException
	{
		int token;
		String tag;
		Color3f[] colors = null;

		while ((token = r.readNext()) != RMLReader.EOF)
		{
			tag = r.toString();
			if ((token == RMLReader.END_TAG)
				&& tag.equals("ColorMap"))
			{
				break;
			}
			else
			{
				StringTokenizer s = new StringTokenizer(r.toString(), ", \t");

				if ((s.countTokens() % 3) != 0)
				{
					throw new IOException("badly formatted ColorMap tag");
				}

				colors = new Color3f[s.countTokens() / 3];

				for (int i = 0; i != colors.length; i++)
				{
					Color3f c = new Color3f();

					c.x = Float.parseFloat(s.nextToken());
					c.y = Float.parseFloat(s.nextToken());
					c.z = Float.parseFloat(s.nextToken());

					colors[i] = c;
				}
			}
		}

		this.init(colors);
	}

	/**
	 * Segment k runs from colors[k] to colors[k+1]; the two end segments repeat the first or last
	 * color as the missing outer control point, so the curve starts exactly at colors[0] and ends
	 * exactly at the last color.
	 */
	private void init(Color3f[] colors)
	{
		if ((colors == null)
			|| (colors.length < 4))
		{
			throw new IllegalArgumentException("at least 4 colors are required");
		}

		this.steps = new Matrix4f[colors.length - 1];

		Matrix4f m, r;

		// first color. Note p[0] = p[1]
		m = new Matrix4f();
		m.setRow(0, colors[0].x, colors[0].y, colors[0].z, 1);
		m.setRow(1, colors[0].x, colors[0].y, colors[0].z, 1);
		m.setRow(2, colors[1].x, colors[1].y, colors[1].z, 1);
		m.setRow(3, colors[2].x, colors[2].y, colors[2].z, 1);

		r = this.steps[0] = new Matrix4f();
		r.mul(basis, m);

		// all the in-between colors. (p[i-1], p[i], p[i+1], p[i+2])
		for (int i = 0; i != colors.length - 3; i++)
		{
			m = new Matrix4f();
			m.setRow(0, colors[i].x, colors[i].y, colors[i].z, 1);
			m.setRow(1, colors[i + 1].x, colors[i + 1].y, colors[i + 1].z, 1);
			m.setRow(2, colors[i + 2].x, colors[i + 2].y, colors[i + 2].z, 1);
			m.setRow(3, colors[i + 3].x, colors[i + 3].y, colors[i + 3].z, 1);

			r = this.steps[i + 1] = new Matrix4f();
			r.mul(basis, m);
		}

		// last color. Note p[n+2] = p[n+1]
		int i = colors.length - 3;
		m = new Matrix4f();
		m.setRow(0, colors[i].x, colors[i].y, colors[i].z, 1);
		m.setRow(1, colors[i + 1].x, colors[i + 1].y, colors[i + 1].z, 1);
		m.setRow(2, colors[i + 2].x, colors[i + 2].y, colors[i + 2].z, 1);
		m.setRow(3, colors[i + 2].x, colors[i + 2].y, colors[i + 2].z, 1);

		r = this.steps[i + 1] = new Matrix4f();
		r.mul(basis, m);
	}

	public Color3f colorAt(double u)
	{
		int step;
		float v;

		// figure out our step number and the value to pass to the matrix
		if (u >= 1.0)
		{
			v = 1.0f;
			step = steps.length - 1;
		}
		else if (u <= 0.0)
		{
			v = 0.0f;
			step = 0;
		}
		else
		{
			// Example: five colors give four segments, and u = 0.6 selects step 2 with v = (0.6 -
			// 0.5) * 4 = 0.4.
			step = (int)(u * steps.length);
			v = (float)((u - (float)step / steps.length) * steps.length);
		}

		float v2 = v * v;
		float v3 = v * v2;
		Matrix4f m = steps[step];

		return new Color3f(m.m00 * v3 + m.m10 * v2 + m.m20 * v + m.m30,
			m.m01 * v3 + m.m11 * v2 + m.m21 * v + m.m31,
			m.m02 * v3 + m.m12 * v2 + m.m22 * v + m.m32);
	}
}

/*
 * Solid background that fills a pixel with a fixed RGB color, which is read along with a name from
 * an RML element or set directly.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;

import javax.vecmath.Color3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class Background
{
	float r, g, b;
	Shader shader;
	String name = "default";

	/**
	 * Reads the name and color attributes, defaulting to "default" and black, then consumes the
	 * element's content up to its end tag unless the element was an empty tag.
	 */
	public static Background getInstance(RMLReader r)
		throws IOException
	{
		Background b = new Background();

		b.name = r.parameters().getString("name", "default");
		b.setColor(r.parameters().getColor("color", "0, 0, 0"));

		if (r.token() != RMLReader.EMPTY_TAG)
		{
			r.skipToEndTag(r.toString());
		}

		return b;
	}

	public String getName()
	{
		return name;
	}

	public void setColor(Color3f c)
	{
		this.r = c.x;
		this.g = c.y;
		this.b = c.z;
	}

	public void setColor(double r, double g, double b)
	{
		this.r = (float)r;
		this.g = (float)g;
		this.b = (float)b;
	}

	public void setShader(Shader s)
	{
		shader = s;
	}

	public void shade(Ray r, Pixel p)
	{
		if (shader != null)
		{
			throw new RuntimeException("Ooops!");
		}

		p.set(this.r, this.g, this.b);
	}
}

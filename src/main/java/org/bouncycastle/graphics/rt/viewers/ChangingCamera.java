/*
 * Groups several Camera objects that a subclass picks between or blends for each sample, based on
 * the sampleLevel passed to generateRay. getInstance reads the nested cameras from RML, and
 * configureLenseMask is forwarded to every choice so that each can take lens samples.
 */
package org.bouncycastle.graphics.rt.viewers;

import java.io.IOException;
import java.util.ArrayList;

import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Viewer;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public abstract class ChangingCamera
	extends Viewer
{
	protected Camera[] choices;
	protected float viewFactor;
	
	/**
	 * choices must hold at least one camera, and viewFactor becomes the largest of their view
	 * factors.
	 */
	public ChangingCamera(Camera[] choices)
	{
		this.choices = choices;
		this.viewFactor = choices[0].viewFactor();
		for (int i = 0; i != choices.length; i++)
		{
			if (choices[i].viewFactor() > viewFactor)
			{
				viewFactor = choices[i].viewFactor();
			}
		}
	}

	public static Viewer getInstance(
		RMLReader reader)
		throws IOException
	{
		ArrayList cameras = new ArrayList();
		// The reader refills its parameters on every tag, so the name is taken first.
		String name = reader.parameters().getString("name", "default");
		
		Object o;
		
		// Reads nested objects until readObject returns null; anything other than a Camera ends
		// parsing with an IOException. The result is always a LinearChangingCamera.
		while ((o = reader.readObject()) != null)
		{
			if (o instanceof Camera)
			{
				cameras.add(o);
			}
			else
			{
				throw new IOException("unknown object in ChangingCamera");
			}
		}

		ChangingCamera camera = new LinearChangingCamera((Camera[])cameras.toArray(new Camera[cameras.size()]));

		camera.name = name;

		return camera;
	}
	
	public void configureLenseMask(
		int size, 
		boolean jitter)
	{
		for (int i = 0; i != choices.length; i++)
		{
			choices[i].configureLenseMask(size, jitter);
		}
	}

	public abstract Ray generateRay(
		int sampleIndex,
		float sampleLevel,
		float sx,
		float sy);
}

/*
 * Blends neighbouring cameras in choices linearly, treating sampleLevel from 0 to 1 as a position
 * along the list; it needs at least two cameras.
 */
package org.bouncycastle.graphics.rt.viewers;

import org.bouncycastle.graphics.rt.Ray;

public class LinearChangingCamera
	extends ChangingCamera
{
	public LinearChangingCamera(Camera[] choices)
	{
		super(choices);
	}
	
	public Ray generateRay(
		int sampleIndex,
		float sampleLevel,
		float sx,
		float sy)
	{
		// With three cameras, a level of 0.75 gives 1.5, so index 1 and factor 0.5, halfway
		// between cameras 1 and 2. A level of 1.0 gives index 2, which has no successor, so it is
		// pulled back to 1 with factor 1, which yields camera 2's ray.
		int index = (int)(sampleLevel*(choices.length - 1));
		if (index == choices.length - 1)
		{
			index = choices.length - 2;
		}
		Camera current = choices[index];
		Camera nextLevel = choices[index + 1];
		Ray currentRay;
		Ray nextLevelRay;
		Ray result = Ray.getInstance();
		
		Ray.getInstance();
		Ray.getInstance();
		
		// Both cameras get the same sample index and screen point, so their rays correspond.
		currentRay = current.generateRay(sampleIndex, sampleLevel, sx, sy);
		nextLevelRay = nextLevel.generateRay(sampleIndex, sampleLevel, sx, sy);
		float factor = (sampleLevel * (choices.length - 1)) - index;
		
		result.org.set(
				currentRay.org.x + (nextLevelRay.org.x - currentRay.org.x)*factor,
				currentRay.org.y + (nextLevelRay.org.y - currentRay.org.y)*factor,
				currentRay.org.z + (nextLevelRay.org.z - currentRay.org.z)*factor);
		result.dir.set(
				currentRay.dir.x + (nextLevelRay.dir.x - currentRay.dir.x)*factor,
				currentRay.dir.y + (nextLevelRay.dir.y - currentRay.dir.y)*factor,
				currentRay.dir.z + (nextLevelRay.dir.z - currentRay.dir.z)*factor);
		
		// A blend of two unit directions can be shorter than unit length, so it is renormalized.
		// The two intermediate rays are disposed, and only result goes back to the caller.
		result.dir.normalize();
		
		currentRay.dispose();
		nextLevelRay.dispose();
		
		return result;
	}
}

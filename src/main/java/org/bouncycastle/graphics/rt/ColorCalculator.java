/*
 * Callback that writes the surface color at a hit into the Color3f supplied.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Color3f;

public interface ColorCalculator
{
	public void getColor(Hit h, Color3f c);
}

package org.bouncycastle.graphics.rt;

import javax.vecmath.Vector3f;

/**
 * Interface for calculating a normal at a point on a surface 
 */
public interface NormalCalculator
{
  /**
   * Calculates the surface normal vector at a hit point.
   * 
   * @param hit  The Hit instance.
   * @param n    receives the normal vector of the parameterised object.
   */
  public void getN(Hit hit, Vector3f n);
}

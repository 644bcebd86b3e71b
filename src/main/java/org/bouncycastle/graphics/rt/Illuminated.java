package org.bouncycastle.graphics.rt;

/**
 * An object that can be influenced by lights
 */
public interface Illuminated extends Traceable
{
  /**
   * Lights reaching the hit, as a list from the LightDataList pool.
   */
  public LightDataList visibleLights(Hit theHit);
}

/*
 * Interface for lights that can cast shadows, be limited to chosen renderables, report per-hit
 * data and be transformed.
 */
package org.bouncycastle.graphics.rt;

/**
 * Interface for lights
 */
public interface Light
{
  public void setShadows(boolean shadows);
  public void addAffected(Renderable obj);
  public LightData getLightData(Hit theHit, Illuminated obj);
  public void transform(Transform t);  
}

package org.bouncycastle.graphics.rt;

/**
 * An object that can be partitioned into child divisions
 */
public interface Partitionable extends Traceable
{
  /**
   * Bounds used when dividing objects into child divisions.
   */
  public BBox bBox();
}

/*
 * Iterates lights; callers release it with dispose when done.
 */
package org.bouncycastle.graphics.rt;

public interface LightIterator
{
  public boolean hasNext();
  
  public Light next();
  
  public void dispose();
}

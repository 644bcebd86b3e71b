/*
 * Iterates renderables; callers release it with dispose when done.
 */
package org.bouncycastle.graphics.rt;

public interface RenderableIterator
{
  public boolean hasNext();
  
  public Renderable next();
  
  public void dispose();
  
}

/*
 * Walks a sequence of shaders with hasNext and next, plus dispose.
 */
package org.bouncycastle.graphics.rt;

/**
 * Iterator for shaders
 */
public interface ShaderIterator
{
      public boolean hasNext();
      public Shader next();
      public void dispose();
}

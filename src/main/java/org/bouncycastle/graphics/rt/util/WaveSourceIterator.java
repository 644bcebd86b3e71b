/*
 * Iterates wave sources; dispose ends use so the implementation can recycle it.
 */
package org.bouncycastle.graphics.rt.util;

public interface WaveSourceIterator
{
    boolean         hasNext();

    WaveSource      next();
    
    void            dispose();
}

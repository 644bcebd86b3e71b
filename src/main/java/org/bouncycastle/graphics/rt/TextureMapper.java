package org.bouncycastle.graphics.rt;

import javax.vecmath.Tuple3f;

/**
 * interface for texture mapping objects.
 */
public interface TextureMapper
{
    /**
     * S and T index the st array filled by getST, so it needs at least two elements.
     */
    static final int    S = 0;
    static final int    T = 1;

    boolean getST(Tuple3f pnt, float[] st);
}

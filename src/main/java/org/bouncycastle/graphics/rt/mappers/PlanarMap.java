/*
 * Maps a point to texture coordinates by taking x as s and y as t unchanged, ignoring z, with no
 * scaling or wrapping.
 */
package org.bouncycastle.graphics.rt.mappers;

import javax.vecmath.Tuple3f;

import org.bouncycastle.graphics.rt.TextureMapper;

public class PlanarMap
    implements TextureMapper
{
    public boolean getST(Tuple3f aPoint, float[] textureCoords)
    {
        textureCoords[0] = aPoint.x;
        textureCoords[1] = aPoint.y;
        return (true);
    }
}

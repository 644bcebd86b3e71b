/*
 * Maps a hit point on a cone to texture coordinates. t comes from |z| between the tip value and 1,
 * and s comes from the angle of x against z. A large x is clamped in the caller's point itself,
 * because aPoint.x is written in place.
 */
package org.bouncycastle.graphics.rt.mappers;

import javax.vecmath.Tuple3f;

import org.bouncycastle.graphics.rt.TextureMapper;

public class ConicalMap
    implements TextureMapper
{
    public static TextureMapper canonicalMap = new ConicalMap();

    private float tipVal = 0;

    public ConicalMap()
    {
    }

    public ConicalMap(double aHeight, double aRadius)
    {
        // tipVal is the smaller of height and radius divided by the larger, so it lies in (0, 1].
        // For example, height 4 and radius 2 give 0.5.
        if (aHeight > aRadius)
        {
            tipVal = (float)(aRadius / aHeight);
        }
        else
        {
            tipVal = (float)(aHeight / aRadius);
        }
    }

    public boolean getST(Tuple3f aPoint, float[] textureCoords)
    {
        if (Math.abs(aPoint.x) > 1.0)
        {
            aPoint.x = (aPoint.x < 0) ? -1 : 1;
        }
        // t is 1 where |z| equals tipVal and 0 where |z| is 1. With tipVal 0.5 and z 0.75, t = 1 -
        // 0.25 / 0.5 = 0.5.
        textureCoords[1] = 1.0f - (Math.abs(aPoint.z) - tipVal) / (1.0f - tipVal);
        if (aPoint.z != 0.0f)
        {
            float scale = aPoint.x / aPoint.z;
            if (Math.abs(scale) > 1.0)
                scale = (scale < 0) ? -1 : 1;
            // acos over 2π gives s in [0, 0.5]. Negative y is mirrored below to cover the other
            // half.
            textureCoords[0] = (float)(Math.acos(scale) / (2 * Math.PI));
        }
        else
        {
            textureCoords[0] = 1.0f;
        }
        textureCoords[1] = (aPoint.z < 0) ? 1.0f - textureCoords[1] : textureCoords[1];
        textureCoords[0] = (aPoint.y < 0) ? 1.0f - textureCoords[0] : textureCoords[0];

        return (true);
    }
}

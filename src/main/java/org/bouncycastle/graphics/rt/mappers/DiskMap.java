/*
 * Maps a point on a disk to texture coordinates: t falls from 1 at the centre to 0 at radius 1,
 * and s is the point's angle around the centre as a fraction of a full turn.
 */
package org.bouncycastle.graphics.rt.mappers;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

import org.bouncycastle.graphics.rt.TextureMapper;

public class DiskMap
    implements TextureMapper
{
    public boolean getST(Tuple3f hitPoint, float[] textureCoords)
    {
        // t uses the distance in x and y only, so a point at radius 0.25 gets t = 0.75.
        textureCoords[1] = 1.0f - (float)Math.sqrt(hitPoint.x * hitPoint.x + hitPoint.y * hitPoint.y);

        // The point is normalised in a copy, so the hit's own point is left alone.
        Point3f aPoint = new Point3f(hitPoint);

        // At the centre x and y are both 0, so scaling is skipped and x stays 0. That gives s =
        // acos(0) / 2π = 0.25.
        if (aPoint.x != 0.0 || aPoint.y != 0.0)
        {
            // The length divided by here includes z as well as x and y.
            aPoint.scale(1 / (float)Math.sqrt(aPoint.x * aPoint.x + aPoint.y * aPoint.y + aPoint.z * aPoint.z));
        }

        if (Math.abs(aPoint.x) > 1.0)
        {
            aPoint.x = (aPoint.x < 0) ? -1 : 1;
        }

        if (aPoint.y < 0)
        {
            textureCoords[0] = 1 - (float)(Math.acos(aPoint.x) / (2 * Math.PI));
        }
        else
        {
            textureCoords[0] = (float)(Math.acos(aPoint.x) / (2 * Math.PI));
        }
        return (true);
    }
}

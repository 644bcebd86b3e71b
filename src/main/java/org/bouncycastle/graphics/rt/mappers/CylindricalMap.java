/*
 * Maps a point to cylinder texture coordinates: s is the point's angle around the z axis as a
 * fraction of a full turn, and t is |z|.
 */
package org.bouncycastle.graphics.rt.mappers;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.TextureMapper;

public class CylindricalMap
    implements TextureMapper
{
    public static TextureMapper canonicalMap = new CylindricalMap();

    public boolean getST(Tuple3f aPoint, float[] textureCoords)
    {
        Vector3f projection = new Vector3f();
        projection.x = aPoint.x;
        projection.y = aPoint.y;
        projection.z = 0;
        // Only x and y are normalised, so the angle is measured in the xy plane. z is put back
        // afterwards for t.
        projection.normalize();
        projection.z = aPoint.z;

        if (Math.abs(projection.x) > 1.0)
        {
            projection.x = (projection.x < 0) ? -1 : 1;
        }

        textureCoords[1] = Math.abs(projection.z);
        if (projection.y < 0)
        {
            // Negative y reflects the angle so that s runs from 0 to 1 around the circle. For
            // example, the point (0, -1) gives acos(0) / 2π = 0.25, so s = 0.75.
            textureCoords[0] = 1 - (float)(Math.acos(projection.x) / (2 * Math.PI));
        }
        else
        {
            textureCoords[0] = (float)(Math.acos(projection.x) / (2 * Math.PI));
        }
        return (true);
    }
}

/*
 * Maps a point on a unit sphere to latitude and longitude texture coordinates. t comes from the
 * angle measured from the z axis, and s comes from the angle around that axis.
 */
package org.bouncycastle.graphics.rt.mappers;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.TextureMapper;

public class SphericalMap
    implements TextureMapper
{
    public static TextureMapper canonicalMap = new SphericalMap();

    public boolean getST(Tuple3f aPoint, float[] textureCoords)
    {
        // -z is clamped to [-1, 1] so that acos stays defined. t is therefore 0 at z = -1 and 1 at
        // z = 1.
        float scale = -aPoint.z;
        if (Math.abs(scale) > 1.0)
        {
            scale = (scale < 0) ? -1 : 1;
        }

        textureCoords[1] = (float)((float)Math.acos(scale) / Math.PI);

        // At either pole the angle around the axis has no meaning, so s is fixed at 0 there.
        if ((textureCoords[1] != 0) && (textureCoords[1] != 1))
        {
            Vector3f projection = new Vector3f();
            projection.x = aPoint.x;
            projection.y = aPoint.y;
            projection.z = 0;
            projection.normalize();

            if (Math.abs(projection.x) > 1.0)
            {
                projection.x = (projection.x < 0) ? -1 : 1;
            }

            float theta = (float)(Math.acos(projection.x) / (Math.PI * 2));
            // Here y equal to 0 takes the else branch, so the point (1, 0, 0) gets s = 1 - 0 = 1.
            if (projection.y > 0)
            {
                textureCoords[0] = theta;
            }
            else
            {
                textureCoords[0] = 1 - theta;
            }
        }
        else
        {
            textureCoords[0] = 0.0f;
        }

        return (true);
    }
}

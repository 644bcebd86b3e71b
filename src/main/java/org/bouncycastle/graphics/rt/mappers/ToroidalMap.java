/*
 * Maps a point on a torus to texture coordinates. s is the angle around the z axis, found as in
 * the cylindrical map. t is the angle of a vector built from the point's distance from that axis,
 * its z, and a factor fixed from the two radii at construction.
 */
package org.bouncycastle.graphics.rt.mappers;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.TextureMapper;

public class ToroidalMap
    implements TextureMapper
{
    private float factor;

    public ToroidalMap(double aMinorRadius, double aMajorRadius)
    {
        // factor is 1 minus the square of the major radius over the minor radius. For example,
        // minor 1 and major 2 give 1 - 4 = -3.
        factor = 1.0f - (float)(aMajorRadius / aMinorRadius * (aMajorRadius / aMinorRadius));
    }

    public boolean getST(Tuple3f aPoint, float[] textureCoords)
    {
        Vector3f projection = new Vector3f(aPoint.x, aPoint.y, 0);
        Vector3f sphere = new Vector3f(aPoint);

        projection.normalize();

        if (Math.abs(projection.x) > 1.0)
        {
            projection.x = (projection.x < 0) ? -1 : 1;
        }

        if (projection.y < 0)
        {
            textureCoords[0] = 1 - (float)(Math.acos(projection.x) / (2 * Math.PI));
        }
        else
        {
            textureCoords[0] = (float)(Math.acos(projection.x) / (2 * Math.PI));
        }

        // Dotting with the unit xy direction turns sphere.x into the point's distance r from the z
        // axis.
        sphere.x = projection.x * sphere.x + projection.y * sphere.y;
        // With scale = r² + z² + factor, the vector (r·(scale - 2), 0, z·scale) is normalised, and
        // its x gives the angle for t.
        float scale = sphere.x * sphere.x + sphere.z * sphere.z + factor;
        sphere.x *= (scale - 2.0f);
        sphere.y = 0;
        sphere.z *= scale;
        sphere.normalize();

        if (Math.abs(sphere.x) > 1.0)
        {
            sphere.x = (sphere.x < 0) ? -1 : 1;
        }
        // As for s, negative z reflects the angle so that t covers 0 to 1.
        if (sphere.z < 0)
        {
            textureCoords[1] = 1 - (float)(Math.acos(sphere.x) / (2 * Math.PI));
        }
        else
        {
            textureCoords[1] = (float)(Math.acos(sphere.x) / (2 * Math.PI));
        }

        return (true);
    }
}

/*
 * Lights surfaces from one fixed direction with no position or falloff. dir is stored reversed so
 * that it points toward the light. getLightData returns null when the hit object is outside a
 * non-empty affected set, when the surface faces away, or when shadows are on and something blocks
 * the path. Otherwise it returns the N·L factor, the direction and the color. The Ray it takes
 * from Ray.getInstance is disposed on every path after it is obtained.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.Hashtable;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.Illuminated;
import org.bouncycastle.graphics.rt.Light;
import org.bouncycastle.graphics.rt.LightData;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class DistantLight
    implements Light
{
    Vector3f dir;   // must be a unit vector
    Color3f col;

    boolean shadows = true;

    /**
     * When null, every object is lit. After the first addAffected, only the objects that were
     * added are lit.
     */
    Hashtable affected = null;

    public DistantLight(Vector3f dir, Color3f col)
    {
        this.dir = dir;
        this.col = col;

        //
        // Reverse the direction so it points back toward the light.
        //

        this.dir.scale(-1.0f);
    }

    private DistantLight()
    {
    }

    public static Light getInstance(RMLReader reader)
        throws IOException
    {
        DistantLight light = new DistantLight();

        ParametersMap params = reader.parameters();

        light.dir = params.getVector("direction", "0, 0, 0");
        light.col = params.getColor("color", "1, 1, 1");

        // Reverse the direction so it points back toward the light, as the constructor does.
        light.dir.scale(-1.0f);

        // Any child content of a non-empty tag is skipped, not read.
        if (reader.token() != RMLReader.EMPTY_TAG)
        {
            reader.skipToEndTag(reader.toString());
        }

        return light;
    }

    public void setShadows(boolean val)
    {
        this.shadows = val;
    }

    public void transform(Transform xform)
    {
        // The direction is not transformed.
    }

    public void addAffected(Renderable obj)
    {
        if (affected == null)
            affected = new Hashtable();

        affected.put(obj, obj);
    }

    public LightData getLightData(Hit h, Illuminated i)
    {
        if (affected != null && affected.get(h.obj) == null)
            return null;

        Vector3f N = h.N();

        Ray lRay = Ray.getInstance();

        lRay.dir.set(dir);

        // When both vectors are unit length, nl is the cosine between the normal and the direction
        // to the light, and a negative value means the surface faces away.
        float nl = N.dot(lRay.dir);

        //
        // cull the faces that aren't pointing the light.
        //

        if (nl < 0)
        {
            lRay.dispose();
            return null;
        }

        lRay.org.set(h.P());
        lRay.orgObj = h.obj;
        // The light is infinitely far away, so a blocker at any distance along the ray casts a
        // shadow.
        lRay.tMax = Float.MAX_VALUE;
        lRay.col.set(col);

        //
        // Trace a ray from the point back to the light.
        //

        if (shadows && i.isShadowing(lRay))
        {
            lRay.dispose();
            return null;
        }

        // LightData is built from lRay's direction and color before lRay is disposed.
        LightData lightData = LightData.getInstance(nl, lRay.dir, lRay.col);

        lRay.dispose();

        return lightData;
    }

}

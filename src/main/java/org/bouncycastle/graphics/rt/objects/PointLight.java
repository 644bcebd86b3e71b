/*
 * Models a point light with a fixed location and colour, and decides for a given surface hit
 * whether that hit is lit and how strongly. getLightData builds a pooled Ray from the hit point
 * toward the light and rejects the hit if the surface faces away from the light. With shadows on,
 * it also rejects the hit if the Illuminated object reports a blocker before the light. Otherwise
 * it returns the cosine term, direction and colour as LightData. Objects registered through
 * addAffected limit which hits can be lit; if none are registered, every object is lit.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.HashMap;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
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

public class PointLight
    implements Light
{
    Point3f  loc;
    Color3f  col;
    /**
     * Objects this light may illuminate, each keyed by itself; it stays null until addAffected is
     * first called, and null means there is no restriction.
     */
    HashMap  affected = null;
    boolean  shadows = true;

    public PointLight(Point3f location, Color3f color)
    {
        this.loc = new Point3f(location);
        this.col = new Color3f(color);
    }

    private PointLight()
    {
    }

    /**
     * Builds a light from RML parameters, with the origin and white (1, 1, 1) as defaults.
     */
    public static Light getInstance(RMLReader pars)
        throws IOException
    {
        ParametersMap p = pars.parameters();
        PointLight light = new PointLight();
        light.init(p.getPoint("location", "0, 0, 0"), p.getColor("color", "1, 1, 1"));
        // If the light's element is not self-closing, its content is skipped up to the end tag.
        if (pars.token() != RMLReader.EMPTY_TAG)
        {
            pars.skipToEndTag(pars.toString());
        }
        return light;
    }

    private void init(Point3f location, Color3f color)
    {
        this.loc = new Point3f(location);
        this.col = new Color3f(color);
    }

    public void setShadows(boolean shadow)
    {
        shadows = shadow;
    }

    public void transform(Transform m)
    {
    // Don't do anything
    }

    public void addAffected(Renderable illuminated)
    {
        if (affected == null)
        {
            affected = new HashMap();
        }
        affected.put(illuminated, illuminated);
    }

    public LightData getLightData(Hit hitP, Illuminated obj)
    {
        if (affected != null && affected.get(hitP.obj) == null)
        {
            return null;
        }
        Vector3f h = hitP.N();
        Ray lightRay = Ray.getInstance();
        lightRay.dir.sub(loc, hitP.P());
        // Distance from the hit point to the light; it normalises the direction and becomes tMax,
        // so only blockers between surface and light count. For example, a hit at the origin with
        // the light at (0, 3, 4) gives 5.
        float distToLight = (float)Math.sqrt(lightRay.dir.dot(lightRay.dir));
        float dot;
        lightRay.dir.scale(1/distToLight);
        // A negative cosine puts the light behind the surface normal, so the point is unlit; the
        // pooled ray is disposed before returning.
        if ((dot = h.dot(lightRay.dir)) < 0)
        {
            lightRay.dispose();
            return null; 
        }
        lightRay.org.set(hitP.P());
        // Recording the originating object lets shadow tests ignore the surface the ray starts on.
        lightRay.orgObj = hitP.obj;
        lightRay.tMax = distToLight;
        lightRay.col.set(col);
        if (shadows && obj.isShadowing(lightRay)) 
        {
            lightRay.dispose();
            return null;
        }
        LightData d = LightData.getInstance(dot, lightRay.dir, lightRay.col);
        lightRay.dispose();
        return d;
    }
}

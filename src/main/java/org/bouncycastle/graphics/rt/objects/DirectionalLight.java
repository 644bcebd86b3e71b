package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.Hashtable;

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

/**
 * Spot light at loc aimed along dir. It lights only points within a cone whose half-angle is edge
 * degrees.
 */
public class DirectionalLight
    implements Light
{
    Point3f loc;
    Vector3f dir;
    Color3f col;
    double cosEdge, cosInnerEdge;

    boolean shadows = true;

    Hashtable affected = null;

    public DirectionalLight(Point3f loc, Vector3f dir, double edge, double innerEdge, Color3f col)
    {
        // dir is stored without a copy and negated below, so the caller's vector changes too.
        this.loc = loc;
        this.dir = dir;
        this.col = col;

        // Angles in degrees are kept as cosines; for example 45° gives about 0.707.
        this.cosEdge = Math.cos(edge * Math.PI / 180.0);
        this.cosInnerEdge = Math.cos(innerEdge * Math.PI / 180.0);

        //
        // Reverse the direction so it points back toward the light.
        //

        this.dir.scale(-1.0f);
    }

    private DirectionalLight()
    {
    }

    public static Light getInstance(RMLReader reader)
        throws IOException
    {
        DirectionalLight light = new DirectionalLight();

        ParametersMap params = reader.parameters();

        light.loc = params.getPoint("location", "0, 0, 0");
        light.dir = params.getVector("direction", "0, 0, 1");
        light.col = params.getColor("color", "1, 1, 1");

        light.cosEdge = Math.cos(params.getFloat("angle", "45") * Math.PI / 180.0);

        // Without innerAngle the inner edge equals the outer edge.
        if (params.get("innerAngle") != null)
        {
            light.cosInnerEdge = Math.cos(params.getFloat("innerAngle", "45") * Math.PI / 180.0);
        }
        else
        {
            light.cosInnerEdge = light.cosEdge; // inner = outer
        }

        light.dir.scale(-1.0f);

        // A tag that is not empty has content, which is skipped up to its end tag.
        if (reader.token() != RMLReader.EMPTY_TAG)
        {
            reader.skipToEndTag(reader.toString());
        }

        return light;
    }

    public DirectionalLight(Point3f location, Vector3f direction, double edge, Color3f color)
    {
        this(location, direction, edge, edge, color);
    }

    public void setShadows(boolean val)
    {
        this.shadows = val;
    }

    public void transform(Transform xform)
    {
        // The location and direction are not transformed.
    }

    /**
     * Once any object is added, only the listed objects are lit; with none listed every object is
     * lit.
     */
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

        // Vector from the hit point to the light; its length d is the distance to the light.
        lRay.dir.sub(loc, h.P());

        //
        // Normalized direction to light. This is used to
        // compare the angle between the light.dir and h.N.
        //

        float d = (float)Math.sqrt(lRay.dir.dot(lRay.dir));
        lRay.dir.scale(1.0f/d);

        //
        // Compare cosEdge with the angle between directionalLight and the light direction.
        //

        float c; // c = cosine of angle between light dir and the negative of the point's direction

        // dir points back toward the light, so c is the cosine of the angle off the cone axis. The
        // point is lit only while c >= cosEdge.
        c = this.dir.dot(lRay.dir);
        if (c < cosEdge)
        {
            lRay.dispose();
            return null;
        }

        float nl = N.dot(lRay.dir);

        //
        // cull the faces that aren't pointing the light.
        //

        if (nl < 0)
        {
            lRay.dispose();
            return null;
        }

        //
        // Return the LightData for this directionalLight and
        // the effect on the current ray.
        //

        lRay.org.set(h.P());
        lRay.orgObj = h.obj;
        // Limits the shadow test to occluders between the point and the light.
        lRay.tMax = d;
        lRay.col.set(col);

        //
        // Trace a ray from the point back to the light.
        //

        if (shadows && i.isShadowing(lRay))
        {
            lRay.dispose();
            return null;
        }

        LightData lightData = LightData.getInstance(nl, lRay.dir, lRay.col);

        lRay.dispose();

        return lightData;
    }
}

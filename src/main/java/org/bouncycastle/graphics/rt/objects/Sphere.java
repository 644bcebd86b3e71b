/*
 * Models a sphere as the unit sphere at the origin, placed and sized by a transform built from the
 * radius and centre. isObjectIntersected solves the ray-sphere quadratic in object space and fills
 * SimpleObject's entry and exit fields, which its query methods then report. Spheres read from RML
 * get their centre and radius through processParameters, with the origin and radius 1 as defaults.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.SphericalMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * This class models the traditional spherical objects. The intersection
 * calculations are done for a canonical center and unit radius sphere.
 */
public class Sphere extends SimpleObject implements NormalCalculator 
{
    static final float TOL = 0.0001f;

    static BBox canonicalBBox = new BBox(-1, -1, -1, 1, 1, 1);
    private TextureMapper stMapper = SphericalMap.canonicalMap;
    
    private Sphere() 
    {
    }

    public Sphere(Point3d center, double radius) 
    {
        init(new Point3f(center), radius);
    }

    public Sphere(Point3f center, double radius) 
    {
        init(center, radius);
    }
    
    public static Sphere getInstance(RMLReader pars) throws IOException 
    {
        Sphere a = new Sphere();
        a.readObject(pars);
        
        return a;
    }

    protected void processParameters(ParametersMap p) 
    {
        super.processParameters(p);
        init(p.getPoint("center", "0, 0, 0"), p.getFloat("radius", "1"));
    }

    private void init(Point3f center, double radius) 
    {
        setBBox(canonicalBBox);
        // Rays leaving the sphere's own surface are not treated as blocked by it.
        setSelfShadowing(false);
        //Scale canonical object by radius parameters and translate by center
        Transform m = new Transform();
        m.scale(radius, radius, radius);
        m.translate(center.x, center.y, center.z);
        transform(m);
        tolerance = TOL;
    }

    protected boolean isObjectIntersected(Ray eye) 
    {
        Point3f org = eye.org;
        Vector3f dist = eye.dir;
        
        float a = dist.x * dist.x + dist.y * dist.y + dist.z * dist.z;
        // h is the negated half of the usual b term, so the roots are (h ± sqrt(h*h - a*c))/a with
        // no factor of 2; c > 0 means the ray starts outside the unit sphere.
        float h = -(dist.x * org.x + dist.y * org.y + dist.z * org.z);
        float c = org.x * org.x + org.y * org.y + org.z * org.z-1;

        // Heading away from the centre from outside the sphere can never hit it; from inside it
        // still meets the wall.
        if (h < 0 && c > 0)
        {
            return false;
        }
        
        // A negative discriminant means the line misses the sphere. For example, origin (0,0,-3)
        // with direction (0,0,1) gives a=1, h=3, c=8 and a discriminant of 1, so t1=2 and t2=4.
        float t = h * h - a * c;
        if (t < 0)
        {
            return false;
        }
        t = (float)Math.sqrt(t);
        this.t1 = (h-t)/a;
        this.t2 = (h+t)/a;
        // If even the exit lies behind the ray start, the sphere is missed; a ray starting inside
        // has a negative t1 and a positive t2.
        if (t2 < tolerance) 
        {
            return false;
        }
        // Both sides use the sphere's own normal, shader and mapper.
        this.exNorm = this;
        this.enNorm = this;
        this.enShade = this.exShade = getShader();
        this.enMap = this.exMap = stMapper;
        return true;
    }

    public void getN(Hit hitP, Vector3f dest) 
    {
        // The point from hitP.oP() is used as the normal; for a point on the unit sphere at the
        // origin, this vector points outward and has length 1.
        dest.set(hitP.oP());
    }
}

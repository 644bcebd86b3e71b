/*
 * Ray-traces a sphere with up to three cylindrical holes bored along the x, y and z axes. init
 * maps a canonical unit sphere to the given centre and radius through the Bounded transform and
 * stores each hole's squared radius in unit-sphere terms. isIntersected solves the quadratic in
 * object space, and adjustT discards roots that fall inside a hole. The nearest remaining root
 * above the tolerance becomes the hit; isShadowing and getN build on that.
 */
import java.io.IOException;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.BBox;
import org.bouncycastle.graphics.rt.Bounded;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.HitList;
import org.bouncycastle.graphics.rt.NormalCalculator;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.TextureMapper;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.mappers.SphericalMap;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class PunchedSphere
    extends Bounded
    implements NormalCalculator
{
    static final   float TOL = 1e-4f;

    

    /**
     * Object-space bounds of the unit sphere before the transform is applied.
     */
    static BBox 	canonicalBBox = new BBox(-1, -1, -1, 1, 1, 1);

    private static  TextureMapper   stMapper = SphericalMap.canonicalMap;

    private float  xHoleRadSqu;
    private float  yHoleRadSqu;
    private float  zHoleRadSqu;
    /**
     * Smallest root accepted as a hit; it grows in proportion to the radius.
     */
    private float  tolerance;

    public PunchedSphere(Point3d center, double radius,
        double xHole, double yHole, double zHole)
    {
        init(new Point3f(center), radius, xHole, yHole, zHole);
    }

    private PunchedSphere()
    {
    }

    public static PunchedSphere getInstance(RMLReader reader)
        throws IOException
    {
        PunchedSphere     instance = new PunchedSphere();
        instance.readObject(reader);
        return instance;
    }

    protected void processParameters(ParametersMap parameters)
    {
        init(
            parameters.getPoint("center", "0, 0, 0"),
            parameters.getFloat("radius", "1"),
            parameters.getFloat("xHole", "0"),
            parameters.getFloat("yHole", "0"),
            parameters.getFloat("zHole", "0"));

        super.processParameters(parameters);
    }


    private void init(Point3f center, double radius,
                      double xHole, double yHole, double zHole)
    {
        setBBox(canonicalBBox);
        
        Transform  T = new Transform();
        T.scale(radius, radius, radius);
        T.translate(center.x, center.y, center.z);
        transform(T);

        // Divided by radius squared because tests run on the unit sphere: radius 2 and xHole 1
        // give 0.25, a hole of radius 0.5 about the x axis; a hole size of 0 leaves 0 and disables
        // that hole.
        xHoleRadSqu = (float)(xHole *  xHole / (radius * radius));
        yHoleRadSqu = (float)(yHole *  yHole / (radius * radius));
        zHoleRadSqu = (float)(zHole *  zHole / (radius * radius));

        tolerance = (float)(TOL * radius);
    }

    /**
     * Returns 0 if the point at t lies inside one of the holes, t otherwise.
     */
    private float adjustT(float t, Point3f oOrg, Vector3f oDir)
    {
        float x = oDir.x * t + oOrg.x;
        float y = oDir.y * t + oOrg.y;
        float z = oDir.z * t + oOrg.z;
        
        // Returning 0 acts as a miss, because isIntersected only accepts roots above tolerance,
        // which is positive for a positive radius.
        if ((xHoleRadSqu != 0) && (((y * y) + (z * z)) < xHoleRadSqu))
        {
            t = 0;
        }
        else if ((yHoleRadSqu != 0) && (((x * x) + (z * z)) < yHoleRadSqu))
        {
            t = 0;
        }
        else if ((zHoleRadSqu != 0) && (((x * x) + (y * y)) < zHoleRadSqu))
        {
            t = 0;
        }
        
        return t;
    }
    
    public boolean isIntersected(Ray ray)
    {
        Ray     oRay = createObjectSpaceRay(ray);
        Point3f oOrg  = oRay.org;
        Vector3f oDir  = oRay.dir;
        float   A, B, C, D;
        float   t0, t1, st;

        //make the test
        C = oDir.x * oDir.x + oDir.y * oDir.y + oDir.z * oDir.z;
        // With B set to minus the dot product of direction and origin, the roots are (B ± sqrt(B*B
        // - C*A)) / C, and A is the origin's squared distance from the centre minus 1.
        B = - (oDir.x * oOrg.x + oDir.y * oOrg.y + oDir.z * oOrg.z);
        A = oOrg.x * oOrg.x + oOrg.y * oOrg.y + oOrg.z * oOrg.z - 1;

        // When the direction points away from the object-space centre and the origin is outside,
        // the ray is rejected before any roots are computed.
        if ((B < 0) && (A > 0))
        {
            oRay.dispose();
            return false;
        }
        // A negative discriminant means the line misses the unit sphere entirely.
        D = B * B - C * A;
        if (D < 0)
        {
            oRay.dispose();
            return false;
        }

        st = (float)Math.sqrt(D);
        // C is positive for a nonzero direction, so t0 is the nearer root and is tried first.
        t0 = (B - st) / C;
        t1 = (B + st) / C;

        // A ray passing through a hole loses its near root but still hits at the far root if that
        // point lies outside every hole; a ray along the x axis through an x hole has both roots
        // zeroed and misses.
        t0 = adjustT(t0, oOrg, oDir);
        t1 = adjustT(t1, oOrg, oDir);
        
        if (t0 > tolerance)
        {
            ray.setHit(this, t0, this, this, stMapper, getShader());
            oRay.dispose();
            return true;
        }
        if (t1 > tolerance)
        {
            ray.setHit(this, t1, this, this, stMapper, getShader());
            oRay.dispose();
            return true;
        }
        else
        {
            oRay.dispose();
            return false;
        }
    }

    public boolean isShadowing(Ray ray)
    {
        if (!isIntersected(ray))//see if it is intersected
        {
            return false;
        }
        // Compares the hit distance left on the ray with tMax, so an object beyond the ray's end
        // casts no shadow.
        return (ray.hit.t < ray.tMax);
    }

    public HitList intersections(Ray ray)
    {
        //this method is not implemented !!!!
        return null;
    }


    public void getN(Hit hit, Vector3f N)
    {
        // On the unit sphere, the object-space hit point is already the unit outward normal.
        N.set(hit.oP());
    }
}

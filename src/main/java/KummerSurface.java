/*
 * Defines the quartic x^4+y^4+z^4 - x^2-y^2-z^2 - y^2z^2 - z^2x^2 - x^2y^2 + 1 = 0 for the
 * Algebraic base. getPolynomial expands it along a ray into a degree-4 polynomial in the ray
 * parameter, and getN gives its normal at a hit. The RayPoly fields are scratch buffers reused on
 * every call.
 */
import java.io.IOException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.objects.Algebraic;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;

/**
 * KummerSurface - a quartic surface
 */
public class KummerSurface
    extends Algebraic
{
    /**
     * Squared coordinate terms are built once per ray and then reused for the three cross
     * products.
     */
    RayPoly        xSqd = new RayPoly(2);
    RayPoly        ySqd = new RayPoly(2);
    RayPoly        zSqd = new RayPoly(2);
    RayPoly        yzSqd = new RayPoly(4);
    RayPoly        zxSqd = new RayPoly(4);
    RayPoly        xySqd = new RayPoly(4);
    RayPoly        poly = new RayPoly(4);

    public static Algebraic getInstance(RMLReader reader)
        throws IOException
    {
        KummerSurface    instance = new KummerSurface();
        instance.readObject(reader);
        return instance;
    }

    KummerSurface()
    {
        super(4);
    }

    /**
     * Returns the shared poly field, so the next call on this instance overwrites the result.
     */
    protected RayPoly getPolynomial(Ray ray)
    {
        xSqd.zero();
        xSqd.addXpow(ray, 2);

        ySqd.zero();
        ySqd.addYpow(ray, 2);

        zSqd.zero();
        zSqd.addZpow(ray, 2);

        yzSqd.set(ySqd);
        yzSqd.multiply(zSqd);

        zxSqd.set(zSqd);
        zxSqd.multiply(xSqd);

        xySqd.set(xSqd);
        xySqd.multiply(ySqd);

        poly.zero();
        poly.addXpow(ray, 4);
        poly.addYpow(ray, 4);
        poly.addZpow(ray, 4);
        poly.add(1);
        poly.subtract(xSqd);
        poly.subtract(ySqd);
        poly.subtract(zSqd);
        poly.subtract(yzSqd);
        poly.subtract(zxSqd);
        poly.subtract(xySqd);

        return poly;
    }

    /**
     * Each component is half the gradient: for x, 4x^3 - 2x - 2xy^2 - 2xz^2 equals 2x(2x^2 - 1 -
     * y^2 - z^2).
     */
    public void getN(Hit hit, Vector3f N)
    {
        Point3f P = hit.oP();
        float xx = P.x * P.x;
        float yy = P.y * P.y;
        float zz = P.z * P.z;

        N.set(
            P.x * ((xx + xx) - ((1 + zz + yy))),
            P.y * ((yy + yy) - ((1 + zz + xx))),
            P.z * ((zz + zz) - ((1 + yy + xx))));
    }
}

package org.bouncycastle.graphics.rt.shaders.ct;

import java.io.IOException;

import javax.vecmath.Color3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.CookTorranceShader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Ambient and diffuse terms, plus optional specular and optional reflection terms.
 */
public class Plastic
    extends CookTorranceShader
{
    /**
     * Flag if ray is actually reflecting or not.
     */
    protected boolean reflectingSurface;
    /**
     * Reflectance factor.
     */
    protected Color3f reflectance;
    protected float reflectionRoughness;
    /**
     * The roughness factor.
     */
    protected float roughness;
    /**
     * Maximum level to trace for reflection.
     */
    protected int maxLevel;
    /**
     * Diffuse color
     */
    protected Color3f diffuse;
    /**
     * Specular factor.
     */
    protected Color3f specular;

    public Plastic(World world)
    {
        super(world);
        diffuse = new Color3f();
        specular = new Color3f();
        reflectance = new Color3f();
        roughness = 0;
        reflectionRoughness = 0;
        reflectingSurface = false;
        maxLevel = 6;
    }

    public static Shader getInstance(
        World world,
        RMLReader reader)
        throws IOException
    {
        Plastic answer = new Plastic(world);
        answer.readObject(reader);
        return answer;
    }

    protected void processParameters(ParametersMap params)
    {
        // These setters copy into the existing Color3f fields. setReflectance also updates the
        // reflecting flag.
        setDiffuse(params.getColor("diffuse", "1, 1, 1"));
        setSpecular(params.getColor("specular", "0, 0, 0"));
        setRoughness(params.getFloat("roughness", "0"));
        setReflectance(params.getColor("reflectance", "0, 0, 0"));
        setReflectionRoughness(params.getFloat("reflectionRoughness", "0"));
        // Ambient is read by the superclass after this class's own parameters.
        super.processParameters(params);
    }

    public void setDiffuse(final double d)
    {
        diffuse.set((float)d, (float)d, (float)d);
    }

    public void setDiffuse(final double d0, final double d1, final double d2)
    {
        diffuse.set((float)d0, (float)d1, (float)d2);
    }

    /**
     * Set diffuse color.
     */
    public void setDiffuse(
        Color3f aColor)
    {
        diffuse.set(aColor.x, aColor.y, aColor.z);
    }

    /**
     * @param _spec The specular to set.
     */
    public void setSpecular(
        Color3f _spec)
    {
        specular.set(_spec.x, _spec.y, _spec.z);
    }

    /**
     * @param r The roughness to set.
     */
    public void setRoughness(
        double r)
    {
        this.roughness = (float)r;
    }

    /**
     * @return Returns the isSpecular.
     */
    public boolean isSpecular()
    {
        // Roughness 0 turns the specular term off, which also keeps 1 / roughness out of the
        // specular exponent.
        return roughness != 0;
    }

    /**
     * Set the reflectance.
     */
    public void setReflectance(
        double r,
        double g,
        double b)
    {
        reflectance.set((float)r, (float)g, (float)b);
        // Any non-zero component marks the surface reflecting; an all-zero value set later leaves
        // the flag set.
        if ((r != 0) || (g != 0) || (b != 0))
        {
            reflectingSurface = true;
        }
    }

    /**
     * @param _refl The reflectance to set.
     */
    public void setReflectance(
        Color3f _refl)
    {
        // Goes through the three-value setter so the reflecting flag is updated too.
        setReflectance(_refl.x, _refl.y, _refl.z);
    }

    /**
     * @return Returns the reflectingSurface.
     */
    public boolean isReflecting()
    {
        return reflectingSurface;
    }

    public void setReflectionRoughness(
        double d)
    {
        reflectionRoughness = (float)d;
    }

    public void shade(
        Hit hitRay,
        Pixel answer)
    {
        answer.set(0, 0, 0, 1);

        answer.scaledAdd(
            hitRay.color(),
            ambientContribution(world));
        // Fetched once and shared by the diffuse and specular terms.
        LightDataList lights = hitRay.visibleLights(world);

        answer.scaledAdd(
            hitRay.color(),
            diffuse,
            diffuseContribution(lights, hitRay));

        if (isSpecular())
        {
            // Weighted by the specular factor but not the hit colour, so highlights keep the
            // lights' colour.
            answer.scaledAdd(specular, specularContribution(lights, hitRay, roughness));
        }

        //
        // if we've achieved maximum level or the surface we are currently
        // dealing with isn't reflecting we don't need to worry about the
        // reflective component of the surface.
        //
        if (hitRay.level() >= maxLevel)
        {
            // Alpha still applies on this early return.
            answer.scale(alpha);
            return;
        }

        // Runs before the reflection check, so the hit normal is perturbed whenever
        // reflectionRoughness is non-zero. reflectedRay below then uses the perturbed normal.
        if (reflectionRoughness != 0)
        {
            hitRay.perturbN(reflectionRoughness);
        }

        // Any non-zero reflectance has a ray traced, and the reflectance weights its result.
        if (isReflecting())
        {
            Ray secondary = hitRay.reflectedRay();
            // A fresh Pixel is used for each reflection because the nested trace may reach this
            // same shader again.
            Pixel reflColor = new Pixel();
            secondary.trace(world, reflColor); // no hit color scaling for plastic
            answer.scaledAdd(reflectance, reflColor);
            secondary.dispose();
        }

        answer.scale(alpha);
    }
}

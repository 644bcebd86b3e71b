/*
 * Shades a hit as metal, adding the ambient term and a specular highlight, each weighted by the
 * hit colour, plus one reflected ray when the reflectance is non-zero and the hit is below the
 * depth limit. The reflected ray is traced through the world, and hitRay.level() checked against
 * maxLevel bounds how deep reflections go. There is no diffuse term.
 */
package org.bouncycastle.graphics.rt.shaders.ct;

import java.io.IOException;

import javax.vecmath.Color3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.CookTorranceShader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class Metal
    extends CookTorranceShader
{
    /**
     * Specular factor.
     */
    protected Color3f specular;
    /**
     * The roughness factor.
     */
    protected float roughness;
    /**
     * Maximum level to trace for reflection.
     */
    protected int maxLevel;
    /**
     * Reflectance factor.
     */
    protected Color3f reflectance;
    protected float reflectionRoughness;
    /**
     * Flag if ray is actually reflecting or not.
     */
    protected boolean reflectingSurface;

    public Metal(World world)
    {
        super(world);
        // Hits at level 6 or deeper add no reflection.
        maxLevel = 6;

        roughness = 0;
        reflectance = new Color3f();
        reflectionRoughness = 0;
        specular = new Color3f();
        reflectingSurface = false;
    }

    public static Shader getInstance(
        World world,
        RMLReader reader)
        throws IOException
    {
        Metal answer = new Metal(world);
        answer.readObject(reader);
        return answer;
    }

    protected void processParameters(ParametersMap params)
    {
        super.processParameters(params);
        specular = params.getColor("specular", "1, 1, 1");
        roughness = params.getFloat("roughness", "0");
        reflectance = params.getColor("reflectance", "0, 0, 0");
        reflectionRoughness = params.getFloat("reflectionRoughness", "0");

        // Any non-zero reflectance channel marks the surface as reflecting; this class only ever
        // sets the flag to true.
        if (reflectance.x != 0.0f || reflectance.y != 0.0f || reflectance.z != 0.0f)
        {
            reflectingSurface = true;
        }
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
        if (r != 0.0 || g != 0.0 || b != 0.0)
        {
            reflectingSurface = true;
        }
    }

    /**
     * @return Returns the reflectingSurface.
     */
    public boolean isReflecting()
    {
        return reflectingSurface;
    }

    /**
     * Sets how strongly the normal is perturbed before the reflected ray is built, and 0 skips the
     * perturbation.
     */
    public void setRoughFinishFactor(
        double rf)
    {
        reflectionRoughness = (float)rf;
    }

    public void shade(
        Hit hitRay,
        Pixel answer)
    {
        answer.set(0, 0, 0, 1);

        answer.scaledAdd(
            hitRay.color(),
            ambientContribution(world));

        answer.scaledAdd(
            hitRay.color(),
            specular,
            specularContribution(
            hitRay.visibleLights(world), hitRay, roughness));

        //
        // if we've achieved maximum level or the surface we are currently
        // dealing with isn't reflecting we don't need to worry about the
        // reflective component of the surface.
        //
        if (hitRay.level() >= maxLevel)
        {
            // Alpha scaling applies on both exits, whether or not a reflection was traced.
            answer.scale(alpha);
            return;
        }

        if (isReflecting())
        {
            if (reflectionRoughness != 0)
            {
                // The normal is perturbed before reflectedRay is called, so the reflected
                // direction is built from the perturbed normal.
                hitRay.perturbN(reflectionRoughness);
            }

            Ray secondary = hitRay.reflectedRay();
            Pixel reflColor = new Pixel();
            // The nested trace writes into its own fresh Pixel, not into answer, whose sums are
            // still being built.
            secondary.trace(world, reflColor);

            // The reflected colour is weighted by both the hit colour and the reflectance, so
            // reflections take on the surface colour.
            answer.scaledAdd(
                hitRay.color(),
                reflectance,
                reflColor);
            secondary.dispose();
        }

        answer.scale(alpha);
    }
}

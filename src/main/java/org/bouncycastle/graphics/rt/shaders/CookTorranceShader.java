/*
 * Provides the shared lighting terms for the shaders that extend it: a constant ambient colour
 * read from the "ambient" parameter, a diffuse sum over the lights that reach a hit, and a
 * specular highlight sum sharpened by a roughness exponent. Subclasses call these from shade and
 * weight them with their own colours.
 */
package org.bouncycastle.graphics.rt.shaders;

import javax.vecmath.Color3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightData;
import org.bouncycastle.graphics.rt.LightDataIterator;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.util.ParametersMap;

abstract public class CookTorranceShader
    extends Shader
{
    Pixel pix = new Pixel();
    protected Color3f ambient = new Color3f();

    /**
     * Constructor
     */
    public CookTorranceShader(World world)
    {
        super(world);
    }

    protected void processParameters(ParametersMap params)
    {
        super.processParameters(params);
        setAmbient(params.getColor("ambient", "0, 0, 0"));
    }

    /**
     * Compute ambient contribution
     */
    protected Color3f ambientContribution(
        World renderContext)
    {
        // Returns the shader's own ambient object, not a copy, so a caller that changes it also
        // changes the ambient for later hits.
        return ambient;
    }

    /**
     * Calculate the diffuse contribution.
     */
    protected Color3f diffuseContribution(
        LightDataList illuminatedBy,
        Hit hitRay)
    {
        Color3f answer = new Color3f();

        Color3f energy;
        LightData info;
        float dot;

        answer.set(0, 0, 0);
        LightDataIterator values = illuminatedBy.iterator();
        while (values.hasNext())
        {
            info = values.next();
            dot = info.NDotL();

            energy = info.color();

            // Each light adds its colour weighted by NDotL, with no lower bound applied here; two
            // white lights at NDotL 0.5 and 0.25 give (0.75, 0.75, 0.75).
            answer.scaleAdd(dot, energy, answer);
        }
        values.dispose();

        return answer;
    }

    /**
     * Calculate the specular contribution
     */
    protected Color3f specularContribution(
        LightDataList visibleLights,
        Hit hitRay,
        float roughness)
    {
        Color3f answer = new Color3f();

        Color3f energy;
        LightData info;
        float dot;

        answer.set(0, 0, 0);
        LightDataIterator values = visibleLights.iterator();
        while (values.hasNext())
        {
            info = values.next();
            // NDotL - NDotI equals N·(L - I), and only lights where this is positive add a
            // highlight.
            dot = info.NDotL() - hitRay.NDotI();
            if (dot > 0.0)
            {
                energy = info.color();
                // For unit L and I, sqrt(2 - 2 L·I) is the length of L - I, so the division leaves
                // the cosine between N and that normalised direction.
                dot /= (float)Math.sqrt(2.0f - 2.0f * info.L().dot(hitRay.I()));

                // Raising to 1/roughness narrows the highlight as roughness falls: with roughness
                // 0.1, a value of 0.9 becomes 0.9^10, about 0.35.
                answer.scaleAdd((float)Math.pow(dot, 1.0 / roughness), energy, answer);
            }
        }
        values.dispose();
        return answer;
    }

    /**
     * Set ambient color
     */
    public void setAmbient(
        double r,
        double g,
        double b)
    {
        ambient.set((float)r, (float)g, (float)b);
    }

    /**
     * Set ambient color
     */
    public void setAmbient(
        Color3f _ambient)
    {
        // Copies the components, so later changes to the argument do not reach the ambient colour.
        ambient.set(_ambient.x, _ambient.y, _ambient.z);
    }

    abstract public void shade(
        Hit hitRay,
        Pixel answer);
}

/*
 * Shades a hit as a matte surface, adding the ambient term and the diffuse lighting, each weighted
 * by the hit colour, and then scaling the pixel by alpha. The diffuse term is also weighted by the
 * diffuse colour and sums over the lights visible from the hit, with no specular or reflected
 * part.
 */
package org.bouncycastle.graphics.rt.shaders.ct;

import java.io.IOException;

import javax.vecmath.Color3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.CookTorranceShader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class Matte
    extends CookTorranceShader
{
    protected Color3f diffuse = new Color3f();

    public Matte(World world)
    {
        super(world);
    }

    public static Shader getInstance(
        World world,
        RMLReader reader)
        throws IOException
    {
        Matte answer = new Matte(world);
        answer.readObject(reader);
        return answer;
    }

    protected void processParameters(ParametersMap params)
    {
        super.processParameters(params);
        // Replaces the diffuse object with the one parsed from the parameters, which defaults to
        // "1"; the setDiffuse methods then change that object in place.
        diffuse = params.getColor("diffuse", "1");
    }

    public void setDiffuse(final double d)
    {
        diffuse.set((float)d, (float)d, (float)d);
    }

    public void setDiffuse(final double d0, final double d1, final double d2)
    {
        diffuse.set((float)d0, (float)d1, (float)d2);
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
            diffuse,
            diffuseContribution(
            hitRay.visibleLights(world), hitRay));

        answer.scale(alpha);
    }
}

/*
 * Colours a hit with the ambient term only: the pixel starts black with alpha 1, gains the hit
 * colour weighted by the shader's ambient colour, and is then scaled by alpha. Lights and
 * reflections play no part, and getInstance fills the parameters through readObject before
 * returning the shader.
 */
package org.bouncycastle.graphics.rt.shaders.ct;

import java.io.IOException;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.CookTorranceShader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class Ambient
    extends CookTorranceShader
{
    public Ambient(World world)
    {
        super(world);
    }

    public static Shader getInstance(
        World world,
        RMLReader reader)
        throws IOException
    {
        Ambient answer = new Ambient(world);
        answer.readObject(reader);
        return answer;
    }

    public void shade(
        Hit hitRay,
        Pixel answer)
    {
        answer.set(0, 0, 0, 1);
        answer.scaledAdd(hitRay.color(), ambientContribution(world));
        answer.scale(alpha);
    }
}

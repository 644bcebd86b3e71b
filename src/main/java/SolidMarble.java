/*
 * Shades a marble-like solid texture. The object-space hit point, moved into shader space, drives
 * a triangle wave along x disturbed by turbulence, and the resulting scale blends the hit colour
 * toward a blend colour or a colour-map entry. The blended colour then takes ambient, diffuse and
 * optional specular light. Below the maximum recursion level, a traced reflection is added before
 * the pixel is scaled by alpha.
 */
import java.io.IOException;

import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.ct.TurbulenceShader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.Util;

public class SolidMarble
    extends TurbulenceShader
{
    public SolidMarble(World world)
    {
        super(world);
    }
    
    public static Shader getInstance(World world, RMLReader reader)
        throws IOException
    {
        SolidMarble instance = new SolidMarble(world);
        instance.readObject(reader);
        return instance;
    }
    
    public void shade(Hit hit, Pixel p) 
    {
        p.set(0, 0, 0, 1);

        base.set(hit.color());
        
        float   b, scale;
        // Copies the point so that toShaderSpace leaves the hit's own point unchanged.
        Point3f pt = new Point3f(hit.oP());
        toShaderSpace(pt);

        // squeeze sharpens the veins: with squeeze 0.5 and a wave value of 0.75, b is 1 + 0.25/0.5
        // = 1.5, and scale is clamp(0.75).
        b = 1 + (Util.triWave(pt.x + percentageTurbulence * turbulence(pt, octaves)) - squeeze) / (1 - squeeze);

        scale = clamp(b / 2);

        // A scale of zero or less skips blending and keeps the plain hit colour.
        if ( scale > 0 )
        {
            if ( colorMap == null )
            {
                base.interpolate(blendColor, scale * blend);
            }
            else
            {
                base.interpolate(colorMap.colorAt(scale), scale * blend);
            }
        }
        
        p.scaledAdd(base, ambientContribution(world));
        //acumulate light from sources
        LightDataList   light = hit.visibleLights(world);
        p.scaledAdd(base, diffuse,  diffuseContribution(light, hit));
        
        if ( isSpecular() )//highlight ?
        {
            p.scaledAdd(specular, specularContribution(light, hit, roughness));
        }
        
        // The light list is released only after both the diffuse and the specular term have used
        // it.
        light.dispose();

        
        // At maxLevel the pixel is finished with alpha, and no normal perturbation or reflected
        // ray follows.
        if ( hit.level() >= maxLevel )
        {
            p.scale(alpha);
            return;
        }
        //add bump
        if (reflectionRoughness != 0)
        {
            hit.perturbN(reflectionRoughness);
        }
        //maybe relect rays
        if (isReflecting())
        {
            //acumulate reflected light
            Ray reflected = hit.reflectedRay();
            Pixel   pix = new Pixel();
            
            reflected.trace(world, pix);        
            p.scaledAdd(reflectance, pix);

            reflected.dispose();
        }
        
        p.scale(alpha);
    }   
    
}

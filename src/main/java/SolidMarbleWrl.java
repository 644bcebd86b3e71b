/*
 * Shades a marble-like solid texture sampled at the hit point as given by hit.P(), moved into
 * shader space. A triangle wave along x, disturbed by turbulence, yields a scale that blends the
 * hit colour toward a blend colour or a colour-map entry. The result takes ambient, diffuse and
 * optional specular light. Below the maximum recursion level it also takes a traced reflection,
 * and the pixel is finally scaled by alpha.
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

public class SolidMarbleWrl
    extends TurbulenceShader
{
    public SolidMarbleWrl(World world)
    {
        super(world);
    }
    
    public static Shader getInstance(World world, RMLReader reader)
        throws IOException
    {
        SolidMarbleWrl instance = new SolidMarbleWrl(world);
        instance.readObject(reader);
        return instance;
    }
    
    public void shade(Hit hit, Pixel p) 
    {
        p.set(0, 0, 0, 1);

        base.set(hit.color());
        
        float   b, scale;
        // Samples hit.P() rather than the object-space hit.oP(), and copies it so that
        // toShaderSpace leaves the hit untouched.
        Point3f pt = new Point3f(hit.P());
        toShaderSpace(pt);

        // With squeeze 0, a wave value w gives b = 1 + w; w = 0.5 gives b 1.5 and scale
        // clamp(0.75).
        b = 1 + (Util.triWave(pt.x + percentageTurbulence * turbulence(pt, octaves)) - squeeze) / (1 - squeeze);

        scale = clamp(b / 2);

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
        
        // Released only after both lighting terms have read the visible lights.
        light.dispose();
        
        // At maxLevel, recursion stops: alpha is applied and no reflected ray is traced.
        if ( hit.level() >= maxLevel )
        {
            p.scale(alpha);
            return;
        }
        //add bump
        if (reflectionRoughness != 0)
        {
            // The normal is perturbed before reflectedRay is requested, and only when
            // reflectionRoughness is nonzero.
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

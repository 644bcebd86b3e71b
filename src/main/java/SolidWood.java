/*
 * Shades a wood-like solid texture. Rings come from a triangle wave of each shader-space point's
 * distance from the z axis, displaced by one noise sample, and the resulting scale blends the hit
 * colour toward a blend colour or a colour-map entry. Ambient, diffuse and optional specular light
 * follow. Below the maximum recursion level a reflection is also traced, and the pixel is finally
 * scaled by alpha.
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

public class SolidWood
    extends TurbulenceShader
{
    public SolidWood(World world)
    {
        super(world);
    }
    
    public static Shader getInstance(World world, RMLReader reader)
        throws IOException
    {
        SolidWood instance = new SolidWood(world);
        instance.readObject(reader);
        return instance;
    }
    
    public void shade(Hit hit, Pixel p) 
    {
        p.set(0, 0, 0, 1);

        base.set(hit.color());
        
        float   b, scale;

        // Copies the object-space hit point so that toShaderSpace does not change the hit.
        Point3f pt = new Point3f(hit.oP());
        toShaderSpace(pt);

        // Distance from the z axis forms concentric rings: point (3, 4, z) gives 5, to which
        // percentageTurbulence times one noise sample is added before the wave.
        b = 1 + (Util.triWave((float)Math.sqrt(pt.x * pt.x + pt.y * pt.y) + percentageTurbulence * generator.getNoise(pt)) - squeeze) / (1 - squeeze);

        scale = clamp(b / 2);

        // interpolate moves base toward the ring colour by scale times blend, so 0.5 lands halfway
        // and zero leaves the hit colour.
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
        
        light.dispose();

        // At maxLevel, alpha is applied and the method returns without tracing a reflection.
        if ( hit.level() >= maxLevel )
        {
            p.scale(alpha);
            return;
        }
        //add bump
        if (reflectionRoughness != 0)
        {
            // The extra roughness bends the normal only below maxLevel, just before the reflected
            // ray is requested.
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

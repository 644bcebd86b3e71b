/*
 * Shades a plastic surface rippled by a set of wave sources. Each source's perturbation at the
 * object-space hit point is summed and applied to the normal once, before diffuse and specular
 * lighting. Below the maximum level, optional extra roughness and a traced reflection follow, and
 * the pixel is scaled by alpha. waveList stays null until processObject receives a WaveSourceList,
 * and shade needs it set.
 */
import java.io.IOException;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.ct.Plastic;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.WaveSourceIterator;
import org.bouncycastle.graphics.rt.util.WaveSourceList;

public class WaveShader
    extends Plastic
{
    protected WaveSourceList	waveList = null;
    protected Color3f		base = new Color3f();

    public WaveShader(World world)
    {
        super(world);
    }
    
    public static Shader getInstance(World world, RMLReader reader)
        throws IOException
    {
        WaveShader instance = new WaveShader(world);
        instance.readObject(reader);
        return instance;
    }

    /**
     * Takes a WaveSourceList as the wave set; any other object goes to Plastic's handling.
     */
    protected void processObject(Object object)
    {
        if (object instanceof WaveSourceList)
        {
            this.waveList = (WaveSourceList)object;
        }
        else
        {
            super.processObject(object);
        }
    }

    public void shade(Hit hit, Pixel p) 
    {
        p.set(0, 0, 0, 1);

        base.set(hit.color());
        
        // The sum starts at zero, so an empty source list gives a zero perturbation vector.
        Vector3f    pert = new Vector3f(0, 0, 0);
        
        WaveSourceIterator  iter = waveList.iterator();
        while(iter.hasNext())
        {
            pert.add(iter.next().perturbationAt(hit.oP()));
        }
        
        // Applied before visibleLights and the lighting terms, so those terms see the rippled
        // normal.
        hit.perturbN(pert);
        
        // The iterator is released only after the loop has read every source.
        iter.dispose();
        
        p.scaledAdd(base, ambientContribution(world));
        //acumulate light from soures
        LightDataList   light = hit.visibleLights(world);
        p.scaledAdd(base, diffuse,  diffuseContribution(light, hit));
        
        if ( isSpecular() )//highlight ?
        {
            p.scaledAdd(specular, specularContribution(light, hit, roughness));
        }
        
        light.dispose();
        
        if ( hit.level() >= maxLevel )
        {
            p.scale(alpha);
            return;
        }
        //add bump
        if (reflectionRoughness != 0)
        {
            // This roughness is added on top of the wave ripples and runs only below maxLevel,
            // before the reflected ray is built.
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

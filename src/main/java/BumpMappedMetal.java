/*
 * Shades a metal surface whose normal is first bent by a tile of height deltas, then lit. In
 * shade, the hit's s and t are divided by the scale pair and rotated by the stored cosine and
 * sine. The result is looked up in the tile, whose deltas tilt the normal before Metal's ambient
 * and specular terms are summed and scaled by alpha. Tile, scale and rotation are shared fields
 * set by the constructor, processObject or processParameters, and shade needs tile to be non-null.
 */
import java.io.IOException;
import java.util.StringTokenizer;

import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.Tile;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.ct.Metal;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class BumpMappedMetal
    extends Metal
{
    Tile		tile;
    float		sScale = 1, tScale = 1;
    float		cosAng = 1;
    float		sinAng = 0;
    Vector3f		pturb = new Vector3f();
    /**
     * Output buffer that tile.getDeltas fills on every shade call; one instance reuses it across
     * calls.
     */
    float[]		deltas = new float[2];
    
    public BumpMappedMetal(World world, Tile tile)
    {
        super(world);
        this.tile = tile;
    }
    
    /**
     * Leaves tile null until processObject receives a Tile object.
     */
    private BumpMappedMetal(World world)
    {
        super(world);
    }
    
    public static Shader getInstance(World world,
                                     RMLReader reader)
        throws IOException
    {
        BumpMappedMetal	instance = new BumpMappedMetal(world);
        instance.readObject(reader);
        return instance;
    }
    
    protected void processObject(Object object)
    {
        if (object instanceof Tile)
        {
            this.tile = (Tile)object;
        }
        else
        {
            super.processObject(object);
        }
    }
    
    protected void processParameters(ParametersMap parameters)
    {
        super.processParameters(parameters);
        
        if (parameters.get("scale") != null)
        {
            String  val = (String)parameters.get("scale");
            // Expects two numbers split by spaces or commas, such as "2, 3", which gives sScale 2
            // and tScale 3; with a single token the second nextToken throws
            // NoSuchElementException.
            StringTokenizer scan = new StringTokenizer(val, " ,");
            this.setScale(
                Float.parseFloat(scan.nextToken()),
                Float.parseFloat(scan.nextToken()) );
        }
        
        // An absent rotate parameter gives 0 degrees, which resets cosAng to 1 and sinAng to 0.
        this.setRotation(parameters.getFloat("rotate", "0"));
    }    
    
    /**
     * Sets the rotation of the tile lookup, in degrees.
     */
    public void setRotation(float angle)
    {
        this.cosAng = (float)Math.cos(angle * Math.PI / 180);
        this.sinAng = (float)Math.sin(angle * Math.PI / 180);
    }
    
    public void setScale(float sScale, float tScale)
    {
        this.sScale = sScale;
        this.tScale = tScale;
    }
    
    public void shade(Hit hit, Pixel p) 
    {
        // Clears the pixel to black with alpha 1, because every later step only adds to it or
        // scales it.
        p.set(0, 0, 0, 1);
        
        float   s = hit.S() / sScale;
        float   t = hit.T() / tScale;
        // Rotates (s, t) by the stored angle: at 90 degrees cos is 0 and sin is 1, so the lookup
        // uses (-t, s); the boolean result decides whether the normal is perturbed at all.
        if (tile.getDeltas(s * cosAng - t * sinAng,
                            t * cosAng + s * sinAng, deltas))
        {
            // Deltas are amplified sixfold, and the normal is bent before visibleLights and the
            // specular term run, so the highlight follows the bumped normal.
            hit.perturbN(deltas[0] * 6, deltas[1] * 6);
        }
        
        LightDataList   light = hit.visibleLights(world);
        
        p.scaledAdd(hit.color(), ambientContribution(world));
        //acumulate reflected light
        p.scaledAdd(hit.color(), specular, 
                specularContribution(light, hit, roughness));
        p.scale(alpha);
    }   
}

/*
 * Shades a matte surface with a colour taken from a tile at the hit's scaled and rotated s, t
 * coordinates, lit by Matte's ambient and diffuse terms. Where the tile gives no pixel, the hit's
 * own colour is lit instead. Tile, scale and rotation are shared fields set through the
 * constructor, processObject or processParameters, and shade needs tile to be non-null. The sum is
 * finally scaled by alpha.
 */
import java.io.IOException;
import java.util.StringTokenizer;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.Tile;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.shaders.ct.Matte;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

public class MatteTiled
    extends Matte
{
    Tile        tile;
    float       blend = 1;
    float       sScale = 1, tScale = 1;
    float       cosAng = 1;
    float       sinAng = 0;
    
    public MatteTiled(World world, Tile tile)
    {
        super(world);
        this.tile = tile;
    }
    
    /**
     * Leaves tile null until processObject receives a Tile object.
     */
    private MatteTiled(World world)
    {
        super(world);
    }
    
    public static Shader getInstance(World world, RMLReader reader)
        throws IOException
    {
        MatteTiled      instance = new MatteTiled(world);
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
        
        // Defaults to 1 when the blend parameter is absent.
        this.setBlend(parameters.getFloat("blend", "1"));

        if (parameters.get("scale") != null)
        {
            String  val = (String)parameters.get("scale");
            // Expects two numbers split by spaces or commas; "0.5 0.5" doubles s and t, so lookups
            // span twice the tile range, and a single token makes the second nextToken throw
            // NoSuchElementException.
            StringTokenizer scan = new StringTokenizer(val, " ,");
            this.setScale(
                Float.parseFloat(scan.nextToken()),
                Float.parseFloat(scan.nextToken()) );
        }
        
        this.setRotation(parameters.getFloat("rotate", "0"));
    }
    
    public void setBlend(float blend)
    {
        this.blend = blend;
    }
    
    /**
     * Sets the rotation of the tile lookup, in degrees.
     */
    public void setRotation(float angle)
    {
        // Degrees become radians; 180 degrees gives cosAng -1 and sinAng near 0, which flips both
        // lookup coordinates.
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
        p.set(0, 0, 0, 1);
        float s = hit.S() / sScale;
        float t = hit.T() / tScale;
        // Rotates the scaled coordinates by the stored angle; with angle 0 the lookup is simply
        // (s, t).
        Pixel pix  = tile.getPixel(s * cosAng - t * sinAng, t * cosAng + s * sinAng);
        LightDataList   light;
        
        // When the tile returns null, the hit's own colour feeds both the ambient and the diffuse
        // term.
        if (pix != null )
        {
            p.scaledAdd(pix, ambientContribution(world));
            light = hit.visibleLights(world);
            p.scaledAdd(pix, diffuse,  diffuseContribution(light, hit));
        }
        else
        {
            p.scaledAdd(hit.color(), ambientContribution(world));
            light = hit.visibleLights(world);
            p.scaledAdd(hit.color(), diffuse,  diffuseContribution(light, hit));
        }
        p.scale(alpha);
    }   
}

/*
 * Ray with origin, direction and t range, carrying two Hit records: hit, filled by setHit or
 * copyHit while a candidate is tested, and theHit, the accepted nearest hit that setTheHit copies
 * from hit. trace asks a Traceable to intersect the ray and shades the output pixel with theHit's
 * shader, or with the background on a miss. Rays are pooled through the static rayList chain and
 * numbered from a static counter.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Ray representation for ray tracing
 */
public class Ray
{
  public Color3f      col = new Color3f();
  public Point3f      org = new Point3f();
  public Vector3f     dir = new Vector3f();
  public float        time, tMin, tMax;
  public Renderable   orgObj;
  public Hit          theHit = new Hit(), hit = new Hit();
  public int          id, level;
  public boolean      done;

  private Ray         next;
  private static Ray  rayList = null;
  private static int  rayNumber = 0;
  private boolean     disposed = false;
  
  
  private Ray()
  {
    // Both Hit records point back to this ray through i.
    theHit.i = hit.i = this;
  }  
  
  public static Ray getInstance()
  {
    Ray aRay;
    
    if (rayList == null) {
      aRay = new Ray();
    } else {
      aRay = rayList;
      rayList = rayList.next;
    }
    // theHit.t starts at Float.MAX_VALUE so any real hit is nearer; org, dir, tMin, time and col
    // keep values from earlier use, so callers set them.
    aRay.theHit.t = Float.MAX_VALUE;
    aRay.theHit.obj = null;
    aRay.done = false;
    aRay.level = 0;
    // The counter is not reset when rays are reused, so ids keep rising.
    aRay.id = rayNumber++;
    aRay.tMax = Float.MAX_VALUE;
    aRay.orgObj = null;
    aRay.disposed = false;
    return aRay;
  }
  
  public void dispose()
  {
    if (disposed) throw new IllegalStateException("attempt to free ray already freed");
    disposed = true;
    next = rayList;
    rayList = this;
  }
  
  public void copyHit(Hit aHit)
  {
    hit.t               = aHit.t;
    hit.obj             = aHit.obj;
    hit.colorCalc       = aHit.colorCalc;
    hit.normCalc        = aHit.normCalc;
    hit.stMapper        = aHit.stMapper;
    hit.shader          = aHit.shader;
    // Copies normalSet and subtractedSurface but leaves stSet and objLocSet as they were.
    hit.loc.set(aHit.loc);
    hit.normalSet       = aHit.normalSet;
    hit.subtractedSurface = aHit.subtractedSurface;
  }
  
  public void setHit(Renderable aRenderable, float t,  ColorCalculator colorCalc, NormalCalculator normCalc, TextureMapper stMapper, Shader shader)
  {
    hit.t = t;
    hit.obj = aRenderable;
    hit.colorCalc = colorCalc;
    hit.normCalc = normCalc;
    hit.stMapper = stMapper;
    hit.shader = shader;
    // loc = org + t*dir, the point t units of dir along the ray.
    hit.loc.scaleAdd(t, dir, org);
  }
  
  public void setTheHit()
  {
    theHit.t = hit.t;
    theHit.obj = hit.obj;
    theHit.colorCalc = hit.colorCalc;
    theHit.normCalc = hit.normCalc;
    theHit.stMapper = hit.stMapper;
    theHit.shader = hit.shader;
    theHit.loc.set(hit.loc);
    // Clears the three flags so values from the previous hit are not taken as set for the new one.
    theHit.normalSet = false;
    theHit.stSet = false;
    theHit.objLocSet = false;
  }
  
  public boolean trace(Traceable objects, Pixel outPixel)
  {
    return this.trace(objects, null, outPixel);
  }
  
  public boolean trace(Traceable objects, Background background, Pixel outPixel)
  {
    // Cleared first, so a miss with no background leaves (0,0,0,0).
    outPixel.set(0, 0, 0, 0);
    if (objects.isIntersected(this)) {
      // Relies on isIntersected having committed theHit with a non-null shader.
      theHit.shader.shade(theHit, outPixel);
      return true;
    } else if (background != null) {
      background.shade(this, outPixel);
    }
    return false;
  }

  public String toString() { return "[" + org + "," + dir + "]" + "\norgObj = " + orgObj + " tMax = " + tMax; } 
}

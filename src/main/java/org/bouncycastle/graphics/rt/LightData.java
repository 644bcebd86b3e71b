/*
 * Pooled record of one light's effect at a hit: the nDotL factor, the light direction and colour,
 * chained through next into a LightDataList.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

/**
 * Data from light
 */
public class LightData
{
  private float        nDotL;
  private Vector3f     dir = new Vector3f();
  private Color3f      col = new Color3f();
  LightData  next;  // package access
  
  
  public static LightData getInstance(float nDotL, Vector3f dir, Color3f col)
  {
    LightData aData;
    
    if (list == null) {
      aData = new LightData();
    } else {
      aData = list;
      list = list.next;
    }
    aData.nDotL = nDotL;
    // set copies the components, so the caller may reuse dir and col afterwards.
    aData.dir.set(dir);
    aData.col.set(col);
    aData.next = null;
    return aData;
  }
  
  public void dispose() 
  { 
    // Returns this record to the static pool; its next link is overwritten and getInstance may
    // hand it out again.
    next = list; 
    list = this; 
  }
  
  public float    NDotL()   { return nDotL; }
  
  public Vector3f L()       { return dir;  }
  
  public Color3f   color()  { return col;  }
  
  private static LightData list = null;

}

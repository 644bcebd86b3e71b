/*
 * Base for visible objects: holds a shader, a colour and two matrices mapping between object space
 * and ray space, which transform keeps as inverses of each other. Subclasses supply the
 * intersection and shadow tests, working in object space through toObjectSpace or
 * createObjectSpaceRay. readObject fills the object from an RML reader, applying its parameters
 * first and then each nested object until the reader returns null. As a ColorCalculator it reports
 * its flat colour for any hit.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * An object that has a visible appearance. Implementers need define the
 * shape of the object in parametric or implicit form. 
 */
public abstract class Renderable implements Traceable, ColorCalculator
{


  /** The shader of the renderable */
  protected Shader    shader = null;
  
  /** The color of the renderable */
  protected Color3f     color = new Color3f(1,1,1);
  
  /**
   * Maps object space into ray space; rayToObj is kept as its inverse by transform.
   */
  protected Matrix4f  objToRay = new Matrix4f();
  
  protected Matrix4f  rayToObj = new Matrix4f();
  
  /**
   * Defaults to true; only stored and reported here.
   */
  protected boolean   selfShadowing = true;
  
  public Renderable()
  {
    objToRay.setIdentity();
    rayToObj.setIdentity();
  }
  
  protected void readObject(RMLReader reader)
  throws IOException
  {
    ParametersMap map = reader.parameters();
    
    processParameters(map);
    
    // An empty tag has no nested objects, so no further objects are read.
    if (reader.token() !=  RMLReader.EMPTY_TAG) {
      Object obj;
      while ((obj = reader.readObject()) != null) {
        processObject(obj);
      }
    } 
  }
  
  protected void processParameters(ParametersMap map)
  {
    // Without a color parameter the default "1, 1, 1" gives white.
    Color3f color = map.getColor("color", "1, 1, 1");
    setColor(color);
  }
  
  protected void processObject(Object obj)
  {
  }
  
  public void setShader(Shader shader) { this.shader = shader; }
  
  public Shader getShader() { return shader; }
  
  public boolean hasShader() { return (getShader() != null); }
  
  public void setColor(double r, double g, double b) 
  { 
    color.set((float) r, (float) g, (float) b);  
  }

  public void setColor(Color3f c)
  {
    color.set(c);
  }
  
  public Color3f getColor() { return color; }
  
  public abstract boolean isIntersected(Ray r);
    
  public abstract boolean isShadowing(Ray r);
  
  public void setSelfShadowing(boolean selfShadowing)
  { 
    this.selfShadowing = selfShadowing; 
  }
  
  public boolean isSelfShadowing() { return selfShadowing; }
  
  public void getColor(Hit aHit, Color3f outColor) 
  { 
    outColor.set(color);
  }
  
  
  public void transform(Matrix4f m)
  {
    // Premultiplies, so m applies after the existing transform: a translation followed by a scale
    // also scales the translated position.
    objToRay.mul(m, objToRay);
    // rayToObj is recomputed from the product each time.
    rayToObj.invert(objToRay);
  }
  
  /**
   * Uses the transpose of rayToObj's upper 3x3, which is the inverse transpose of objToRay,
   * mapping an object-space normal into ray space; translation is ignored and the result is not
   * normalised.
   */
  public void transformNormal(Vector3f a, Vector3f n)
  {
    // multiply through by the transformation matrix 
    n.set(a.x*rayToObj.m00 + a.y*rayToObj.m10 + a.z*rayToObj.m20,
         a.x*rayToObj.m01 + a.y*rayToObj.m11 + a.z*rayToObj.m21,
         a.x*rayToObj.m02 + a.y*rayToObj.m12 + a.z*rayToObj.m22);
  }
  
  public void toObjectSpace(Point3f a)
  {
    // Matrix4f.transform on a Point3f applies the translation; the Vector3f overload below ignores
    // it.
    rayToObj.transform(a);
  }
  
  public void toObjectSpace(Vector3f a)
  {
    rayToObj.transform(a);
  }
  
  /**
   * The ray comes from the pool, so the caller disposes it. dir is not renormalised, so a t found
   * in object space names the same point in ray space, which is why theHit.t and tMax are copied
   * unchanged.
   */
  public Ray createObjectSpaceRay(Ray r)
  {
    Ray n = Ray.getInstance();
    n.theHit.t = r.theHit.t;
    n.tMax = r.tMax;
    rayToObj.transform(r.dir, n.dir);
    rayToObj.transform(r.org, n.org);
    return n;
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    // color and both matrices are copied so the clone can be transformed or recoloured on its own;
    // shader stays shared.
    Renderable clone = (Renderable) super.clone();
    clone.color = new Color3f(color);
    clone.objToRay = new Matrix4f(objToRay);
    clone.rayToObj = new Matrix4f(rayToObj);
    return clone;
  }
}

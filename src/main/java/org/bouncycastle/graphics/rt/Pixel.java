/*
 * Mutable RGBA colour used as an accumulator by the tracer. The set methods load a value, while
 * add and scaledAdd add component-wise products into it with no clamping, so channels can exceed
 * 1.
 */
package org.bouncycastle.graphics.rt;

import javax.vecmath.Tuple3f;

/**
 * Pixel for the RT system
 */
public class Pixel
{
  
  public float r,g,b,a;
  
  public final void set(float r, float g, float b, float a)
  {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = a;
  }
  
  /**
   * Three-component forms set alpha to 1; the Tuple3f add and scaledAdd overloads leave alpha
   * untouched, while add(Pixel), scaledAdd(float, Pixel) and scale change it too.
   */
  public final void set(float r, float g, float b)
  {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = 1;
  }
  
  public final void set(Tuple3f tuple)
  {
    this.r = tuple.x;
    this.g = tuple.y;
    this.b = tuple.z;
    this.a = 1;
  }
      
  public final void add(Pixel op)
  {
    this.r += op.r;
    this.g += op.g;
    this.b += op.b;
    this.a += op.a;
  }
  
  public final void add(Tuple3f tuple)
  {
    this.r += tuple.x;
    this.g += tuple.y;
    this.b += tuple.z;
  }
  
  public final void scaledAdd(float f, Pixel op)
  {
    this.r += f*op.r;
    this.g += f*op.g;
    this.b += f*op.b;
    this.a += f*op.a;
  }
  
  public final void scaledAdd(Pixel op, Tuple3f tuple)
  {
    this.r += op.r*tuple.x;
    this.g += op.g*tuple.y;
    this.b += op.b*tuple.z;
  }
  
  public final void scaledAdd(Tuple3f tuple0, Tuple3f tuple1)
  {
    this.r += tuple0.x*tuple1.x;
    this.g += tuple0.y*tuple1.y;
    this.b += tuple0.z*tuple1.z;
  }
  
  /**
   * Adds the product of three factors per channel; for example red factors 0.5, 1 and 0.8 add 0.4
   * to r.
   */
  public final void scaledAdd(Tuple3f tuple0, Tuple3f tuple1, Tuple3f tuple2)
  {
    this.r += tuple0.x*tuple1.x*tuple2.x;
    this.g += tuple0.y*tuple1.y*tuple2.y;
    this.b += tuple0.z*tuple1.z*tuple2.z;
  }
  
  public final void scaledAdd(Tuple3f tuple0, Tuple3f tuple1, Pixel op2)
  {
    this.r += tuple0.x*tuple1.x*op2.r;
    this.g += tuple0.y*tuple1.y*op2.g;
    this.b += tuple0.z*tuple1.z*op2.b;
  }
  
  public final void scaledAdd(Pixel op0, Tuple3f tuple1, Tuple3f tuple2)
  {
    this.r += op0.r*tuple1.x*tuple2.x;
    this.g += op0.g*tuple1.y*tuple2.y;
    this.b += op0.b*tuple1.z*tuple2.z;
  }
  
  public final void scaledAdd(Tuple3f tuple, Pixel op)
  {
    this.r += tuple.x*op.r;
    this.g += tuple.y*op.g;
    this.b += tuple.z*op.b;
  }
  
  public final void scaledAdd(float f, Tuple3f tuple)
  {
    this.r += f*tuple.x;
    this.g += f*tuple.y;
    this.b += f*tuple.z;
  }
  
  /**
   * Scales alpha as well, so a pixel scaled by 0.5 after set(r,g,b) has a = 0.5.
   */
  public final void scale(float f)
  {
    this.r *= f;
    this.g *= f;
    this.b *= f;
    this.a *= f;
  }
  
  public String toString() { return "(" + r + ", " + g + ", " + b + ", " + a + ")"; }
  
}

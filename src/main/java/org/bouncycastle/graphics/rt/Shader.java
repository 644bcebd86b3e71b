/*
 * Base for shaders, which fill a Pixel for a hit in shade. readObject takes the name from the
 * tag's parameters and hands those parameters to the processParameters hook. It then passes each
 * nested object to processObject until the reader returns null, and any Transform objects found
 * there are folded into trans. trans holds the inverse of all transforms applied so far, so
 * toShaderSpace maps points and vectors back into shader space.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * shaders know how to calculate the pixel value of a hit point.
 */
public abstract class Shader
{
    protected float     alpha = 1.0f;       // opacity settings for this shader
    protected Matrix4f  trans = new Matrix4f();
    protected World     world;
    protected String    name = null;
    
    public Shader(
        World     world)
    {
        trans.setIdentity();
        
        this.world = world;
    }
    
    protected void readObject(
        RMLReader       reader)
        throws IOException
    {
        ParametersMap params = reader.parameters();

        name = params.getString("name", null);

        processParameters(params);

        if (reader.token() != RMLReader.EMPTY_TAG)
        {
            Object  o;

            while ((o = reader.readObject()) != null)
            {
                processObject(o);
            }
        }
    }

    protected void processParameters(
        ParametersMap params)
    {
    }
    
    protected void processObject(
        Object o)
    {
        if (o instanceof Transform)
        {
            transform((Matrix4f)o);
        }
    }

    public String getName()
    {
        return name;
    }
    
    public void setAlpha(
        double  alpha)
    {
        this.alpha = (float)alpha;
    }
    
    public void transform(
        Matrix4f  trans)
    {
        // Inverts a copy so the caller's matrix stays untouched. Premultiplying the inverse keeps
        // trans equal to (T1 * T2)^-1 after transform(T1) then transform(T2).
        Matrix4f t = new Matrix4f(trans);

        t.invert();
        this.trans.mul(t, this.trans);
    }
    
    public void toShaderSpace(
        Vector3f      vec)
    {
        trans.transform(vec);
    }
    
    public void toShaderSpace(
        Point3f      pnt)
    {
        trans.transform(pnt);
    }
    
    /**
     * Limits a channel to 0..1: -0.2 gives 0 and 1.5 gives 1.
     */
    protected float clamp(
        float         col)
    {
        if (col < 0.0f)
        {
            return 0.0f;
        }
        else  if (col < 1.0f)
        {
            return col;
        }
        else
        {
            return 1.0f;
        }
    }
    
    public abstract void shade(
        Hit  la, 
        Pixel    p);
}

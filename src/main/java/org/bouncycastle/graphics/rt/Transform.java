/*
 * Builds an affine 4x4 matrix step by step. scale, translate, rotate, alignZAxis and transform
 * each premultiply their matrix, so each new step acts on a point after all the earlier ones.
 * getInstance reads child tags up to the closing Transform tag or EOF. It handles empty Scale,
 * Translate and Rotate tags with defaults, and Matrix tags holding 16 numbers, which readMatrix
 * parses; other tags are ignored.
 */
package org.bouncycastle.graphics.rt;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Affine transform of a point.
 */
public class Transform 
    extends Matrix4f
{
    public Transform()
    {
        this.setIdentity();
    }

    public Transform(
        Transform transform)
    {
        set(transform);
    }

    public static Transform getInstance(
        RMLReader   reader)
        throws IOException
    {
        Transform   m = new Transform();
        int         type;
        String      tok;

        // EOF also ends the loop, returning whatever has been built so far.
        while ((type = reader.readNext()) != reader.EOF)
        {
            tok = reader.toString();

            if (type == reader.END_TAG && tok.equals("Transform"))
            {
                break;
            }

            if (type == reader.EMPTY_TAG)
            {
                Vector3f        v;
                Point3f         p;
                float           angle;
                ParametersMap   params;

                params = reader.parameters();

                if (tok.equals("Scale"))
                {
                    v = params.getVector("value", "1, 1, 1");

                    m.scale(v.x, v.y, v.z);
                }
                else if (tok.equals("Translate"))
                {
                    p = params.getPoint("value", "0, 0, 0");

                    m.translate(p.x, p.y, p.z);
                }
                else if (tok.equals("Rotate"))
                {
                    v = params.getVector("axis", "0, 0, 1");
                    // The angle is in degrees; rotate converts it.
                    angle = params.getFloat("angle", "0");

                    m.rotate(v.x, v.y, v.z, angle);
                }
            }

            else if (type == reader.BEGIN_TAG && tok.equals("Matrix"))
            {
                m.transform(readMatrix(reader));
            }
        }
        
        return m;
    }
    
    private static Matrix4f readMatrix(
        RMLReader   reader)
        throws IOException
    {
        int type;
        
        Matrix4f       m = new Matrix4f();
    
        if ((type = reader.readNext()) != reader.EOF)
        {
            StringTokenizer     st;
        
            // Numbers may be separated by commas, spaces or tabs, and they fill the matrix row by
            // row.
            st = new StringTokenizer(reader.toString(), ", \t");

            if (st.countTokens() == 16)
            {
                for (int i = 0; i != 4; i++)
                {
                    for (int j = 0; j != 4; j++)
                    {
                        m.setElement(i, j, Float.parseFloat(st.nextToken()));
                    }
                }

                // Consumes the token after the numbers; only EOF is rejected.
                type = reader.readNext();

                if (type == reader.EOF)
                {
                    throw new IOException("unexpected EOF in matrix tag");
                }
            }
            else
            {
                throw new IOException("badly formatted geometry tag");
            }
        }
        else
        {
            throw new IOException("unexpected EOF in geometry tag");
        }

        return m;
    }

    public void transform(
        Matrix4f  t)
    {
        // Sets this = t * this, so t acts after the existing steps: translate(1, 0, 0) then
        // scale(2, 2, 2) takes the origin to (2, 0, 0).
        this.mul(t, this);
    }

    public void scale(
        double  x,
        double  y,
        double  z)
    {
        this.mul(new Matrix4f((float)x, 0, 0, 0,
                              0, (float)y, 0, 0,
                              0, 0, (float)z, 0, 
                              0, 0, 0, 1), this);
    }
    
    public void translate(
        double  x,
        double  y,
        double  z)
    {
        // vecmath transforms column vectors, so the offset sits in the last column.
        this.mul(new Matrix4f(1, 0, 0, (float)x,
                              0, 1, 0, (float)y,
                              0, 0, 1, (float)z, 
                              0, 0, 0, 1), this);
    }
    
    public void alignZAxis(
        double   x,
        double   y,
        double   z)
    {
        Matrix4f          r;
        float        c, s, d, len;
           
        r = new Matrix4f();
             
        // d is the length in the x-z plane and len is the full length. The two rotations below
        // together map the +z axis onto the unit vector along (x, y, z), and a zero vector leaves
        // the matrix unchanged.
        d = (float) Math.sqrt(x * x + z * z);
        len = (float) Math.sqrt(x * x + y * y + z * z);

        r.setIdentity();
             
        if (d != 0.0)
        {
           // Rotation about y taking +z to (x, 0, z) / d: for (1, 0, 0), s = -1 and c = 0, which
           // maps (0, 0, 1) to (1, 0, 0).
           s = -(float)x / d;
           c = (float)z / d;
           r.m00 = c;
           r.m02 = -s;
           r.m20 = s;
           r.m22 = c;
        }
             
        if (y != 0.0)
        {
           Matrix4f       r2 = new Matrix4f();
              
           s = -(float)y / len;
           c = d / len;
           r2.setIdentity();
           r2.m22 = c;
           r2.m11 = c;
           r2.m12 = -s;
           r2.m21 = s;

           // Sets r = r * r2, so the tilt about x by y acts first and the turn about y second.
           r.mul(r, r2);
        }

        this.mul(r, this);
    }
    
    public void rotate(
        double  x,
        double  y,
        double  z,
        double  a)
    {
        AxisAngle4f          aa;
        
        // convert to radians
        a = a * Math.PI / 180.0;

        aa = new AxisAngle4f((float)x, (float)y, (float)z, (float)a);
        
        Matrix4f              m = new Matrix4f();

        m.setIdentity();

        m.set(aa);
        
        this.mul(m, this);
    }
}

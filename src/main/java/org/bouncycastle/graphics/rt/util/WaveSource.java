/*
 * Models a point source of a radial wave. perturbationAt returns the direction away from the
 * centre, scaled by amplitude times the sine of distance times wavelength plus phase, with
 * optional exponential damping. getInstance builds one from RMLReader parameters. The next field
 * chains sources into the list kept by WaveSourceList.
 */
package org.bouncycastle.graphics.rt.util;

import java.io.IOException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class WaveSource
{
    Point3f     center;
    
    /**
     * Scratch vector reused and returned by perturbationAt, so a result is overwritten by the next
     * call on the same instance.
     */
    Vector3f tmp = new Vector3f();
    
    /**
     * After init this holds 2 pi divided by the given wavelength, in radians per unit distance.
     */
    float       wavelength = 2 * (float)Math.PI;
    float       amplitude = 1;
    float       phase = 0;
    float       damping = 0;

    WaveSource  next;
    
    public WaveSource(
        Point3f  center,
        double   wavelength,
        double   amplitude,
        double   phase, 
        double   damping)
    {
        init(center, wavelength, amplitude, phase, damping);
    }
    
    public static WaveSource getInstance(
        RMLReader    reader)
        throws IOException
    {
        ParametersMap pm = reader.parameters();

        WaveSource     w = new WaveSource(
            pm.getPoint("center", "0, 0, 0"),
            pm.getFloat("wavelength", "6.2"), 
            pm.getFloat("amplitude",  "1"),
            pm.getFloat("phase",      "0"),
            pm.getFloat("damping",    "0"));
        
        if (reader.token() != RMLReader.EMPTY_TAG)
        {
            reader.skipToEndTag(reader.toString());
        }
        
        return w;
    }
    
    private void init(
        Point3f  center,
        double   wavelength,
        double   amplitude,
        double   phase, 
        double   damping)
    {
        this.center = new Point3f(center);
        
        // A wavelength of 0 would divide by zero, so it is treated like 1. For example, wavelength
        // 4 gives pi/2 per unit.
        if (wavelength != 0)
        {
            this.wavelength = (float)(Math.PI * 2 / wavelength);
        }
        else
        {
            this.wavelength = (float)(Math.PI * 2);
        }
            
        this.amplitude = (float)amplitude;
        // Phase is given in cycles and stored in radians; 0.25 becomes pi/2.
        this.phase = (float)(2.0f * Math.PI * phase);
        this.damping = (float)damping;
    }

    public Vector3f  perturbationAt(
        Point3f      point)
    {
        tmp.sub(point, center);

        float dSq = tmp.dot(tmp);

        // At the centre tmp is zero, so the result is zero anyway; using 1 only avoids dividing by
        // zero.
        if (dSq == 0) 
        {
            dSq = 1;
        }

        float d = (float) Math.sqrt(dSq);
        float angle = d * wavelength;

        float eMult = 1;

        if (damping != 0)
        {
            eMult = (float) Math.exp(-damping * d);
        }

        // tmp has length d and s divides by d, so the result's length is |amplitude * eMult *
        // sin|. For example, amplitude 1, no damping, wavelength 4, d = 1 and phase 0 give a unit
        // vector.
        float s = (float) (amplitude * eMult * Math.sin(angle + phase) / d);

        tmp.scale(s);

        return tmp;
    }
}

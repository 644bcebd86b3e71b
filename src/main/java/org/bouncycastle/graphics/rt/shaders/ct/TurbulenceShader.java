/*
 * Base for Plastic-derived shaders that add noise: it stores a blend colour, squeeze, turbulence
 * percentage and an optional ColorMap, and offers turbulence() for subclasses to use in shade. Its
 * own parameters are read before Plastic's and CookTorranceShader's are processed.
 */
package org.bouncycastle.graphics.rt.shaders.ct;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

import org.bouncycastle.graphics.rt.ColorMap;
import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.util.NoiseGenerator;
import org.bouncycastle.graphics.rt.util.ParametersMap;

abstract public class TurbulenceShader
    extends Plastic
{
    protected Color3f base;
    protected Color3f blendColor;
    protected ColorMap colorMap;
    protected float blend;
    /**
     * Squeeze term.
     */
    protected float squeeze;
    protected float percentageTurbulence;
    protected NoiseGenerator generator;
    protected int octaves;

    /**
     * Constructor
     */
    public TurbulenceShader(World world)
    {
        super(world);
        base = new Color3f(0.0f, 0.0f, 0.0f);
        blendColor = new Color3f(0.0f, 0.0f, 0.0f);
        colorMap = null;
        blend = 1.0f;
        squeeze = 0.0f;

        percentageTurbulence = 1.0f;
        octaves = 6;

        generator = NoiseGenerator.getInstance();
    }

    /**
     * Reads blendColor, turbulence and squeeze first, then hands the parameters to Plastic, which
     * in turn calls CookTorranceShader for the ambient colour.
     */
    protected void processParameters(ParametersMap params)
    {
        setBlendColor(params.getColor("blendColor", "0, 0, 0"));
        setPercentageTurbulence(params.getFloat("turbulence", "1"));
        setSqueeze(params.getFloat("squeeze", "0"));
        super.processParameters(params);
    }

    protected void processObject(
        Object obj)
    {
        // A ColorMap object is kept as colorMap and any other object goes to the parent's
        // handling, so colorMap stays null when no ColorMap is given.
        if (obj instanceof ColorMap)
        {
            colorMap = (ColorMap)obj;
        }
        else
        {
            super.processObject(obj);
        }
    }

    public void setPercentageTurbulence(
        float turb)
    {
        this.percentageTurbulence = turb;
    }

    public void setSqueeze(
        float squeeze)
    {
        this.squeeze = squeeze;
    }

    /**
     * Set Blend color
     */
    public void setBlendColor(
        Color3f color)
    {
        // Copies the values into the existing blendColor rather than keeping the argument.
        blendColor.set(color);
    }

    /**
     * Sum of absolute noise values over maxFreq octaves.
     */
    protected float turbulence(Tuple3f vec, int maxFreq)
    {
        // Copying vec into a new Point3f lets the loop scale the point without changing the
        // caller's tuple.
        Point3f point = new Point3f(vec);
        final float c = 1.8944795f;

        double answer = 0;
        double freq = 1.0f;
        final double pers = 0.527849474673;

        // Each octave adds |noise| at a point scaled by a further c, weighted by 1/freq; freq
        // grows by 1/pers, which is about c, so the weights run 1, 0.528, 0.279 and onward. A
        // maxFreq of 0 returns 0, and the result is never negative.
        for (int i = 0; i < maxFreq; i++)
        {
            final double noise = Math.abs(generator.getNoise(point));

            answer += noise / freq;

            point.scale(c);
            freq /= pers;
        }
        return (float)answer;
    }

    public abstract void shade(
        Hit hitRay,
        Pixel answer);
}

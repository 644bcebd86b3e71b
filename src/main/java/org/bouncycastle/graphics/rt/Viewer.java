package org.bouncycastle.graphics.rt;

import org.bouncycastle.graphics.rt.util.RandomTable;

/**
 * viewers are responsible for generating light rays to be traced 
 * in the world
 */
public abstract class Viewer
{
    protected RandomTable   rand = new RandomTable();
    protected String        name = "default";
    /**
     * World divides nearBound by this, so a larger value raises the estimated screen size.
     */
    protected float         viewFactor = 1.0f;
    
    public String getName()
    {
        return name;
    }
    
    /**
     * Return the viewFactor associated with this viewer.
     */
    public float viewFactor()
    {
        return viewFactor;
    }
    
    /**
     * Renderer calls this once per frame, before the first row.
     */
    public abstract void configureLenseMask(
        int       numLenseSamples,
        boolean   jitter);
    
    /**
     * x and y arrive already scaled by pixelGap. lensSample runs 0..samplesPerPixel - 1, and
     * timeSample is the stratified time slice.
     */
    public abstract Ray generateRay(
        int         lensSample,
        float       timeSample,
        float       x,
        float       y);
}

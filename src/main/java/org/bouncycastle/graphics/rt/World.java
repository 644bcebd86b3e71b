package org.bouncycastle.graphics.rt;

public class World
    extends Renderable
    implements Illuminated
{
    /**
     * Null until setObjects is called; every query below delegates to it.
     */
    Illuminated         objs = null;
    float               base;
    float               totalArea;
    Viewer              camera;
    
    public void setObjects(
        Illuminated     objs)
    {
        this.objs = objs;
    }
    
    void setViewer(
        Viewer      camera)
    {
        // Renderer sets this so world and renderer share one viewer.
        this.camera = camera;
    }

    void setScreenSize(
        int     x,
        int     y)
    {
        // Half the shorter side, using integer division: 640x480 gives 240.
        base = x < y ? x / 2 : y / 2;
        // The int product is converted to float after multiplying.
        totalArea = x * y;
    }

    /**
     * Return an estimate of the screen area this object occupies before pixilation.
     *
     * @param nearBound    the distance to the closest point on the bounding box.
     * @param boundingArea the bounding box of the object.
     */
    public float calculateScreenSize(double nearBound, BBox boundingArea)
    {
        // Projects the longest box side to pixels and squares it. With base 240, maxDim 2,
        // nearBound 10 and viewFactor 1, that is 48 pixels and an area of 2304. A nearBound of 0
        // gives infinity.
        float viewFactor = camera.viewFactor();
        float maxDim;
        
        // Ties fall through to the X extent.
        if ((boundingArea.maxZ - boundingArea.minZ) > (boundingArea.maxY - boundingArea.minY))
        {
            if ((boundingArea.maxZ - boundingArea.minZ) > (boundingArea.maxX - boundingArea.minX))
            {
                maxDim = boundingArea.maxZ - boundingArea.minZ;
            }
            else
            {
                maxDim = boundingArea.maxX - boundingArea.minX;
            }
        }
        else
        {
            if ((boundingArea.maxY - boundingArea.minY) > (boundingArea.maxX - boundingArea.minX))
            {
                maxDim = boundingArea.maxY - boundingArea.minY;
            }
            else
            {
                maxDim = boundingArea.maxX - boundingArea.minX;
            }
        }
        
        return (float)((base * maxDim / (nearBound / viewFactor)) * (base * maxDim / (nearBound / viewFactor)));
    }

    /**
     * return the objects in this world.
     */
    public Illuminated getObjects()
    {
        return objs;
    }
    
    public boolean isShadowing(
        Ray     ray)
    {
        return objs.isShadowing(ray);
    }

    public boolean isIntersected(
        Ray     ray)
    {
        return objs.isIntersected(ray);
    }

    public HitList intersections(
        Ray     ray)
    {
        return objs.intersections(ray);
    }
    
    /**
     * return the lights (if any) visible from the point represented by
     * this hit - a list of LightData objects is returned.
     */
    public LightDataList visibleLights(
        Hit  la)
    {
        return objs.visibleLights(la);
    }

}

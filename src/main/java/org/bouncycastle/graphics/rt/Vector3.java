package org.bouncycastle.graphics.rt;

import javax.vecmath.Vector3f;

/**
 * 3D vector.
 */
public class Vector3
    extends Vector3f
{
    private boolean     disposed = false;
    private Vector3     next = null;
    /**
     * Static, so one free list is shared by every user of the class.
     */
    private static Vector3   vecList = null;

    Vector3()
    {
    }
    
    /**
     * return a Vector3 instance - checks to see if there is one on the 
     * list of disposed from before we create one from scratch.
     */
    public static Vector3 getInstance()
    {
        Vector3 v;

        if (vecList == null)
        {
            v = new Vector3();
            
        }
        else
        {
            // remove from old list and put back in the queue for new:
            v = vecList;
            
            vecList = vecList.next;
        }

        // Pooled vectors come back zeroed, so callers always start from (0, 0, 0).
        v.set(0, 0, 0);
        v.disposed = false;

        return v;
    }

    /**
     * After this call the vector may be handed out again by getInstance, so the caller must stop
     * using it.
     */
    public void dispose()
    {
        this.disposed = true;

        this.next = vecList;

        vecList = this;
    }
}

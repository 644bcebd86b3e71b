package org.bouncycastle.graphics.rt;

import javax.vecmath.Vector3f;

/**
 * any object that supports normal calculations.
 */
public interface Shadeable
{
    /**
     * The normal at the hit is written into nrm, not returned.
     */
    public void calculateNormal(
        Hit           la,
        Vector3f      nrm);
}

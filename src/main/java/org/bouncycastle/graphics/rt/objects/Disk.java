package org.bouncycastle.graphics.rt.objects;

/**
 * A flat disk, built as a ring.
 */

public class Disk
    extends Ring
{
    /**
     * A Ring whose second radius argument is zero.
     */
    public Disk(double radius)
    {
        super(radius, 0.0);
    }
}

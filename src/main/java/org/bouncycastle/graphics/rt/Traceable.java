package org.bouncycastle.graphics.rt;

/**
 * light rays can be traced through anything with this interface.
 */
public interface Traceable
    extends Cloneable
{
    /**
     * return true if the ray intersects the object.
     */

    public boolean isIntersected(
        Ray     ray);

    /**
     * return the intersections of the ray with this object.
     */
    public HitList intersections(
        Ray     ray);

    /**
     * return true is the ray intersection indicates a shadow hit
     */

    public boolean isShadowing(
        Ray     ray);

    /**
     * return a clone of the object.
     */
    public Object clone() throws CloneNotSupportedException;
}

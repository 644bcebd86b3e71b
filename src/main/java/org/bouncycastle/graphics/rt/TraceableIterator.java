package org.bouncycastle.graphics.rt;

/**
 * iterator for processing sequences of traceables.
 * <pre>
 *     Traceable  t;
 *    
 *     for (TraceableIterator ti = (object).getTraceableList(); ti.hasNext(); )
 *     {
 *         t = ti.next();
 *        
 *         ..do something with the Traceable object
 *        
 *         ti.dispose();
 *     }
 * </pre>
 */
public interface TraceableIterator
{
    /**
     * Follow the loop in the class comment: hasNext before every next.
     */
    public boolean hasNext();
    public Traceable next();
    public void dispose();
}

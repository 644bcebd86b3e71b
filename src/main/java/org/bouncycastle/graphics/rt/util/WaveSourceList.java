/*
 * Keeps wave sources in a singly linked chain through WaveSource.next, newest first. It hands out
 * iterators drawn from a static pool of disposed ones. getInstance reads objects from an RMLReader
 * until null and keeps only the WaveSource ones. The pool is shared by all lists and
 * unsynchronized, and each iterator should be disposed once after use.
 */
package org.bouncycastle.graphics.rt.util;

import java.io.IOException;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class WaveSourceList
{
    private static class WaveSourceIteratorImpl
        implements
            WaveSourceIterator
    {
        WaveSource  head;
        boolean     disposed;

        WaveSourceIteratorImpl next;
        /**
         * Head of the pool of disposed iterators, linked through their next fields and shared by
         * every list.
         */
        private static WaveSourceIteratorImpl itList;
        
        static WaveSourceIteratorImpl getInstance(
            WaveSource  head)
        {
            WaveSourceIteratorImpl it;
            
            // Reuses the most recently disposed iterator when one exists, resetting its head and
            // disposed flag.
            if (itList == null)
            {
                it = new WaveSourceIteratorImpl();
            }
            else
            {
                it = itList;
                itList = itList.next;
            }
         
            it.head = head;
            it.disposed = false;
            
            return it;
        }
        
        public boolean hasNext()
        {
            return head != null;
        }

        public WaveSource next()
        {
            WaveSource  next = head;
            
            // Throws NullPointerException once the chain is exhausted, so check hasNext first.
            head = head.next;
            
            return next;
        }

        public void dispose()
        {
            // After disposal the object may already have been handed out again, so a second
            // dispose is refused rather than putting it in the pool twice.
            if (disposed)
            {
                throw new IllegalStateException("attempt to dispose of renderable iterator twice");
            }
            
            disposed = true;
            
            this.next = itList;
            itList = this;
        }
    }
    
    WaveSource sources = null;
    
    public static WaveSourceList getInstance(
        RMLReader    reader)
        throws IOException
    {
        WaveSourceList sources = new WaveSourceList();
        
        Object o;
        
        while ((o = reader.readObject()) != null)
        {
            if (o instanceof WaveSource)
            {
                sources.add((WaveSource)o);
            }
        }

        return sources;
    }
    
    /**
     * Prepends by overwriting source.next, so sources iterate in reverse order of adding: add A
     * then B, and iteration gives B, A.
     */
    public void add(
        WaveSource source)
    {
        if (sources == null)
        {
            sources = source;
        }
        else
        {
            source.next = sources;
            sources = source;
        }
    }
    
    public WaveSourceIterator iterator()
    {
        return WaveSourceIteratorImpl.getInstance(sources);
    }
}

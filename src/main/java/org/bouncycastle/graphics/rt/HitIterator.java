/*
 * Pooled cursor over a chain of Hit objects linked through their next fields. getInstance takes an
 * iterator from a static free list or makes one, next returns the current Hit and steps along the
 * chain, and dispose returns the iterator to the list; disposing twice throws.
 */
package org.bouncycastle.graphics.rt;

public class HitIterator
{
	private static HitIterator dataList = null;
	
	private boolean disposed = false;
	private HitIterator next = null;

	Hit data;
	
	private HitIterator()
	{
	}
	
	public static HitIterator getInstance(Hit data)
	{
		HitIterator e;
		
		if (dataList == null)
		{
			e = new HitIterator();
		}
		else
		{
			e = dataList;
			dataList = dataList.next;
		}
		
		e.data = data;
		e.disposed = false;
		
		return e;
	}
	
	public void dispose()
	{
		if (disposed)
		{
			throw new IllegalStateException("attempt to free HitIterator already freed");
		}

		disposed = true;		
		next = dataList;
		dataList = this;
	}
	
	public boolean hasNext()
	{
		return data != null;
	}
	
	/**
	 * Call only while hasNext is true; the returned Hit is not disposed by the iterator.
	 */
	public Hit next()
	{
		Hit data = this.data;
		
		this.data = this.data.next;
		
		return data;
	}
}

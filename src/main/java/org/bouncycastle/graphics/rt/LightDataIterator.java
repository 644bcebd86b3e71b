/*
 * Walks a chain of LightData through their next links. Iterators are pooled: getInstance takes one
 * from the static dataList chain and points it at a head, and dispose returns it, throwing if it
 * is already in the pool.
 */
package org.bouncycastle.graphics.rt;

/**
 * Iterator for LightDataList
 */

public class LightDataIterator
{
  LightData data;

  public static LightDataIterator getInstance(LightData data)
  {
    LightDataIterator listIterator;
    if (dataList == null) {
      listIterator = new LightDataIterator();
    } else {
      listIterator = dataList;
      dataList = dataList.next;
    }
    listIterator.data = data;
    listIterator.disposed = false;
    return listIterator;
  }
  
  private LightDataIterator() { }
  
  public void dispose()
  {
    if (disposed) throw new IllegalStateException("attempt to free LightDataIterator already freed");
    disposed = true;
    next = dataList;
    dataList = this;
  }
  
  public boolean hasNext()  { return (data != null); }
  
  public LightData next()
  {
    // Call only after hasNext() is true; on an exhausted iterator data is null and this throws
    // NullPointerException.
    LightData temp = data;
    data = data.next;
    return temp;
  }
  
  private static LightDataIterator dataList = null;
  private LightDataIterator next = null;
  private boolean   disposed = false;
}

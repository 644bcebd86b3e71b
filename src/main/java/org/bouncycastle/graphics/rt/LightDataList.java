/*
 * Collects the LightData of one hit in append order. Lists are pooled through the static dataList
 * chain, and dispose returns the list and disposes each entry.
 */
package org.bouncycastle.graphics.rt;

public class LightDataList
{
  private LightData data, tail;
  
  private LightDataList next = null;
  private boolean   disposed = false;
  
  private LightDataList() 
  {
  }
  
  public static LightDataList getInstance()
  {
    LightDataList list;
    if (dataList == null) {
      list = new LightDataList();
    } else {
      list = dataList;
      dataList = dataList.next;
    }
    // Reset on reuse so a pooled list starts empty.
    list.disposed = false;
    list.data = null;
    list.tail = null;
    return list;
  }    
  
  public void dispose()
  {
    if (disposed) throw new IllegalStateException("attempt to free LightDataList already freed");
    disposed = true;
    next = dataList;
    dataList = this;
    // Entries can be disposed inside the loop because next() reads an entry's next link before
    // returning it, and LightData.dispose then overwrites that link.
    LightDataIterator it = iterator();
    while (it.hasNext()) {
      LightData ldata = it.next();
      ldata.dispose();
    }
  }
  
  public void add(LightData nData) 
  {
    // A light that gives no data here (facing away, shadowed, outside its cone) adds no entry.
    if (nData == null) {
      return;
    }
    // The first entry becomes head and tail; later ones hang off tail.next.
    if (tail == null) {
      data = tail = nData;
    } else {
      tail.next = nData;
    }
    tail = nData;
  }
  
  public LightDataIterator iterator() { return LightDataIterator.getInstance(data); }
    
  static LightDataList dataList = null;
}

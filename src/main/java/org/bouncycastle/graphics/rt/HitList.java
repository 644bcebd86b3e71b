/*
 * Keeps the hits along a ray in a singly linked list and combines two such lists for constructive
 * solid geometry. Lists and hits are pooled: getInstance takes a list from the static listList
 * chain, and dispose puts it back and disposes every hit still chained from it. merge, union,
 * intersect and subtract relink both lists' hits into this one in ascending t when their inputs
 * are ordered that way, dispose the hits they drop, and dispose a non-null argument list, so the
 * caller must not use that list afterwards. The set operations treat each hit as a boundary
 * crossing that toggles an inside flag for its list.
 */
package org.bouncycastle.graphics.rt;

/**
 * A dynamic list of Hit objects
 */

public class HitList
{
  /**
   * Head and tail of the hit chain; tail lets add append in constant time.
   */
  private Hit           data, tail;
  /**
   * Hit count; its parity gives the starting inside flag in the set operations.
   */
  private int           size = 0;
  /**
   * Links lists resting in the listList pool.
   */
  private HitList       next = null;
  /**
   * Set while the list sits in the pool, so a second dispose throws.
   */
  private boolean       disposed = false;
  
  private HitList()
  {
  }
  
  /**
   * Gets static instance of HitList.
   * 
   * @return  HitList instance.
   */
  public static HitList getInstance()
  {
    HitList hitList;
    // Pops a pooled list if there is one, else allocates; either way the fields are reset so the
    // list starts empty.
    if (listList == null) {
      hitList = new HitList();
    } else {
      hitList = listList;
      listList = listList.next;
    }
    hitList.disposed = false;
    hitList.data = null;
    hitList.tail = null;
    hitList.size = 0;
    return hitList;
  }    
  
  public void dispose()
  {
    if (disposed) throw new IllegalStateException("attempt to free HitList already freed");
    disposed = true;
    // The list goes back on the pool, then every Hit still chained from data is disposed, so
    // callers that hand hits elsewhere clear data first, as merge and the set operations do with
    // their argument.
    next = listList;
    listList = this;
    releaseListOfHits(data);
  }
  
  public void add(Hit hit) 
  {
    if (tail == null) {
      data = tail = hit;
    } else {
      tail.next = hit;
    }
    tail = hit;
    // Clears the hit's old next link, which may still point into the chain it came from; callers
    // walking a chain therefore save next before calling add.
    tail.next = null;
    size++;
  }
  
  public void add(Ray ray, Renderable obj, float t, ColorCalculator colorCalculator, NormalCalculator normCalculator, TextureMapper stMapper, Shader shader)
  {
    Hit aHit = Hit.getInstance(obj, t, colorCalculator, normCalculator, stMapper, shader);
    // loc = org + t*dir; for example org (0,0,0), dir (0,0,1) and t 2 give (0,0,2).
    aHit.loc.scaleAdd(t, ray.dir, ray.org);
    add(aHit);
  }
  
  public int  size() { return size; }
  
  private void addListOfHits(Hit aHit)
  {
    Hit theNext;
    // Moves a whole chain to the end of this list; next is read before add overwrites it.
    while (aHit != null) {
      theNext = aHit.next;
      add(aHit);
      aHit = theNext;
    }
  }
   
  private void releaseListOfHits(Hit aHit)
  {
    Hit theNext;
    while (aHit != null) {
      theNext = aHit.next;
      aHit.dispose();
      aHit = theNext;
    }
  }
  
  public void merge(HitList hitList)
  {
    Hit listData, a0Hit, a1Hit;
    
    listData = data;
    // With a null argument the list is left unchanged.
    if (hitList == null) return;
    a0Hit = listData;
    a1Hit = hitList.data;
    // The existing chain is held in a0Hit, so the list can be emptied and rebuilt by add in merged
    // order.
    tail = data = null;
    size = 0;
    // Takes the lower t from either list; on equal t the argument's hit goes first.
    while (a0Hit != null && a1Hit != null) {
      if (a0Hit.t < a1Hit.t) {
        listData = a0Hit.next;
        add(a0Hit);
        a0Hit = listData;
      } else {
        listData = a1Hit.next;
        add(a1Hit);
        a1Hit = listData;
      }
    }
    if (a0Hit != null) {
      addListOfHits(a0Hit);
    } else {
      addListOfHits(a1Hit);
    }
    // Cleared so dispose does not release hits that now belong to this list.
    hitList.data = null;
    hitList.dispose();
  }
  
  public HitList union(HitList hitList)
  {
    // An odd hit count starts that list's inside flag as true; with no argument list inside1 stays
    // false.
    boolean inside0 = (size&1)==1;
    boolean inside1 = (hitList != null && (hitList.size()&1)==1);
    Hit listData, a0Hit, a1Hit;
    
    listData = data;
    a0Hit = listData;
    a1Hit = (hitList == null)? null: hitList.data;
    tail = data = null;
    size = 0;
    // A hit is kept only while the other solid is not entered. For hits 1,3 here and 2,4 in the
    // argument: 1 kept, 2 dropped (inside this), 3 dropped (inside the argument), 4 kept, giving
    // 1,4.
    while (a0Hit != null && a1Hit != null) {
      if (a0Hit.t < a1Hit.t) {
        listData = a0Hit.next;
        if (inside1) {
          a0Hit.dispose();
        } else {
          add(a0Hit);
        }
        a0Hit = listData;
        inside0 = !inside0;
      } else {
        listData = a1Hit.next;
        if (inside0) {
          a1Hit.dispose();
        } else {
          add(a1Hit);
        }
        a1Hit = listData;
        inside1 = !inside1;
      }
    }
    // Once one list is used up its inside flag no longer changes, so the rest of the other list is
    // kept or released as a block.
    if (a0Hit != null) {
      if (inside1) {
        releaseListOfHits(a0Hit);
      } else {
        addListOfHits(a0Hit);
      }
    } else if (a1Hit != null) {
      if (inside0) {
         releaseListOfHits(a1Hit);
      } else {
        addListOfHits(a1Hit);
      }
    }
    if (hitList != null) {
      hitList.data = null;
      hitList.dispose();
    }
    // An empty result puts this list back in the pool and returns null, so the caller must not
    // dispose it again.
    if (data == null) {
      this.dispose();
      return null;
    } else {
      return this;
    }
  }
  
  public HitList intersect(HitList hitList)
  {
    boolean inside0 = (size&1)==1;
    boolean inside1 = (hitList != null && (hitList.size()&1)==1);
    Hit listData, a0Hit, a1Hit;
    
    listData = data;
    a0Hit = listData;
    a1Hit = (hitList == null)? null: hitList.data;
    tail = data = null;
    size = 0;
    // A hit is kept only while the other solid is entered. With hits 1,3 and 2,4 the result is
    // 2,3; with a null argument every hit is released and null is returned.
    while (a0Hit != null && a1Hit != null) {
      if (a0Hit.t < a1Hit.t) {
        listData = a0Hit.next;
        if (inside1) {
          add(a0Hit);
        } else {
          a0Hit.dispose();
        }
        a0Hit = listData;
        inside0 = !inside0;
      } else {
        listData = a1Hit.next;
        if (inside0) {
          add(a1Hit);
        } else {
          a1Hit.dispose();
        }
        a1Hit = listData;
        inside1 = !inside1;
      }
    }
    if (a0Hit != null) {
      if (inside1) {
        addListOfHits(a0Hit);
      } else {
        releaseListOfHits(a0Hit);
      }
    } else if (a1Hit != null) {
      if (inside0) {
         addListOfHits(a1Hit);
      } else {
        releaseListOfHits(a1Hit);
      }
    }
    if (hitList != null) {
      hitList.data = null;
      hitList.dispose();
    }
    if (data == null) {
      this.dispose();
      return null;
    } else {
      return this;
    }
  }
  
  public HitList subtract(HitList hitList)
  {
    boolean inside0 = (size&1)==1;
    boolean inside1 = (hitList != null && (hitList.size()&1)==1);
    Hit listData, a0Hit, a1Hit;
    
    listData = data;
    a0Hit = listData;
    a1Hit = (hitList == null)? null: hitList.data;
    tail = data = null;
    size = 0;
    // Hits of this list are kept outside the argument's solid, the argument's hits inside this
    // one. For 1,3 minus 2,4: 1 kept, 2 kept, 3 dropped, 4 released, giving 1,2.
    while (a0Hit != null && a1Hit != null) {
      if (a0Hit.t < a1Hit.t) {
        listData = a0Hit.next;
        if (inside1) {
          a0Hit.dispose();
        } else {
          add(a0Hit);
        }
        a0Hit = listData;
        inside0 = !inside0;
      } else {
        listData = a1Hit.next;
        if (inside0) {
          add(a1Hit);
        } else {
          a1Hit.dispose();
        }
        a1Hit = listData;
        inside1 = !inside1;
      }
    }
    if (a0Hit != null) {
      if (inside1) {
        releaseListOfHits(a0Hit);
      } else {
        addListOfHits(a0Hit);
      }
    } else if (a1Hit != null) {
      if (inside0) {
         addListOfHits(a1Hit);
      } else {
        releaseListOfHits(a1Hit);
      }
    }
    if (hitList != null) {
      hitList.data = null;
      hitList.dispose();
    }
    if (data == null) {
      this.dispose();
      return null;
    } else {
      return this;
    }
  }
  
  /**
   * Gets head of HitList.
   * @return  head of HitList.
   */
  public Hit head() { return data; }
  
  /**
   * Creates a new HitIterator on HitList.
   * @return  iterator instance on the HitList.
   */
  public HitIterator  iterator() { return HitIterator.getInstance(data); }
  
  /**
   * Pool of disposed lists, shared through the static field by every caller.
   */
  static HitList listList = null;
}

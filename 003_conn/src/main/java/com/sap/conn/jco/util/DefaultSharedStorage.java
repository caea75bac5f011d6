package com.sap.conn.jco.util;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Default {@link SharedStorage} implementation backed by a {@link Hashtable}.
 * Does not support shared locking.
 */
public class DefaultSharedStorage<K,V> implements SharedStorage<K,V>
{
  private String name;
  private Map<K,V> map;
  
  public DefaultSharedStorage(String name)
  {
    this.name = name;
    // Hashtable synchronizes each call on itself and rejects null keys and values with
    // NullPointerException.
    map = new Hashtable<K,V>();
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#store(java.lang.Object, java.lang.Object)
   */
  public V store(K key, V obj)
  {
    // Returns the replaced value, or null if the key was new.
    V removed = map.put(key, obj); 
    return removed; 
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#remove(java.lang.Object)
   */
  public V remove(K key)
  {
    V removed = map.remove(key); 
    return removed; 
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#get(java.lang.Object)
   */
  public V get(K key)
  {
    V value = map.get(key);
    return value;
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#getMutableValue(java.lang.Object)
   */
  public V getMutableValue(K key)
  {
    // Returns the stored object itself, exactly as get does, so changes to it are seen by all
    // readers.
    V value = map.get(key);
    return value;
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#contains(java.lang.Object)
   */
  public boolean contains(K key)
  {
    return map.containsKey(key);
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#getAllKeys()
   */
  public Collection<K> getAllKeys()
  {
    // This is a live view backed by the map. Iterating it while another thread modifies the map
    // can throw ConcurrentModificationException unless done inside executeLocked.
    return map.keySet();
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#clear()
   */
  public void clear()
  {
    map.clear();
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#getName()
   */
  public String getName()
  {
    return name;
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#size()
   */
  public int size()
  {
    return map.size();
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#executeLocked(java.lang.Runnable)
   */
  public void executeLocked(Runnable toRun)
  {
    // Locks the same monitor the Hashtable methods use, so no other call on this storage runs
    // while toRun executes.
    synchronized (map)
    {
      toRun.run();
    }
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#supportsSharedLocking()
   */
  public boolean supportsSharedLocking()
  {
    // executeLocked is always exclusive; there is no shared read lock.
    return false;
  }
  
}

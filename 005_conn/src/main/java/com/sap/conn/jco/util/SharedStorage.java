package com.sap.conn.jco.util;

import java.util.Collection;

/**
 * A named key/value store that may be shared by several parts of an application server.
 *
 * @see DefaultSharedStorage
 */
public interface SharedStorage<K, V>
{
    /**
     * @return the value stored before under key, or null
     */
    V store(K key, V obj);

    /**
     * @return the removed value, or null
     */
    V remove(K key);

    V get(K key);

    /**
     * Returns the stored object itself, so that changes to it are seen by all readers.
     */
    V getMutableValue(K key);

    boolean contains(K key);

    Collection<K> getAllKeys();

    void clear();

    String getName();

    int size();

    /**
     * Runs toRun while no other call on this storage can run.
     */
    void executeLocked(Runnable toRun);

    /**
     * @return whether readers can share the lock of executeLocked
     */
    boolean supportsSharedLocking();
}

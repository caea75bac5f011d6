/*
 * Maps int keys to values using separate chaining: each bucket holds a singly linked list of
 * entries, and new entries go at its head. put replaces the value of an existing key in place.
 * Otherwise it adds an entry and doubles the buckets, plus one, once size exceeds buckets times
 * maxChainLength. Since values may be null, a null from get or remove can mean either an absent
 * key or a stored null.
 */
package com.sap.conn.jco.util;

/**
 * An unsynchronized hash table with int keys. Callers that share a table lock it themselves.
 */
public class IntHashTable<V>
{
    private static final class Entry<V>
    {
        final int key;
        V value;
        Entry<V> next;

        Entry(int key, V value, Entry<V> next)
        {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    private Entry<V>[] table;
    private int size;
    private final int maxChainLength;

    /**
     * @param capacity initial number of buckets
     * @param maxChainLength average number of entries per bucket above which the table doubles
     *        its buckets
     */
    public IntHashTable(int capacity, int maxChainLength)
    {
        // Values below 1 become 1, so index never takes a modulo by zero and the growth threshold
        // stays positive.
        table = newTable(Math.max(capacity, 1));
        this.maxChainLength = Math.max(maxChainLength, 1);
    }

    public V get(int key)
    {
        for (Entry<V> e = table[index(key, table.length)]; e != null; e = e.next)
        {
            if (e.key == key)
                return e.value;
        }
        return null;
    }

    /**
     * @return the value stored before under key, or null
     */
    public V put(int key, V value)
    {
        int idx = index(key, table.length);
        for (Entry<V> e = table[idx]; e != null; e = e.next)
        {
            if (e.key == key)
            {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        table[idx] = new Entry<V>(key, value, table[idx]);
        // For example, with 11 buckets and maxChainLength 2, the 23rd entry makes size 23, which
        // is more than 22, so rehash grows the table to 23 buckets.
        if (++size > table.length * maxChainLength)
            rehash();
        return null;
    }

    /**
     * @return the removed value, or null
     */
    public V remove(int key)
    {
        int idx = index(key, table.length);
        Entry<V> prev = null;
        // prev trails e so a match in the middle of a chain can be unlinked; a null prev means the
        // match is the head.
        for (Entry<V> e = table[idx]; e != null; prev = e, e = e.next)
        {
            if (e.key == key)
            {
                if (prev == null)
                    table[idx] = e.next;
                else
                    prev.next = e.next;
                size--;
                return e.value;
            }
        }
        return null;
    }

    private void rehash()
    {
        // Entries are relinked into the new array rather than copied, so no entry objects are
        // created, and chains that stay together come out in reversed order.
        Entry<V>[] newTable = newTable(table.length * 2 + 1);
        for (Entry<V> head : table)
        {
            for (Entry<V> e = head; e != null;)
            {
                Entry<V> next = e.next;
                int idx = index(e.key, newTable.length);
                e.next = newTable[idx];
                newTable[idx] = e;
                e = next;
            }
        }
        table = newTable;
    }

    private static int index(int key, int length)
    {
        // Clearing the sign bit keeps negative keys at a non-negative index; for example, -1
        // becomes 2147483647, which falls in bucket 1 of 11.
        return (key & 0x7fffffff) % length;
    }

    @SuppressWarnings("unchecked")
    private static <V> Entry<V>[] newTable(int length)
    {
        return (Entry<V>[]) new Entry[length];
    }
}

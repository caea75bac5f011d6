package com.sap.conn.jco.util;

import java.util.Arrays;

/**
 * An unsynchronized list of objects that can also be used as a stack (push and pop work at its
 * end). Callers that share a list lock it themselves.
 */
public class ObjectList<T> implements Cloneable
{
    private Object[] elements;
    private int size;
    private final int increment;

    public ObjectList()
    {
        this(10, 10);
    }

    /**
     * @param initialCapacity number of elements the list holds before it grows
     * @param increment number of elements it grows by; 0 or less doubles its size instead
     */
    public ObjectList(int initialCapacity, int increment)
    {
        elements = new Object[Math.max(initialCapacity, 1)];
        this.increment = increment;
    }

    public void add(T element)
    {
        if (size == elements.length)
            elements = Arrays.copyOf(elements, size + (increment > 0 ? increment : size));
        elements[size++] = element;
    }

    @SuppressWarnings("unchecked")
    public T get(int index)
    {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        return (T) elements[index];
    }

    /**
     * Removes the first element equal to the given one and keeps the order of the others.
     *
     * @return whether an element was removed
     */
    public boolean remove(T element)
    {
        for (int i = 0; i < size; i++)
        {
            if (element == null ? elements[i] == null : element.equals(elements[i]))
            {
                System.arraycopy(elements, i + 1, elements, i, size - i - 1);
                elements[--size] = null;
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    /**
     * Adds the element at the end.
     */
    public void push(T element)
    {
        add(element);
    }

    /**
     * Removes and returns the last element, or null if the list is empty.
     */
    @SuppressWarnings("unchecked")
    public T pop()
    {
        if (size == 0)
            return null;
        T element = (T) elements[--size];
        elements[size] = null;
        return element;
    }

    /**
     * A new list with the same elements; the elements themselves are not copied.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ObjectList<T> clone()
    {
        try
        {
            ObjectList<T> copy = (ObjectList<T>) super.clone();
            copy.elements = elements.clone();
            return copy;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new InternalError(ex);
        }
    }
}

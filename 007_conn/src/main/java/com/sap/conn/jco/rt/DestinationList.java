/*
 * Keeps a list of destinations in insertion order with one of them marked current, and guards
 * every method with the instance lock so threads can add, remove and swap the current entry.
 * Adding fills an empty current slot. Removing the current entry promotes the first remaining one.
 * Iteration runs over a copy, so it never sees later changes. List membership is checked with
 * equals, while the current entry is compared by identity.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class DestinationList<T> implements Iterable<T>
{
  private List<T> availableDestinations = new LinkedList<>();
  private T currentDestination;
  
  /**
   * A null argument leaves both the list and the current destination empty.
   */
  public DestinationList(T currentDestinationForParam)
  {
    super();
    if (currentDestinationForParam != null)
    {
      availableDestinations.add(currentDestinationForParam);
    }
    currentDestination = currentDestinationForParam;
  }

  /**
   * Works as a compare-and-set: the switch happens only if the caller's expected current is still
   * the same object and the new one is already listed. Otherwise the call does nothing. Example:
   * two threads both see A as current, and one asks for B while the other asks for C. The first
   * call sets B, and the second finds B instead of A and leaves B in place.
   */
  public synchronized void replaceCurrentDestination(T oldCurrentDestination, T destination)
  {
    if (currentDestination == oldCurrentDestination && availableDestinations.contains(destination))
    {
      currentDestination = destination;
    }
  }
  
  /**
   * No membership check is made, so this can select an unlisted destination or null.
   */
  synchronized void setCurrentDestination(T destination)
  {
    currentDestination = destination;
  }
  
  public final synchronized T getCurrentDestination()
  {
    return currentDestination;
  }

  /**
   * An equal entry is never listed twice. The current destination changes only when it was null.
   */
  public synchronized void addDestination(T destinationToAdd)
  {
    if (!availableDestinations.contains(destinationToAdd))
    {
      availableDestinations.add(destinationToAdd);
    }
    if (currentDestination == null)
    {
      currentDestination = destinationToAdd;
    }
  }

  /**
   * Example: with list [A,B,C] and B current, removing B leaves [A,C], clears the current entry
   * and then promotes A. An entry that is current but not listed is still cleared, and the first
   * listed entry takes its place.
   */
  public synchronized void removeDestination(T destinationToRemove)
  {
    int idx = availableDestinations.indexOf(destinationToRemove);
    if (idx != -1)
    {
      availableDestinations.remove(idx);
    }
    if (currentDestination == destinationToRemove)
    {
      currentDestination = null;
    }
    if (currentDestination == null && availableDestinations.size() > 0)
    {
      currentDestination = availableDestinations.get(0);
    }
  }
  
  @Override
  public synchronized Iterator<T> iterator()
  {
    // The copy is made under the lock, so iterating needs no lock. Removing through the returned
    // iterator affects only the copy.
    List<T> clonedAvailableDestinations = new ArrayList<>(availableDestinations.size());
    clonedAvailableDestinations.addAll(availableDestinations);
    return clonedAvailableDestinations.iterator();
  }
  
  public synchronized int size()
  {
    return availableDestinations.size();
  }
}

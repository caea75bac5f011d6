package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A list of destinations. At any time one of the destinations is the current destination.
 * The current destination can be changed with the method {@link #setCurrentDestination(Object)}.
 */
public final class DestinationList<T> implements Iterable<T>
{
	/**
	 * Holds no duplicates by equals, because add checks contains first. currentDestination may
	 * still be set to an element outside this list.
	 */
	private List<T> availableDestinations = new LinkedList<>();
	private T currentDestination;

	public DestinationList(T doi)
	{
		if (doi != null)
		{
			availableDestinations.add(doi);
		}
		// A null doi leaves the list empty with no current destination. The first add then sets
		// it.
		currentDestination = doi;
	}

	/**
	 * Replace oldCurrentDestination with the new currentDestination, if
	 * (a) the current destination hasn't changed in the meantime, and
	 * (b) the new currentDestination is contained in the {@link #availableDestinations} list
	 * of this DestinationList.
	 *  
	 * @param oldCurrentDestination
	 * @param destination
	 */
	public synchronized void replaceCurrentDestination(T oldCurrentDestination, T destination)
	{
		// Compare-and-set by reference identity. Nothing changes if another thread replaced the
		// current destination first, or if the target is not listed.
		if (currentDestination == oldCurrentDestination && availableDestinations.contains(destination)) {
			currentDestination = destination;
		}
	}

	/**
	 * Set the current destination of this list.
	 *
	 * @param destination
	 */
	synchronized void setCurrentDestination(T destination)
	{
		currentDestination = destination;
	}

	/**
	 * Get the current destination of this list. This is the default destination that
	 * is used if no destination is given.
	 */
	public final synchronized T getCurrentDestination()
	{
		return currentDestination;
	}

	/**
	 * Add a destination to the list of available destinations
	 *
	 * @param destination
	 * @deprecated
	 */
	@Deprecated
	public synchronized void addDestination(T destination)
	{
		add(destination);
	}

	/**
	 * Remove a destination from the list of available destinations
	 *
	 * @param destination
	 * @deprecated
	 */
	@Deprecated
	public synchronized void removeDestination(T destination)
	{
		remove(destination);
	}

	/**
	 * Add a destination to the list of available destinations
	 *
	 * @param destination
	 */
	public synchronized boolean add(T destination)
	{
		boolean added = false;
		// A duplicate returns false. It can still become current when current is null.
		if (!availableDestinations.contains(destination)) {
			added = availableDestinations.add(destination);
		}

		// the first destination added automatically becomes 'current'
		if (currentDestination == null) {
			currentDestination = destination;
		}
		return added;
	}

	/**
	 * Remove a destination from the list of available destinations
	 *
	 * @param destination
	 */
	public synchronized boolean remove(T destination)
	{
		boolean removed = false;
		int idx = availableDestinations.indexOf(destination);
		if (idx >= 0) {
			removed = availableDestinations.remove(idx) != null;
		}

		// if the current destination is removed,
		// then we take the first from the list as the new current destination
		if (currentDestination == destination) {
			currentDestination = null;
		}
		if (currentDestination == null && availableDestinations.size() > 0) {
			currentDestination = availableDestinations.get(0);
		}
		return removed;
	}
	
	/**
	 * Check whether a destination is the current destination or contained in the list
	 * of available destinations.
	 *
	 * @param destination
	 */
	public synchronized boolean contains(T destination)
	{
		// The current destination counts even when it was set outside the list via
		// setCurrentDestination.
		return currentDestination == destination || availableDestinations.contains(destination);
	}

	/**
	 * Get an Iterator for this list.
	 *
	 * @return Iterator
	 */
	@Override
	public synchronized Iterator<T> iterator()
	{
		// Returns an iterator over a snapshot. Later add or remove calls do not affect it, and its
		// remove does not change this list.
		List<T> clonedAvailableDestinations = new ArrayList<T>(availableDestinations.size());
		clonedAvailableDestinations.addAll(availableDestinations);
		return clonedAvailableDestinations.iterator();
	}
	
	/**
	 * Returns the size of the list.
	 *
	 * @return number of available destinations
	 */
	public synchronized  int size()
	{
		return availableDestinations.size();
	}
}

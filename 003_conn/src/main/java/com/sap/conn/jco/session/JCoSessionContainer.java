package com.sap.conn.jco.session;

/**
 * Interface for a simple key/value store of serialized connection states.
 */
public interface JCoSessionContainer
{
  /**
   * Adds or replaces a key/value pair.
   * @param key destination, not <code>null</code>
   * @param conns associated connection states, not <code>null</code>
   */
  public void putState(String key, JCoConnectionState conns);

  /**
   * Provides the destination names, for which restorable connection states were saved.
   * @return the keys of the stored states
   */
  public String[] stateKeys();

  /**
   * Clears the entire container.
   */
  public void clearStates();

  /**
   * Removes the value associated with the key (destination).
   * @param key destination, not <code>null</code>
   */
  public void removeState(String key);

  /**
   * Retrieves the value of the associated key (destination).
   * @param key destination, not <code>null</code>
   * @return associated value
   */
  public JCoConnectionState getState(String key);
  
}

package com.sap.conn.jco.session;

/**
 * Singleton entry point for managing the connections of session contexts.
 */
public abstract class JCoSession
{
  /**
   * Set by the first subclass that is constructed and never reset. Every static method delegates
   * to it.
   */
  private static JCoSession singleInstance = null;

  /**
   * Registers itself as the singleton instance.
   */
  protected JCoSession()
  {
    // Only one instance may exist per loaded class. A second construction throws and leaves the
    // first one registered.
    if(singleInstance!=null)
    {
      throw new IllegalStateException("JCoSession is already initialized with an instance of "+singleInstance.getClass().getName());
    }
    // Registration happens before any subclass constructor body runs, so subclass fields may still
    // be unset when the instance becomes reachable.
    singleInstance = this;
  }

  /**
   * To be implemented by concrete framework.
   * @param contextId session context to be passivated, not <code>null</code>
   * @param container container for serialized connection states, not <code>null</code>
   */
  protected abstract void passivateConns(String contextId, JCoSessionContainer container);

  /**
   * To be implemented by concrete framework.
   * @param contextId session context to be restored, not <code>null</code>
   * @param container container for serialized connection states, not <code>null</code>
   */
  protected abstract void restoreConns(String contextId, JCoSessionContainer container);

  /**
   * To be implemented by concrete framework.
   * @param contextId session context for which contained connections will be released, not <code>null</code>
   * @param container container for serialized connection states, not <code>null</code>
   */
  protected abstract void releaseConns(String contextId, JCoSessionContainer container);

  /**
   * To be implemented by concrete framework.
   * @param contextId session context to be cleaned, not <code>null</code>
   */
  protected abstract void clearContext(String contextId);

  /**
   * To be implemented by concrete framework.
   * @param contextId session context to be released, not <code>null</code>
   */
  protected abstract void releaseContext(String contextId);

  /**
   * Passivate connections of specified session context.
   * @param sessionId session context to be passivated, not <code>null</code>
   * @param container container for serialized connection states, not <code>null</code>
   */
  public static void passivateConnections(String sessionId, JCoSessionContainer container)
  {
    // Until a subclass has been constructed, singleInstance is null and this call throws
    // NullPointerException. The same holds for every static method below.
    singleInstance.passivateConns(sessionId, container);
  }

  /**
   * Restore connections of specified session context.
   * @param sessionId session context to be restored, not <code>null</code>
   * @param container container for serialized connection states, not <code>null</code>
   */
  public static void restoreConnections(String sessionId, JCoSessionContainer container)
  {
    singleInstance.restoreConns(sessionId, container);
  }

  /**
   * Release the connections associated with the specified session context.
   * @param sessionId session context for which contained connections will be released, not <code>null</code>
   * @param container container for serialized connection states, not <code>null</code>
   */
  public static void releaseConnections(String sessionId, JCoSessionContainer container)
  {
    singleInstance.releaseConns(sessionId, container);
  }

  /**
   * Clear the specified session context.
   * @param sessionId session context to be cleaned, not <code>null</code>
   */
  public static void clear(String sessionId)
  {
    singleInstance.clearContext(sessionId);
  }

  /**
   * Release the specified session context.
   * @param sessionId session context to be released, not <code>null</code>
   */
  public static void release(String sessionId)
  {
    singleInstance.releaseContext(sessionId);
  }
  
}

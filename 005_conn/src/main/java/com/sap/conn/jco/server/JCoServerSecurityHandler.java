package com.sap.conn.jco.server;

/**
 * Decides whether a caller is authenticated and whether it may call a function. A handler
 * implements either the two deprecated methods or overrides the two default methods; the server
 * finds out which of them the handler overrides when the handler is set.
 */
public interface JCoServerSecurityHandler
{
	/**
	 * Checks the authentication of a caller.
	 *
	 * @param serverCtx the context of the call
	 * @param authenticationData the authentication data the caller sent
	 * @throws JCoServerAuthenticationException if the authentication is declined
	 * @throws JCoApplicationAuthenticationException if the authentication is declined
	 * @deprecated override {@link #authenticate(JCoServerContextInfo, JCoServerAuthenticationData...)}
	 *             instead
	 */
	@Deprecated
	void checkAuthentication(JCoServerContextInfo serverCtx, JCoServerAuthenticationData... authenticationData)
		throws JCoServerAuthenticationException, JCoApplicationAuthenticationException;

	/**
	 * Authenticates a caller. The default implementation calls
	 * {@link #checkAuthentication(JCoServerContextInfo, JCoServerAuthenticationData...)} and
	 * returns no user context.
	 *
	 * @param serverCtx the context of the call
	 * @param authenticationData the authentication data the caller sent
	 * @return the user context of the caller, or <code>null</code> for an anonymous caller
	 * @throws JCoServerAuthenticationException if the authentication is declined
	 * @throws JCoApplicationAuthenticationException if the authentication is declined
	 */
	default JCoServerUserContext authenticate(JCoServerContextInfo serverCtx, JCoServerAuthenticationData... authenticationData)
		throws JCoServerAuthenticationException, JCoApplicationAuthenticationException
	{
		checkAuthentication(serverCtx, authenticationData);
		return null;
	}

	/**
	 * Checks whether a caller may call a function.
	 *
	 * @param serverCtx the context of the call
	 * @param functionName the name of the called function
	 * @param authorizationData the authorization data of the caller
	 * @throws JCoServerAuthorizationException if the call is not allowed
	 * @throws JCoApplicationAuthorizationException if the call is not allowed
	 * @deprecated override {@link #checkAuthorization(JCoServerContextInfo, JCoServerUserContext, String)}
	 *             instead
	 */
	@Deprecated
	void checkAuthorization(JCoServerContextInfo serverCtx, String functionName, JCoServerAuthorizationData authorizationData)
		throws JCoServerAuthorizationException, JCoApplicationAuthorizationException;

	/**
	 * Checks whether an authenticated caller may call a function. The default implementation
	 * calls {@link #checkAuthorization(JCoServerContextInfo, String, JCoServerAuthorizationData)}
	 * without authorization data.
	 *
	 * @param serverCtx the context of the call
	 * @param userContext the user context returned by
	 *        {@link #authenticate(JCoServerContextInfo, JCoServerAuthenticationData...)}
	 * @param functionName the name of the called function
	 * @throws JCoServerAuthorizationException if the call is not allowed
	 * @throws JCoApplicationAuthorizationException if the call is not allowed
	 */
	default void checkAuthorization(JCoServerContextInfo serverCtx, JCoServerUserContext userContext, String functionName)
		throws JCoServerAuthorizationException, JCoApplicationAuthorizationException
	{
		checkAuthorization(serverCtx, functionName, null);
	}
}

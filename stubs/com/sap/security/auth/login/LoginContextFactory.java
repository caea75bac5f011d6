/*
 * Stand-in for the login-context factory of the host's sign-in service, which no registry serves. No sign-in
 * service is rebuilt here: the login contexts it makes have no login module, so a login through them is
 * always refused. Requests that carry an authenticated user (HttpServletRequest.getRemoteUser) do not need it.
 */
package com.sap.security.auth.login;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class LoginContextFactory {

    private static final Configuration NO_MODULES = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return null;
        }
    };

    private LoginContextFactory() {
    }

    public static LoginContext createLoginContext(String method) throws LoginException {
        return new LoginContext(method, new Subject(), null, NO_MODULES);
    }
}

package dratalix.sqlserverutil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class JaasLogin
{
	private static String footprint = "$Revision: #7 $";

	// configName refers to the login configuration entry for the LoginModule
	public String configName = "JDBC_DRIVER_01";
	// The LoginContext for the current login attempt
	private LoginContext loginContext;
	// The Subject for the current login attempt
	private Subject subject;

	public JaasLogin(String name) throws UtilException
	{
		// A null or empty name keeps the default entry "JDBC_DRIVER_01".
		if (name != null && name.length() != 0)
			configName = name;

		try
		{
			// The LoginContext is created inside doPrivileged so that the configuration lookup
			// runs with this class's permissions rather than the caller's. A LoginException thrown
			// there arrives wrapped and is reported as 1074 with the inner message.
			loginContext = AccessController.doPrivileged(new PrivilegedExceptionAction<LoginContext>()
			{
				public LoginContext run() throws LoginException
				{
				    // Create context based on our named entry in the config file
				    return new LoginContext(configName);
				}
			});
		}
		catch (PrivilegedActionException e)
		{
			throw new UtilException(1074, e.getException().getMessage());
		}
		catch (SecurityException e)
		{
			throw new UtilException(1026, e.getMessage());
		}

		try
		{
		    // Both failure kinds map to 1026. The constructor either throws or leaves subject set
		    // from a successful login, so a built instance always holds that Subject.
		    loginContext.login();
		    // If we return with no exception, that means that the login was successful.
		    subject = loginContext.getSubject();
		}
		catch(LoginException e)
		{
			throw new UtilException(1026, e.getMessage());
		}
		catch (SecurityException e)
		{
			throw new UtilException(1026, e.getMessage());
		}
	}

	// Retrieves the Subject from a successful login
	public Subject getSubject()
	{
			return subject;
	}

	// Remove the Subject from the Authentication context
	public void logout() throws UtilException
	{
		try
		{
			loginContext.logout();
		}
		catch (LoginException e) {
			// A failed logout maps to 1000.
			throw new UtilException(1000, e.getMessage());
		}
	}
}

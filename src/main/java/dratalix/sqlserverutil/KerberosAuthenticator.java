/*
 * Produces Kerberos security tokens for a named service through the GSS-API, using the Kerberos v5
 * mechanism OID. login, or the constructor that takes a credential, builds a GSSContext that asks
 * for mutual authentication. processToken is then called once per round: first with null, then
 * with each server reply. Each call runs initSecContext under the held Subject and copies the
 * realm, user name, session keys and ticket data from that Subject into fields. dispose releases
 * the credential and the context, and logs out any JAAS login that login made.
 */
package dratalix.sqlserverutil;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class KerberosAuthenticator extends SecurityToken
{
   private static String footprint="$Revision: #15 $";
   
   private Subject subject; 
   JaasLogin loginHelper;
   private static GSSManager manager = GSSManager.getInstance();
   private GSSName gssName;
   private GSSCredential credential;
   private GSSContext context;

   private static byte [] emptyToken = new byte[0];

   private byte [] token = null;
   private byte [] initToken = null;
   private byte[] sessionKey;
   private long sessionKeyType;
   private String realm;
   private String userName;
   private byte[] ticket = null;
   private byte[] ticketSessionKey = null;
   private long ticketKeyType;
   private long[] ticketTimes = null;
   private boolean nativeLogin = false;
   private boolean delegated = false;
   
   /**
    * Sets up the GSS context for the service named by the principal. Every security or GSS failure
    * becomes an UtilException with code 1026.
    */
   public void login (final String servicePrincipal, final String configName, Boolean ignoreSubject) throws UtilException
   { 
		try 
		{
			// Native mode is chosen only on Windows. It applies when
			// ddtek.security.jgss.issue.login contains "false", or when sun.security.jgss.native
			// is true and sun.security.jgss.lib is unset or contains sspi_bridge.
			Boolean useNative = false;
			if(System.getProperty("os.name").contains("Windows"))
			{
				String s = System.getProperty("ddtek.security.jgss.issue.login");
				if(null != s && s.toLowerCase().contains("false"))
				{
					useNative = true;
				}
				else if(Boolean.getBoolean("sun.security.jgss.native"))
				{
					s = System.getProperty("sun.security.jgss.lib");
					if(null == s || s.toLowerCase().contains("sspi_bridge"))
					{
						useNative = true;
					}
				}
			}
			if(useNative)
			{
				// In native mode the service name is the text before the first '@', so
				// "svc/host@REALM" gives "svc/host". The realm and user come from the environment
				// and system properties, and the empty Subject only gives processToken something
				// to run doAs with.
				super.name = servicePrincipal.split("@",2)[0];
				realm = System.getenv("USERDNSDOMAIN");
   			userName = System.getProperty("user.name");
				this.subject = new Subject();
				
				gssName = manager.createName(super.name, GSSName.NT_HOSTBASED_SERVICE);
				credential = manager.createCredential(GSSCredential.INITIATE_ONLY);
				Oid oid = new Oid("1.2.840.113554.1.2.2");
				context = manager.createContext(gssName, oid, credential, GSSContext.DEFAULT_LIFETIME);
				context.requestMutualAuth(true);
			}
			else
			{
				// Otherwise the Subject comes from the caller's access-control context, unless
				// ignoreSubject is set. When no Subject is found, a JAAS login under configName
				// supplies one.
				if (ignoreSubject)
				{
					subject = null;
				}
				else
				{
					final AccessControlContext context = AccessController.getContext();
					subject = AccessController.doPrivileged(
						new PrivilegedExceptionAction<Subject>()
						{
							@Override
							public Subject run() throws UtilException
							{
								return Subject.getSubject(AccessController.getContext());
							}  
						}, 
						context
					);
				}
				if(subject == null)
				{
					loginHelper = new JaasLogin(configName);
					subject = loginHelper.getSubject();
					// loginHelper is kept so that dispose can log out the Subject this login
					// created.
					if (configName != null)
						loginHelper.configName = configName;
				}

				// The context is created inside doAs so that GSS takes its credentials from this
				// Subject; name is the field inherited from SecurityToken.
				Subject.doAs(subject, new PrivilegedExceptionAction<Subject>() 
				{
					@Override
					public Subject run() throws GSSException
					{
						gssName = manager.createName(name, null);
						credential = manager.createCredential(GSSCredential.INITIATE_ONLY);
						Oid oid = new Oid("1.2.840.113554.1.2.2");
						context = manager.createContext(gssName, oid, credential, GSSContext.DEFAULT_LIFETIME);
						context.requestMutualAuth(true);
						return null;
					}   
				}
				);
			}            
		}
		catch (SecurityException e)
		{
			throw new UtilException (1026, e.getMessage());
		}
		catch (PrivilegedActionException e)
		{
			throw new UtilException (1026, e.getException().getMessage());
		}
		catch (GSSException e)
		{
			throw new UtilException (1026, e.getMessage());
		}
	}

	/**
	 * Looks up the caller's Subject first, because ignoreSubject is false.
	 */
	public KerberosAuthenticator(String servicePrincipal, String configName) throws UtilException
	{
		super(servicePrincipal);
		login(servicePrincipal, configName, false);
	}

	// Uses the supplied credential instead of acquiring one.
	public KerberosAuthenticator(String servicePrincipal, String configName, final GSSCredential gssCredential) throws UtilException
	{
		// Uses an empty Subject and the caller's credential, so no JAAS login runs and loginHelper
		// stays null.
		super(servicePrincipal);
		try 
		{
			subject = new Subject();
			Subject.doAs( subject, new PrivilegedExceptionAction<Subject>() 
			{
				@Override
				public Subject run() throws GSSException
				{
					gssName = manager.createName( name, null );
					Oid oid = new Oid("1.2.840.113554.1.2.2");
					context = manager.createContext( gssName, oid, gssCredential, GSSContext.DEFAULT_LIFETIME );
					context.requestMutualAuth(true);
					return null;
				}   
			}
			);
		}
		catch (SecurityException e)
		{
			throw new UtilException (1026, e.getMessage());
		}
		catch (PrivilegedActionException e)
		{
			throw new UtilException (1026, e.getException().getMessage());
		}
	}

	/**
	 * Returns the next token to send to the server. The token field is shared with the inner
	 * action, which replaces it with the output of initSecContext.
	 */
	@Override
	public byte[] processToken( byte[] inToken ) throws UtilException
	{
		this.token = inToken;
		try 
		{
			Subject.doAs( subject, new PrivilegedExceptionAction<byte[]>() 
			{
				@Override
				public byte[] run() throws GSSException
				{
					// The first round has no server token: it asks for credential delegation and
					// starts the context with an empty input.
					if ( token == null )
					{
						context.requestCredDeleg( true );
						token = context.initSecContext( emptyToken, 0, emptyToken.length);
					}

					else
					{
						token = context.initSecContext( token, 0, token.length);
					}
					// The user name is the principal name before '@'. It is left unchanged if the
					// name has no '@'.
					for (Object i: subject.getPrincipals()) 
					{
						if (i instanceof KerberosPrincipal) 
						{
							KerberosPrincipal kp = (KerberosPrincipal) i;
							realm = kp.getRealm();
							String s = kp.getName();
							int index = s.indexOf('@');
							if(index != -1)
							{
								userName = s.substring(0, index);
							}
						}
					}

					// The ticket for name@realm supplies the service session key, and a ticket
					// whose server starts with krbtgt supplies the encoded ticket, its session key
					// and its times. The principal loop must run first because the match uses
					// realm.
					for(Object c: subject.getPrivateCredentials()) 
					{
						if(c instanceof KerberosTicket) 
						{
							KerberosTicket kt = (KerberosTicket) c; 
							String serviceName = kt.getServer().getName();

							if (serviceName.compareTo(name + "@" + realm) == 0) 
							{
								sessionKey = kt.getSessionKey().getEncoded();
								sessionKeyType = kt.getSessionKeyType();
							} 
							else if(serviceName.startsWith("krbtgt")) 
							{
								ticketKeyType = kt.getSessionKeyType();
								ticket = kt.getEncoded();
								ticketSessionKey = kt.getSessionKey().getEncoded();
								// Index 1 holds the auth time, 2 the end time and 3 the renew-till
								// time. Index 0 is not set here, and any missing date stays 0.
								ticketTimes = new long[4];
								Date date = kt.getAuthTime();

								if(date != null)
								{
									ticketTimes[1] = ticketTimes[1] = date.getTime();
								}
								date = kt.getEndTime();
								if(date != null) 
								{
									ticketTimes[2] = date.getTime(); 
								}

								date = kt.getRenewTill();
								if(date != null) 
								{
									ticketTimes[3] = date.getTime(); 
								}
							}  
						}
					}
					
					return token;   
				}   
			});
			// Returns the token as updated inside the privileged action.
			return token;
		}
		catch (PrivilegedActionException e)
		{
			throw new UtilException (1026, e.getCause().getMessage());
		}      
	}

	@Override
	public void dispose() throws UtilException
	{
		// Every resource is disposed even if an earlier step fails. Failures are only
		// reported on Java 1.5 or later, chained together, the last one being thrown.
		UtilException rex = null;
		try 
		{
			if(credential != null)
				credential.dispose();
		}
		catch (GSSException e) 
		{
			if(DriverVersion.getJavaVersion() >= 1.5)
			{
				rex = new UtilException(1000, e.getMessage());
			}
		}
		try 
		{
			context.dispose();
		}
		catch (GSSException e) 
		{
			if(DriverVersion.getJavaVersion() >= 1.5)
			{
				rex = new UtilException(rex, 1000, e.getMessage());
			}
		}
		try 
		{
			if(loginHelper != null)
			{
				loginHelper.logout();
			}
		}
		catch (UtilException e) 
		{
			if(DriverVersion.getJavaVersion() >= 1.5)
			{
				// A logout failure becomes the newest link, with the earlier disposal failure as
				// its cause.
				e.initCause(rex);
				rex = e;
			}
		}
		if(rex != null)
		{
			throw rex;
		}
	}
	
	/**
	 * Returns the name of the first KerberosPrincipal in the caller's Subject, or in a JAAS login
	 * Subject when the caller has none. Returns "" if no such principal exists or anything throws.
	 */
	public static String getPrincipalName(final String configName) 
	{
		Class<?> cls = null;
		Object krb5;

		final AccessControlContext context = AccessController.getContext();
        try
        {
            Subject subject = AccessController.doPrivileged(new PrivilegedExceptionAction<Subject>()
            {
                @Override
                public Subject run() throws UtilException
                {
                    return Subject.getSubject(AccessController.getContext());
                }
            }, context);

            if (subject == null)
            {
                subject = new JaasLogin(configName).getSubject();
            }

            Set<Principal> principals = subject.getPrincipals();
            krb5 = null;
            for(Principal principal : principals)
            {
                if (principal instanceof KerberosPrincipal)
                    return ((KerberosPrincipal)principal).getName();
            }
            return "";
        }
        catch (Exception e)
        {
            return "";
        }
    }
}

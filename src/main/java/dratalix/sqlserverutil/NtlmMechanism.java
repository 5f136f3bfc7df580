/*
 * Runs a two-step NTLM exchange as a SecurityToken. With no input it returns a negotiate message
 * for the domain; given the server's challenge it parses it and returns an authenticate message
 * built from the stored credentials. When the diagnose_ntlm system property is set, the input and
 * output tokens of each call are dumped to files in that location.
 */
package dratalix.sqlserverutil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class NtlmMechanism extends SecurityToken {
	private static String footprint = "$Revision: #4 $";

	String diagnosticProperty = null;
	char[] username;
	char[] password;
	String domain;
	private boolean useV2;

	public NtlmMechanism(char[] username,char[] password,String domain,boolean useV2) throws UtilException {
		super(null);
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.useV2 = useV2;
		try {
			// The property is read inside a privileged block; a PrivilegedActionException leaves
			// diagnostics turned off.
			diagnosticProperty = (String) AccessController.doPrivileged(
					new PrivilegedExceptionAction() { @Override public Object run() { return System.getProperty("diagnose_ntlm"); } });
		} catch (PrivilegedActionException ignore) {}
	}

	@Override
	public byte[] processToken (byte[] inputToken) throws UtilException {

		NtlmAuthenticateMessage authenticate;
		NtlmChallengeMessage challenge;
		byte[] outputToken = null;

		try {
			if (inputToken == null) {
				//step 1 - we don't have a challenge message yet.
				outputToken = new NtlmNegotiateMessage(domain).encode();
			} else {
				challenge = new NtlmChallengeMessage();
				challenge.parse(inputToken);

				authenticate = new NtlmAuthenticateMessage(username, password, domain, challenge, useV2);
				//this required the challenge, password, user, and domain to be set.
				authenticate.generateResponses();
				//this builds the internal byte buffer..
				outputToken = authenticate.buildMessage();
			}

			//write debug info.
			if (diagnosticProperty != null) {

				// saveMessage does nothing for a null message, so the null input of step 1
				// produces no file.
				NtlmMessage.saveMessage(inputToken, diagnosticProperty);
				NtlmMessage.saveMessage(outputToken, diagnosticProperty);
			}

			return outputToken;
		} catch (Exception e) {
			// This also catches UtilExceptions raised by the message classes and rewraps them as
			// 1057, keeping only the message.
			throw new UtilException(1057, e.getMessage());
		}
	}

	@Override
	public void dispose() throws UtilException {
		/* nothing to release on dispose */
	}
}

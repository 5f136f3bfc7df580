/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar. Written from the public MS-NLMP (NTLM) and MS-TDS (SSPI login) specifications;
 * Kerberos tickets are accepted with the JDK's GSS-API acceptor.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import org.apache.kerby.kerberos.kerb.crypto.util.Md4;

/**
 * The integrated logins of the stand-in: a LOGIN7 with fIntSecurity carries an SSPI token, which
 * starts an NTLM exchange (NEGOTIATE, CHALLENGE, AUTHENTICATE) checked against the one Windows
 * account the server is given (NTLMv2 or NTLM2 session response); any other token is a Kerberos
 * AP-REQ for the server's service principal, whose key is in the keytab it is given, and the one
 * client principal it knows logs in as the login mapped to it.
 */
public final class SspiAuth
{
	/** The CHALLENGE flags the stand-in can give: those of the client's NEGOTIATE among these. */
	private static final int NTLM_FLAGS = 0x1 | 0x4 | 0x200 | 0x8000 | 0x80000 | 0x2000000 | 0x20000000 | 0x40000000 | 0x80000000;

	private volatile String[] account;
	private volatile Object[] kerberos;

	/** Accepts NTLM logins of this Windows account. */
	public void ntlm(String domain, String user, String password)
	{
		account = new String[] { domain, user, password };
	}

	/**
	 * Accepts Kerberos tickets for the service principal (its key in the keytab) of the client
	 * principal, which logs in as login.
	 */
	public void kerberos(String servicePrincipal, File keytab, String principal, String login)
	{
		kerberos = new Object[] { servicePrincipal, keytab, principal, login };
	}

	/**
	 * Runs the SSPI exchange that the token of the LOGIN7 (data) starts and returns the login it
	 * authenticates; a refused login throws with the login-failed message.
	 */
	String login(TdsSession session, byte[] data) throws IOException, SQLException
	{
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		byte[] token = Arrays.copyOfRange(data, b.getShort(78) & 0xFFFF, (b.getShort(78) & 0xFFFF) + (b.getShort(80) & 0xFFFF));
		// Only a token that starts with NTLMSSP goes to NTLM, and only when an account is set;
		// every other token must be a bare Kerberos AP-REQ, whereas SQL Server also takes
		// SPNEGO-wrapped tokens.
		if (token.length >= 12 && new String(token, 0, 8, StandardCharsets.ISO_8859_1).equals("NTLMSSP\0") && account != null)
			return ntlm(session, token);
		if (kerberos != null)
			return kerberos(session, token);
		throw new SQLException("Login failed for user ''. The stand-in accepts no such integrated login.");
	}

	private String ntlm(TdsSession session, byte[] negotiate) throws IOException, SQLException
	{
		String[] acct = account;
		ByteBuffer n = ByteBuffer.wrap(negotiate).order(ByteOrder.LITTLE_ENDIAN);
		if (n.getInt(8) != 1)
			throw new SQLException("Login failed for user ''. The SSPI token is no NTLM NEGOTIATE message.");
		int flags = (n.getInt(12) & NTLM_FLAGS) | 0x800000 | 0x10000;
		byte[] serverChallenge = new byte[8];
		new SecureRandom().nextBytes(serverChallenge);
		byte[] target = ucs2(acct[0].toUpperCase(Locale.ROOT));
		byte[] computer = ucs2("STANDIN");
		ByteBuffer info = ByteBuffer.allocate(12 + target.length + computer.length).order(ByteOrder.LITTLE_ENDIAN);
		info.putShort((short) 2).putShort((short) target.length).put(target);
		info.putShort((short) 1).putShort((short) computer.length).put(computer).putInt(0);
		ByteBuffer c = ByteBuffer.allocate(56 + target.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		c.put("NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1)).putInt(2);
		c.putShort((short) target.length).putShort((short) target.length).putInt(56);
		c.putInt(flags).put(serverChallenge).putLong(0);
		c.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(56 + target.length);
		c.put(new byte[] { 10, 0, 0x63, 0x45, 0, 0, 0, 15 }).put(target).put(info.array());

		byte[] auth = session.exchange(sspiToken(c.array()), 0x11);
		ByteBuffer a = ByteBuffer.wrap(auth).order(ByteOrder.LITTLE_ENDIAN);
		if (auth.length < 52 || a.getInt(8) != 3)
			throw new SQLException("Login failed for user ''. The SSPI message is no NTLM AUTHENTICATE message.");
		byte[] lm = field(auth, 12);
		byte[] nt = field(auth, 20);
		String domain = new String(field(auth, 28), StandardCharsets.UTF_16LE);
		String user = new String(field(auth, 36), StandardCharsets.UTF_16LE);
		String login = domain + "\\" + user;
		byte[] ntHash = new Md4().digest(ucs2(acct[2]));
		boolean valid;
		try
		{
			if (nt.length > 24)
			{
				// NTLMv2: NTProofStr = HMAC_MD5(NTOWFv2, ServerChallenge || blob), NTOWFv2 keyed by the NT hash
				byte[] ntowf2 = hmac(ntHash, ucs2(user.toUpperCase(Locale.ROOT) + domain));
				byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
				valid = MessageDigest.isEqual(hmac(ntowf2, concat(serverChallenge, blob)), Arrays.copyOf(nt, 16));
			}
			else
			{
				// NTLM2 session response: DESL(NT hash, MD5(ServerChallenge || ClientChallenge)[0..7])
				byte[] session8 = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(concat(serverChallenge, Arrays.copyOf(lm, 8))), 8);
				valid = (flags & 0x80000) != 0 && lm.length == 24 && MessageDigest.isEqual(desl(ntHash, session8), nt);
			}
		}
		catch (Exception e)
		{
			throw new SQLException("Login failed for user '" + login + "'. " + e);
		}
		// One Windows account is accepted, its user and domain compared without case; SQL Server
		// accepts every Windows account that has a login.
		if (!valid || !user.equalsIgnoreCase(acct[1]) || !domain.equalsIgnoreCase(acct[0]))
			throw new SQLException("Login failed for user '" + login + "'.");
		return login;
	}

	private String kerberos(TdsSession session, byte[] token) throws IOException, SQLException
	{
		Object[] k = kerberos;
		KerberosPrincipal service = new KerberosPrincipal((String) k[0]);
		Subject subject = new Subject(false, Set.of(service), Set.of(), Set.of(KeyTab.getInstance(service, (File) k[1])));
		try
		{
			GSSContext context = Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
				GSSManager manager = GSSManager.getInstance();
				return manager.createContext(manager.createCredential(manager.createName(service.getName(), new Oid("1.2.840.113554.1.2.2.1")),
					GSSCredential.INDEFINITE_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
			});
			byte[] reply = context.acceptSecContext(token, 0, token.length);
			while (!context.isEstablished())
			{
				token = session.exchange(sspiToken(reply), 0x11);
				reply = context.acceptSecContext(token, 0, token.length);
			}
			String principal = context.getSrcName().toString();
			// Only the one configured principal maps to a login; SQL Server maps each Windows
			// principal that has a login of its own.
			if (!principal.equals(k[2]))
				throw new SQLException("Login failed for user '" + principal + "'. The principal has no login.");
			// the AP-REP of mutual authentication goes as a reply of its own; the client sends nothing back
			if (reply != null)
				session.exchange(sspiToken(reply), -1);
			return (String) k[3];
		}
		catch (GSSException | PrivilegedActionException e)
		{
			throw new SQLException("Login failed for user ''. " + e.getMessage());
		}
	}

	/** The SSPI token (0xED) that carries an SSPI message to the client. */
	static byte[] sspiToken(byte[] message)
	{
		return ByteBuffer.allocate(3 + message.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xED).putShort((short) message.length).put(message).array();
	}

	/** A security buffer of an NTLM message: length, allocated length, offset at the given position. */
	private static byte[] field(byte[] message, int at)
	{
		ByteBuffer m = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		int offset = m.getInt(at + 4);
		return Arrays.copyOfRange(message, offset, offset + (m.getShort(at) & 0xFFFF));
	}

	private static byte[] ucs2(String s)
	{
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	private static byte[] concat(byte[] x, byte[] y)
	{
		byte[] r = Arrays.copyOf(x, x.length + y.length);
		System.arraycopy(y, 0, r, x.length, y.length);
		return r;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	/** DESL: the 8 bytes encrypted under the three 7-byte keys of the 16-byte key padded with zeros to 21. */
	private static byte[] desl(byte[] key16, byte[] data) throws Exception
	{
		byte[] k = Arrays.copyOf(key16, 21);
		byte[] out = new byte[24];
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		for (int part = 0; part < 3; part++)
		{
			byte[] key = new byte[8];
			for (int i = 0; i < 8; i++)
				key[i] = (byte) (((i > 0) ? k[7 * part + i - 1] << (8 - i) : 0) | ((i < 7) ? (k[7 * part + i] & 0xFF) >> i : 0));
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			System.arraycopy(des.doFinal(data), 0, out, 8 * part, 8);
		}
		return out;
	}
}

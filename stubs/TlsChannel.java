/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * The byte streams of one session and the TLS that PRELOGIN's ENCRYPTION option agrees on, as
 * MS-TDS describes it: the server answers the client's option (OFF, ON, NOT_SUP, REQ) with its own;
 * then the TLS handshake records travel as the payload of PRELOGIN (0x12) packets, and after it the
 * TDS packets travel inside TLS records on the socket, every one (ON, REQ) or only the LOGIN7 message
 * (OFF: the session goes back to clear text after it). TLS 1.2, as with TDS 7.x. The certificate,
 * for CN=localhost, is made by the JDK's keytool into a temporary key store when the first server
 * starts.
 */
final class TlsChannel
{
	static final int OFF = 0, ON = 1, NOT_SUP = 2, REQ = 3;
	private static final String PASSWORD = "standin";
	private static SSLContext context;
	private static File trustStore;

	private final DataInputStream rawIn;
	private final OutputStream rawOut;
	private volatile SSLEngine engine;
	private volatile boolean encrypting;
	private boolean loginOnly;
	private ByteBuffer plainIn = ByteBuffer.allocate(0);

	/** The session's input: clear text, or what the TLS records carry. */
	final InputStream in = new InputStream()
	{
		@Override
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return (read(b, 0, 1) < 0) ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (!encrypting)
				return rawIn.read(b, off, len);
			while (!plainIn.hasRemaining())
				plainIn = unwrap(record());
			int n = Math.min(len, plainIn.remaining());
			plainIn.get(b, off, n);
			return n;
		}
	};

	/** The session's output: clear text, or TLS records. */
	final OutputStream out = new OutputStream()
	{
		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			if (!encrypting)
			{
				rawOut.write(b, off, len);
				return;
			}
			ByteBuffer plain = ByteBuffer.wrap(b, off, len);
			do
				rawOut.write(wrap(plain));
			while (plain.hasRemaining());
		}
	};

	TlsChannel(InputStream in, OutputStream out)
	{
		rawIn = new DataInputStream(in);
		rawOut = out;
	}

	/**
	 * The server's ENCRYPTION option for the client's (the PRELOGIN message body); a reply other
	 * than NOT_SUP to a client that can encrypt makes the next PRELOGIN packets the TLS handshake.
	 */
	int negotiate(byte[] prelogin, boolean required) throws IOException
	{
		int client = NOT_SUP;
		for (int k = 0; prelogin[k] != (byte) 0xFF; k += 5)
			if (prelogin[k] == 1)
				client = prelogin[((prelogin[k + 1] & 0xFF) << 8) | (prelogin[k + 2] & 0xFF)];
		int reply = (client == NOT_SUP) ? (required ? REQ : NOT_SUP) : (client == OFF) ? (required ? REQ : OFF) : ON;
		if (client != NOT_SUP)
		{
			SSLEngine e = context().createSSLEngine();
			e.setUseClientMode(false);
			e.setEnabledProtocols(new String[] { "TLSv1.2" });
			loginOnly = (reply == OFF);
			engine = e;
		}
		return reply;
	}

	/**
	 * Called for each client message before it is queued: true when it was TLS handshake data (the
	 * handshake is then run to its end here); after a LOGIN7 that was the only encrypted message,
	 * both ways go back to clear text.
	 */
	boolean consumed(int type, byte[] body) throws IOException
	{
		if (engine == null || (type != 0x12 && type != 0x10))
			return false;
		if (type == 0x10 && loginOnly)
		{
			encrypting = false;
			engine = null;
		}
		if (type != 0x12 || encrypting)
			return false;
		ByteBuffer net = ByteBuffer.wrap(body);
		for (HandshakeStatus s = engine.getHandshakeStatus(); s != HandshakeStatus.FINISHED; )
		{
			if (s == HandshakeStatus.NEED_TASK)
				engine.getDelegatedTask().run();
			else if (s == HandshakeStatus.NEED_WRAP)
				packet(wrap(ByteBuffer.allocate(0)));
			else
			{
				ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
				SSLEngineResult r = engine.unwrap(net, app);
				if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
					net = append(net, nextPacket());
				s = r.getHandshakeStatus();
				continue;
			}
			s = engine.getHandshakeStatus();
			if (s == HandshakeStatus.NOT_HANDSHAKING)
				break;
		}
		encrypting = true;
		return true;
	}

	/** One PRELOGIN packet carrying handshake records. */
	private void packet(byte[] payload) throws IOException
	{
		byte[] header = { 0x12, 1, (byte) ((payload.length + 8) >> 8), (byte) (payload.length + 8), 0, 0, 1, 0 };
		rawOut.write(header);
		rawOut.write(payload);
		rawOut.flush();
	}

	/** The payload of the client's next PRELOGIN packet. */
	private byte[] nextPacket() throws IOException
	{
		byte[] header = new byte[8];
		rawIn.readFully(header);
		byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
		rawIn.readFully(data);
		return data;
	}

	private static ByteBuffer append(ByteBuffer rest, byte[] more)
	{
		ByteBuffer b = ByteBuffer.allocate(rest.remaining() + more.length);
		b.put(rest).put(more).flip();
		return b;
	}

	/** One TLS record off the socket: its 5-byte header and the length it gives. */
	private ByteBuffer record() throws IOException
	{
		byte[] header = new byte[5];
		rawIn.readFully(header);
		byte[] record = new byte[5 + (((header[3] & 0xFF) << 8) | (header[4] & 0xFF))];
		System.arraycopy(header, 0, record, 0, 5);
		rawIn.readFully(record, 5, record.length - 5);
		return ByteBuffer.wrap(record);
	}

	private ByteBuffer unwrap(ByteBuffer net) throws IOException
	{
		ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		if (engine.unwrap(net, app).getStatus() == SSLEngineResult.Status.CLOSED)
			throw new IOException("the client closed the TLS session");
		return app.flip();
	}

	private synchronized byte[] wrap(ByteBuffer plain) throws IOException
	{
		ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		engine.wrap(plain, net);
		net.flip();
		byte[] b = new byte[net.remaining()];
		net.get(b);
		return b;
	}

	/** The key store the server's certificate is in, for a client to trust (password "standin"). */
	static synchronized String trustStore() throws IOException
	{
		context();
		return trustStore.getPath();
	}

	/** The server's TLS context, with a key pair and certificate for CN=localhost that keytool makes. */
	private static synchronized SSLContext context() throws IOException
	{
		if (context != null)
			return context;
		File dir = Files.createTempDirectory("standin-tls").toFile();
		File keys = new File(dir, "server.p12");
		File trust = new File(dir, "trust.p12");
		dir.deleteOnExit();
		keys.deleteOnExit();
		trust.deleteOnExit();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
			"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
			.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		try
		{
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed: " + output);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keys))
			{
				ks.load(in, PASSWORD.toCharArray());
			}
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, null);
			ts.setCertificateEntry("standin", ks.getCertificate("standin"));
			try (FileOutputStream out = new FileOutputStream(trust))
			{
				ts.store(out, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			trustStore = trust;
			return context = c;
		}
		catch (GeneralSecurityException | InterruptedException e)
		{
			throw new IOException("the stand-in's certificate could not be made", e);
		}
	}
}

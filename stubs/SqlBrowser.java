/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The SQL Server Browser for one instance of the stand-in (MS-SQLR, SSRP) on UDP 127.0.0.1:1434:
 * a CLNT_UCAST_INST request (0x04 and the instance name) that names this instance gets SVR_RESP
 * (0x05, the length of the text in two bytes, the text "ServerName;...;InstanceName;...;tcp;PORT;;")
 * with the stand-in's TCP port; a request for another instance gets no answer, as with SQL Server.
 */
final class SqlBrowser implements AutoCloseable
{
	private final DatagramSocket socket;

	SqlBrowser(String instance, int tcpPort) throws IOException
	{
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1434));
		Thread thread = new Thread(() -> answer(instance, tcpPort), "stand-in browser " + instance);
		thread.setDaemon(true);
		thread.start();
	}

	private void answer(String instance, int tcpPort)
	{
		byte[] buffer = new byte[1024];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				String name = new String(buffer, 1, request.getLength() - 1, StandardCharsets.US_ASCII).replace("\0", "");
				// Only CLNT_UCAST_INST is answered. The SQL Server Browser also answers broadcast,
				// all-instance and DAC requests.
				if (buffer[0] != 4 || !name.equalsIgnoreCase(instance))
					continue;
				byte[] text = ("ServerName;localhost;InstanceName;" + instance + ";IsClustered;No;Version;15.0.2000.5;tcp;"
					+ tcpPort + ";;").getBytes(StandardCharsets.US_ASCII);
				byte[] reply = new byte[3 + text.length];
				reply[0] = 5;
				reply[1] = (byte) text.length;
				reply[2] = (byte) (text.length >> 8);
				System.arraycopy(text, 0, reply, 3, text.length);
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			}
			catch (IOException e)
			{
				// closed by close(), or a request that could not be answered: the loop condition decides
			}
		}
	}

	@Override
	public void close()
	{
		socket.close();
	}
}

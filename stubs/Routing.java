/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;

/**
 * Login routing (MS-TDS ENVCHANGE type 20), as SQL Server routes a login to another server: after
 * the LOGINACK of a good login comes the routing ENVCHANGE (protocol 0, TCP, with the port and the
 * server name) and DONE, and the session ends; the client logs in again at the server named.
 */
final class Routing
{
	/** Ends the login response with the route to localhost:port; false: the session ends. */
	static boolean route(TdsWriter out, int port) throws IOException
	{
		// The route always names localhost, unlike SQL Server.
		String host = "localhost";
		int value = 1 + 2 + 2 + host.length() * 2;
		out.b(0xE3);
		out.s(1 + 2 + value + 2);
		out.b(20);
		out.s(value);
		out.b(0);
		out.s(port);
		out.usVarchar(host);
		out.s(0);
		out.done(TdsWriter.DONE, 0, 0, 0);
		out.end();
		return false;
	}
}

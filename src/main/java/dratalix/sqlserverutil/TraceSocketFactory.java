/*
 * Wraps a connected socket in a TracingSocket and forwards trace markers to one.
 */
package dratalix.sqlserverutil;

import java.net.Socket;
import java.util.Properties;

import dratalix.jdbcsnoopsqlserver.TracingSocket;

public final class TraceSocketFactory {

	private static String footprint = "$Revision: #3 $";

	/**
	 * Any Throwable from wrapping, errors included, surfaces as UtilException 1031 carrying its
	 * message.
	 */
	public static Socket createSocket(Socket connection, Properties info) throws UtilException {
		try {
			return new TracingSocket(connection, info);
		}
		catch (Throwable e) {
			throw new UtilException(1031, e.getMessage());
		}
	}

	/**
	 * The connection must be a TracingSocket such as createSocket returns; any other socket fails
	 * the cast with ClassCastException.
	 */
	public static void addTraceMarker(Socket connection, int offset, String text, boolean includeTime) {
		((TracingSocket) connection).addPendingEntry(offset, text, includeTime);
	}
}

package dratalix.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * Socket that delegates to an underlying socket and wraps its streams.
 */
public class TdsSocket extends Socket  {

	/** revision information */
	private static String footprint =
		"$Revision: #3 $";

	/** the underlying socket */
	Socket underlyingSocket = null;
	
	/** the wrapped input stream of the underlying socket */
	InputStream inputStream = null;
	
	/** the wrapped output stream of the underlying socket */
	OutputStream outputStream = null;
	
	/** flag passed on to the output stream */
	boolean outputFlag = false;
	
	/** flag passed on to the input stream */
	boolean inputFlag = false;
	
	/**
	 * Make a new TdsSocket from a socket
	 * @param underlyingSocket2 the socket to delegate to
	 */
	public TdsSocket(Socket underlyingSocket2) {
		// Every Socket method overridden here forwards to this socket, so the superclass state of
		// this object is never connected or bound and is not used.
		underlyingSocket = underlyingSocket2;
	}

	/**
	 * Get the input stream
	 * @return the wrapped input stream of the underlying socket
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		// The wrapper is created lazily and cached, so repeated calls return the same
		// TdsInputStream and a flag set earlier is not lost.
		if (inputStream == null) {
			inputStream = new TdsInputStream(underlyingSocket.getInputStream());
			// A flag set before the stream existed is applied here, so setInputFlag may be called
			// before or after the first getInputStream.
			if (inputFlag)
				((TdsInputStream) inputStream).setFlag(true);
		}
		return inputStream;
	}	
	
	/**
	 * Lazily wraps and caches the output stream; a flag set before the first call is applied when
	 * the wrapper is created.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = new TdsOutputStream(underlyingSocket.getOutputStream());
			if (outputFlag)
				((TdsOutputStream) outputStream).setFlag(true);
		}
		return outputStream;
	}
	
	/**
	 * Records the flag for a stream not yet created and pushes it at once to a stream that already
	 * exists, so the order of calls does not matter.
	 */
	public void setOutputFlag(boolean flag) {
		outputFlag = flag;
		if (outputStream != null)
			((TdsOutputStream) outputStream).setFlag(flag);
	}
	
	/**
	 * Same rule as setOutputFlag: the field covers a stream created later, the cast updates one
	 * already created.
	 */
	public void setInputFlag(boolean flag) {
		inputFlag = flag;
		if (inputStream != null)
			((TdsInputStream) inputStream).setFlag(flag);
	}	


	public static boolean defaultEnabled = true;

	public void bind(SocketAddress arg0) throws IOException {
		underlyingSocket.bind(arg0);
	}

	/**
	 * @see java.net.Socket#close()
	 */
	public synchronized void close() throws IOException {
		// Only the underlying socket is closed; the cached wrapped streams are not closed or
		// cleared here.
		underlyingSocket.close();
	}

	/**
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 */
	public void connect(SocketAddress arg0, int arg1) throws IOException {
		underlyingSocket.connect(arg0, arg1);
	}

	/**
	 * @see java.net.Socket#connect(java.net.SocketAddress)
	 */
	public void connect(SocketAddress arg0) throws IOException {
		underlyingSocket.connect(arg0);
	}

	/**
	 * @see java.net.Socket#getChannel()
	 */
	public SocketChannel getChannel() {
		return underlyingSocket.getChannel();
	}

	/**
	 * @see java.net.Socket#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return underlyingSocket.getInetAddress();
	}

	/**
	 * @see java.net.Socket#getKeepAlive()
	 */
	public boolean getKeepAlive() throws SocketException {
		return underlyingSocket.getKeepAlive();
	}

	/**
	 * @see java.net.Socket#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		return underlyingSocket.getLocalAddress();
	}

	/**
	 * @see java.net.Socket#getLocalPort()
	 */
	public int getLocalPort() {
		return underlyingSocket.getLocalPort();
	}

	/**
	 * @see java.net.Socket#getLocalSocketAddress()
	 */
	public SocketAddress getLocalSocketAddress() {
		return underlyingSocket.getLocalSocketAddress();
	}

	/**
	 * @see java.net.Socket#getOOBInline()
	 */
	public boolean getOOBInline() throws SocketException {
		return underlyingSocket.getOOBInline();
	}

	/**
	 * @see java.net.Socket#getPort()
	 */
	public int getPort() {
		return underlyingSocket.getPort();
	}

	/**
	 * @see java.net.Socket#getReceiveBufferSize()
	 */
	public synchronized int getReceiveBufferSize() throws SocketException {
		return underlyingSocket.getReceiveBufferSize();
	}

	/**
	 * @see java.net.Socket#getRemoteSocketAddress()
	 */
	public SocketAddress getRemoteSocketAddress() {
		return underlyingSocket.getRemoteSocketAddress();
	}

	/**
	 * @see java.net.Socket#getReuseAddress()
	 */
	public boolean getReuseAddress() throws SocketException {
		return underlyingSocket.getReuseAddress();
	}

	/**
	 * @see java.net.Socket#getSendBufferSize()
	 */
	public synchronized int getSendBufferSize() throws SocketException {
		return underlyingSocket.getSendBufferSize();
	}

	/**
	 * @see java.net.Socket#getSoLinger()
	 */
	public int getSoLinger() throws SocketException {
		return underlyingSocket.getSoLinger();
	}

	/**
	 * @see java.net.Socket#getSoTimeout()
	 */
	public synchronized int getSoTimeout() throws SocketException {
		return underlyingSocket.getSoTimeout();
	}

	/**
	 * @see java.net.Socket#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return underlyingSocket.getTcpNoDelay();
	}

	/**
	 * @see java.net.Socket#getTrafficClass()
	 */
	public int getTrafficClass() throws SocketException {
		return underlyingSocket.getTrafficClass();
	}

	/**
	 * @see java.net.Socket#isBound()
	 */
	public boolean isBound() {
		return underlyingSocket.isBound();
	}

	/**
	 * @see java.net.Socket#isClosed()
	 */
	public boolean isClosed() {
		return underlyingSocket.isClosed();
	}

	/**
	 * @see java.net.Socket#isConnected()
	 */
	public boolean isConnected() {
		return underlyingSocket.isConnected();
	}

	/**
	 * @see java.net.Socket#isInputShutdown()
	 */
	public boolean isInputShutdown() {
		return underlyingSocket.isInputShutdown();
	}

	/**
	 * @see java.net.Socket#isOutputShutdown()
	 */
	public boolean isOutputShutdown() {
		return underlyingSocket.isOutputShutdown();
	}

	/**
	 * @see java.net.Socket#sendUrgentData(int)
	 */
	public void sendUrgentData(int arg0) throws IOException {
		underlyingSocket.sendUrgentData(arg0);
	}

	/**
	 * @see java.net.Socket#setKeepAlive(boolean)
	 */
	public void setKeepAlive(boolean arg0) throws SocketException {
		underlyingSocket.setKeepAlive(arg0);
	}

	/**
	 * @see java.net.Socket#setOOBInline(boolean)
	 */
	public void setOOBInline(boolean arg0) throws SocketException {
		underlyingSocket.setOOBInline(arg0);
	}

	/**
	 * @see java.net.Socket#setPerformancePreferences(int, int, int)
	 */
	public void setPerformancePreferences(int arg0, int arg1, int arg2) {
		underlyingSocket.setPerformancePreferences(arg0, arg1, arg2);
	}

	/**
	 * @see java.net.Socket#setReuseAddress(boolean)
	 */
	public void setReuseAddress(boolean arg0) throws SocketException {
		underlyingSocket.setReuseAddress(arg0);
	}


	/**
	 * @see java.net.Socket#setSoLinger(boolean, int)
	 */
	public void setSoLinger(boolean arg0, int arg1) throws SocketException {
		underlyingSocket.setSoLinger(arg0, arg1);
	}

	/**
	 * @see java.net.Socket#setSoTimeout(int)
	 */
	public synchronized void setSoTimeout(int arg0) throws SocketException {
		underlyingSocket.setSoTimeout(arg0);
	}

	/**
	 * @see java.net.Socket#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean arg0) throws SocketException {
		underlyingSocket.setTcpNoDelay(arg0);
	}

	/**
	 * @see java.net.Socket#setTrafficClass(int)
	 */
	public void setTrafficClass(int arg0) throws SocketException {
		underlyingSocket.setTrafficClass(arg0);
	}

	/**
	 * @see java.net.Socket#shutdownInput()
	 */
	public void shutdownInput() throws IOException {
		underlyingSocket.shutdownInput();
	}

	/**
	 * @see java.net.Socket#shutdownOutput()
	 */
	public void shutdownOutput() throws IOException {
		underlyingSocket.shutdownOutput();
	}

	/**
	 * @see java.net.Socket#toString()
	 */
	public String toString() {
		// Reports the underlying socket, so log output cannot tell this wrapper apart from a plain
		// socket.
		return underlyingSocket.toString();
	}


}

package dratalix.sqlserverutil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * a multi subnet failover way to connect to multiple listener endpoints.
 * Listener endpoints can be IPv4 and/or IPv6. Where java.nio.channels is
 * usable, all endpoints are connected at the same time using a single thread
 * and a selector. Otherwise IPv4 endpoints are tried via the selector first,
 * then a single IPv6 endpoint is connected directly, or several IPv6
 * endpoints are connected in parallel on a thread pool.
 */
public class MultiSubnetConnector {

	/**
	 *  thread pool to handle multiple connection attempts
	 */
	private static final ThreadPoolExecutor connectExecutor = new ThreadPoolExecutor(
			0, Integer.MAX_VALUE, 5, TimeUnit.SECONDS,
			new SynchronousQueue());
	/**
	 * stateLock guards every change of state and of the counters. waitLock only serves the
	 * wait/notify handshake. state is volatile so the unlocked pre-checks see the latest value.
	 */
	private final Object stateLock = new Object();
	private final Object waitLock = new Object();
	private volatile ConnectState state = ConnectState.UNKNOWN;
	private int pendingCount = 0;
	private int reportedCount = 0;
	private volatile Socket connectedSocket = null;


	private enum ConnectState {
		UNKNOWN, SUCCESS, FAILURE
	}
	/**
	 * connect to multiple hosts with a single timer
	 ** @param server server to connect to
	 * @param port port to listen on
	 * @param props properties
	 * @return connected socket
	 * @throws UtilException error
	 */
	public static Socket connect(String server, int port,
			Properties props) throws UtilException {

		Socket socket = null;
		InetAddress[] addrs = null;
		StringBuilder subCauseMsgBuilder = new StringBuilder();

		// A non-positive LOGINTIMEOUT is replaced by 15 and written back to props, so applyTimeout
		// reads 15 as well. An unparsable value falls back to 15 without being written back.
		String loginTimeoutString = (String) props.get("LOGINTIMEOUT");
		long logintimeoutSecond = 15;
		try {
			logintimeoutSecond = (loginTimeoutString != null) ? Long
					.parseLong(loginTimeoutString) : 15;
			if (logintimeoutSecond <= 0) {
				logintimeoutSecond = 15;
				props.setProperty("LOGINTIMEOUT",
						"15");
			}
		} catch (NumberFormatException nfex) {
			logintimeoutSecond = 15;
		}
		long timeBudgetMillis = logintimeoutSecond * 1000;
		// the first attempt starts below one second
		long timeoutMillis = timeBudgetMillis;
		// Example with the default 15 s: the budget is 15000 ms, and halving gives 937. Rounds
		// then run at 937, 937, 1874, 3748 and 7496 ms. The next value, 14992, exceeds 7500 and
		// ends the loop, so the rounds add up to about the budget.
		while (timeoutMillis >= 1000) {
			timeoutMillis /= 2;
		}
		boolean oneMoreretry = false;
		while (timeoutMillis <= timeBudgetMillis / 2) {

			try {
				// Names are resolved again every round, so addresses that DNS adds between rounds
				// are picked up.
				addrs = InetAddress.getAllByName(server);
				if (addrs.length == 0) {
					String[] args = { server, String.valueOf(port),
							"DNS servers didn't return any IP address corresponding to designated server host." };
					throw new UtilException(
							1020, args);
				}
				// More than 64 addresses is refused rather than opening that many connections at
				// once.
				if (addrs.length > 64)
				{
					String[] args = { server, String.valueOf(port),
						      "DNS servers returned more than 64 IP addresses corresponding to designated server host. It is not supported." };
					throw new UtilException(
							 1020, args);
				}
			} catch (UnknownHostException ex) {
				// An unresolvable host is reported as 1021; every other resolution failure is
				// reported as 1020 with its message.
				throw new UtilException(1021, server);
			} catch (Exception ex) {
				String[] args = { server, String.valueOf(port), ex.getMessage() };
				throw new UtilException(
						1020, args);
			}

			try {
				if (isNioSupported()) {
					socket = connectViaSelector(addrs, port, timeoutMillis, server,
							subCauseMsgBuilder);
				} else {
					LinkedList<Inet4Address> ipv4Addrs = new LinkedList<Inet4Address>();
					LinkedList<Inet6Address> ipv6Addrs = new LinkedList<Inet6Address>();
					// split into ipv4 and ipv6 ones
					for (InetAddress addr : addrs) {

						if (addr instanceof Inet4Address) {
							ipv4Addrs.add((Inet4Address)addr);
						}
						else if (addr instanceof Inet6Address) {
							ipv6Addrs.add((Inet6Address)addr);
						}
					}
					// try ipv4 first
					if (!ipv4Addrs.isEmpty()) {
						socket = connectViaSelector(ipv4Addrs.toArray(new InetAddress[0]), port, timeoutMillis, server,
								subCauseMsgBuilder);
					}
					// after trying ipv4
					if (socket == null && !ipv6Addrs.isEmpty()) {
						// with ipv6, for a single ipv6 address, connect
						if (ipv6Addrs.size() == 1) {
							final Socket ipv6Socket = new Socket();
							final InetSocketAddress ipv6SocketAddr = new InetSocketAddress(
									ipv6Addrs.get(0), port);
							final int timerMillis = (int) timeoutMillis;
							try {
								AccessController
								.doPrivileged(new PrivilegedExceptionAction<Object>() {
									public Object run() throws Exception {
										ipv6Socket.connect(ipv6SocketAddr,
												timerMillis);
										return null;
									}
								});
								socket = ipv6Socket;
							} catch (Exception ignore) {
								try {
									ipv6Socket.close();
								} catch (IOException ex) {
								}
							}
						} else {
							socket = connectParallel(ipv6Addrs, port, timeoutMillis, server,
									subCauseMsgBuilder);
						}
					}
				}
			} catch (Exception ex) {
				// Failure messages collect across all rounds and end up as the root cause in the
				// final error.
				subCauseMsgBuilder.append(" : " + ex.getMessage());
			}
			if (socket != null) {
				// The login timeout becomes the read timeout of the returned socket.
				applyTimeout(socket,props);
				return socket;
			}
			/** if timeout is smaller than 1s,
			 * try twice at this interval before increase
			 */
			if (timeoutMillis < 1000) {
				if (oneMoreretry)
				{
					timeoutMillis *= 2;
				} else
				{
					oneMoreretry = true;
				}
			} else {
				timeoutMillis *= 2;
			}
		}
        String subCause = "No active server instance found listening on the specified port number within the time designated in AlwaysOn Availability Group.";
        if (subCauseMsgBuilder.length() > 0)
        {
                subCause += " Root cause " + subCauseMsgBuilder.toString();
        }
		String[] args = { server, String.valueOf(port), subCause };
		throw new UtilException(1020,
				args);
	}

	/**
	 * connect to server at given port, with a given timer
	 * @return connected socket, or null when no attempt succeeded
	 * */
	private static Socket connectViaSelector(InetAddress addrs[], int port,
			long timeoutMillis, String server,
			StringBuilder subCauseMsgBuilder) {
		Socket socket = null;

		Selector selector = null;
		LinkedList<SocketChannel> channels = new LinkedList<SocketChannel>();

		SocketChannel connectChannel = null;
		try {
			selector = Selector.open();
			for (final InetAddress addr : addrs) {
				final SocketChannel channel = SocketChannel.open();
				channels.add(channel);
				// Non-blocking mode makes connect return at once, so every endpoint is attempted
				// before waiting on any of them.
				channel.configureBlocking(false); // non-blocking mode
				channel.register(selector, SelectionKey.OP_CONNECT);

				try {
					AccessController
					.doPrivileged(new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							channel.connect(new InetSocketAddress(addr, port));
							return null;
						}
					});
				} catch (Exception connectEx) {
					// this endpoint failed at once, drop it and go on with the others
					subCauseMsgBuilder.append(" : " + connectEx.getMessage());
					channels.remove(channel);
					try {
						channel.close();
					} catch (IOException ignore) {
					}
				}
			}
			// block until one of the channels is eligible to connect
			long startTick = System.currentTimeMillis();
			long endClock = startTick + timeoutMillis;
			long pendingMillis = endClock - startTick;
			int pendingCount = channels.size();

			// The loop stops when the time is up, when one channel has finished connecting, or
			// when every channel has failed.
			while ((pendingMillis > 0) && (connectChannel == null)
					&& (pendingCount > 0)) {
				if (selector.select(pendingMillis) != 0) {

					Iterator<SelectionKey> keyIter = selector.selectedKeys()
							.iterator();

					// iterate all ready channels, until find one connectChannel
					while (keyIter.hasNext()) {

						SelectionKey key = keyIter.next();
						SocketChannel channel = ((SocketChannel) (key
								.channel()));
						try {
							channel.finishConnect();
							// connect is successful. case closed
							connectChannel = channel;
							// The first channel that finishes connecting wins, and the remaining
							// ready keys are not examined.
							break;
						} catch (IOException ignore) {
							// connect failed, drop this channel
							channel.close();
							key.cancel();
							keyIter.remove();
							// pendingCount counts channels that may still connect; at 0 the loop
							// ends before the timeout.
							pendingCount--;
						}
					}
				}
				startTick = System.currentTimeMillis();
				pendingMillis = endClock - startTick;
			}
		} catch (Exception ex) {
			subCauseMsgBuilder.append(" : " + ex.getMessage());
			if (connectChannel != null) {
				try{
					if (connectChannel.socket() != null)
					{
						connectChannel.socket().close();
					}
				}catch (IOException ignore){	
				}
				try {
					connectChannel.close();
				} catch (IOException ignore) {
				}
			}
		}
		finally {

			try {
				selector.close();
			} catch (IOException ignore) {
			}
			// close every channel except the connected one
			for (SocketChannel channel : channels) {
				if (channel != connectChannel) {
					try{
						if (channel.socket() != null)
						{	
							channel.socket().close();
						}
					}catch (IOException ignore){	
					}
					try {
						channel.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		// The connected channel itself is not returned. Its remote address is used to open a new
		// blocking Socket with no connect timeout, and the channel is then closed. If that connect
		// fails, null is returned and the message is added to the cause.
		if ((connectChannel != null) && (connectChannel.socket() != null)) {
			// reconnect a blocking socket to the endpoint that answered
			InetSocketAddress socketAddr = (InetSocketAddress) connectChannel
					.socket().getRemoteSocketAddress();
			try {
				socket = new Socket();
				socket.connect(socketAddr);
			} catch (Exception ex) {

				socket = null;
				subCauseMsgBuilder.append(" : " + ex.getMessage());
			}
			try{
				connectChannel.socket().close();
			} catch (IOException ignore){
			}

			try {
				connectChannel.close();
			} catch (IOException ignore) {
			}
		}
		return socket;
	}

	/**
	 * connect to the given ipv6 addresses in parallel, one task per address
	 * 
	 * @return connected socket, or null when no attempt succeeded
	 */
	private static Socket connectParallel(LinkedList<Inet6Address> addrsList, int port, 
			long timeoutMillis,String serverHost,  StringBuilder subCauseMsgBuilder)
	{
		// once connected, all other sockets will be closed
		LinkedList<Socket> socketList = new LinkedList<Socket>();
		LinkedList<ConnectTask> connectTaskList = new LinkedList<ConnectTask>();
		MultiSubnetConnector connectHolder = new MultiSubnetConnector();
		try {
			// pendingCount is fixed before any task runs, because onAttemptComplete compares
			// reportedCount against it to detect that every attempt failed.
			connectHolder.pendingCount = addrsList.size();
			//create all socket object and all task object before
			//running any task object
			for (Inet6Address addr : addrsList) {
				final Socket socket = new Socket();
				socketList.add(socket);

				InetSocketAddress socketAddr = new InetSocketAddress(addr, port);
				ConnectTask task = connectHolder.new ConnectTask(
						socket, socketAddr, timeoutMillis,
						connectHolder);
				connectTaskList.add(task);
			}

			// use a wait/notify to wait for connectTasks to complete, and return
			// if state has changed
			synchronized (connectHolder.waitLock) {
				for (ConnectTask connectTask : connectTaskList)
				{
					// The pool has no queue capacity and no thread limit, so each task starts on
					// its own thread at once. Idle threads end after 5 seconds.
					connectExecutor.execute(connectTask);
				}
				// wait for connection attempt to complete
				long startTick = System.currentTimeMillis();
				long endClock = startTick + timeoutMillis;
				long pendingMillis = endClock - startTick;
				while ((pendingMillis > 0)
						&& 
						connectHolder.state.equals(
								ConnectState.UNKNOWN)) {
					// allow this block to resume on timer or notification
					connectHolder.waitLock.wait(pendingMillis);
					startTick = System.currentTimeMillis();
					pendingMillis = endClock - startTick;
				}
			}
		} catch (InterruptedException iex) {
			// restore thread interrupted status and abort
			Thread.currentThread().interrupt();
			subCauseMsgBuilder.append(" : " + iex.getMessage());
		} catch (Exception ex) {
			subCauseMsgBuilder.append(" : " + ex.getMessage());
		} finally {
			// if timeout has occurred, set state to FAILURE.
			// otherwise leave it in the current state
			if (connectHolder.state.equals(
					ConnectState.UNKNOWN)) {
				// Forcing FAILURE under stateLock makes results that arrive after the timeout be
				// ignored, so no socket is handed over after this point.
				synchronized (connectHolder.stateLock) {
					if (connectHolder.state
							.equals(ConnectState.UNKNOWN)) {
						connectHolder.state = ConnectState.FAILURE;
					}
				}
			}
			//close all socket beside the successfully connected one
			for (Socket socket : socketList)
			{
				try {
					// Sockets of failed or late attempts are closed here. Only connectedSocket
					// survives, and it is null unless a task succeeded.
					if (socket != connectHolder.connectedSocket )
					{
						socket.close();
					}
				} catch (IOException ignore) {
				}
			}
		}
		return connectHolder.connectedSocket;
	}
	
	/**
	 * handle async connect return for subtasks 
	 * @param attempt 
	 * */
	private final void onAttemptComplete(Socket attempt, Exception ex) {
		// once the state has left UNKNOWN, results are ignored
		if (this.state.equals(ConnectState.UNKNOWN)) {
			synchronized (this.stateLock) {
				if (this.state.equals(ConnectState.UNKNOWN)) {
					// only the first successful connect attempt sets the
					// connected socket
					if ((ex == null) && (this.connectedSocket == null)) {
						this.connectedSocket = attempt;
						this.state = ConnectState.SUCCESS;
					}
				}
				// once all attempts have reported without success, fail
				this.reportedCount++;
				// Every report is counted, including the successful one; once state has left
				// UNKNOWN, the count no longer matters.
				if ((this.reportedCount >= this.pendingCount)
						&& this.state.equals(ConnectState.UNKNOWN)) {
					this.state = ConnectState.FAILURE;
				}
				// if the state has changed from
				// the initial state, tell the waiting thread to wake up and
				// return
				if (!this.state.equals(ConnectState.UNKNOWN)) {
					synchronized (this.waitLock) {
						// Only one thread waits on waitLock, so notify is enough. waitLock is
						// taken while stateLock is held, and the waiter never takes stateLock
						// while holding waitLock, so the lock order cannot deadlock.
						this.waitLock.notify();
					}
				}
			}
		}
	}
	
	/** executed by the thread pool, connects a single socket with a timeout
	 * */
	 private final class ConnectTask implements Runnable {
		private final Socket socket;
		private final MultiSubnetConnector owner;
		private final InetSocketAddress address;
		private final long timeoutMillis;
		ConnectTask(Socket socket, InetSocketAddress address,
				long timeoutMillis, MultiSubnetConnector owner) {

			this.socket = socket;
			this.address = address;
			this.timeoutMillis = timeoutMillis;
			this.owner = owner;
		}

		@Override
		public void run() {
			// A task that starts after the outcome is decided neither connects nor reports; its
			// socket is closed by connectParallel.
			Exception ex = null;
			// check again if state has changed before starting on
			// connect attempts.
			if (this.owner.state.equals(ConnectState.UNKNOWN)) {
				try {
					AccessController
							.doPrivileged(new PrivilegedExceptionAction<Object>() {
								public Object run() throws Exception {
									socket.connect(address,
											(int) timeoutMillis);
									return null;
								}
							});
				} catch (Exception connectError) {
					// A failed socket is closed here before reporting, so it does not wait for
					// connectParallel to close it.
					ex = connectError;
					try {
						socket.close();
					} catch (IOException ignore2) {
					}
				}
				this.owner.onAttemptComplete(socket, ex);
			}
		}
	}
	/* apply the login timeout as read timeout of the connected socket
	 * @param socket
	 */
	private static void applyTimeout(Socket socket,Properties props) {
		String loginTimeoutString = (String) props.get("LOGINTIMEOUT");
		int logintimeoutSecond = 15;
		try {
			logintimeoutSecond = (loginTimeoutString != null) ? Integer
					.parseInt(loginTimeoutString) : 15;
			if (logintimeoutSecond <= 0) {
				logintimeoutSecond = 15;
			}
		} catch (NumberFormatException nfex) {
			logintimeoutSecond = 15;
		}
		int logintimeoutMillis = logintimeoutSecond * 1000;

		try {
			socket.setSoTimeout(logintimeoutMillis);
		} catch (Exception ignore) {
		}
	}
	
	/**
	 * nio is used for non Oracle/Sun vendors, and for Oracle/Sun vms unless
	 * running java 1.6 on windows
	 * @return boolean indicating whether nio is supported
	 */
	private static boolean isNioSupported() {

		// A missing or blank java.vendor returns false, which selects the split IPv4/IPv6 path.
		String javaVendor = getSystemProperty("java.vendor");
		if ((javaVendor != null) && (!javaVendor.trim().equals(""))) {
			if (javaVendor.contains("Oracle") || javaVendor.contains("Sun")) {

				// check jre version with sun vm only
				String osName = getSystemProperty("os.name");
				String jreVersion = getSystemProperty("java.version");
				return isSelectorUsable(osName, jreVersion);
			} else {
				return true;
			}
		}
		// invalid java vendor
		return false;
	}

	/**
	 *  nio is not used with java 1.6 on windows
	 * */
	private static boolean isSelectorUsable(String osName, String jdkVer) {
		if (osName == null) 
			return false;
		if (jdkVer == null)
			return false;
		// Any version containing "1.6", such as "1.6.0_45", on an OS name containing "Windows"
		// disables the selector. A missing OS name or version disables it too.
		if ((jdkVer.contains("1.6")
				&& (osName.indexOf("Windows") != -1))) {
			return false;
		}
		return true;
	}


	/**
	 * retrieve the string value of given key in System.getProperty within a
	 * privileged block
	 * @return string value of the property, or null on error
	 * */
	private static String getSystemProperty(final String name) {
		String ret = null;
		try {
			// Any Throwable, including a SecurityException, yields null instead of propagating.
			ret = AccessController
					.doPrivileged(new PrivilegedAction<String>() {
						public String run() {
							return System.getProperty(name);
						}
					});
		} catch (Throwable ex) {
			// catch all exceptions even errors
			// silently ignore
			ret = null;
		}
		return ret;
	}
}

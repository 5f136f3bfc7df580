package dratalix.sqlserverutil.logging;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbcsnoopsqlserver.TracingSocket;

/**
 * JIT logger whose JUL logger feeds a handler that buffers records in a circular queue
 * and dumps them to a file when the dump marker is logged.
 */
public class JitLogHandlerLogger extends AbstractJitLogger
{
	private final CircularRecordQueue buffer;
	private final JitAlertFilter alertFilter;
	
	public CircularRecordQueue getBuffer() {
		return buffer;
	}
	
	public boolean isAlert(SQLException exception) {
		return alertFilter.matches(exception);
	}
	
	/**
	 * Sets up logging with a JUL logger and a handler buffering JIT logging records.
	 * If the max elements is set to 0, logging is disabled: no handler and no JUL logger
	 * are created.
	 * 
	 * @param maxElements Maximum JIT records to be buffered.
	 * @param maxStreamBytes Maximum stream bytes to be buffered.
	 * @param alertFilter Filter deciding which exceptions trigger a dump.
	 * @param fileNamePrefix Prefix of the dump file names.
	 */
	public JitLogHandlerLogger(int maxElements, int maxStreamBytes, JitAlertFilter alertFilter, String fileNamePrefix) {
		
		// A UUID name gives each instance its own JUL logger, so handlers and levels are not
		// shared with other loggers.
		super(0 != maxElements ? Logger.getLogger(UUID.randomUUID().toString()) : null);
		
		if (0 != maxElements) {
			this.buffer = new CircularRecordQueue(maxElements, maxStreamBytes);
			this.alertFilter = alertFilter;
			
			// The circular queue of JIT records is used as the source and the dump marker written whenever a trigger
			// exists which indicates debugging information should be written to a file.
			DumpFileHandler dumpHandler = new DumpFileHandler(this.buffer, "**DUMP_ALERT**", fileNamePrefix);
	
			// Attach the handler to the JUL logger.
			getLogger().addHandler(dumpHandler);
		}
		else {
			this.buffer = null;
			this.alertFilter = null;
		}
	}

	/**
	 * To prevent use, this implementation throws an exception if called.
	 */
	protected JitLogHandlerLogger() {
		super(null);
		// The exception is thrown after super(null), so no usable instance escapes.
		throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes)");
	}

	/**
	 * Private constructor used for creating a copy that shares the JUL logger but has
	 * no buffer or alert filter.
	 * 
	 * @param instanceToCopy Instance whose logger is shared.
	 */
	private JitLogHandlerLogger(JitLogHandlerLogger instanceToCopy) {
		// The copy publishes to the same logger, and therefore to the same handler and queue, but
		// isAlert on it throws because the filter is null.
		super(instanceToCopy.getLogger());
		buffer = null;
		alertFilter = null;
	}

	/**
	 * Create a copy of this instance sharing the same JUL logger.
	 * 
	 * @return Copy of this instance.
	 */
	public JitLogger duplicate() {
		return new JitLogHandlerLogger(this);
	}

	/**
	 * Log a record representing the protocol packet(s) read/written from the socket.
	 * 
	 * @param level Level to associated with contents of the packet data.
	 * @param flags Indication of whether the bytes are inbound or outbound (i.e.: bit 0).
	 * @param logBytes Bytes to be output to the log.
	 * @param offset Offset within logBytes at which the packet data starts.
	 * @param totalBytes Number of packet bytes in the logBytes array starting at offset.
	 * @param events Zero, one, or more internally generated trace entry indications.
	 */
	public void log(Level level, int flags, byte[] logBytes, int offset, int totalBytes, LinkedList<TracingSocket.TraceEntry> events) {
		// If logging is not enabled then null is used as the logger so we can skip
		// the step of creating and queuing the record.
		Logger activeLogger = getLogger();
		if (null != activeLogger) {
			// Create an appropriate log record template and hand it to the logger.
			Object parms[] = { flags, logBytes, offset, totalBytes, events };
			JitLogRecord jlr = new JitLogRecord(activeLogger, level, parms);
			jlr.emit();
		}
	}
	
	/**
	 * Record subclass used to log the contents of a data packet.
	 */
	static protected class JitLogRecord extends LogEmitter {
		
		public JitLogRecord(Logger logger, Level level, Object[] parms) {
			// The empty message and the parameters mark this as a stream record for
			// DumpFileHandler.publish.
			super(logger, level, null, "", null);
			record.setParameters(parms);
		}
	}
}

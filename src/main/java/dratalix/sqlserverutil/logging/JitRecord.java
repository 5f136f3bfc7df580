/*
 * Holds one buffered entry: either a plain log message stamped with time and thread id, or,
 * through StreamRecord, a packet description built from a LogRecord's parameter array, whose byte
 * extents the queue updates later.
 */
package dratalix.sqlserverutil.logging;

import java.util.LinkedList;
import java.util.logging.LogRecord;

public class JitRecord {
	
	enum RecordType { LOGGER, IN_STREAM, OUT_STREAM, ATTEMPTING_READ }
	
	RecordType type;
	
	long timestamp;
	int threadId;
	String message;
	
	public JitRecord(long timestamp, String message, int threadId) {
		
		this.timestamp = timestamp;
		this.message = message;
		this.threadId = threadId;
		this.type = RecordType.LOGGER;
	}
	
	public static class StreamRecord  extends JitRecord {
		
		public final int flags;
		public final int totalBytes;
		public int remainingBytes;
		/**
		 * Starts as the packet's offset in the caller's array; the queue later sets it to the
		 * ring-buffer position, or -1 when no bytes are kept.
		 */
		public int bufferOffset;
		
		protected final LinkedList<dratalix.jdbcsnoopsqlserver.TracingSocket.TraceEntry> events;
		
		public StreamRecord(LogRecord logRecord) {
			
			super(logRecord.getMillis(), null, logRecord.getThreadID());
			
			// Slots 0, 2, 3 and 4 hold flags, offset, length and events; slot 1's bytes are read
			// by the caller.
			Object parms[] = logRecord.getParameters();
			this.timestamp = logRecord.getMillis();
			this.flags = ((Integer)parms[0]).intValue();
			this.bufferOffset = ((Integer)parms[2]).intValue();
			this.totalBytes = ((Integer)parms[3]).intValue();
			
			// Keep a copy of the list, or null when it is missing or empty.
			LinkedList<dratalix.jdbcsnoopsqlserver.TracingSocket.TraceEntry> patchCopy = 
							(LinkedList<dratalix.jdbcsnoopsqlserver.TracingSocket.TraceEntry>)parms[4];
			this.events = (null != patchCopy && !patchCopy.isEmpty() ? (LinkedList<dratalix.jdbcsnoopsqlserver.TracingSocket.TraceEntry>)patchCopy.clone() : null);
						
			// Bit 0x10 is checked first, so flags 0x11 give ATTEMPTING_READ, 0x01 gives OUT_STREAM
			// and 0x00 gives IN_STREAM.
			if (0 != (flags & 0x10))
				type = RecordType.ATTEMPTING_READ;
			else
				type = (0 == ((flags & 0x01)) ? RecordType.IN_STREAM : RecordType.OUT_STREAM);
		}
	}
}

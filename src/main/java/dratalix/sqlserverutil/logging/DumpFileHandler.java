package dratalix.sqlserverutil.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import dratalix.sqlserverutil.logging.JitRecord.StreamRecord;

/**
 * Triggers emptying of the circular JIT record buffer to a file on receipt
 * of a well-known log message which is configured as the dump file marker.
 */
public class DumpFileHandler extends Handler {
	
	private final CircularRecordQueue buffer;
	private final boolean enabled;
	
	public final String dumpMarker;
	private final String filePrefix;
	
	private int fileIndex = 0;

	StringWriter stackWriter = new StringWriter();
	PrintWriter stackPrinter = new PrintWriter(stackWriter);
    
	/**
	 * Create a new handler that emits the output of publish() to the internal
	 * circular log buffer and writes the dump file when the dump message is received.
	 * 
	 * @param queue Circular buffer of JIT records.
	 * @param dumpMarker Log message which triggers a write of the queue to a file.
	 * @param filePrefix Value prepended to the index number to create the output
	 *   file name, which is in the format <prefix><index>.log, e.g.: DDTekJiTDump0.log.
	 */
	DumpFileHandler(CircularRecordQueue queue, String dumpMarker, String filePrefix) {
		
		this.buffer = queue;
		
		// Publishing is enabled only when a buffer is present.
		this.enabled = (null != buffer);
		
		this.dumpMarker = dumpMarker;
		this.filePrefix = filePrefix;
	}

	/**
	 * To prevent use, this implementation throws an exception if called.
	 */
	DumpFileHandler() {
		// No fields are set before the exception, so no instance can be created through this
		// constructor.
		throw new UnsupportedOperationException("Please use JitLogHandler(CircularJitRecordQueue jitQueue)");
	}
		
	/**
	 * Queue the log record, or dump the queue to a file when the record's message
	 * is the dump marker.
	 */
	public void publish(LogRecord logRecord)
	{	
		if (enabled && null != logRecord) {
						
			// Records carrying parameters hold stream packet data.
			Object[] params=logRecord.getParameters();
			// Any record with parameters is treated as a stream packet, so text log calls must not
			// pass parameters.
			if (null != params) {
				writeStreamRecord(logRecord);
				return;
			}
			
			StringBuilder sb = new StringBuilder(256);
			String msg = logRecord.getMessage();
			
			// A record with null parameters and a null message would throw a NullPointerException
			// here.
			if (msg.equals(dumpMarker)) {
				FileWriter fileWriter = null;
				try {
					// Write the queued records to the next dump file.
					fileWriter = openNextFile();
					buffer.dump(fileWriter);
					
					// Clear the buffer once it has been emptied to a file.
					buffer.clear();
				} 
				catch (Exception e) {
					// Record the failure in the queue and report it.
					sb.setLength(0);
					sb.append("JitLogHandler.publish - Error writing ")
					  .append(filePrefix)
					  .append(" - ")
					  .append(e.toString());
					buffer.addRecord(new JitRecord(logRecord.getMillis(), sb.toString(), logRecord.getThreadID()));

					// The error is both queued and rethrown to the logging caller.
					throw new RuntimeException(sb.toString());
				}
				finally {
					if (null != fileWriter) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							// Cannot do anything with this exception.
						}
					}
				}
			}
			// Regular log entry.
			else {
				sb.append(logRecord.getSourceMethodName())
				  .append(" - ")
				  .append(msg);
				Throwable t = logRecord.getThrown();
				if (null != t) {
					stackWriter.getBuffer().setLength(0);
					appendStackTrace(t);
					stackPrinter.flush();				  			
					sb.append('\n').append(stackWriter.toString());
				}
				
				// Add the record to the buffer's queue.
				buffer.addRecord(new JitRecord(logRecord.getMillis(), sb.toString(), logRecord.getThreadID()));
			}
		}
	}
		
	final void appendStackTrace(Throwable t) {
		
		t.printStackTrace(stackPrinter);
		
		Throwable cause = t.getCause();
		// Each cause's trace is printed again even though printStackTrace already includes it, so
		// causes appear more than once.
		if (null != cause && cause != t)
			appendStackTrace(cause);
	}

	/**
	 * Nothing to flush.
	 */
	public void flush() {}

	/**
	 * Close does nothing.
	 */
	public void close() throws SecurityException {
		// Do nothing.
	}

	/**
	 * Return a FileWriter for the first file name built from the prefix and the
	 * current index that could be newly created, incrementing the index as it goes.
	 * 
	 * @return FileWriter wrapped around a file handle.
	 * @throws IOException Any exception raised by the underlying library.
	 */
	private final FileWriter openNextFile() throws IOException {
				
		File theFile;
		
		// Increment the dump file number until we find one which does not exist.
		do {
			StringBuilder fileName = (new StringBuilder(filePrefix))
																	  					   					  .append(fileIndex++)
																	  					   					  .append(".log");
			theFile = new File(fileName.toString());
		}
		while(!theFile.createNewFile());
		
		return new FileWriter(theFile);
	}
	
	private final void writeStreamRecord(LogRecord logRecord) {

		StringBuilder sb;
	
		try {
			// The parameters describe a stream packet and carry its bytes.
			StreamRecord strmRcd = new StreamRecord(logRecord);
			// The bytes are copied into the ring at once, so the caller may reuse its array after
			// logging.
			buffer.addStreamRecord(strmRcd, (byte[])logRecord.getParameters()[1]);
		} catch (Exception e) {
			// Record the failure in the queue and report it.
			sb = new StringBuilder();
			sb.append("JitLogHandler.publish - Error writing ")
			  .append(filePrefix)
			  .append(" - ")
			  .append(e.toString());
			buffer.addRecord(new JitRecord(logRecord.getMillis(), sb.toString(), logRecord.getThreadID()));

			throw new RuntimeException(sb.toString());
		}
	}

}

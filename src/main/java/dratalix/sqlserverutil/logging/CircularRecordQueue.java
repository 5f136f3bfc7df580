package dratalix.sqlserverutil.logging;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import dratalix.sqlserverutil.logging.JitRecord.RecordType;
import dratalix.sqlserverutil.logging.JitRecord.StreamRecord;

/**
 * Circular queue of JIT records whose stream bytes are kept in a ring buffer.
 */
public class CircularRecordQueue {
	
	/**
	 * Records are stored in a ring; a null slot marks space that has never been written since the
	 * last clear.
	 */
	private final JitRecord[] records;
	private final byte[] streamBuffer;
	
	private int writePos = 0;
	private final int bufferSize;
	/**
	 * freeBytes counts the bytes of streamBuffer not owned by any queued stream record; copies
	 * reduce it and eviction raises it.
	 */
	private int freeBytes = 0;
	private int nextRecordIndex;
	private int bytesPerLine = 16;
	private boolean showEbcdic = true;
	
	private int recordCount = 0;
	private OutputStreamWriter writer;
	HexTraceWriter dumper;
	
	/**
	 * Stores the flag and passes it on to the hex trace writer.
	 * 
	 * @param showEbcdic Whether the trace writer adds the EBCDIC column.
	 */
	public void setShowEbcdic(boolean showEbcdic) {
		// This flag is used by the log file trace writer.
		this.showEbcdic = showEbcdic;
		if (null != dumper)
			dumper.setShowEbcdic(showEbcdic);
	}
	
	/**
	 * Set the number of bytes per line used to size the line buffer when dumping.
	 * 
	 * @param bytesPerLine Number of bytes per line in the log file.
	 */
	public void setBytesPerLine(int bytesPerLine) {
		this.bytesPerLine = bytesPerLine;
	}

	public CircularRecordQueue(int maxElements, int maxStreamBytes) {

		this.bufferSize = maxStreamBytes;
		this.records = new JitRecord[maxElements];
		this.streamBuffer = new byte[maxStreamBytes];
		this.freeBytes = maxStreamBytes;
		// writer is still null at this point; dump() supplies the real writer through setWriter
		// before anything is written.
		this.dumper = new HexTraceWriter(writer, this.streamBuffer, maxStreamBytes, bytesPerLine, this.showEbcdic);
	}

	public void addRecord(JitRecord record) {

		// When the ring wraps, the oldest record is overwritten; recordCount keeps growing and is
		// never decremented.
		records[nextRecordIndex++] = record;
		if (nextRecordIndex >= records.length)
			nextRecordIndex = 0;
		
		recordCount++;
	}

	public void addStreamRecord(StreamRecord streamRecord, byte[] logBytes) {

		// The slot about to be overwritten may hold a stream record; drop the byte count it still holds.
		JitRecord lastRecord = records[nextRecordIndex];
		// If the slot being overwritten holds a stream record, its bytes are not in the free-byte
		// count, so they are released back to it before the slot is reused.
		if (null != lastRecord
				&& (RecordType.IN_STREAM == lastRecord.type || RecordType.OUT_STREAM == lastRecord.type)) {
			StreamRecord lastStreamRecord = (StreamRecord) lastRecord;
			freeBytes += lastStreamRecord.remainingBytes;
			lastStreamRecord.remainingBytes = 0;
		}
		
		// Add the record to the queue (without any stream content). 
		StreamRecord streamRecordCopy = streamRecord;
		// An empty packet reserves no ring space; bufferOffset -1 marks it as having no stored
		// bytes.
		if (0 >= streamRecord.totalBytes) {
			streamRecordCopy.bufferOffset = -1;
			streamRecordCopy.remainingBytes = 0;
			addRecord(streamRecordCopy);
			return;
		}		
		
		int cappedTotalBytes = streamRecord.totalBytes;
		// Oversized packets are truncated to the ring size and written from offset 0, so that a
		// single copy fills the whole buffer. For example, with a 1024-byte ring, a 3000-byte
		// packet keeps only its first 1024 bytes.
		if (cappedTotalBytes >= bufferSize) {
			// Reset the write pointer when the packet is larger than or equal to the capacity of the buffer.
			cappedTotalBytes = bufferSize;
			writePos = 0;
		}
		
		// Eviction must happen before the copy, so that older packets release the bytes the copy
		// will overwrite.
		makeRoom(cappedTotalBytes);
			
		// Remember where the copy will start within our local buffer.
		int writeOffset = writePos;
		
		// Copy the data into our local buffer.
		copyStreamBytes(streamRecord, logBytes, cappedTotalBytes);
		
		// Record the extents of this packet within the local buffer.
		streamRecordCopy.remainingBytes = cappedTotalBytes;
		streamRecordCopy.bufferOffset = writeOffset;
		
		// Add the packet to our queue of packets.
		addRecord(streamRecordCopy);
	}
	
	/**
	 * Space is reclaimed from the oldest records forward. Partial consumption trims bytes from the
	 * front of a packet, so a packet can survive with its tail only.
	 */
	final void makeRoom(int requiredBytes) {
		
		// Make room by removing streamRecords until the remaining available space
		// is larger than the bytes associated with streamRecord.
		int queuePos = (null==records[nextRecordIndex] ? 0 : nextRecordIndex);
		// The loop stops at the first empty slot, so it cannot free more than what is queued.
		while (freeBytes < requiredBytes
				&& (queuePos >= records.length || null != records[queuePos])) {
			JitRecord rec = records[queuePos++];
			if (RecordType.IN_STREAM == rec.type || RecordType.OUT_STREAM == rec.type) {
				StreamRecord jtr = (StreamRecord) rec;

				// We need exactly 'requiredBytes' bytes, so consume as many as we need but no more than
				// are taken up by the packet.
				freeBytes += consumeBytes(jtr, requiredBytes - freeBytes);
			}
			
			// Wrap around if necessary. 
			if (queuePos >= records.length)
				queuePos = 0;
		}
	}
	
	// Consume up to 'byteCount' bytes from this packet and return the number of bytes consumed.
	private final int consumeBytes(StreamRecord streamRecord, int byteCount) {
	
		// If there are no bytes left, return 0.
		if (streamRecord.remainingBytes < 1)
			return 0;

		// The method takes only the shortfall. For example, with freeBytes 100 and 300 bytes
		// required, at most 200 bytes come from this packet.
		int requestedBytes = Math.min(streamRecord.remainingBytes, byteCount);
		
		// Subtract the number of bytes we're considering free from the number of 'remaining' bytes.
		streamRecord.remainingBytes -= requestedBytes;
		
		if (streamRecord.remainingBytes > 0) {
			// Some bytes remain so move the buffer offset reference to account for the bytes we free up.
			streamRecord.bufferOffset += requestedBytes;
			// The offset wraps like the write pointer. For example, with bufferSize 1024, offset
			// 1000 plus 50 becomes 26.
			if (streamRecord.bufferOffset >= bufferSize)
				streamRecord.bufferOffset -= bufferSize;
		} else
			streamRecord.bufferOffset = -1;
			
		// Return the number of bytes freed.
		return requestedBytes;
	}
	
	// Copy data handling wrap-around within the offset.
	private final void copyStreamBytes(StreamRecord streamRecord, byte[] bytes, int count) {

		// Copy as much as fits before the end of the buffer.
		int amt = Math.min(count, bufferSize - writePos);
		if (amt > 0) {
			// On entry, streamRecord.bufferOffset is the source offset inside logBytes, as the
			// constructor set it from the log parameters. It is replaced by the ring offset only
			// after the copy.
			System.arraycopy(bytes, streamRecord.bufferOffset, streamBuffer, writePos, amt);

			freeBytes -= amt;
			
			// Update write position.
			writePos += amt;
			if (writePos >= bufferSize)
				writePos = 0;
		}
		
		// Copy the second half of the stream packet if necessary.
		if (amt < count) {
			// The remainder lands at the start of the ring, since writePos wrapped to 0 above.
			int remainingBytes = count - amt;
			System.arraycopy(bytes, streamRecord.bufferOffset + amt, streamBuffer, writePos, remainingBytes);
			writePos += remainingBytes;
			freeBytes -= remainingBytes;
			if (writePos >= bufferSize)
				writePos = 0;
		}
	}

	public void clear() {

		// Clearing stops at the first null. This is enough only because slots fill from index 0
		// with no gaps.
		for(int i=0; i < records.length && null != records[i]; i++)
			records[i] = null;
		
		nextRecordIndex = 0;
		writePos = 0;
		freeBytes = bufferSize;
	}
	
	public void dump(OutputStreamWriter fileWriter) throws Exception {
		
		// The writer is recorded before the empty check, so the dumper points at the current file
		// even when nothing is written.
		writer = fileWriter;
		this.dumper.setWriter(fileWriter);
		
		// Handle case where queue is empty.
		if (null == records[0])
			return;
		
		StringBuilder sb = new StringBuilder(bytesPerLine * 6);
		final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ss.SSSS");
		
		// The next record to be written may be null if the queue slot is available. This implies the buffer has
		// some space still and the write begins at index 0.
		int queuePos = (null==records[nextRecordIndex] ? 0 : nextRecordIndex);
		do {
			sb.setLength(0);
			
			JitRecord record = records[queuePos++];
			
			// Records are printed oldest first. Text records force a flush of pending hex trace
			// output, so the two kinds of output do not interleave within a line.
			switch(record.type)
			{			
			case LOGGER: 
					sb.append(timestampFormat.format(record.timestamp))
					  .append(" - ")
					  .append(record.timestamp)
					  .append(" - ")
					  .append(record.message);
										 
					break;
			
			case ATTEMPTING_READ:
					this.dumper.startRead();
					
					break;
					
			case IN_STREAM: case OUT_STREAM:
					this.dumper.writePacket((StreamRecord)record);				
					break;
								
			default: 
				sb.append("Unknown record type " + record.type.toString());
			}
			
			// Write any characters accumulated in the string buffer to the output file.
			if (sb.length() > 0) {
				// Flush any remaining trace entry bytes.
				dumper.flush(true);
				
				// Write the buffered characters.
				sb.append("\r\n");				
				fileWriter.write(sb.toString());
			}

			// Wrap around if necessary.
			if (queuePos >= records.length)
				queuePos = 0;
		}
		while (queuePos != nextRecordIndex && (queuePos >= records.length || null != records[queuePos]));

		// Post a final flush of any remaining accumulated trace bytes.
		dumper.flush(true);
	}
}

package dratalix.sqlserverutil.logging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;

import dratalix.jdbcsnoopsqlserver.TracingSocket;
import dratalix.jdbcsnoopsqlserver.TracingSocket.TraceEntry;
import dratalix.sqlserverutil.logging.JitRecord.RecordType;
import dratalix.sqlserverutil.logging.JitRecord.StreamRecord;

public class HexTraceWriter {
	private OutputStreamWriter writer;
	private final byte[] data;
	private final int dataLength;

	RecordType state;

	public void setWriter(OutputStreamWriter newWriter) {
		writer = newWriter;
	}

	public void setShowEbcdic(boolean showEbcdic) {
		this.showEbcdic = showEbcdic;
	}

	private boolean showEbcdic;

	private final int lineWidth;

	private final byte[] lineBuffer;
	private int linePos = 0;
	private int bytesWritten = 0;
	// offset in the current run that markers are matched against; a subtotal does not reset it
	private int runOffset = 0;
	private int maskRemaining = 0;
	// bytes of the current packet that were already overwritten in the buffer
	private int staleBytes = 0;

	private final StringBuilder line = new StringBuilder();

	protected LinkedList<TraceEntry> markers = new LinkedList<TraceEntry>();

	public HexTraceWriter(OutputStreamWriter out,
			final byte[] buffer, int length, int width, boolean ebcdic) {
		data = buffer;
		dataLength = length;
		showEbcdic = ebcdic;
		lineWidth = width;

		lineBuffer = new byte[lineWidth];

		writer = out;
	}

	/**
	 * Prints out any buffered line contents with the byte count before a read,
	 * then marks the writer as attempting to read.
	 */
	public void startRead() throws IOException {
		// Flushing with stats prints the total for the previous direction before the read marker
		// is set.
		flush(true);
		state = RecordType.ATTEMPTING_READ;
	}

	/**
	 * The packet's bytes may already have been overwritten in the buffer by
	 * the time it is written.
	 */
	public void writePacket(StreamRecord packet) throws IOException {

		// Example: totalBytes 100 with remainingBytes 60 gives 40 bytes that have already been
		// overwritten.
		staleBytes = packet.totalBytes - packet.remainingBytes;

		if (state != packet.type) {
			writeHeader(packet);
		}

		if (0 != staleBytes) {
			line.setLength(0);
			line.append("*** The next ").append(staleBytes).append(
					" bytes are no longer in the cache ***\n");
			writer.write(line.toString());
		}

		if (RecordType.OUT_STREAM == packet.type && null != packet.events
				&& !packet.events.isEmpty()) {
			// The packet's own list is used as the marker queue, so removing markers later also
			// empties packet.events.
			if (null == markers) {
				markers = packet.events;
			} else {
				for (TraceEntry marker : packet.events) {
					markers.add(marker);
				}
			}
		}

		writeBytes(packet);
	}

	final void writeBytes(StreamRecord packet) throws IOException {
		// Print this packet while also escaping any masked (passwords)
		// areas.
		// Even overwritten packets can get the skip lengths right
		int written = 0;
		while (written < packet.totalBytes) {
			applyMarkers(packet);
			if (maskRemaining > 0) {
				// Write stars for any masked values.
				maskRemaining--;
				// A masked byte is printed as a star whether or not the real byte is still
				// buffered, so masking and byte counts stay aligned even for stale packets.
				lineBuffer[linePos++] = '*';
				// If the packet data is being overwritten don't increment
				// the buffer position because it will run past the write
				// position of the buffer and print the wrong information
				if (0 == staleBytes) {
					packet.bufferOffset++;
				}
			} else { // no masked bytes remaining; copy only bytes still in the buffer
				if (0 == staleBytes) {
					// Stale bytes produce no output and do not advance the buffer offset, so after
					// staleBytes iterations the offset still points at the first byte that
					// survived.
					lineBuffer[linePos++] = data[packet.bufferOffset++];
				}
			}
			// The buffer is circular: reading past dataLength wraps to offset 0.
			if (packet.bufferOffset >= dataLength) {
				packet.bufferOffset = 0;
			}

			if (linePos == lineWidth) {
				writer.write(formatLine(lineBuffer, lineWidth));
				linePos = 0;
			}
			if (0 != staleBytes) {
				staleBytes--;
			}
			written++;
			bytesWritten++;
			runOffset++;
		}
	}


	protected void applyMarkers(StreamRecord packet) throws IOException {

		if (RecordType.OUT_STREAM == packet.type && markers != null
				&& !markers.isEmpty()) {
			// Markers are consumed in order and each fires only when runOffset equals its
			// offset exactly, so a marker whose offset is skipped stays at the head and blocks all
			// later ones.
			TraceEntry first = markers.getFirst();
			// Write any markers
			if (first.offset == runOffset) {
				if (first.text != null) {

					// Partial line contents are flushed before the marker text so the text appears
					// between hex lines. The " (at offset n)" note uses linePos, which is 0 after
					// a flush, so it only shows when no flush happened.
					flush(first.prefixNewline && bytesWritten > 0);
					line.setLength(0);
					line.append(first.text);
					if (linePos > 0) {
						line.append(" (at offset ").append(linePos)
								.append(')');
					}
					line.append('\n');
					writer.write(line.toString());
				}
				// type 1 marks a region whose bytes are masked
				if (first.type == 1) {
					maskRemaining = first.skip;
				}
				markers.removeFirst();
			}
		}

	}

	
	protected void writeHeader(StreamRecord packet) throws IOException {
		if (RecordType.ATTEMPTING_READ != packet.type) {
			flush(true);
		}
		line.setLength(0);
		line.append('\n');
		if (RecordType.OUT_STREAM == packet.type) {
			line.append("Send :");
		} else {
			line.append("Receive :");
		}

		Date date = new Date(packet.timestamp);
		line.append(date.toString() + " : " + date.getTime());
		line.append('\n');
		writer.write(line.toString());
		// Clearing markers here lets writePacket adopt the next packet's event list directly
		// instead of appending to an old one.
		markers = null;
		maskRemaining = 0;
		// The byte count restarts on each direction change, so marker offsets are relative to the
		// start of that send or receive run.
		bytesWritten = 0;
		runOffset = 0;

		state = packet.type;
	}


	protected String formatLine(byte[] bytes, int count) {
		// For a short final line, pad keeps the text columns aligned: each missing byte takes
		// three spaces in the hex area.
		int pad = lineWidth - count;
		line.setLength(0);
		for (int index = 0; index < count; ++index) {
			char[] pair = TracingSocket.toHexChars(bytes[index]);
			line.append(Character.toString(pair[0])).append(
					Character.toString(pair[1])).append(' ');
		}
		for (int index = 0; index < pad; ++index) {
			line.append("   ");
		}
		line.append("    ");
		for (int index = 0; index < count; ++index) {
			line.append(Character.toString(TracingSocket.toPrintableChar(bytes[index])));
		}
		// When enabled, a third column shows the same bytes converted through toEbcdicChar.
		if (showEbcdic) {
			for (int index = 0; index < pad; ++index) {
				line.append(' ');
			}
			line.append("    ");
			for (int index = 0; index < count; ++index) {
				line.append(Character.toString(TracingSocket.toEbcdicChar(bytes[index])));
			}
		}
		line.append('\n');

		return line.toString();
	}

	public void flush(boolean withStats) throws IOException {
		if (0 != linePos) {
			String s = formatLine(lineBuffer, linePos);
			writer.write(s);

			linePos = 0;
		}
		if (withStats) {
			if (0 != bytesWritten) {
				line.setLength(0);
				line.append("Bytes ").append(
						state == RecordType.OUT_STREAM ? "Sent" : "Received")
						.append(" : ").append(bytesWritten).append("\n");
				writer.write(line.toString());
			}
			bytesWritten = 0;
		}
	}
}

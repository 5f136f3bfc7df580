package dratalix.sqlserverutil;

import java.io.UnsupportedEncodingException;

public class NtlmNegotiateMessage extends NtlmMessage {

	private int version = 1;
	// NEGOTIATE_56 | KEY_EXCH | 128 | VERSION | EXTENDED_SESSIONSECURITY
	// | ALWAYS_SIGN | OEM_WORKSTATION_SUPPLIED | OEM_DOMAIN_SUPPLIED | NTLM
	// | LM_KEY | SEAL | SIGN | REQUEST_TARGET | OEM | UNICODE
	private int negotiateFlags = 0xE208B2B7;
	private byte[] signature = null;
	private byte[] workstationBytes = null;
	private byte[] domainBytes = null;
	private byte majorVersion = 0x05;
	private byte minorVersion = 0x01;
	private short buildNumber = 2600;

	// empty contstructor
	public NtlmNegotiateMessage() {
	}

	/**
	 * The domain is upper-cased before encoding. Both domain and host use oemCharset, currently
	 * UTF-16LE, so each char takes 2 bytes.
	 */
	public NtlmNegotiateMessage(String domain) throws UtilException {

		if (domain == null)
			throw new UtilException(1066);

		try {
			//force domain name to upper case.
			domain = domain.toUpperCase();
			domainBytes = domain.getBytes(NtlmMessage.oemCharset);
		} catch (Exception e) {
			throw new UtilException(1057, e.getMessage());
		}

		String host = localHostName();

		try {
			workstationBytes = host.getBytes(NtlmMessage.oemCharset);
		} catch (Exception e) {
			throw new UtilException(1057, e.getMessage());
		}

		try {
			signature = "NTLMSSP".getBytes(NtlmMessage.asciiCharset);
		} catch (Exception e) {
			throw new UtilException(1057, e.getMessage());
		}
	}

	/**
	 * The 40-byte header is signature 8, type 4, flags 4, two 8-byte field descriptors, version 8;
	 * payloads follow in the order domain, workstation, so offsets are 40 and 40 plus the domain
	 * length.
	 */
	public byte[] encode() throws UtilException {
		int payloadOffset = 40; // offset to payload
		int messageLength = getMessageLength();
		MessageBuffer msgBuff = new MessageBuffer(messageLength);
		short length;

		//write signature
		msgBuff.writeBytes(signature);
		//write null-terminator byte for signature
		msgBuff.writeByte((byte) 0);
		//write type
		msgBuff.writeInt(version);
		//write flags
		msgBuff.writeInt(negotiateFlags);
		//write domain info fields (length, maxlength, offset
		if (domainBytes != null) {
			// Truncates to short, so payloads over 32767 bytes would get a wrong length field.
			length = (short) domainBytes.length;
			msgBuff.writeShort(length);
			msgBuff.writeShort(length);
			msgBuff.writeInt(payloadOffset);
			payloadOffset += length;
		} else {
			//no domain bytes
			msgBuff.writeShort((short) 0);
			msgBuff.writeShort((short) 0);
			// A missing field still gets length 0 and an offset pointing at the current payload
			// position.
			msgBuff.writeInt(payloadOffset);
		}
		//write workstation buffer info fields (length, maxlength, offset
		if (workstationBytes != null) {
			length = (short) workstationBytes.length;
			msgBuff.writeShort(length);
			msgBuff.writeShort(length);
			msgBuff.writeInt(payloadOffset);
			payloadOffset += length;
		} else {
			//no workstation bytes
			msgBuff.writeShort((short) 0);
			msgBuff.writeShort((short) 0);
			msgBuff.writeInt(payloadOffset);
		}
		//write version
		msgBuff.writeByte(majorVersion);
		msgBuff.writeByte(minorVersion);
		msgBuff.writeShort(buildNumber);
		//3 reserved bytes, then NTLM revision 15
		msgBuff.writeInt(0x0F000000);

		//write payload buffers.
		if (domainBytes != null)
			msgBuff.writeBytes(domainBytes);
		if (workstationBytes != null)
			msgBuff.writeBytes(workstationBytes);

		// The buffer was sized by getMessageLength; a mismatch means the layout and the size
		// calculation have drifted apart.
		if (msgBuff.getPosition() != msgBuff.getCapacity())
			throw new UtilException(1051);

		return msgBuff.getBuffer();
	}

	/**
	 * Must match the writes in encode(), or encode fails with 1051.
	 */
	public int getMessageLength() {

		int length = 40;

		if (domainBytes != null)
			length += domainBytes.length;

		if (workstationBytes != null)
			length += workstationBytes.length;

		return length;
	}

	//decodes a negotiate message into readable text
	@Override
	protected String decode(byte[] message) throws UtilException {

		short s;
		int i;

		MessageBuffer msgBuff = new MessageBuffer(message);
		StringBuilder buffer = new StringBuilder();

		//extract signature and type
		String signature = null;
		byte[] bSignature = msgBuff.readByteArray(7);
		try {
			signature = new String(bSignature, NtlmMessage.asciiCharset);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		byte b = msgBuff.readByte(); //read the null-terminator...

		buffer.append("Signature:          ");
		buffer.append(signature);
		buffer.append(NtlmMessage.getLineSeparator());

		int messageType = msgBuff.readInt();
		String type = "Negotiate(" + messageType + ")";
		buffer.append("Message Type:       ");
		buffer.append(type);
		buffer.append(NtlmMessage.getLineSeparator());

		int flags = msgBuff.readInt();
		String text = NtlmMessage.describeFlags(flags);
		buffer.append("Negotiate Flags:    ");
		buffer.append(text);
		buffer.append(NtlmMessage.getLineSeparator());

		s = msgBuff.readShort(); //temp int16 for domain length.
		i = msgBuff.readShort(); //domain maximum length, unused.
		int domainDataOffset = msgBuff.readInt(); //offset of domain data.
		int currPosition = msgBuff.getPosition();
		// Offsets come from the message itself; one outside the array raises 1056.
		msgBuff.setPosition(domainDataOffset); //go to domain data field.
		byte[] outBytes = msgBuff.readByteArray(s); //extract domain.
		String domainName = null;
		try {
			domainName = new String(outBytes, NtlmMessage.oemCharset);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		msgBuff.setPosition(currPosition); //return to previous offset spot

		buffer.append("Domain Name Offset: ");
		buffer.append(Integer.toHexString(domainDataOffset));
		buffer.append(" Length: ");
		buffer.append(s);
		buffer.append(NtlmMessage.getLineSeparator());
		buffer.append("Domain Name:        ");
		buffer.append(domainName);
		buffer.append(NtlmMessage.getLineSeparator());

		s = msgBuff.readShort(); //temp int16 for Workstation length.
		i = msgBuff.readShort(); //Workstation maximum length, unused.
		int workstationDataOffset = msgBuff.readInt(); //offset of Workstation data.
		currPosition = msgBuff.getPosition();
		msgBuff.setPosition(workstationDataOffset); //go to Workstation data field.
		outBytes = msgBuff.readByteArray(s); //extract Workstation.
		String workstation = null;
		try {
			workstation = new String(outBytes, NtlmMessage.oemCharset);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		msgBuff.setPosition(currPosition); //return to previous offset spot

		buffer.append("Workstation Offset: ");
		buffer.append(Integer.toHexString(workstationDataOffset));
		buffer.append(" Length: ");
		buffer.append(s);
		buffer.append(NtlmMessage.getLineSeparator());
		buffer.append("Workstation:        ");
		buffer.append(workstation);
		buffer.append(NtlmMessage.getLineSeparator());

		byte major = msgBuff.readByte();
		byte minor = msgBuff.readByte();
		short build = msgBuff.readShort();
		//next 3 bytes are reserved.
		msgBuff.readBytes(3);
		byte ntlmVersion = msgBuff.readByte();

		buffer.append("Version:            ");
		buffer.append(major);
		buffer.append(".");
		buffer.append(minor);
		buffer.append(".");
		buffer.append(build);
		buffer.append(" NTLM Version: ");
		buffer.append(ntlmVersion);
		buffer.append(NtlmMessage.getLineSeparator());

		return buffer.toString();
	}
}

package dratalix.sqlserverutil;

import java.io.UnsupportedEncodingException;

/**
 * This class parses a NTLM challenge message (message type 2) received from
 * the server: the fixed header with its buffer descriptors, the target name
 * and, when the server announces it, the target info attribute list.
 */
public class NtlmChallengeMessage extends NtlmMessage {

    // Set the attribute values to default.
    private String signature = null;
    private int messageType = 0;
    private String targetName = null;
    private int negotiateFlags = 0;
    private byte[] serverChallenge = null;
    private String netBiosComputerName = null;
    private String netBiosDomainName = null;
    private String dnsComputerName = null;
    private String dnsDomainName = null;
    private String dnsForestName = null;
    private int flags = 0;
    private String servicePrincipalName = null;
    private int timestampLow = 0;
    private int timestampHigh = 0;
    private byte[] channelBindingHash = null;

    private byte[] targetInfo = null;

    // Version of the server's Windows.
    private byte majorVersion = 0;
    private byte minorVersion = 0;
    private short buildNumber = 0;
  
    private int targetNameLength  = 0;
    private int targetNameOffset  = 0;
    private int targetInfoLength  = 0;
    private int targetInfoOffset  = 0;
    
    public NtlmChallengeMessage() {
        
    }

    /**
     * Parse a binary string message, ChallengeMessage.
     *
     * @param message The binary string message.
     * @throws UtilException if the message is not a valid challenge message.
     */
    public void parse(byte[] message) 
        throws UtilException {

        // Every field read below comes from this message only; fields from a previous parse on
        // this instance are not cleared, so target info attributes absent from this message keep
        // their old values.
        MessageBuffer reader = new MessageBuffer(message);

        // Signature
        byte[] temp = reader.readByteArray(7);
        try {
            signature = new String(temp, NtlmMessage.asciiCharset);
        } 
        catch (UnsupportedEncodingException e) {
            throw new UtilException(1000, e.getMessage());
        }
        // The signature is eight bytes on the wire: seven ASCII letters plus a terminating byte
        // that is skipped rather than checked.
        reader.readByte(); // read terminating char
        if (!signature.equals("NTLMSSP")) {
           throw new UtilException(1054);
        }

        messageType = reader.readInt();
        if (messageType != 2) {
            throw new UtilException(1054);
        }
        
        // Target name buffer descriptor.
        this.targetNameLength = reader.readShort();   // Len
        reader.readShort();                            // Max len
        this.targetNameOffset = reader.readInt();       // Offset
        // The negotiate flags sit between the target name descriptor and the server challenge;
        // reading them out of order would shift every later field.
        this.negotiateFlags = reader.readInt();
                   
        this.serverChallenge = reader.readBytes(8);   // challenge
        reader.readBytes(8);   // reserved
                   
        // Target info buffer descriptor.
        this.targetInfoLength = reader.readShort();    // Len
        reader.readShort();                             // Max len
        this.targetInfoOffset = reader.readInt();      // Offset
            
        // Get the version stuff.
        this.majorVersion = reader.readByte();
        this.minorVersion = reader.readByte();
        this.buildNumber = reader.readShort();
        // Three reserved bytes follow the version, then a byte that must be 0x0F or the message is
        // rejected.
        reader.readBytes(3);
        if (reader.readByte() != 0x0F) {
            throw new UtilException(1054);
        }
              
        // Get the target name string.
        checkBounds(this.targetNameOffset, this.targetNameLength, message.length);
        reader.setPosition(this.targetNameOffset);

        byte[] bytes = reader.readByteArray(targetNameLength);
        try {
            // The target name is decoded with fallbackCharset, unlike the target info strings,
            // which use the Unicode charset.
            this.targetName = new String(bytes, fallbackCharset);
        } catch (UnsupportedEncodingException e) {
            throw new UtilException(1000, e.getMessage());
        }

        // Build the target info if the server announced it.
        if ((this.negotiateFlags & 0x800000) != 0) {
            checkBounds(targetInfoOffset, targetInfoLength, message.length);
            reader.setPosition(targetInfoOffset);
            // The raw block is kept for getTargetInfo, then the reader is rewound so the attribute
            // pairs are parsed from the same start.
            this.targetInfo = reader.readBytes(targetInfoLength);
            reader.setPosition(targetInfoOffset);
            this.parseAttributes(reader, targetInfoOffset);
        }

    }

    private static void checkBounds(int offset, int length, int total)
        throws UtilException {
        // Written as offset > total - length rather than offset + length > total so that a large
        // offset plus length cannot overflow to a negative sum and pass the check. For example,
        // offset 10 and length 8 in a 16 byte message fail, because 10 > 16 - 8.
        if (offset < 0 || length < 0 || offset > total - length) {
            throw new UtilException(1054);
        }
    }

    /**
     * Method to parse a NTLM message's attribute value pairs. Reading stops at
     * the end-of-list attribute.
     *
     * @param reader {@link MessageBuffer} used to read the NTLM message
     * @param offset offset of the target info block
     * @throws UtilException on an unsupported or unrecognized attribute
     */
    public void parseAttributes(MessageBuffer reader, int offset)
        throws UtilException {

        // Type Id Values
        // 0x00 = MSV1_0_AV_EOL = 00
        // 0x01 = MSV1_0_AV_NB_COMPUTER_NAME = NetBios Computer Name (UNICODE)
        // 0x02 = MSV1_0_AV_NB_DOMAIN_NAME = NetBios Domain Name (UNICODE)
        // 0x03 = MSV1_0_AV_DNS_COMPUTER_NAME =  DNS Computer Name (UNICODE)
        // 0x04 = MSV1_0_AV_DNS_DOMAIN_NAME = - DNS Domain Name (UNICODE)
        // 0x05 = MSV1_0_AV_DNS_TREE_NAME = - DNS Forest Name (UNICODE)
        // 0x06 = MSV1_0_AV_FLAGS = Flags (int)
        // 0x07 = MSV1_0_AV_TIMESTAMP = Timestamp
        // 0x08 = MSV1_0_AV_RESTRICTION = Attribute Value Pair Restrictions not supported at this time.
        // 0x09 = MSV1_0_AV_TARGET_NAME = - Works as servicePrincipalName (UNICODE)
        // 0x0a = MSV1_0_AV_CHANNEL_BINDINGS = - Used as channelBindings (Hash)
        short attributeType = reader.readShort();
        short attributeValueLength = reader.readShort();
        // Counts bytes used so far, including the current pair's four header bytes, so each value
        // can be checked against the target info size.
        int consumed = 4;

        while (attributeType != 0 ) {
            // When targetInfo is null, only the sign of the length is checked here; the value is
            // still read from the reader.
            if (attributeValueLength < 0
                    || (this.targetInfo != null
                        && consumed + attributeValueLength > this.targetInfo.length)) {
                throw new UtilException(1054);
            }
            // Adding four here counts the header of the next pair before it is read. For example,
            // after a ten byte value consumed grows from 4 to 18.
            consumed += attributeValueLength + 4;
            switch(attributeType) {
                case 0x01:
                    byte[] temp = reader.readByteArray(attributeValueLength);
                    try {
                        this.netBiosComputerName = new String(temp, NtlmMessage.unicodeCharset);
                    } catch (UnsupportedEncodingException e) {
                        throw new UtilException(1000, e.getMessage());
                    }
                break;
                case 0x02:
                    temp = reader.readByteArray(attributeValueLength);
                    try {
                        this.netBiosDomainName = new String(temp, NtlmMessage.unicodeCharset);
                    } catch (UnsupportedEncodingException e) {
                        throw new UtilException(1000, e.getMessage());
                    }
                break;
                case 0x03:
                    temp = reader.readByteArray(attributeValueLength);
                    try {
                        this.dnsComputerName = new String(temp, NtlmMessage.unicodeCharset);
                    } catch (UnsupportedEncodingException e) {
                        throw new UtilException(1000, e.getMessage());
                    }
                break;
                case 0x04:
                    temp = reader.readByteArray(attributeValueLength);
                    try {
                        this.dnsDomainName = new String(temp, NtlmMessage.unicodeCharset);
                    } catch (UnsupportedEncodingException e) {
                        throw new UtilException(1000, e.getMessage());
                    }
                break;
                case 0x05:
                    temp = reader.readByteArray(attributeValueLength);
                    try {
                        this.dnsForestName = new String(temp, NtlmMessage.unicodeCharset);
                    } catch (UnsupportedEncodingException e) {
                        throw new UtilException(1000, e.getMessage());
                    }
                break;
                case 0x06:
                    // Flags and timestamp read fixed sizes of four and eight bytes, ignoring the
                    // attribute's own length; a different length leaves the reader out of step
                    // with consumed.
                    this.flags = reader.readInt();
                break;
                case 0x07:
                // Timestamp is kept as two ints, low part first.
                this.timestampLow = reader.readInt();
                this.timestampHigh= reader.readInt();
                break;
                case 0x08:
                    // Restriction Attribute Value Pair.
                    throw new UtilException(1000, "NTLM Challenge Message: Attribute Value Pair Restrictions not supported");

                case 0x09:
                    temp = reader.readByteArray(attributeValueLength);
                    try {
                        this.servicePrincipalName = new String(temp, NtlmMessage.unicodeCharset);
                    } catch (UnsupportedEncodingException e) {
                        throw new UtilException(1000, e.getMessage());
                    }
                break;
                case 0x0a:
                    this.channelBindingHash= reader.readBytes(attributeValueLength);
                break;
                default:
                    // Unrecognized value type.
                    UtilException e = new UtilException(1055, String.valueOf(attributeType));
                    throw e;
            };

            // Read the next one.
            attributeType = reader.readShort();
            attributeValueLength = reader.readShort();
        }
    }

    public int getNegotiateFlags() {
        return this.negotiateFlags;
    }

    public byte[] getServerChallenge() {
        return this.serverChallenge;
    }
    
    public byte[] getTargetInfo() {
        return this.targetInfo;
    }

    @Override
    protected String decode(byte[] message)
        throws UtilException {
        // Create a string stream to fill with the results.
        StringBuilder result = new StringBuilder();

        // Try to parse the Ntlm message.
        this.parse(message);
        result.append("Signature:          ");
        result.append("NTLMSSP");
        result.append(NtlmMessage.getLineSeparator());

        result.append("Message Type:       ");
        result.append("Challenge(");
        result.append(2);
        result.append(")");
        result.append(NtlmMessage.getLineSeparator());

        result.append("Target Name Offset: ");
        result.append(Integer.toHexString(this.targetNameOffset));
        result.append(" Length: ");
        result.append(this.targetNameLength);
        result.append(NtlmMessage.getLineSeparator());
      
        result.append("Target Name:        ");
        result.append(this.targetName);
        result.append(NtlmMessage.getLineSeparator());

        result.append("Negotiate Flags:  ");
        result.append(NtlmMessage.getLineSeparator());
        result.append(describeFlags(this.negotiateFlags));
        result.append(NtlmMessage.getLineSeparator());
      
        result.append("Server Challenge:   ");
        result.append(toHexString(this.serverChallenge));
        result.append(NtlmMessage.getLineSeparator());
      
        result.append("Target Info Offset:        ");
        result.append(Integer.toHexString(this.targetInfoOffset));
        result.append(" Length: ");
        result.append(this.targetInfoLength);
        result.append(NtlmMessage.getLineSeparator());
      
        result.append("Target Info:      ");
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Net Bios Computer Name: ");
        result.append(this.netBiosComputerName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Net Bios Domain Name:   ");
        result.append(this.netBiosDomainName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   DNS Computer Name:      ");
        result.append(this.dnsComputerName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   DNS Domain Name:        ");
        result.append(this.dnsDomainName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   DNS Forrest Name:       ");
        result.append(this.dnsForestName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Flags:                  ");
        result.append(this.flags);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Timestamp:              ");
        result.append(this.timestampHigh);
        result.append(" ");
        result.append(this.timestampLow);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Service Principle Name: ");
        result.append(this.servicePrincipalName);
        result.append(NtlmMessage.getLineSeparator());
        result.append("   Channel Binding Hash:   ");
        // Appending a byte array prints its object identity, not its contents.
        result.append(this.channelBindingHash);
        result.append(NtlmMessage.getLineSeparator());

        return result.toString();
    }

}

/*
 * Builds the client's NTLM authenticate message from a user name, password, host name and a parsed
 * server challenge, and can also render such a message back as readable text. The constructor
 * checks the challenge flags, converts the credentials to byte arrays and picks either the
 * DES-based LM/NTLM path or the HMAC-MD5 NTLMv2 path. generateResponses then fills lmResponse,
 * ntResponse and sessionKey, and buildMessage lays them out after a fixed 72-byte header. One
 * random 8-byte client challenge per instance is shared by every response the instance computes.
 * The DES and HMAC engines are stored in fields by the compute methods just before the hash
 * helpers that use them run.
 */
package dratalix.sqlserverutil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dratalix.sqlserverutil.encrypt.MD4;

/**
 * <p>
 * Provides supporting functions to build and parse the NTLM Authenticate message.
 */
public class NtlmAuthenticateMessage extends NtlmMessage { 
        
    /**
     * Set only by the credential constructor; buildMessage writes it first, and its 72-byte header
     * arithmetic counts these bytes as 7.
     */
    private byte[] signature;
    private int messageType = 3; // NTLM authenticate message type
        
    /**
     * Supplies the server challenge, the negotiate flags and the target info to every compute
     * method, so generateResponses needs a constructor call that was given a challenge.
     */
    private NtlmChallengeMessage challenge = null;
        
    /**
     * These three stay null until generateResponses runs; buildMessage reads their lengths to
     * place the payload.
     */
    private byte[] lmResponse = null;
    private byte[] ntResponse = null;
    private byte[] sessionKey = null;
        
    /**
     * Result of buildFlags, written into the message right after the six security buffers.
     */
    private int negotiateFlags = 0;
    
    /**
     * The version bytes and build number are written as two single bytes followed by a
     * little-endian short.
     */
    private byte versionMajor = 5;
    
    private byte versionMinor = 1;
    private short buildNumber = 2600;
    
    /**
     * Credential bytes in fallbackCharset: userName is written into the payload and password is
     * the raw input to MD4.
     */
    byte[] userName;
    byte[] password;
    /**
     * Set only on the LM path: the uppercased password in a 14-byte array with zero padding.
     */
    byte[] lmPassword;
    
    /**
     * Set only on the NTLMv2 path: the uppercased user name followed by the host name as given.
     */
    byte[] identity;
    private byte[] domainName = null;
    private byte[] workstationName = null;
        
    /**
     * Drawn once per instance, so the NTLM2 session response, the NTLMv2 blob and the LMv2
     * response of one message all carry the same 8 bytes.
     */
    private final byte[] clientChallengeMagic = randomClientChallenge();
    private static final byte[] zeroBytes = {0,0,0,0,0,0,0,0};    

    /**
     * Eight bytes from a fresh SecureRandom.
     */
    private static byte[] randomClientChallenge() {
        byte[] challengeBytes = new byte[8];
        new SecureRandom().nextBytes(challengeBytes);
        return challengeBytes;
    }

    /* HMAC and DES cipher instances */
    Mac  hmac = null;
    /**
     * Assigned by computeLmResponse or computeNtlmv2Response; the helpers that encrypt or MAC read
     * these fields rather than creating their own engines.
     */
    Cipher desCipher = null;
    
    /**
     * Selects the branch in both the constructor and generateResponses; it ends up false when the
     * password has more than 14 characters or when ntlmv2Only is set.
     */
    boolean useLmResponse = true;

    /**
     * Constructor. Create a new empty NTLM authenticate message.
     */
    public NtlmAuthenticateMessage() {
    }
        
    /**
     * Construct an NTLM authenticate message from credentials and a challenge.
     */
    public NtlmAuthenticateMessage(char[] user, char[] password, String hostname, NtlmChallengeMessage msg, boolean ntlmv2Only) throws UtilException {
    	// With a null challenge, signature, domainName and workstationName stay null.
    	if(msg != null){
        	this.challenge = msg;
        	// buildFlags runs before the credentials are checked, so an unacceptable challenge is
        	// reported before an empty user or password.
        	this.negotiateFlags = buildFlags(msg.getNegotiateFlags());
        	try{
        		this.signature = "NTLMSSP".getBytes(NtlmMessage.asciiCharset);           
                this.domainName = hostname.getBytes(NtlmMessage.fallbackCharset);  
                    
                // The workstation name comes from the local host, while the hostname argument
                // fills the domain name field.
                this.workstationName = localHostName().getBytes(NtlmMessage.fallbackCharset);           
        	}catch (Exception ex){
        		throw new UtilException(1057, ex.getMessage());
        	}
    	}
        
    	// Both null and zero-length arrays are rejected, each with its own error code.
    	if(user == null || user.length == 0)
    		throw new UtilException(1067);
    	if(password == null || password.length == 0)
    		throw new UtilException(1068);
        
        try{ 
        	this.userName = new String(user).getBytes(NtlmMessage.fallbackCharset);
            // Here `password` is the char[] parameter, which shadows the field; the bytes go to
            // the field of the same name.
            this.password = new String(password).getBytes(NtlmMessage.fallbackCharset); //need to avoid platform default charset
        }catch (Exception ex) {
        	throw new UtilException(1057, ex.getMessage());
        }
        
        // The parameter is a char[], so the limit counts characters, not encoded bytes.
        if(password.length > 14 || ntlmv2Only) useLmResponse = false;
                
        if(useLmResponse){
        	if(password.length > 14)
        		throw new UtilException(1065);
        	
        	// Uppercasing happens only on this path; the NTLMv2 path hashes the password bytes as
        	// typed.
        	String uppercasePassword = new String(password).toUpperCase();
            //password needs to be uppercase before computing DES keys for LM challenge response
      
            //create 14 bytes array -as key for DES encryption of challenge
            lmPassword = new byte[14];
            try{
            	// Copies as many bytes as the uppercased string has characters; e.g. "abc" becomes
            	// "ABC" followed by eleven zero bytes.
            	System.arraycopy(uppercasePassword.getBytes(NtlmMessage.fallbackCharset), 0, 
            		lmPassword, 0, uppercasePassword.length()); 
            }catch(Exception ex){
            	throw new UtilException(1057, ex.getMessage());
            }
            
            for( int i = uppercasePassword.length(); i < 14 ; i++){
            	lmPassword[i] = 0x00; //pad remaining bytes with 0x00
            }
        }else{
            // Only the user name is uppercased; e.g. user "bob" and hostname "Corp" give
            // "BOBCorp".
            String usernameAndHost = new String(user).toUpperCase()+ hostname;
            //For NTLMv2,no need to uppercase password. Concatenate user and domain.
            try{
            	identity = usernameAndHost.getBytes(NtlmMessage.fallbackCharset);
            }catch(Exception ex){
            	throw new UtilException(1057, ex.getMessage());
            }
        }
    
        // Overwrites the caller's arrays after they have been copied, so the caller cannot reuse
        // them; an exception thrown earlier leaves them unchanged.
        for(int i = 0; i < user.length ;i++)
        	user[i] = 0x00;
        for(int i = 0; i < password.length ;i++)
        	password[i] = 0x00;
    }
    
    /**
     * 	Generates the requested password hash(LM or NTLMv2).
     */
    public void generateResponses() throws UtilException {
    	// Must run before buildMessage, which reads the response arrays it fills.
    	if(useLmResponse){
    		computeLmResponse();
    	}else{
    		computeNtlmv2Response();
    	}
    }
    
    /**
     * 	Compute lm response bytes.
     */ 
    private final void computeLmResponse() throws UtilException {
    	try{
    		// A new DES engine is fetched each time, and desLmHash and buildResponses then rekey
    		// it for every block.
    		desCipher = CryptoUtil.getCipher("DES");
    	}catch (Exception ex){
    		throw new UtilException(1057, ex.getMessage());
    	}
    	// md4Hash of the raw password bytes is the NT hash; desLmHash of the padded uppercase copy
    	// is the LM hash; buildResponses then picks the response style from the challenge flags.
    	buildResponses(md4Hash(password), desLmHash(lmPassword));
    }
    
    /**
     * 	Compute LMv2/NTv2 response bytes.
     */
    private final void computeNtlmv2Response() throws UtilException {
    	try{
    		 // The HMAC-MD5 engine is stored in hmac so that hmacMd5 and computeNtlmv2Responses
    		 // can reuse it.
    		 hmac = Mac.getInstance("HmacMD5");
    	}catch (Exception ex){
    		throw new UtilException(1057, ex.getMessage());
    	}
        // The key is the MD4 of the password bytes and the data is the uppercased user name plus
        // host; the one result is passed as both the NT and the LM key.
        byte[] buffer = hmacMd5(identity, password);
        computeNtlmv2Responses(buffer, buffer);
    }

    /**
     * Create the byte array that contains the encoded NTLM Type 3 message.
     */
    public byte[] buildMessage() throws UtilException { 
        // The header is 7 signature bytes, a zero terminator, a 4-byte type, six 8-byte security
        // buffers, 4 flag bytes and 8 version bytes, 72 bytes in all, so payload data starts at
        // offset 72.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
          
        int lmResponseOffset = 72;
                      
        /* Write out the signature */
        writeBytes(bytes, signature);

        /* Terminate the signature and write out the message type */
        writeByte(bytes, (byte)0x0);            
        writeInt(bytes, messageType);
            
        /* Write LM Response length and allocated size */
        int tempLmResponseOffset = lmResponseOffset;
        // Each security buffer holds the length twice (length and allocated size) and then a
        // 4-byte offset.
        short lmResponseLen = (short)lmResponse.length;
        writeShort(bytes,  lmResponseLen);
        writeShort(bytes,  lmResponseLen);
        writeInt(bytes, lmResponseOffset);
	        
        // Offsets chain in payload order; e.g. a 24-byte LM response at 72 puts the NT response at
        // 96, and a 24-byte NT response then puts the domain name at 120.
        int ntResponseOffset = tempLmResponseOffset + lmResponseLen;
        tempLmResponseOffset = ntResponseOffset;
	        
        short ntResponseLen = (short)ntResponse.length;
        writeShort(bytes, ntResponseLen);
        writeShort(bytes, ntResponseLen);
        writeInt(bytes, ntResponseOffset);
	        
        int tempDomainNameOffset = tempLmResponseOffset + ntResponseLen;
	        
        short domainNameLen = (short)domainName.length;
        writeShort(bytes, domainNameLen);
        writeShort(bytes, domainNameLen);
        writeInt(bytes, tempDomainNameOffset);
	 
        int tempUserNameOffset = tempDomainNameOffset + domainNameLen;
	        
        short userNameLen = (short)userName.length;
        writeShort(bytes, userNameLen);
        writeShort(bytes, userNameLen);
        writeInt(bytes, tempUserNameOffset);
	
        int tempWorkstationOffset = tempUserNameOffset + userNameLen;

        short workstationNameLen = (short)workstationName.length;
	        
        writeShort(bytes, workstationNameLen);
        writeShort(bytes, workstationNameLen);
        writeInt(bytes, tempWorkstationOffset);
	        
        // The session key is the last payload item, so its offset is the sum of every earlier
        // length plus 72.
        int tempSessionKeyOffset = tempWorkstationOffset + workstationNameLen;
	        
        short sessionKeyLen = (short)sessionKey.length;
        writeShort(bytes, sessionKeyLen);
        writeShort(bytes, sessionKeyLen);
        writeInt(bytes, tempSessionKeyOffset);

        /* Set the negotiate flags */
        writeInt(bytes, negotiateFlags);
            
        /* Write out version info */
        writeByte(bytes, versionMajor);
        writeByte(bytes, versionMinor);
        writeShort(bytes, buildNumber);
        // Written little-endian, this puts 0x0f in the fourth version byte after three zero bytes.
        writeInt(bytes, 0x0f000000); //NTLM revision
            
        /* Write out the NT and LM response data */
        writeBytes(bytes, lmResponse);
        writeBytes(bytes, ntResponse);
            
        /* Write out domain name data */
        writeBytes(bytes, domainName);
            
        /*Write user name bytes */
        writeBytes(bytes, userName);
            
        /*Write workstation bytes */
        writeBytes(bytes, workstationName);
            
        /*Write session key bytes */
        writeBytes(bytes, sessionKey);
            
        return bytes.toByteArray();
    }
        
    /**
     * Print out the values in this message.
     */
    @Override
    protected String decode( byte[] message ) throws UtilException{
	     // Decode a byte array as a Type 3 NTLM message
        String signText = null;
        
        // Walks the header in write order, and for each security buffer follows its offset into
        // the payload and returns to the header before reading the next buffer.
        MessageBuffer sa = new MessageBuffer(message);
        StringBuilder msg = new StringBuilder();
        
        byte[] signatureBytes = sa.readByteArray(7);
	     
	     try{
	    	signText = new String(
	    		signatureBytes, NtlmMessage.asciiCharset);
	     }catch( UnsupportedEncodingException ex ){
	    	 throw new UtilException(1000, ex.getMessage());
	     }
	     
	     // Skips the zero byte that ends the 7-byte signature.
	     sa.readByte();
	     msg.append("Signature:                  ");
	     msg.append(signText);
	     
	     msg.append(NtlmMessage.getLineSeparator());
	        
	     //Retrieve messageType
	     int type = sa.readInt();            
	     msg.append("Message Type:               ");
	     msg.append("Authenticate");
	     msg.append("(");
	     msg.append(type);
	     msg.append(")");
	     msg.append(NtlmMessage.getLineSeparator());
	    
	     //Retrieve LM Response(lm-challenge-response)
	     int lmResponseLen = sa.readShort();
	     // The allocated size is read only to advance past it; the printout uses the first length.
	     sa.readShort(); //allocated length
	     int lmResponseOffset = sa.readInt(); //4 byte
	     // Saves the header position so the jump into the payload can be undone afterwards.
	     int nextPos = sa.getPosition();
	
	     //Jump to the segment data
	     sa.setPosition(lmResponseOffset);
	     byte[] lmResponseBytes = sa.readBytes(lmResponseLen);
	       
	     //Return to current offset to next security buffer
	     sa.setPosition(nextPos);
	         
	     msg.append("LmChallengeResponse Offset: ");
	     msg.append(Integer.toHexString(lmResponseOffset));
	     msg.append(" Length: ");
	     msg.append(lmResponseLen);
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append("LmChallengeResponse:        ");
	     msg.append(toHexString(lmResponseBytes));
	     msg.append(NtlmMessage.getLineSeparator());
	        
	     //Retrieve NT Response(ntChallengeResponse)
	     int ntResponseLen = sa.readShort();
	     sa.readShort();
	     int ntResponseOffset = sa.readInt();
	     nextPos = sa.getPosition();
	
	     //Jump to the segment data
	     sa.setPosition(ntResponseOffset);
	     byte[] ntResponseBytes = sa.readBytes(ntResponseLen);
	       
	     //Return to current offset
	     sa.setPosition(nextPos);
	        
	     msg.append("NtChallengeResponse Offset: ");
	     msg.append(Integer.toHexString(ntResponseOffset));
	     msg.append(" Length: ");
	     msg.append(ntResponseLen);
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append("NtChallengeResponse:        ");
	     msg.append(toHexString(ntResponseBytes));
	     msg.append(NtlmMessage.getLineSeparator());
	        
	     //Retrieve Domain name
	     int domainNameLen = sa.readShort();
	     sa.readShort();
	     int domainNameOffset = sa.readInt();
	     nextPos = sa.getPosition();
	
	     sa.setPosition(domainNameOffset);
	     
	     // The domain, user and workstation fields are decoded with fallbackCharset, the charset
	     // used when writing them.
	     byte[] domainNameBytes = sa.readByteArray(domainNameLen);
	     String domainNameText = null;
	     try{
	    	 domainNameText = new String(
	         		domainNameBytes, NtlmMessage.fallbackCharset);
	     }catch (UnsupportedEncodingException ex ) {
	    	 throw new UtilException(1000, ex.getMessage());
	     }
        
	     sa.setPosition(nextPos);
	        
	     msg.append("Domain Name Offset:         ");
	     msg.append(Integer.toHexString(domainNameOffset));
	     msg.append(" Length: ");
	     msg.append(domainNameLen);
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append("Domain Name:                ");
	     msg.append(domainNameText);
	     msg.append(NtlmMessage.getLineSeparator());
	    
	     //Retrieve username
	     int userNameLen = sa.readShort();
	     sa.readShort();
	     int userNameOffset = sa.readInt();
	     nextPos = sa.getPosition();
	        
	     sa.setPosition(userNameOffset);
	            
	     byte[] userNameBytes = sa.readByteArray(userNameLen);
	     String userNameText = null;
	     try{
	    	 userNameText = new String(
	         		userNameBytes, NtlmMessage.fallbackCharset);
	     }catch( UnsupportedEncodingException ex) {
	    	 throw new UtilException(1000, ex.getMessage());
	     }    
	        
	     sa.setPosition(nextPos);
	        
	     msg.append("User Name Offset:           ");
	     msg.append(Integer.toHexString(userNameOffset));
	     msg.append(" Length: ");
	     msg.append(userNameLen);
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append("User Name:                  ");
	     msg.append(userNameText);
	     msg.append(NtlmMessage.getLineSeparator());
	       
	     //Retrieve workstation
	     int workstationLen = sa.readShort();
	     sa.readShort();
	     int workstationOffset = sa.readInt();
	     nextPos = sa.getPosition();
	       
	     sa.setPosition(workstationOffset);
	        
	     byte[] workStation = sa.readByteArray(workstationLen);
	     char[] workStationText = null;
	     try{
	    	 workStationText = new String(
	         		workStation, NtlmMessage.fallbackCharset).toCharArray();
	     }catch (UnsupportedEncodingException ex ) {
	    	 throw new UtilException(1000, ex.getMessage());
	     }
	     sa.setPosition(nextPos);
	     
	     msg.append("Workstation Offset:         ");
	     msg.append(Integer.toHexString(workstationOffset));
	     msg.append(" Length: ");
	     msg.append(workstationLen);
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append("WorkStation:                ");
	     msg.append(workStationText);
	     msg.append(NtlmMessage.getLineSeparator());
        
	     //Retrieve encrypted session key
	     int encryptedRandomSessionKeyLen = sa.readShort();
	     sa.readShort();
	     int encryptedRandomSessionKeyOffset = sa.readInt();
	     // The session key is the last security buffer; after returning here the reader sits at
	     // the negotiate flags.
	     nextPos = sa.getPosition();
	
	     sa.setPosition(encryptedRandomSessionKeyOffset);
	        
	     byte[] encryptedRandomSessionKey = sa.readBytes(encryptedRandomSessionKeyLen);
	        
	     sa.setPosition(nextPos);
	        
	     msg.append("EncryptedSessionKey Offset: ");
	     msg.append(Integer.toHexString(encryptedRandomSessionKeyOffset));
	     msg.append(" Length: ");
	     msg.append(encryptedRandomSessionKeyLen);
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append("EncryptedSessionKey:        ");
	     msg.append(toHexString(encryptedRandomSessionKey));
	     msg.append(NtlmMessage.getLineSeparator());
	        
	     //Retrieve negotiate flags
	     int negotiateFlags = sa.readInt();
	
	     //Display negotiate flags
	     msg.append("Negotiate Flags");
	     msg.append(NtlmMessage.getLineSeparator());
	     msg.append(describeFlags(negotiateFlags));
	     msg.append(NtlmMessage.getLineSeparator());
	        
	     //Retrieve major/minor/build version numbers
	     int versionMajor = sa.readByte();
	     // A message from buildMessage yields 5, 1 and 2600 here.
	     int versionMinor = sa.readByte();
	     int buildNumber = sa.readShort();
	       
	     //Skip reserved bytes
	     sa.readBytes(3);
	        
	     // After the three skipped bytes this reads the byte that 0x0f000000 puts last, so a
	     // message from buildMessage prints revision 15.
	     int ntlmRevisionCurrent = sa.readByte();
	     msg.append("Version:                    ");
	     msg.append(versionMajor);
	     msg.append(".");
	     msg.append(versionMinor);
	     msg.append(".");
	     msg.append(buildNumber);
	     msg.append(" NTLM Version: ");
	     msg.append(ntlmRevisionCurrent);
	     msg.append(NtlmMessage.getLineSeparator());
        
	     return msg.toString();
     
    }
    
    /**
     * A single MD4 digest of the given bytes; on the LM path this is the 16-byte NT hash.
     */
    private final byte[] md4Hash(byte[] pwPlainText) throws UtilException {
    	MD4 md = null;
    	byte[] retPass = null;
    	md = MD4.newInstance();
    	md.update(pwPlainText);
        retPass = md.finish();
        return retPass;
    }
    
    /**
     * Each 7-byte half of the 14-byte lmPassword becomes a DES key with toDesKey and encrypts
     * LmConstants.lmMagic; the first 8 bytes of each result fill out[0..8) and out[8..16).
     */
    private final byte[] desLmHash(byte[] pwPlainText) throws UtilException{
    	 
        //LM hash is the magic constant encrypted using DES, keyed by each 7-byte half of the padded password.
    	byte[] result = null;
    	Key key = null;
            
        try{
            byte[] dataBytes = new byte[16];
            byte[] out = new byte[16];
            
            byte[] keyBytes;
            keyBytes = new byte[7];
            
            // Needs at least 14 bytes of input, which the 14-byte lmPassword array provides.
            System.arraycopy(pwPlainText, 0, keyBytes, 0, 7);
            key = toDesKey(keyBytes);
            
            desCipher.init(Cipher.ENCRYPT_MODE,key);

            // Only the first 8 bytes of the cipher output are kept, whatever length doFinal
            // returns.
            System.arraycopy(desCipher.doFinal(LmConstants.lmMagic),0,out,0,8); //8bytes long 
            
            System.arraycopy(pwPlainText, 7, keyBytes, 0, 7);  
                   	   
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE,key);
            System.arraycopy(desCipher.doFinal(LmConstants.lmMagic),0,out,8,8);//8bytes long array
            result = out;
        }catch ( Exception ex ) {
        	throw new UtilException(1057, ex.getMessage());
        }
        return result;
    }


	/**
	 * Hashes the key bytes with MD4 first and uses that 16-byte hash as the HMAC key, so the
	 * password itself never keys the MAC; hmac must already hold an engine.
	 */
	private final byte[] hmacMd5(byte[] data, byte[] key) throws UtilException {
		byte[] hash  = null;
		try{
		MD4 md4 = MD4.newInstance();
		md4.update(key);
		byte[] ntlmHash = md4.finish();
                        
        //HMAC ALGO
		SecretKeySpec keyspec = new SecretKeySpec(ntlmHash,"MD4");

		hmac.init(keyspec);
		hash = hmac.doFinal(data);
		}catch (Exception ex){
			throw new UtilException(1057, ex.getMessage());
		}
        return hash;
    }
    
    /**
     * Both thrown errors and failures from the compute methods leave this method as UtilException
     * 1057 carrying the inner message.
     */
    private final void buildResponses(byte[] ntHash, byte[] lmHash) throws UtilException {

    	try{
    		// Reads the flags again from the challenge object rather than from the value
    		// buildFlags produced.
    		int flags = challenge.getNegotiateFlags();
    		// server must offer NTLM authentication
    		if ( (flags & 0x200) == 0)
    			throw new UtilException(1060);

    		// NTLM2 session response requested
    		if( (flags & 0x80000) != 0)
    			computeNtlm2SessionResponse(ntHash, lmHash);
    		else computeNtlmResponses(ntHash, lmHash);   	
    	}catch(Exception ex){
    		throw new UtilException(1057, ex.getMessage());
    	}
        
    }
    
    /**
     * Key material is the 16-byte NT hash split into 7, 7 and 2 bytes, the last padded with five
     * zeros; each key encrypts the same 8 bytes, giving a 24-byte NT response.
     */
    private final void computeNtlm2SessionResponse(byte[] ntHash, byte[] lmHash) throws UtilException{
    	Key key = null;
    	try{
	        ntResponse = new byte[24];
	        int keyLen = 7;
	        byte[] keyBytes = new byte[keyLen];
	        byte[] lmBytes = new byte[8];
	        
	        byte[] nonce = challenge.getServerChallenge();
	        // Server challenge followed by the client challenge, 16 bytes, hashed with MD5.
	        byte[] session = concat(nonce, clientChallengeMagic);
	        
	        byte[] sessionHash = CryptoUtil.getMessageDigest("MD5").digest(session);
            
            // Only the first 8 bytes of the MD5 digest are encrypted.
            System.arraycopy(sessionHash, 0, lmBytes, 0, 8);
            
            System.arraycopy(ntHash, 0, keyBytes, 0, 7);
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(lmBytes), 0, ntResponse, 0, 8);
             
            System.arraycopy(ntHash, 7, keyBytes, 0, 7); 
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(lmBytes), 0, ntResponse, 8, 8);
            
            // The third key takes NT hash bytes 14 and 15 and zeros, since 7 + 7 + 2 uses all 16
            // hash bytes.
            keyBytes[0] = ntHash[14];
            keyBytes[1] = ntHash[15];
            
            for(int i = 2 ; i < keyLen ; i++)
            	keyBytes[i] = (byte)0x00;
           
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE,key);
            System.arraycopy(desCipher.doFinal(lmBytes), 0, ntResponse, 16, 8);

            // On this path the LM response carries the client challenge in bytes 0 to 7 and zeros
            // in bytes 8 to 23.
            lmResponse = new byte[24];
            System.arraycopy(clientChallengeMagic, 0, lmResponse, 0, 8);
            for ( int i = 8; i < 24; i ++) {
               	lmResponse[i] = (byte)0x00;
            }
           
            // The session key is the MD4 of the NT hash.
            sessionKey = MD4.newInstance().digest(ntHash);
    	}catch (Exception ex) {
    		throw new UtilException(1057, ex.getMessage());
    	}
       return;
    }
    
    /**
     * Same three-key DES split as the session response, but the server challenge is encrypted
     * directly, first under NT hash keys for ntResponse and then under LM hash keys for
     * lmResponse.
     */
    private final void computeNtlmResponses(byte[] ntHash, byte[] lmHash) throws UtilException { 
    	Key key = null;
        try{
            ntResponse = new byte[24];
            int keyLen = 7;
            
            byte[] keyBytes = new byte[keyLen];
            // DES encrypts exactly this array, so the 8 bytes returned by getServerChallenge are
            // used unchanged.
            byte[] ntBytes = challenge.getServerChallenge();     
             
            System.arraycopy(ntHash, 0, keyBytes, 0, 7);
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE,key);
            System.arraycopy(desCipher.doFinal(ntBytes),0,ntResponse,0,8); 
           
            System.arraycopy(ntHash, 7, keyBytes, 0, 7); 
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(ntBytes), 0, ntResponse, 8, 8);
           
            // Bytes 14 and 15 of the 16-byte hash plus five zeros form the third 7-byte key.
            keyBytes[0]  = ntHash[14];
            keyBytes[1]  = ntHash[15];
            
            for(int i = 2; i < keyLen ; i++){
            	keyBytes[i] = 0x00;
            }
            
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(ntBytes), 0, ntResponse, 16, 8);
           
            // keyBytes is reused from the NT pass; the arraycopy below overwrites all seven bytes
            // before the first LM key is built.
            lmResponse = new byte[24];        
            System.arraycopy(lmHash, 0, keyBytes, 0, 7);
            key = toDesKey(keyBytes);
            
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(ntBytes), 0, lmResponse, 0, 8);
            System.arraycopy(lmHash, 7, keyBytes, 0, 7);
            key = toDesKey(keyBytes);  
            
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(ntBytes), 0, lmResponse, 8, 8);
            keyBytes[0] = lmHash[14];
            keyBytes[1] = lmHash[15];
 
            for ( int i = 2 ; i < keyLen ; i++ ) {
                keyBytes[i] = 0;
            }
            key = toDesKey(keyBytes);
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            System.arraycopy(desCipher.doFinal(ntBytes), 0, lmResponse, 16, 8);
            // The session key comes from the NT hash alone, as in the session-response path.
            sessionKey = MD4.newInstance().digest(ntHash);
        	}catch (Exception ex) {
        		throw new UtilException(1057, ex.getMessage());
        	}
       return;
    }
    
    /**
     * The NT response is HMAC(key, server challenge + blob) followed by the blob; the LM response
     * is HMAC(key, server challenge + client challenge) followed by the client challenge, 16 + 8 =
     * 24 bytes; the session key is HMAC(key, first NT proof).
     */
    private final void computeNtlmv2Responses(byte[] ntHash, byte[] lmHash) throws UtilException {
    	SecretKeySpec keyspec = null;
        try{
            byte[] nonce = challenge.getServerChallenge();      
            // The blob embeds clientChallengeMagic, so the NT and LM responses carry the same
            // client challenge.
            byte[] blob = buildNtlmv2Blob(challenge.getTargetInfo());
           
            //HMAC ALGO           
            keyspec = new SecretKeySpec(ntHash,"NTLM"); 
            byte[] data = concat(nonce, blob); 
            
            // reset clears any state left on the shared engine before it is rekeyed.
            hmac.reset();
            hmac.init(keyspec);
            byte[] ntHashv2 = hmac.doFinal(data);
            
            // E.g. a 40-byte target info gives a 72-byte blob and an 88-byte NT response.
            ntResponse = concat(ntHashv2, blob);
            
            keyspec = new SecretKeySpec(lmHash,"NTLM");
            data = concat(nonce, clientChallengeMagic);
            hmac.reset();
            hmac.init(keyspec);
            byte[] response = hmac.doFinal(data);
                   
            response = concat(response,clientChallengeMagic);
  
            lmResponse = response;
        
            keyspec = new SecretKeySpec(ntHash,"NTLM");
            hmac.reset();
            hmac.init(keyspec);
            // The 16-byte HMAC from the NT step, not the whole NT response, is the MAC input for
            // the session key.
            byte[] key = hmac.doFinal(ntHashv2);
            
            sessionKey = key; 

        }catch (Exception ex){
        	throw new UtilException(1057, ex.getMessage());
        }
        
        return;
    }
    
    /**
     * Layout: two 0x01 bytes, six zeros, eight zero bytes from zeroBytes, the 8-byte client
     * challenge, four zeros, the target info and four zeros, giving 32 bytes plus the target info
     * length.
     */
    private final byte[] buildNtlmv2Blob(byte[] targetInfo) throws UtilException {
        byte[] ret = null;
        try{
            int idx = 0;
            // idx is still 0, so the size is 32 + targetInfo.length.
            ret = new byte[ idx + 32 + targetInfo.length ];
            ret[idx++] = 0x01;
            ret[idx++] = 0x01;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            
            // zeroBytes is shared by all instances; it is only copied from, never written.
            System.arraycopy(zeroBytes,0,ret,idx,8);
            idx += 8;
            System.arraycopy(clientChallengeMagic,0,ret,idx,8);
            idx += 8;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            // Target info is copied verbatim between the two 4-byte zero runs.
            System.arraycopy(targetInfo,0,ret,idx,targetInfo.length);
            idx += targetInfo.length;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
            ret[idx++] = 0x00;
        }catch (Exception ex) {
        	throw new UtilException(1057, ex.getMessage());
        }
        return ret;
    }
    
    /**
     * Returns a new array holding aBytes then bBytes; neither input is changed.
     */
    private final byte[] concat(byte[] aBytes, byte[] bBytes) {
    	byte[] cBytes = new byte[aBytes.length + bBytes.length];
        System.arraycopy(aBytes, 0, cBytes, 0, aBytes.length);
        System.arraycopy(bBytes, 0, cBytes, aBytes.length, bBytes.length);
        return cBytes;
    }
    
    /**
     * Treats the 7 input bytes as one 56-bit number and spreads it over 8 bytes, putting 7 key
     * bits into bits 1 to 7 of each byte and using bit 0 for odd parity; e.g. a last input byte of
     * 0x03 places bits at 0x02 and 0x04 in newbytes[7], and with two bits set the parity bit makes
     * it 0x07.
     */
    public Key toDesKey(byte[] bytes) {
         int len = 7; // a DES key is spread from 7 key bytes, adding parity bits
         byte[] newbytes = new byte[8];
         int i = 0;
         int newj = 1, nzb = 0;
         // Input bits are read from the least significant bit of the last byte upward, and output
         // bits fill from newbytes[7] toward newbytes[0].
         while (i < len*8){
        	boolean b = ((bytes[(len-1)-i/8] & (1 << (i%8))) > 0) ?
        		true : false;
            if(b) {
            	// newj starts at 1 and skips one position after every 7 bits, so bit 0 of each
            	// output byte stays free for parity.
            	newbytes[7-(newj/8)] |= ((1 << (newj%8))&0xFF); 
            	nzb++;
            }
            i++;
            // After every seventh bit, bit 0 is set when an even number of key bits were set,
            // making the byte's total set-bit count odd.
            if(i%7 == 0) {
                if(nzb%2 == 0)
                	newbytes[7-(newj/8)] |= 1;
                newj++;
                nzb=0;
             }
             newj++;
         }
         return new SecretKeySpec(newbytes, "DES");
    }

    /**
     * Checks the server's flags and rejects the challenge with a distinct error per condition; it
     * requires 0x40000000, 0x20000000 and 0x80000 to be set and 0x400000, 0x100000, 0x800 and 0x80
     * to be clear.
     */
    private final int buildFlags(int challengeFlags) throws UtilException {
        
        boolean negotiate56 = (challengeFlags & 0x80000000) != 0;
        // Testing the bit with a mask works even for 0x80000000, whose int value is negative.
        if ((challengeFlags & 0x40000000) == 0) {
            throw new UtilException(1058);
        }
        if ((challengeFlags & 0x20000000) == 0) {
            throw new UtilException(1059);
        }
        boolean negotiateVersion = (challengeFlags & 0x2000000) != 0;
        if ((challengeFlags & 0x400000) != 0) {
            throw new UtilException(1060);
        }
        if ((challengeFlags & 0x100000) != 0) {
            throw new UtilException(1061);
        }
        if ((challengeFlags & 0x80000) == 0) {
            throw new UtilException(1062);
        }
        if ((challengeFlags & 0x800) != 0) {
            throw new UtilException(1063);
        }
        boolean lmKey = (challengeFlags & 0x80) != 0;
        if (lmKey) {
            throw new UtilException(1060);
        }
        boolean lmKeyAgain = (challengeFlags & 0x80) != 0;
        if (lmKey) {
            throw new UtilException(1060);
        }
        
        // fixed flag set; 56-bit encryption only when the server offers it
        int ret = 0x62888235;
        // The result is always the same fixed set, with 0x80000000 added only when the challenge
        // offered it.
        if (negotiate56) {
            ret |= 0x80000000;
        }
        return ret;
    }
    
    /**
     * Little-endian: writeInt(3) emits 03 00 00 00, as the header fields require; stream errors
     * become UtilException 1057.
     */
    private final void writeInt(OutputStream out, int val)throws UtilException {
    	try{
	        out.write(val &0xff);
	        out.write((val>>8)&0xff);
	        out.write((val>>16)&0xff);
	        out.write((val>>24)&0xff);
    	}catch (Exception ex){
    		throw new UtilException(1057, ex.getMessage());
    	}
    }
    
    /**
     * Little-endian two bytes; a length that was cast to short keeps its low 16 bits, e.g. 88 is
     * written as 58 00.
     */
    private final void writeShort(OutputStream out, short val)throws UtilException {
    	try{
	        out.write(val &0xff);
	        out.write((val>>8)&0xff);
    	}catch (Exception ex) {
    		throw new UtilException(1057, ex.getMessage());
    	}
    }
    /**
     * Writes the byte's low 8 bits, so values such as 5 and 1 go out unchanged.
     */
    private final void writeByte(OutputStream out, byte val) throws UtilException{
    	try{
    		out.write(val);
    	}catch (Exception ex){
    		throw new UtilException(1057, ex.getMessage());
    	}
    }
    /**
     * Writes the whole array with no length prefix; the length goes into the matching security
     * buffer instead.
     */
    private final void writeBytes(OutputStream out, byte [] val) throws UtilException{
    	try{
    		out.write(val);
    	}catch (Exception ex) {
    		throw new UtilException(1057, ex.getMessage());
    	}
    }
}

/*
 * Runs NtlmMechanism through the negotiate, challenge and authenticate steps, using a hand-built
 * type 2 challenge. It recomputes the NTLMv2 proofs with HMAC-MD5 to check the answer. challenge
 * and targetInfo build the server's message in little-endian order, and field reads a security
 * buffer (length, maximum length, offset) out of the client's messages. Further tests check the
 * error message for a challenge that is refused, and the 1037 error when the native security
 * library cannot be loaded.
 */
package dratalix.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class NtlmMechanismTest {

	// NTOWFv2 of user "User", domain "Domain", password "Password" (the NTLM specification's example).
	private static final byte[] NTOWF_V2 = hex("0c868a403bfd7a93a3001ef22ef02e3f");
	private static final byte[] SERVER_CHALLENGE = hex("0123456789abcdef");
	/**
	 * challengeErrorsAreRejected clears 0x20000000 from these flags to offer a session without
	 * 128-bit encryption.
	 */
	private static final int FLAGS = 0x40000000 | 0x20000000 | 0x00800000 | 0x00080000 | 0x00000200 | 0x00000001;

	@Test
	void negotiateChallengeAuthenticateGivesNtlmV2Response() throws Exception {
		NtlmMechanism ntlm = new NtlmMechanism("User".toCharArray(), "Password".toCharArray(), "Domain", true);

		// A null token starts the exchange; the message type is at offset 8 and is 1 for
		// negotiate.
		byte[] negotiate = ntlm.processToken(null);
		assertEquals("NTLMSSP", new String(negotiate, 0, 7, StandardCharsets.US_ASCII));
		assertEquals(1, le(negotiate).getInt(8));

		byte[] targetInfo = targetInfo();
		byte[] authenticate = ntlm.processToken(challenge(FLAGS, targetInfo));
		ByteBuffer m = le(authenticate);
		assertEquals(3, m.getInt(8));
		// The security buffers at 12, 20 and 36 are read as the LM response, the NT response and
		// the user name.
		byte[] lm = field(authenticate, 12);
		byte[] nt = field(authenticate, 20);
		assertEquals("User", new String(field(authenticate, 36), StandardCharsets.UTF_16LE));

		byte[] proof = Arrays.copyOf(nt, 16);
		byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
		// The first 16 bytes of the NT response are HMAC(key, server challenge followed by the
		// blob); the rest is the blob.
		assertArrayEquals(hmac(NTOWF_V2, SERVER_CHALLENGE, blob), proof);
		// The blob holds the client challenge at bytes 16 to 24 and the server's target info
		// unchanged from byte 28.
		assertArrayEquals(targetInfo, Arrays.copyOfRange(blob, 28, 28 + targetInfo.length));
		byte[] clientChallenge = Arrays.copyOfRange(blob, 16, 24);
		// The LM response is HMAC(key, server challenge followed by client challenge), then the
		// 8-byte client challenge: 24 bytes in all.
		assertArrayEquals(hmac(NTOWF_V2, SERVER_CHALLENGE, clientChallenge), Arrays.copyOf(lm, 16));
		assertArrayEquals(clientChallenge, Arrays.copyOfRange(lm, 16, 24));
	}

	@Test
	void challengeErrorsAreRejected() throws Exception {
		NtlmMechanism ntlm = new NtlmMechanism("User".toCharArray(), "Password".toCharArray(), "Domain", true);
		// without 128-bit encryption
		UtilException e = assertThrows(UtilException.class, () -> ntlm.processToken(challenge(FLAGS & ~0x20000000, targetInfo())));
		assertEquals(1057, e.getCode());
		// The error has code 1057, and its message includes the text of message 1059.
		assertTrue(e.getMessage().contains(UtilException.formatMessage(1059, (String[]) null)));
		// a type 1 message where the challenge belongs
		byte[] wrongType = challenge(FLAGS, targetInfo());
		// Byte 8 is the message type; setting it to 1 makes the challenge look like a negotiate
		// message.
		wrongType[8] = 1;
		NtlmMechanism second = new NtlmMechanism("User".toCharArray(), "Password".toCharArray(), "Domain", true);
		e = assertThrows(UtilException.class, () -> second.processToken(wrongType));
		assertTrue(e.getMessage().contains(UtilException.formatMessage(1054, (String[]) null)));
		// negotiate without a domain
		e = assertThrows(UtilException.class, () -> new NtlmMechanism("u".toCharArray(), "p".toCharArray(), null, true).processToken(null));
		assertTrue(e.getMessage().contains(UtilException.formatMessage(1066, (String[]) null)));
	}

	@Test
	void nativeTokenWithoutItsLibraryFailsWith1037() {
		UtilException e = assertThrows(UtilException.class, () -> SecurityContextFactory.openDefaultConnection("db.example", "NoSuchSecurityLib"));
		assertEquals(1037, e.getCode());
		// The 1037 message names the library with ".dll" added.
		assertTrue(e.getMessage().contains("NoSuchSecurityLib.dll"), e.getMessage());
		// the same through the reflective bridge that a driver in another class loader uses
		e = assertThrows(UtilException.class, () -> new ReflectiveSecurityToken(UtilType2DLLInterface.class, "db.example", 1, "NoSuchSecurityLib", null, null, null));
		assertEquals(1037, e.getCode());
		assertTrue(e.getMessage().contains("NoSuchSecurityLib.dll"), e.getMessage());
	}

	private static byte[] targetInfo() {
		byte[] name = "SRV".getBytes(StandardCharsets.UTF_16LE);
		// One AV pair (id 1, length, UTF-16LE name) followed by the end-of-list pair (id 0, length
		// 0); for "SRV" that is 4 + 6 + 4 = 14 bytes.
		ByteBuffer b = ByteBuffer.allocate(4 + name.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).putShort((short) name.length).put(name).putShort((short) 0).putShort((short) 0);
		return b.array();
	}

	private static byte[] challenge(int flags, byte[] targetInfo) {
		byte[] target = "Domain".getBytes(StandardCharsets.UTF_16LE);
		// The fixed part is 56 bytes: signature 8, type 4, target name buffer 8, flags 4,
		// challenge 8, reserved 8, target info buffer 8, version 8.
		ByteBuffer b = ByteBuffer.allocate(56 + target.length + targetInfo.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		b.putShort((short) target.length).putShort((short) target.length).putInt(56);
		b.putInt(flags).put(SERVER_CHALLENGE).putLong(0);
		// The target info starts right after the 12-byte UTF-16LE "Domain", at offset 68.
		b.putShort((short) targetInfo.length).putShort((short) targetInfo.length).putInt(56 + target.length);
		b.put((byte) 10).put((byte) 0).putShort((short) 17763).put(new byte[] {0, 0, 0, 0x0F});
		b.put(target).put(targetInfo);
		return b.array();
	}

	private static byte[] field(byte[] message, int descriptor) {
		ByteBuffer m = le(message);
		// The 16-bit length is masked to read it as unsigned; the offset is 4 bytes further on.
		int len = m.getShort(descriptor) & 0xFFFF;
		int offset = m.getInt(descriptor + 4);
		return Arrays.copyOfRange(message, offset, offset + len);
	}

	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] hmac(byte[] key, byte[] a, byte[] b) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(a);
		data.write(b);
		// HMAC-MD5 over a followed by b.
		return mac.doFinal(data.toByteArray());
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}

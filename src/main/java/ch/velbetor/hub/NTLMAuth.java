/*
 * Builds and parses NTLM proxy-authentication messages and computes the NTLMv2 response. The user
 * name and domain are resolved once when the class loads. getNTLMRequestType1 produces the base64
 * negotiate message. extractNTLMChallenge and extractNTLMTargetInformation read the server's type
 * 2 token. getNTLMResponseType3 combines these, drawing a fresh client nonce and building a blob
 * with createBlob. getNTLMv2Response derives the key through getNTLMv2Hash, which is an HMAC-MD5
 * keyed with the MD4 password hash, and then signs the challenge and blob in lmv2Response.
 */
package ch.velbetor.hub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.xml.bind.DatatypeConverter;

public class NTLMAuth {

	public static final String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization: NTLM ";
	public static final String HEADER_PROXY_AUTHENTICATE_NTLM = "Proxy-Authenticate: NTLM ";

	/**
	 * Fixed at class initialisation, so later changes to the environment or the login are not
	 * seen.
	 */
	private static final String NTUserName;
	private static final String NTDomain;
	
	static {
		// Start with the environment values, then query NTSystem by reflection if it is available.
		String UserName = System.getenv("USERNAME");
		String Domain = System.getenv("USERDOMAIN");
		// Reflection means the code still loads where the NTSystem class is absent. Any failure in
		// the chain lands in the catch block. Values already read before the failure stay in
		// place.
		try {
			Class<?> CNTSystem = null;
			Constructor<?> cons = null;
			Method mGetUserName = null;
			Object NTSystem = null;
			if ((CNTSystem = Class.forName("com.sun.security.auth.module.NTSystem")) != null) {
				if ((cons = CNTSystem.getConstructor()) != null) {
					if ((NTSystem = cons.newInstance()) != null) {
						if ((mGetUserName = CNTSystem.getMethod("getName")) != null) {
							UserName = (String) mGetUserName.invoke(NTSystem);
						}
						if ((mGetUserName = CNTSystem.getMethod("getDomain")) != null) {
							Domain = (String) mGetUserName.invoke(NTSystem);
						}
					}
				}
			}
		} catch (Exception e) {
			// NTSystem not available: keep the environment values
		}
		NTUserName = UserName;
		NTDomain = Domain;
	}

	public static String getNTUser() {
		return NTUserName;
	}

	public static String getNTDomain() {
		return NTDomain;
	}

	/**
	 * Read from the environment on every call, unlike the user and domain.
	 */
	public static String getNTWorkstation() {
		return System.getenv("COMPUTERNAME");
	}

	/*
	 * Builds the NTLM type 1 message: 32 byte header, then workstation and domain data.
	 * The workstation security buffer is at 0x18, the domain security buffer at 0x10.
	 */
	public static String getNTLMRequestType1() {

		byte[] header = { 0x4e, 0x54, 0x4c, 0x4d, 0x53, 0x53, 0x50, 0x00, 0x01, 0x00, 0x00, 0x00, 0x05, 0x32, 0x00, 0x00, //NTLMSSP\0, Type 1 Message, Flags
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // domain and workstation security buffers
		String domain;
		String workstation;
		byte[] message;
		// Each security buffer holds a two-byte length, a two-byte maximum length and an offset.
		// Only the low two offset bytes are written; the rest stay zero from the header. Data
		// starts right after the 32-byte header.
		int offsetDomainInfo = 0x10;
		int offsetWorkstationInfo = 0x18;
		int offsetData = header.length;
		int idx;

		idx = 0;

		domain = getNTDomain();
		workstation = getNTWorkstation();
		// Sizes use character counts, which match the getBytes output only when every character
		// encodes as one byte. Domain and workstation must be non-null here.
		message = new byte[header.length + domain.length() + workstation.length()];
		System.arraycopy(header, 0, message, idx, header.length);
		idx += header.length;
		// Workstation data comes first in the data area, even though the domain buffer comes first
		// in the header. Example: workstation "PC1" and domain "DOM" give a workstation buffer of
		// length 3 at offset 32, and a domain buffer of length 3 at offset 35.
		System.arraycopy(workstation.getBytes(), 0, message, idx, workstation.length());
		idx += workstation.length();
		message[offsetWorkstationInfo+0] = (byte)(workstation.length() & 0xff);
		message[offsetWorkstationInfo+1] = (byte)(workstation.length() >> 8);
		message[offsetWorkstationInfo+2] = (byte)(workstation.length() & 0xff);
		message[offsetWorkstationInfo+3] = (byte)(workstation.length() >> 8);
		message[offsetWorkstationInfo+4] = (byte)(offsetData & 0xff);
		message[offsetWorkstationInfo+5] = (byte)(offsetData >> 8);
		offsetData += workstation.length();
		System.arraycopy(domain.getBytes(), 0, message, idx, domain.length());
		idx += domain.length();
		message[offsetDomainInfo+0] = (byte)(domain.length() & 0xff);
		message[offsetDomainInfo+1] = (byte)(domain.length() >> 8);
		message[offsetDomainInfo+2] = (byte)(domain.length() & 0xff);
		message[offsetDomainInfo+3] = (byte)(domain.length() >> 8);
		message[offsetDomainInfo+4] = (byte)(offsetData & 0xff);
		message[offsetDomainInfo+5] = (byte)(offsetData >> 8);

		return DatatypeConverter.printBase64Binary(message);
	}

	/*
	 * Extracts the target information block of a type 2 message,
	 * if the target info flag is set. Returns an empty array otherwise.
	 */
	public static byte[] extractNTLMTargetInformation(byte[] token) {
		byte[] targetInfo = new byte[0];

		// At least 48 bytes are needed so that the target info security buffer, read at bytes 40
		// to 47, is inside the token.
		if ((token != null) && (token.length >= 48) && ((token[16+6] & 0x80) != 0)) {	// FLAG_TYPE_TARGET_INFO: negotiate
			int length = 0;
			int offset = 0;
			int i = 0;
			int src;

			// Offset is read as four little-endian bytes at 44, and length as two at 40. Example:
			// bytes 0x30 0x00 at 40 give a length of 48.
			for (i = 3; i >= 0; i--) {
				offset = offset*256 + (token[16+28+i] & 0xff);
			}
			length = 0;
			for (i = 1; i >= 0; i--) {
				length = length*256 + (token[16+24+i] & 0xff);
			}
			// A bad offset or length leaves the empty array. A negative offset can come from a
			// high top byte overflowing the int.
			if ((offset >= 0) && (offset <= (token.length - length))) {
				targetInfo = new byte[length];
				for (i = 0, src = offset; i < targetInfo.length; i++) {
					targetInfo[i] = token[src]; src++;
				}
			}
			System.out.println("extractNTLMTargetInformation() result: "+DatatypeConverter.printHexBinary(targetInfo));
		}
		return targetInfo;
	}

	/*
	 * get NTLM server challenge (part of authorization header from server)
	 * note: server_challenge.length = 8
	 */
	public static byte[] extractNTLMChallenge(byte[] token) {
		int i, idx;
		byte[] serverChallenge = null;

		// The eight challenge bytes sit at 24 to 31, so the token must hold 32 bytes. A shorter or
		// null token returns null.
		if ((token != null) && (token.length >= (16+8+8))) {
			serverChallenge = new byte[8];
			idx = 16 + 8;
			for (i = 0; i < serverChallenge.length; i++) {
				serverChallenge[i] = token[idx];
				idx++;
			}
		}
		return serverChallenge;
	}

	/*
	 * Builds the NTLM type 3 message: 64 byte header, then NTLMv2 response, domain,
	 * user and workstation data, each with its security buffer in the header.
	 */
	public static byte[] getNTLMResponseType3(String user, String password, byte[] challenge, byte[] targetInfo) throws Exception {
		final byte[] header = { 0x4e, 0x54, 0x4c, 0x4d, 0x53, 0x53, 0x50, 0x00, 0x03, 0x00, 0x00, 0x00,	// NTLMSSP\0, Type 3 Message
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,	// LM, NT, domain security buffers
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,	// user, workstation, session key
				0x05, 0x32, 0x00, 0x00 };	// Flags
		// The LM buffer at 0x0c and the session key buffer stay zero, so both are sent empty. Data
		// starts at 64, the header length.
		final int offset_ntResponse = 0x14;
		final int offset_domain = 0x1c;
		final int offset_user = 0x24;
		final int offset_workstation = 0x2c;
		int data_offset = header.length;
		byte[] NTLMResponse = new byte[0];
		final String domain = getNTDomain();
		// A new random nonce per call makes each response differ even for the same challenge.
		final byte[] clientNonce = new byte[8];
		new SecureRandom().nextBytes(clientNonce);
		byte[] blob = createBlob(targetInfo, clientNonce);
		int idx;
		byte[] domainValue;
		byte[] workstationValue;
		byte[] userValue;
		byte[] outbuf;
		
		// Domain here is the class-resolved NT domain, not a parameter.
		NTLMResponse = getNTLMv2Response(domain, user, password, targetInfo, challenge, clientNonce, blob);

		domainValue = getNTDomain().getBytes("UnicodeLittleUnmarked");
		workstationValue =  getNTWorkstation().getBytes("UnicodeLittleUnmarked");
		// Strings are encoded as UTF-16LE with no byte-order mark, two bytes per character.
		userValue =  user.toUpperCase().getBytes("UnicodeLittleUnmarked");

		outbuf = new byte[header.length + NTLMResponse.length + userValue.length + domainValue.length + workstationValue.length];
		idx = 0;
		System.arraycopy(header, 0, outbuf, idx, header.length);
		idx += header.length;

		System.arraycopy(NTLMResponse, 0, outbuf, idx, NTLMResponse.length);
		idx += NTLMResponse.length;
		// Example: a blob with empty target info is 32 bytes, so the NT response is 16 + 32 = 48
		// bytes at offset 64. The domain data then starts at 112.
		outbuf[offset_ntResponse + 0] = (byte)(NTLMResponse.length & 0xff);
		outbuf[offset_ntResponse + 1] = (byte)(NTLMResponse.length >> 8);
		outbuf[offset_ntResponse + 2] = (byte)(NTLMResponse.length & 0xff);
		outbuf[offset_ntResponse + 3] = (byte)(NTLMResponse.length >> 8);
		outbuf[offset_ntResponse + 4] = (byte)(data_offset & 0xff);
		outbuf[offset_ntResponse + 5] = (byte)(data_offset >> 8);
		data_offset += NTLMResponse.length;

		System.arraycopy(domainValue, 0, outbuf, idx, domainValue.length);
		idx += domainValue.length;
		outbuf[offset_domain + 0] = (byte)(domainValue.length & 0xff);
		outbuf[offset_domain + 1] = (byte)(domainValue.length >> 8);
		outbuf[offset_domain + 2] = (byte)(domainValue.length & 0xff);
		outbuf[offset_domain + 3] = (byte)(domainValue.length >> 8);
		outbuf[offset_domain + 4] = (byte)(data_offset & 0xff);
		outbuf[offset_domain + 5] = (byte)(data_offset >> 8);
		data_offset += domainValue.length;

		System.arraycopy(userValue, 0, outbuf, idx, userValue.length);
		idx += userValue.length;
		outbuf[offset_user + 0] = (byte)(userValue.length & 0xff);
		outbuf[offset_user + 1] = (byte)(userValue.length >> 8);
		outbuf[offset_user + 2] = (byte)(userValue.length & 0xff);
		outbuf[offset_user + 3] = (byte)(userValue.length >> 8);
		outbuf[offset_user + 4] = (byte)(data_offset & 0xff);
		outbuf[offset_user + 5] = (byte)(data_offset >> 8);
		data_offset += userValue.length;

		System.arraycopy(workstationValue, 0, outbuf, idx, workstationValue.length);
		idx += workstationValue.length;
		outbuf[offset_workstation + 0] = (byte)(workstationValue.length & 0xff);
		outbuf[offset_workstation + 1] = (byte)(workstationValue.length >> 8);
		outbuf[offset_workstation + 2] = (byte)(workstationValue.length & 0xff);
		outbuf[offset_workstation + 3] = (byte)(workstationValue.length >> 8);
		outbuf[offset_workstation + 4] = (byte)(data_offset & 0xff);
		outbuf[offset_workstation + 5] = (byte)(data_offset >> 8);
		data_offset += workstationValue.length;

		return outbuf;
	
	}

	/*
	 * NTLM hash: MD4 of the password in UTF-16LE.
	 */
	public static byte[] getNTLMHashMD4(String userPassword) throws Exception {
		// NTLM message digest is based on unicode... each letter followed by zero byte.
		byte[] keyBytes = userPassword.getBytes("UnicodeLittleUnmarked");

		return (new HashMD4().digest(keyBytes));
	}

	/* HMAC-MD5 of value with key */
	public static byte[] getHmacMD5(byte[] value, byte[] key) throws Exception {
		int i;
		// Keys longer than 64 bytes are not hashed down first. Indexing the pads then fails with
		// an out-of-bounds error, so the key must be at most 64 bytes.
		byte[] k_ipad = new byte[64];
		byte[] k_opad = new byte[64];
		for (i=0; i<64; i++) {
			k_ipad[i] = 0x36;
			k_opad[i] = 0x5c;
		}
		for (i = key.length - 1; i >= 0; i--) { // note: key is xored into the leading bytes of the pads.
			k_ipad[i] ^= key[i];
			k_opad[i] ^= key[i];
		}

		byte[] content = new byte[value.length + k_ipad.length]; // Start out by storing k_ipad to input.
		System.arraycopy(k_ipad, 0, content, 0, k_ipad.length);
		System.arraycopy(value, 0, content, k_ipad.length, value.length);
		MessageDigest hmd5 = java.security.MessageDigest.getInstance("MD5");
		// MessageDigest resets after digest(), so the same instance can compute the outer hash
		// over the opad and the inner result.
		byte[] hi_content = hmd5.digest(content);
		byte[] ohi_content = new byte[hi_content.length + k_opad.length];
		System.arraycopy(k_opad, 0, ohi_content, 0, k_opad.length);
		System.arraycopy(hi_content, 0, ohi_content, k_opad.length,	hi_content.length);
		hi_content = hmd5.digest(ohi_content);

		// the resulting byte array is the size of a MD5 Hash (16 bytes)
		return hi_content;
	}

	/* NTLMv2 hash: HMAC-MD5 of upper case user name plus domain, keyed with the NTLM hash. */
	public static byte[] getNTLMv2Hash(String domain, String userName, String password) throws Exception {
		byte[] passwordHash = getNTLMHashMD4(password);
		// Only the user name is upper-cased; the domain is used as given.
		String serverAndUser = userName.toUpperCase() + domain;
		byte[] serverUserBytes = serverAndUser.getBytes("UnicodeLittleUnmarked");
		return getHmacMD5(serverUserBytes, passwordHash);
	}

	// HMAC-MD5 of server challenge plus blob, followed by the blob.
	public static byte[] lmv2Response(byte[] ntlmv2Hash, byte[] blob, byte[] serverChallenge) throws Exception {
		
		// Challenge and blob are concatenated and HMAC'd. The 16-byte MAC is then prefixed to the
		// unchanged blob, so the output is 16 bytes longer than the blob.
		byte[] combined = new byte[serverChallenge.length + blob.length];
		System.arraycopy(serverChallenge, 0, combined, 0, serverChallenge.length);
		System.arraycopy(blob, 0, combined, serverChallenge.length, blob.length);
		byte[] hashedBytes = getHmacMD5(combined, ntlmv2Hash);
		byte[] lmv2Response = new byte[hashedBytes.length + blob.length];
		System.arraycopy(hashedBytes, 0, lmv2Response, 0, hashedBytes.length);
		System.arraycopy(blob, 0, lmv2Response, hashedBytes.length, blob.length);
		System.out.println("lmv2Response "+lmv2Response.length+" bytes");
		return lmv2Response;
	}

	/*
	 * Blob layout: signature (01 01 00 00), 4 reserved bytes, 8 byte timestamp,
	 * client nonce, 4 reserved bytes, target info, 4 reserved bytes.
	 */
	public static byte[] createBlob(byte[] targetInfo, byte[] clientNonce) {
		
		byte[] header = new byte[] { 0x01, 0x01, 0x00, 0x00 };
		byte[] reserved0 = new byte[] { 0, 0, 0, 0 };
		byte[] reserved1 = new byte[] { 0, 0, 0, 0 };
		byte[] reserved2 = new byte[] { 0, 0, 0, 0 };
		
		long timestamp = System.currentTimeMillis();
		// Adding the offset moves the epoch to 1601. Multiplying by 10000 turns milliseconds into
		// 100-nanosecond ticks.
		timestamp += 11644473600000L; 		// Dance to adjust time with Windows epoch 
		timestamp *= 10000L;
		byte[] timestamp_8byte = new byte[8];
		int i;
		// Writes the tick count least significant byte first; the unsigned shift keeps the high
		// bytes clean.
		for (i = 0; i < timestamp_8byte.length; i++) {
			timestamp_8byte[i] = (byte) timestamp;
			timestamp >>>= 8;
		}

		// The total is 32 fixed bytes plus the target info length.
		byte[] blob = new byte[header.length + reserved0.length + timestamp_8byte.length + clientNonce.length + reserved1.length + targetInfo.length + reserved2.length];
		int outpos = 0;
		System.arraycopy(header, 0, blob, outpos, header.length);
		outpos += header.length;
		System.arraycopy(reserved0, 0, blob, outpos, reserved0.length);
		outpos += reserved0.length;
		System.arraycopy(timestamp_8byte, 0, blob, outpos, timestamp_8byte.length);
		outpos += timestamp_8byte.length;
		System.arraycopy(clientNonce, 0, blob, outpos, clientNonce.length);
		outpos += clientNonce.length;
		System.arraycopy(reserved1, 0, blob, outpos, reserved1.length);
		outpos += reserved1.length;
		System.arraycopy(targetInfo, 0, blob, outpos, targetInfo.length);
		outpos += targetInfo.length;
		System.arraycopy(reserved2, 0, blob, outpos, reserved2.length);
		
		return blob;
	}

	/**
	 * Generate NTLM v2 response
	 */
	public static byte[] getNTLMv2Response(String domain, String userName, String password, byte[] targetInformation, byte[] challenge, byte[] clientNonce, byte[] blob) throws Exception {
		System.out.println("getNTLMv2Response() for user "+userName);
		// Despite the name and unused targetInformation and clientNonce parameters, the result is
		// whatever lmv2Response returns: the HMAC followed by the blob.
		byte[] ntlmv2Hash = getNTLMv2Hash(domain, userName, password);
		System.out.println("blob " +DatatypeConverter.printHexBinary(blob));
		return lmv2Response(ntlmv2Hash, blob, challenge);
	}
}

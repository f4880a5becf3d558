package ch.velbetor.hub;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MD4 message digest, as NTLM hashes the password with it.
 */
public class HashMD4 {

	/* returns the 16 byte MD4 digest of input */
	public byte[] digest(byte[] input) {
		MD4Digest md4 = new MD4Digest();
		byte[] result = new byte[md4.getDigestSize()];
		md4.update(input, 0, input.length);
		md4.doFinal(result, 0);
		return result;
	}
}

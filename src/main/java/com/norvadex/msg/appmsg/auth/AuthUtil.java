/*
 * Encrypts and decrypts bytes with a symmetric cipher keyed by a password digest, and carries the
 * ciphertext as Base64 ASCII text. decryptDoc and decryptStr run decrypt first and then parse the
 * plaintext as XML or decode it as a string. The cipher transformation comes from a system
 * property, and the Bouncy Castle provider is registered when the class loads. A round trip needs
 * the same digest, transformation and IV in encrypt and decrypt.
 */
package com.norvadex.msg.appmsg.auth;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;

public class AuthUtil {
	/**
	 * Read once at class load, so later changes to the property have no effect. The text before
	 * the first slash names the key algorithm, e.g. "AES/CBC/PKCS7Padding" gives "AES".
	 */
	private static final String cipherName = System.getProperty("com.norvadex.appmsg.auth.cypher", "AES/CBC/PKCS7Padding");
	
	static {
		// Must run before any cipher is created, because encrypt and decrypt both ask for the
		// provider "BC" by name.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public static Document decryptDoc(String contentStr, PwdDigest keyPwdDigest) throws AuthException {
		return AuthXML.parse(decrypt(contentStr, keyPwdDigest));
	}
	
	public static String decryptStr(String contentStr, PwdDigest keyPwdDigest) throws AuthException {
		// The plaintext bytes are turned into a String with the charset named by
		// PwdDigest.pwdEncoding.
		return new String(decrypt(contentStr, keyPwdDigest), Charset.forName(PwdDigest.pwdEncoding));
	}

	public static byte[] decrypt(String contentStr, PwdDigest keyPwdDigest) throws AuthException {
		if (contentStr == null || contentStr.length() == 0)
			throw new AuthException("Decrypt: Content is missing or empty.");

		// Any failure here, such as a wrong key, bad padding or a key length the algorithm
		// rejects, comes out as one AuthException with the cause attached.
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[] {0x27, 0x76, (byte)0xA5, 0x5D, (byte)0xF1, (byte)0x92, 0x77, 0x5F, 0x27, 0x76, (byte)0xA5, 0x5D, (byte)0xF1, (byte)0x92, 0x77, 0x5F });
			// The digest bytes are used as the key as they are, so their length must be one the
			// algorithm accepts (16, 24 or 32 bytes for AES).
			SecretKeySpec ks = new SecretKeySpec(keyPwdDigest.getBytes(), cipherName.split("/")[0]);
			Cipher cipher = Cipher.getInstance(cipherName, "BC");
			cipher.init(Cipher.DECRYPT_MODE, ks, ivSpec);
			return cipher.doFinal(decodeString(contentStr));
		} catch (Exception e) {
			throw new AuthException("Unable to decrypt document.", e);
		}
	}

	public static String encrypt(byte[] contentBytes, PwdDigest keyPwdDigest) throws AuthException {
		if (contentBytes == null || contentBytes.length == 0)
			throw new AuthException("Encrypt: Content is missing or empty.");

		try {
			// This IV must match the one in decrypt byte for byte, or decryption fails or returns
			// wrong bytes.
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[] {0x27, 0x76, (byte)0xA5, 0x5D, (byte)0xF1, (byte)0x92, 0x77, 0x5F, 0x27, 0x76, (byte)0xA5, 0x5D, (byte)0xF1, (byte)0x92, 0x77, 0x5F });
			SecretKeySpec ks = new SecretKeySpec(keyPwdDigest.getBytes(), cipherName.split("/")[0]);
			Cipher cipher = Cipher.getInstance(cipherName, "BC");
			cipher.init(Cipher.ENCRYPT_MODE, ks, ivSpec);
			return encodeString(cipher.doFinal(contentBytes));
		} catch (Exception e) {
			throw new AuthException("Encrypt: Unable to encode Content.", e);
		}		
	}	
	
	public static String encodeString(byte[] bytes) throws AuthException {
		try {
			// Base64 output is pure ASCII, so this conversion keeps every byte; the catch exists
			// only because the String constructor declares the checked exception.
			return new String(Base64.encodeBase64(bytes),"ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AuthException(e);
		}
	}
	
	public static byte[] decodeString(String str) throws AuthException {
		try {
			// A null str throws NullPointerException, which is not caught here; decrypt rejects
			// null and empty input before it gets this far.
			return Base64.decodeBase64(str.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			throw new AuthException(e);
		}
	}

	// TEST ONLY

	public static void main(String[] args) {
		try {
			// Encrypts a fixed sentence, prints it as Base64 and as hex, then decrypts it again
			// with the same digest.
			PwdDigest pwdDigest = new PwdDigest("secret");

			System.out.println("Digest           : " + new String(Hex.encode(pwdDigest.getBytes()),"ASCII"));
	
			String packaged = AuthUtil.encrypt("Encrypt this please!!".getBytes("UTF-8"), pwdDigest);
			System.out.println("Packaged (base64): " + packaged);
			System.out.println("Packaged (Hex)   : " + new String(Hex.encode(AuthUtil.decodeString(packaged)),"ASCII"));
			String unpacked = new String(AuthUtil.decrypt(packaged,pwdDigest),"UTF-8");
			System.out.println("Unpacked         : " + unpacked);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Implements three operations of CryptoService: computeDigest, decodeBase64 and encrypt. Every
 * other method is a stub that throws. Stubs that declare CryptoException throw one built by
 * unsupported() with the message "Not supported". checkPassword and encodeBase64 declare no
 * CryptoException, so they throw UnsupportedOperationException instead. None of the working
 * methods keeps state, so one instance can serve any number of calls.
 */
package com.syvovex.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The crypto operations the wallet uses: the SHA-1 digest as Base64 text (the MAC of wallet-server
 * messages and the PIN hashes), lenient Base64 decoding and RSA encryption with the PIN applet's
 * public key. The other operations of CryptoService are not supported.
 */
public class BcCryptoProvider implements CryptoService {

	/** SHA-1 of the data, returned as the bytes of its Base64 text. */
	public byte[] computeDigest(byte[] data) {
		try {
			// NO_WRAP keeps the Base64 text on one line with no trailing newline. A 20-byte SHA-1
			// digest encodes to 28 characters ending in one '=', since 20 bytes fill six 3-byte
			// groups and leave 2 bytes over.
			return Base64.encode(MessageDigest.getInstance("SHA-1").digest(data), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this path is only reached on a broken
			// runtime, and it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Decodes the Base64 characters found in the bytes, skipping every other byte. */
	public byte[] decodeBase64(byte[] bytes) throws CryptoException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (byte b : bytes) {
			// Only the 64 alphabet characters are kept. '=' padding, whitespace and line breaks
			// are dropped, so wrapped or padded text gives the same result as the bare characters.
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/') {
				text.write(b);
			}
		}
		// Input without any alphabet characters leaves this empty, and decoding it returns an
		// empty array.
		byte[] chars = text.toByteArray();
		// A single character left over after the last full group holds no whole byte.
		int usable = chars.length % 4 == 1 ? chars.length - 1 : chars.length;
		try {
			// Base64.DEFAULT accepts the unpadded tail left after padding is stripped, so 3
			// leftover characters decode to 2 bytes. With 5 characters, usable is 4 and the fifth
			// character is ignored.
			return Base64.decode(chars, 0, usable, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// A decoder rejection becomes a CryptoException that keeps the original exception as
			// its cause.
			throw new CryptoException("Base64 decoding failed", e);
		}
	}

	/** RSA with PKCS#1 v1.5 padding. */
	public byte[] encrypt(Key key, byte[] data) throws CryptoException {
		try {
			// PKCS#1 v1.5 limits the data to the modulus length minus 11 bytes, which is 245 bytes
			// for a 2048-bit key. Longer data fails in doFinal and reaches the caller as
			// CryptoException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("RSA encryption failed", e);
		}
	}

	/**
	 * It returns the exception rather than throwing it, so each stub can write throw
	 * unsupported(), which also satisfies methods that have a return type.
	 */
	private static CryptoException unsupported() {
		return new CryptoException("Not supported");
	}

	public SecretKey generateSecretKey() throws CryptoException {throw unsupported();}
	public KeyPair generateKeyPair(int size) throws CryptoException {throw unsupported();}
	public byte[] generateRandomBytes(int size) throws CryptoException {throw unsupported();}
	public Certificate createCertificate(KeyPair keyPair) throws CryptoException {throw unsupported();}
	public void storeKeyEntry(String alias, PrivateKey key, char[] password, Certificate[] chain, String keyStorePath) throws CryptoException {throw unsupported();}
	/**
	 * checkPassword and encodeBase64 cannot throw the checked CryptoException, so they use
	 * UnsupportedOperationException.
	 */
	public boolean checkPassword(String password0, String password1) {throw new UnsupportedOperationException();}
	public void changeKeyStorePassword(char[] oldPassword, char[] newPassword, String keyStorePath) throws CryptoException {throw unsupported();}
	public byte[] sign(PrivateKey key, byte[] data) throws CryptoException {throw unsupported();}
	public boolean verifySignature(PublicKey key, byte[] data, byte[] signature) throws CryptoException {throw unsupported();}
	public byte[] decrypt(Key key, byte[] data) throws CryptoException {throw unsupported();}
	public byte[] encryptWithSecretKey(SecretKey key, byte[] data) throws CryptoException {throw unsupported();}
	public byte[] encryptAesCbc(SecretKey key, byte[] iv, byte[] data) throws CryptoException {throw unsupported();}
	public byte[] decryptAesCbc(SecretKey key, byte[] iv, byte[] data) throws CryptoException {throw unsupported();}
	public byte[] computeMac(SecretKey key, byte[] iv, byte[] data) throws CryptoException {throw unsupported();}
	public byte[] wrap(Key key, byte[] bytes) throws CryptoException {throw unsupported();}
	public PublicKey parsePublicKey(byte[] bytes) throws CryptoException {throw unsupported();}
	public PublicKey buildPublicKey(byte[] modulus, byte[] exponent) throws CryptoException {throw unsupported();}
	public SecretKey parseSecretKey(byte[] bytes) throws CryptoException {throw unsupported();}
	public PrivateKey parsePrivateKey(byte[] bytes) throws CryptoException {throw unsupported();}
	public byte[] unwrapData(SecretKey key, byte[] bytes, byte[] wrappedBytes) throws CryptoException {throw unsupported();}
	public byte[] encodeWithCharset(byte[] bytes, String charsetName) throws CryptoException {throw unsupported();}
	public byte[] decodeWithCharset(byte[] bytes, String charsetName) throws CryptoException {throw unsupported();}
	public byte[] encodeBase64(byte[] bytes) {throw new UnsupportedOperationException();}
	public byte[] decompress(byte[] compressed) throws CryptoException {throw unsupported();}
	public SecretKey deriveSecretKey(byte[] bytes) throws CryptoException {throw unsupported();}
}

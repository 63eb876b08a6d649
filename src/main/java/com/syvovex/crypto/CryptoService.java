package com.syvovex.crypto;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;

/**
 * Cryptographic utility service.
 * 
 */
public interface CryptoService {

	/**
	 * Generate a secret key
	 * @return a secret key
	 */
	public SecretKey generateSecretKey() throws CryptoException;

	/**
	 * Generate a key pair at specified key size
	 * @param size
	 * @return key pair
	 */
	public KeyPair generateKeyPair(int size) throws CryptoException;

	/**
	 * Generate random bytes with specified length
	 * @param size length
	 * @return random bytes
	 */
	public byte[] generateRandomBytes(int size) throws CryptoException;

	/**
	 * Create certificate
	 * @param keyPair
	 * @return certificate
	 */
	public Certificate createCertificate(KeyPair keyPair) throws CryptoException;

	/**
	 * Store key entry with certificate chain
	 * @param alias
	 * @param key
	 * @param password
	 * @param chain
     * @param keyStorePath
	 */
	public void storeKeyEntry(String alias, PrivateKey key, char[] password, Certificate[] chain, String keyStorePath) throws CryptoException;

	/**
	 * Check for equality of password values
	 * @param password0
	 * @param password1
	 * @return if the values are equal
	 */
	public boolean checkPassword(String password0, String password1);

    /**
     * Change the password of a key store
     * @param oldPassword
     * @param newPassword
     * @param keyStorePath
     */
    public void changeKeyStorePassword(char[] oldPassword, char[] newPassword, String keyStorePath) throws CryptoException;

	/**
	 * Sign data with private key
	 * @param key
	 * @param data
	 * @return signature of data
	 */
	public byte[] sign(PrivateKey key, byte[] data) throws CryptoException;

	/**
	 * Verify the signature of the data with the public key
	 * @param key
	 * @param data
	 * @param signature
	 * @return if the signature verification is successful
	 */
	public boolean verifySignature(PublicKey key, byte[] data, byte[] signature) throws CryptoException;

	/**
	 * Encrypt data with key
	 * 
	 * @param key
	 * @param data
	 * @return encrypted data
	 */
	public byte[] encrypt(Key key, byte[] data) throws CryptoException;

	/**
	 * Decrypt data with key
	 * 
	 * @param key
	 * @param data
	 * @return decrypted data
	 */
	public byte[] decrypt(Key key, byte[] data) throws CryptoException;

	/**
	 * Encrypt data with secret key
	 * @param key
	 * @param data
	 * @return encrypted data
	 */
	public byte[] encryptWithSecretKey(SecretKey key, byte[] data) throws CryptoException;	

	/**
	 * Compute AES/CBC encryption
	 * @param key
	 * @param iv
	 * @param data
	 * @return encrypted data
	 */
	public byte[] encryptAesCbc(SecretKey key, byte[] iv, byte[] data) throws CryptoException;

	/**
	 * Compute AES/CBC decryption
	 * @param key
	 * @param iv
	 * @param data
	 * @return decrypted data
	 */
	public byte[] decryptAesCbc(SecretKey key, byte[] iv, byte[] data) throws CryptoException;

	/**
	 * Compute a MAC
	 * @param key
	 * @param iv
	 * @param data
	 * @return computed mac data
	 */
	public byte[] computeMac(SecretKey key, byte[] iv, byte[] data) throws CryptoException;	

	/**
	 * Compute digest for the given data
	 * @param data	input data
	 * @return computed digest
	 */	
	public byte[] computeDigest(byte[] data);	

    public byte[] wrap(Key key, byte[] bytes) throws CryptoException;

	/**
	 * Key bytes that cannot be turned into a key are reported as CryptoException.
	 */
	public PublicKey parsePublicKey(byte[] bytes) throws CryptoException;

	/**
	 * Modulus and exponent are given as separate raw byte arrays.
	 */
	public PublicKey buildPublicKey(byte[] modulus, byte[] exponent) throws CryptoException;

	public SecretKey parseSecretKey(byte[] bytes) throws CryptoException;

	public PrivateKey parsePrivateKey(byte[] bytes) throws CryptoException;


	public byte[] unwrapData(SecretKey key, byte[] bytes, byte[] wrappedBytes) throws CryptoException;

	public byte[] encodeWithCharset(byte[] bytes, String charsetName) throws CryptoException;
	public byte[] decodeWithCharset(byte[] bytes, String charsetName) throws CryptoException;
	/**
	 * Encoding declares no exception, while decoding may throw CryptoException.
	 */
	public byte[] encodeBase64(byte[] bytes);
	public byte[] decodeBase64(byte[] bytes) throws CryptoException;
    public byte[] decompress(byte[] compressed) throws CryptoException;
    /**
     * Although it has no modifier, this is implicitly public like every interface method.
     */
    SecretKey deriveSecretKey(byte[] bytes) throws CryptoException;
}

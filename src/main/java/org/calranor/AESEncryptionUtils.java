/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using a 128-bit key taken from
 * the MD5 digest of a passphrase. The constructor derives the key once, and encrypt and decrypt
 * build a fresh Cipher on every call. The Base64 helpers wrap them, so text goes UTF-8 bytes, then
 * cipher, then Base64, and back again in reverse. Failures at any stage are rethrown as
 * RuntimeException.
 */
package org.calranor;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptionUtils 
{
	private static final String ALGORITHM = "Rijndael";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Holds 16 bytes, the length of an MD5 digest, which makes this an AES-128 key.
	 */
	private final Key key;

	public AESEncryptionUtils(String keyValue)
	{
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() without a charset uses the platform default, so both sides must encode
			// the passphrase the same way to reach the same key.
			md.update(keyValue.getBytes());

			byte[] digest = md.digest();
			// "Rijndael" is only the algorithm label stored in the key spec; the cipher itself is
			// chosen by TRANSFORMATION.
			key = new SecretKeySpec(digest, ALGORITHM);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String base64encrypt(String plainText)
	{
		try 
		{
			return Base64.encodeToString(encrypt(plainText.getBytes("UTF-8")), Base64.DEFAULT);
		}
		catch (UnsupportedEncodingException x)
		{
			throw new RuntimeException(x);
		}
	}

	public String base64decrypt(String cipherText)
	{
		byte[] decoded = decrypt(Base64.decode(cipherText, Base64.DEFAULT));
		// UTF-8 mirrors the encoding in base64encrypt, so non-ASCII text survives the round trip.
		return new String(decoded, Charset.forName("UTF-8"));
	}

	public byte[] encrypt(byte[] data)
	{
		try 
		{
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			// The IV is the 16 key bytes themselves, which fits the 16-byte AES block, so decrypt
			// can rebuild it from the key without it being stored with the ciphertext.
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
			return c.doFinal(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] encoded)
	{
		try 
		{
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			byte[] keyEncoded = key.getEncoded();
			String tag = "AESEncryptionTools";
		       
			Log.i(tag, "keyEncoded.length=" + keyEncoded.length + ", keyEncoded=" + keyEncoded);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(key.getEncoded());
			Log.i(tag, "ivParameterSpec=" + ivParameterSpec);
			c.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
			
			
			// With a wrong key or damaged input, the padding check here typically fails and
			// surfaces as the RuntimeException below.
			return c.doFinal(encoded);
		}
		catch (Exception e)
		{
			String tag = "AESEncryptionTools";
			Log.e(tag, e.getClass()+" : "+e.getMessage());
			throw new RuntimeException(e);
		}
	}

}

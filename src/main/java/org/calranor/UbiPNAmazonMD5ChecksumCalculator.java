package org.calranor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * ADM's message checksum: the keys sorted, "key:value" pairs joined by commas, MD5 of the UTF-8
 * bytes, Base64. For example {"b":"2","a":"1"} hashes "a:1,b:2".
 */
public class UbiPNAmazonMD5ChecksumCalculator
{
	public String calculateChecksum(Map<String, String> input)
	{
		StringBuilder serialized = new StringBuilder();
		for( Map.Entry<String, String> entry : new TreeMap<String, String>(input).entrySet() )
		{
			if( serialized.length() > 0 )
			{
				serialized.append(',');
			}
			serialized.append(entry.getKey()).append(':').append(entry.getValue());
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(serialized.toString().getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

package quarivia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers of the notification format.
 */
public class Strings
{
	/** The UTF-8 text of a base64 field (the _BASE64_ prefix already removed). */
	public static String decodeBase64(String s)
	{
		// Only leading and trailing whitespace is trimmed. Other non-base64 characters throw
		// IllegalArgumentException.
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	/** An id of the SIPREC metadata (RFC 7865): the 16 bytes of a UUID in base64. */
	public static String formatId(String uuid)
	{
		java.util.UUID parsed = java.util.UUID.fromString(uuid);
		// The high 8 bytes and then the low 8 bytes, big-endian, always give 24 base64 characters.
		// A malformed uuid throws IllegalArgumentException.
		return Base64.getEncoder().encodeToString(java.nio.ByteBuffer.allocate(16).putLong(parsed.getMostSignificantBits()).putLong(parsed.getLeastSignificantBits()).array());
	}
}

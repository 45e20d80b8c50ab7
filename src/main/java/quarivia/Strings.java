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
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}
}

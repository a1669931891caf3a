/*
 * Static helpers: Base64 through the basic encoder, without line breaks, and XML escaping of one
 * text.
 */
package and.util.xml;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for binary values in XML and escaping of the XML special characters.
 */
public class XMLCoder {

	public static byte[] base64Encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static String base64Encode(String text) {
		// The text becomes UTF-8 bytes first: "ab" gives "YWI=".
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] base64Decode(byte[] data) {
		// Input that is not valid Base64 throws IllegalArgumentException.
		return Base64.getDecoder().decode(data);
	}

	/**
	 * "a<b & 'c'" gives "a&lt;b &amp; &apos;c&apos;".
	 */
	public static String replaceSpecChar(String text) {
		StringBuilder result = new StringBuilder(text.length());
		// Each character is escaped once, so text that is already escaped is escaped again: "&lt;"
		// becomes "&amp;lt;".
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				result.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				result.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				result.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				result.append("&quot;"); //$NON-NLS-1$
				break;
			case '\'':
				result.append("&apos;"); //$NON-NLS-1$
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}

/*
 * Compares the SDK's Base64 with Java's own for 4, 5 and 6 bytes, which leave 1, 2 and 0 bytes
 * after the last full group of three. Each result is then decoded back to the original bytes.
 */
package net.talveto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesAndDecodesTailsOfOneTwoAndThreeBytes() {
		for (String text : new String[] {"abcd", "abcde", "abcdef"}) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			String encoded = Base64.encodeBase64(bytes, false);
			assertEquals(java.util.Base64.getEncoder().encodeToString(bytes), encoded);
			assertArrayEquals(bytes, Base64.decodeBase64(encoded));
		}
	}
}

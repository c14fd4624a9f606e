package com.ca.intertest.tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Hex, host-encoding and text helpers, error text for dialogs and the encoding of stored passwords.
 * Host (mainframe) character data is EBCDIC code page IBM-1047.
 */
public class HexUtil
{
	/** The host code page used for character data. */
	private static final Charset EBCDIC = Charset.forName("IBM1047"); //$NON-NLS-1$

	private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private HexUtil() {
	}

	/**
	 * The text to show for an error: its message, or the text of its cause when it has no message
	 * of its own (or only the cause's toString()), else its class name.
	 */
	public static String getErrorText(Throwable t) {
		String text = t.getLocalizedMessage();
		Throwable cause = t.getCause();
		// Unwraps when the message is empty or only repeats cause.toString(), as the
		// Throwable(cause) constructor sets it. The check cause != t stops endless recursion.
		if (cause != null && cause != t && (text == null || text.length() == 0 || text.equals(cause.toString())))
			return getErrorText(cause);
		if (text != null && text.length() > 0)
			return text;
		return t.getClass().getSimpleName();
	}

	/** Pads s with blanks, or cuts it, to exactly length characters. */
	public static String spaceFill(String s, int length) {
		// The result is always exactly length characters: ("ABC", 5) gives "ABC  " and ("ABCDEF",
		// 3) gives "ABC".
		if (s.length() >= length)
			return s.substring(0, length);
		StringBuilder sb = new StringBuilder(length).append(s);
		while (sb.length() < length)
			sb.append(' ');
		return sb.toString();
	}

	/** Removes trailing blanks and other whitespace. */
	public static String rightTrim(String s) {
		int end = s.length();
		// Every char up to ' ' counts as blank, including tab, CR and LF. All-blank text gives "".
		while (end > 0 && s.charAt(end - 1) <= ' ')
			end--;
		return s.substring(0, end);
	}

	/** Trims s and collapses every run of whitespace inside it to one blank. */
	public static String Squeeze(String s) {
		return s.trim().replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Decodes bytes to text: EBCDIC (IBM-1047) when ebcdic is true, else ISO-8859-1. One char per byte. */
	public static String toString(byte[] b, boolean ebcdic) {
		// Both charsets map one byte to one char, so the text length equals the byte count.
		return new String(b, ebcdic ? EBCDIC : StandardCharsets.ISO_8859_1);
	}

	/** Writes the EBCDIC encoding of s into out, up to the length of out (short text leaves the rest). */
	public static byte[] StringtoBytes(String s, byte[] out) {
		byte[] b = s.getBytes(EBCDIC);
		// Only min(text, out) bytes are copied. Longer text is cut, and bytes of out past the text
		// keep their old contents, so pre-fill out if padding is wanted.
		System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
		return out;
	}

	/** Upper-case hex of the whole array, two digits per byte. */
	public static String toHex(byte[] b) {
		return toHex(b, 0);
	}

	/** Upper-case hex of the first len bytes; 0, or a len beyond the array, converts the whole array. */
	public static String toHex(byte[] b, int len) {
		// For example, toHex({0x0A, 0xFF}, 1) gives "0A" and toHex(b, 0) gives "0AFF".
		int n = (len <= 0 || len > b.length) ? b.length : len;
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = 0; i < n; i++)
			sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
		return sb.toString();
	}

	/** The value as 8 upper-case hex digits (4 bytes, big-endian). */
	public static String toHex(int value) {
		// A negative int prints its two's-complement bits, so -1 gives FFFFFFFF.
		return String.format("%08X", value); //$NON-NLS-1$
	}

	/** Decodes hex text (upper or lower case) to bytes; null if the length is odd or a character is not hex. */
	public static byte[] HextoBytes(String hex) {
		// Odd length gives null, and the empty string gives an empty array.
		if (hex.length() % 2 != 0)
			return null;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/** Decodes hex text into out, up to the length of out; returns out, or null for invalid hex. */
	public static byte[] HextoBytes(String hex, byte[] out) {
		byte[] b = HextoBytes(hex);
		// On invalid hex, out is returned as null and left untouched.
		if (b == null)
			return null;
		System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
		return out;
	}

	/**
	 * Resizes a big-endian value to len bytes: a shorter array is right-aligned with zero bytes in
	 * front, a longer one keeps its rightmost len bytes.
	 */
	public static byte[] sizeBytes(byte[] b, int len) {
		byte[] out = new byte[len];
		int n = Math.min(b.length, len);
		// {0x12, 0x34} resized to 4 gives 00 00 12 34, and {1, 2, 3} resized to 2 gives 02 03.
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

	/**
	 * Encodes a password for storing: the UTF-8 bytes XORed with a key derived from the user id
	 * (SHA-256 of the trimmed, upper-cased id, repeated), written as upper-case hex.
	 */
	public static String encryptPassword(String user, String password) {
		// User ids differing only in case or surrounding blanks give the same key. Changing the
		// key derivation makes values stored earlier undecodable.
		return toHex(xor(userKey(user), password.getBytes(StandardCharsets.UTF_8)));
	}

	/** Reverses {@link #encryptPassword}; text that is not hex gives an empty password. */
	public static String decryptPassword(String user, String encrypted) {
		byte[] b = HextoBytes(encrypted);
		if (b == null)
			return ""; //$NON-NLS-1$
		// XOR is its own inverse, so applying the same key undoes encryptPassword.
		return new String(xor(userKey(user), b), StandardCharsets.UTF_8);
	}

	private static byte[] userKey(String user) {
		try {
			// SHA-256 must exist on every Java platform, so the catch is not expected to run.
			return MessageDigest.getInstance("SHA-256") //$NON-NLS-1$
					.digest(user.trim().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] xor(byte[] key, byte[] data) {
		// The result is a copy, so the caller's array is not changed.
		byte[] out = Arrays.copyOf(data, data.length);
		for (int i = 0; i < out.length; i++)
			out[i] ^= key[i % key.length];
		return out;
	}
}

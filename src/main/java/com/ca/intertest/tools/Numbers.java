package com.ca.intertest.tools;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Mainframe number conversions: packed decimal (COMP-3) and zoned (DISPLAY) numbers in EBCDIC,
 * with the sign overpunched in the last or first byte, or in a separate '+'/'-' byte.
 */
public class Numbers
{
	/** The number of decimal digits a 1, 2, 4 or 8 byte binary field can hold. */
	public static final int ByteSize = 3;
	public static final int ShortSize = 5;
	public static final int IntSize = 10;
	/**
	 * Long.MAX_VALUE, 9223372036854775807, has 19 digits, and Integer.MAX_VALUE has 10.
	 */
	public static final int LongSize = 19;

	private static final byte PLUS = 0x4E;		// EBCDIC '+'
	private static final byte MINUS = 0x60;		// EBCDIC '-'

	private Numbers() {
	}

	/** The value of a packed decimal field; the last nibble is the sign (D or B negative). */
	public static BigInteger unpack(byte[] packed) {
		StringBuilder sb = new StringBuilder(packed.length * 2);
		for (int i = 0; i < packed.length; i++) {
			sb.append(digit((packed[i] >> 4) & 0x0f));
			// The last byte holds one digit; its low nibble is the sign. So 12 3C gives 123 and 12
			// 3D gives -123.
			if (i < packed.length - 1)
				sb.append(digit(packed[i] & 0x0f));
		}
		// An empty field throws NumberFormatException here.
		BigInteger v = new BigInteger(sb.toString());
		int sign = packed[packed.length - 1] & 0x0f;
		// Every sign nibble other than D or B, such as C or F, counts as positive.
		return (sign == 0x0d || sign == 0x0b) ? v.negate() : v;
	}

	/**
	 * The value of a zoned decimal field. A leading or trailing '+'/'-' byte is a separate sign;
	 * otherwise a D or B zone in the first or last byte makes the value negative.
	 */
	public static BigDecimal formatDisplayNumber(byte[] zoned) {
		int from = 0;
		int to = zoned.length;
		boolean negative = false;
		// A separate leading sign is checked before a trailing one. EBCDIC 4E F1 F2 gives +12, and
		// F1 D2 gives -12 from the zone.
		if (zoned[0] == PLUS || zoned[0] == MINUS) {
			negative = zoned[0] == MINUS;
			from++;
		} else if (zoned[to - 1] == PLUS || zoned[to - 1] == MINUS) {
			negative = zoned[to - 1] == MINUS;
			to--;
		} else {
			negative = isNegativeZone(zoned[0]) || isNegativeZone(zoned[to - 1]);
		}
		StringBuilder sb = new StringBuilder(to - from);
		for (int i = from; i < to; i++)
			sb.append(digit(zoned[i] & 0x0f));
		BigDecimal v = new BigDecimal(sb.toString());
		return negative ? v.negate() : v;
	}

	/** Parses a number typed by the user (an optional sign, digits and an optional decimal point). */
	public static BigDecimal formatNumber(String text) {
		// Only trimmed; grouping separators or other text throw NumberFormatException.
		return new BigDecimal(text.trim());
	}

	/**
	 * Checks that v fits a field of digits digits of which decimals are after the decimal point,
	 * and that it is not negative when the field is unsigned.
	 */
	public static boolean validateNumber(BigDecimal v, int decimals, int digits, boolean signed) {
		if (!signed && v.signum() < 0)
			return false;
		// Zero counts as one integer digit, so without this check it would fail a field with no
		// integer places.
		if (v.signum() == 0)
			return true;
		// Stripping lets 1.500 fit one decimal. 1000 strips to 1E+3, and precision 1 minus scale
		// -3 gives 4 integer digits.
		BigDecimal s = v.stripTrailingZeros();
		if (s.scale() > decimals)
			return false;
		// 123.45 has 3 integer digits, so it fits digits=5, decimals=2 but not digits=4,
		// decimals=2.
		return s.precision() - s.scale() <= digits - decimals;
	}

	/**
	 * Packs v into length bytes (2*length-1 digits, high-order digits cut). The sign nibble is C or D
	 * when signed, F when not.
	 */
	public static byte[] pack(BigInteger v, int length, boolean signed) {
		// length bytes hold 2*length-1 digits plus the sign nibble, so 3 bytes hold 5 digits and
		// 12345 packs to 12 34 5C.
		String digits = digits(v, length * 2 - 1);
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			int hi = digits.charAt(2 * i) - '0';
			// The last byte gets one digit and the sign: -7 into 2 bytes gives 00 7D. Unsigned
			// fields always get F, so a negative value loses its sign.
			int lo = (i == length - 1) ? (signed ? (v.signum() < 0 ? 0x0d : 0x0c) : 0x0f)
					: digits.charAt(2 * i + 1) - '0';
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Zoned decimal of length digits (high-order digits cut). A negative value gets a D zone in the
	 * last byte (signTrailing) or the first byte; every other zone is F.
	 */
	public static byte[] buildDisplayNumber(BigInteger v, int length, boolean signTrailing) {
		byte[] out = zoned(digits(v, length));
		if (v.signum() < 0) {
			int i = signTrailing ? length - 1 : 0;
			// Replaces the F zone with D, so -12 with signTrailing gives F1 D2.
			out[i] = (byte) (0xd0 | (out[i] & 0x0f));
		}
		return out;
	}

	/** length zoned digits plus a separate '+' or '-' byte after (signTrailing) or before them. */
	public static byte[] buildDisplayNumberSeparate(BigInteger v, int length, boolean signTrailing) {
		byte[] digits = zoned(digits(v, length));
		byte[] out = new byte[length + 1];
		System.arraycopy(digits, 0, out, signTrailing ? 0 : 1, length);
		// Zero and positive values get '+'.
		out[signTrailing ? length : 0] = v.signum() < 0 ? MINUS : PLUS;
		return out;
	}

	private static char digit(int nibble) {
		// Nibbles A to F are not digits, so a bad field fails instead of giving a wrong number.
		if (nibble > 9)
			throw new NumberFormatException("invalid decimal digit x'" + Integer.toHexString(nibble) + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		return (char) ('0' + nibble);
	}

	private static boolean isNegativeZone(byte b) {
		int zone = (b >> 4) & 0x0f;
		return zone == 0x0d || zone == 0x0b;
	}

	/** The absolute value as exactly count digits: zero-filled on the left, high-order digits cut. */
	private static String digits(BigInteger v, int count) {
		String s = v.abs().toString();
		// Too many digits keeps the low-order ones: 12345 into 3 gives 345.
		if (s.length() > count)
			return s.substring(s.length() - count);
		StringBuilder sb = new StringBuilder(count);
		for (int i = s.length(); i < count; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	private static byte[] zoned(String digits) {
		byte[] out = new byte[digits.length()];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (0xf0 | (digits.charAt(i) - '0'));
		return out;
	}
}

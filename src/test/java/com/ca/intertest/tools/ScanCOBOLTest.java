/*
 * Scans a short compiler listing into a tree of Statement nodes and checks lookup by listing line,
 * statement types, names, levels and parents. It also checks how scanCOBOL cuts the source segment
 * and tokens from one line. The remaining tests cover HexUtil conversions, user-keyed password
 * encryption and Numbers packing, zoned and validation helpers. The tree is built once and shared
 * by every scan test.
 */
package com.ca.intertest.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ScanCOBOLTest {

	/** Listing line n is LISTING.get(n - 1): LineID k sits on line k + 2 up to 10, on line k + 5 from 11. */
	private static final List<String> LISTING = Arrays.asList("""
		PP 5655-EC6 IBM Enterprise COBOL for z/OS  6.3.0          SAMPLE    Date 01/15/2024  Time 10:00:00   Page     1
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8 Map and Cross Reference
		  000001                IDENTIFICATION DIVISION.
		  000002                PROGRAM-ID. SAMPLE.
		  000003                DATA DIVISION.
		  000004                WORKING-STORAGE SECTION.
		  000005                01  WS-AREA.
		  000006                    05  WS-COUNT      PIC S9(4) COMP VALUE 0.
		  000007                    05  WS-FLAG       PIC X.
		  000008                        88  WS-DONE   VALUE 'Y'.
		  000009                    05  PIC X(8) VALUE 'MOVE A.'.
		  000010               *   MOVE IN A COMMENT.

		PP 5655-EC6 IBM Enterprise COBOL for z/OS  6.3.0          SAMPLE    Date 01/15/2024  Time 10:00:00   Page     2
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8 Map and Cross Reference
		  000011                PROCEDURE DIVISION.
		  000012                MAIN-LOGIC SECTION.
		  000013                MAIN-PARA.
		  000014                    MOVE 1 TO WS-COUNT
		  000015                    IF WS-COUNT > 0
		  000016                        DISPLAY 'IF ELSE'
		  000017                           WS-COUNT
		  000018                    ELSE
		  000019                        CONTINUE
		  000020                    END-IF.
		  000021                    PERFORM SUB-PARA.
		  000022                    EXEC CICS RETURN
		  000023                    END-EXEC.
		  000024                    GOBACK.
		  000025                SUB-PARA.
		  000026                    ADD 1 TO WS-COUNT. MOVE 'Y' TO WS-FLAG.
		==000026==> IGYPS2072-S "WS-FLAG" was invalid.
		""".split("\n"));

	/**
	 * Built once at class load and shared by all tests, so no test may change it.
	 */
	private static final Statement TREE = new scanCOBOL().scan(LISTING);

	/**
	 * Takes a 1-based listing line and returns the statement covering it, or null for blank,
	 * comment, header and diagnostic lines.
	 */
	private static Statement at(int line) {
		return TREE.hasLinenumber(line);
	}

	private static List<String> names(Statement parent) {
		return parent.getChildren().stream().map(Statement::getName).collect(Collectors.toList());
	}

	@Test
	void scanFindsVerbsLabelsAndDataNamesWithTheirLineIDs() {
		// Only the three division headers are top-level children; sections, paragraphs and data
		// items sit beneath them.
		assertEquals(List.of("IDENTIFICATION DIVISION", "DATA DIVISION", "PROCEDURE DIVISION"), names(TREE));

		Statement move = at(19);		// LineID 14
		assertEquals(StatementType.VERB, move.getType());
		assertEquals("MOVE", move.getName());
		assertEquals(19, move.getLine());
		// getLine is the listing line (19), while getStatement is the LineID printed on it (14).
		assertEquals(14, move.getStatement());

		Statement section = at(17);
		assertEquals(StatementType.LABEL, section.getType());
		// The label name is kept without the word SECTION.
		assertEquals("MAIN-LOGIC", section.getName());
		Statement para = at(18);
		assertEquals(StatementType.LABEL, para.getType());
		assertEquals(13, para.getStatement());
		assertEquals(section, para.getParent());
		// Verbs inside a literal or an EXEC block start no statement; CONTINUE, ELSE and END-IF are no-ops.
		assertEquals(List.of("MOVE", "IF", "DISPLAY", "ELSE", "CONTINUE", "END-IF", "PERFORM", "EXEC", "GOBACK"), names(para));
		assertEquals(StatementType.NOOP, at(24).getType());
		assertEquals(List.of("ADD", "MOVE"), names(at(30)));

		// LineID 6 is the level-05 item under the 01 WS-AREA group.
		Statement count = at(8);		// LineID 6
		assertEquals(StatementType.VARIABLE, count.getType());
		assertEquals("WS-COUNT", count.getName());
		assertEquals(5, count.getLevel());
		assertEquals(6, count.getStatement());
		assertEquals("WS-AREA", count.getParent().getName());
		assertEquals("WS-FLAG", at(10).getParent().getName());		// the 88 under its field
		// The unnamed PIC X(8) item is named FILLER; its literal 'MOVE A.' adds no MOVE statement.
		assertEquals("FILLER", at(11).getName());
		assertEquals(List.of("WS-COUNT", "WS-FLAG", "FILLER"), names(at(7)));
	}

	@Test
	void lineLookupCoversContinuationsAndSkipsNonSourceLines() {
		// A continuation line maps back to the statement that started on the line before it.
		Statement display = at(22);		// LineID 17, the second line of the DISPLAY
		assertEquals("DISPLAY", display.getName());
		assertEquals(21, display.getLine());
		assertEquals("EXEC", at(28).getName());
		assertEquals(27, at(28).getLine());
		assertEquals("ADD", at(31).getName());		// the first of two verbs on the line
		assertNull(at(12));		// comment
		assertNull(at(14));		// page header
		assertNull(at(32));		// diagnostic
		assertNull(Statement.nullStatement.hasLinenumber(19));
	}

	@Test
	void sourceSegmentAndTokens() {
		scanCOBOL scanner = new scanCOBOL();
		String line = LISTING.get(18);
		assertEquals("MOVE 1 TO WS-COUNT", scanner.getSourceSegment(line).trim());
		// getSourceOffset reports on the last getSourceSegment call, so it must come after that
		// call and before the next one.
		assertEquals(line.indexOf("MOVE") - 4, scanner.getSourceOffset());
		assertEquals("", scanner.getSourceSegment("  000001"));
		// The picture string S9(4) and the literal 0 are left out, leaving only the data name and
		// the keywords.
		assertEquals(List.of("WS-COUNT", "PIC", "COMP", "VALUE"),
			scanner.getStringTokens("05  WS-COUNT      PIC S9(4) COMP VALUE 0."));
		// The quoted literal and the (1:2) reference modification yield no tokens.
		assertEquals(List.of("MOVE", "TO", "WS-FLAG"), scanner.getStringTokens("MOVE 'A B' TO WS-FLAG(1:2)."));
	}

	@Test
	void passwordRoundTripIsKeyedByUser() {
		String stored = HexUtil.encryptPassword("user1", "Secret!1");
		// The stored form is 16 uppercase hex digits and differs from the plain hex of the
		// password.
		assertTrue(stored.matches("[0-9A-F]{16}"));
		assertFalse(stored.equals(HexUtil.toHex("Secret!1".getBytes())));
		assertEquals("Secret!1", HexUtil.decryptPassword("user1", stored));
		// Decrypting with another user ID does not return the password, so the stored value is
		// tied to the user.
		assertNotEquals("Secret!1", HexUtil.decryptPassword("user2", stored));
		assertEquals("", HexUtil.decryptPassword("user1", HexUtil.encryptPassword("user1", "")));
	}

	@Test
	void hexAndHostConversions() {
		assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0xc2, 0x0F }, HexUtil.HextoBytes("C1c20F"));
		// Odd-length or non-hex input returns null rather than throwing.
		assertNull(HexUtil.HextoBytes("C1C"));
		assertNull(HexUtil.HextoBytes("G1"));
		byte[] regs = new byte[128];
		regs[127] = 1;
		// With 128 bytes and a length of 256 the whole register block is printed as 256 hex
		// characters.
		assertEquals(256, HexUtil.toHex(regs, 256).length());
		assertEquals("C1C2", HexUtil.toHex(new byte[] { (byte) 0xC1, (byte) 0xC2, 0 }, 2));
		assertEquals("C1C200", HexUtil.toHex(new byte[] { (byte) 0xC1, (byte) 0xC2, 0 }, 0));
		assertEquals("FFFFFFFE", HexUtil.toHex(-2));
		// sizeBytes pads on the left with zeros to the requested width, or keeps only the
		// rightmost bytes when the width is smaller.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, HexUtil.sizeBytes(new byte[] { 1, 2 }, 4));
		assertArrayEquals(new byte[] { 2 }, HexUtil.sizeBytes(new byte[] { 1, 2 }, 1));
		byte[] field = new byte[4];
		HexUtil.StringtoBytes(HexUtil.spaceFill("AB", 4), field);
		// "AB" space-filled to 4 becomes host bytes C1 C2 40 40, and toString with true converts
		// them back to "AB  ".
		assertEquals("C1C24040", HexUtil.toHex(field));
		assertEquals("AB  ", HexUtil.toString(field, true));
		assertEquals("AB", HexUtil.rightTrim("AB  \t"));
		assertEquals("MOVE A TO B", HexUtil.Squeeze("  MOVE   A\tTO B  "));
		assertEquals("disk full", HexUtil.getErrorText(new IOException("disk full")));
		// The ITException wrapper is looked through to the cause's message; with no message the
		// simple class name is returned.
		assertEquals("disk full", HexUtil.getErrorText(new ITException(new IOException("disk full"))));
		assertEquals("IllegalStateException", HexUtil.getErrorText(new IllegalStateException()));
	}

	@Test
	void numberConversionsRoundTrip() {
		BigInteger v = BigInteger.valueOf(-1234);
		// -1234 packed into 3 bytes gives five digits 01234 with sign nibble D, and unpack
		// restores the value.
		assertEquals("01234D", HexUtil.toHex(Numbers.pack(v, 3, true)));
		assertEquals(v, Numbers.unpack(Numbers.pack(v, 3, true)));
		assertEquals("F0F1F2F3D4", HexUtil.toHex(Numbers.buildDisplayNumber(v, 5, true)));
		assertEquals(new BigDecimal(v), Numbers.formatDisplayNumber(Numbers.buildDisplayNumber(v, 5, false)));
		// The separate-sign form puts the sign in its own byte (60) ahead of the four digit bytes.
		assertEquals("60F1F2F3F4", HexUtil.toHex(Numbers.buildDisplayNumberSeparate(v, 4, false)));
		assertEquals(new BigDecimal(v), Numbers.formatDisplayNumber(Numbers.buildDisplayNumberSeparate(v, 4, true)));
		// The same limits 1 and 3 accept " 12.5 " with false but reject 123.5 and 1.25 with true;
		// -1 is rejected under 0, 3, false.
		assertTrue(Numbers.validateNumber(Numbers.formatNumber(" 12.5 "), 1, 3, false));
		assertFalse(Numbers.validateNumber(Numbers.formatNumber("123.5"), 1, 3, true));
		assertFalse(Numbers.validateNumber(Numbers.formatNumber("1.25"), 1, 3, true));
		assertFalse(Numbers.validateNumber(Numbers.formatNumber("-1"), 0, 3, false));
	}
}

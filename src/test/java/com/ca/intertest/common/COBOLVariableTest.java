/*
 * Builds one Outline from a short compiler listing of a data division, then checks the layout and
 * the values of its entries. The layout test compares byte offsets and lengths with the rules
 * COBOL applies. REDEFINES shares its target's offset, COMP-3 packs its digits, OCCURS multiplies
 * the entry size, and a condition name takes no storage. The value test points every item at one
 * shared buffer. It decodes display values of several usages, encodes text back into bytes, and
 * checks which values are refused.
 */
package com.ca.intertest.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.scanCOBOL;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class COBOLVariableTest {

	private static final Outline OUTLINE = new Outline(Arrays.asList("""
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8
		  000001                DATA DIVISION.
		  000002                WORKING-STORAGE SECTION.
		  000003                01  CUST-REC.
		  000004                    05  CUST-ID       PIC X(6) VALUE 'PIC 9'.
		  000005                    05  CUST-NUM REDEFINES CUST-ID PIC 9(6).
		  000006                    05  BALANCE       PIC S9(7)V99
		  000007                                      USAGE IS COMP-3.
		  000008                    05  ORDERS        OCCURS 3 TIMES.
		  000009                        10  ORDER-NO  PIC 9(4) COMP.
		  000010                        10  ORDER-QTY PIC S9(3) SIGN LEADING SEPARATE.
		  000011                    05  STATUS-CODE   PIC X.
		  000012                        88  CUST-OK   VALUE 'Y'.
		  000013                01  WS-RESP           PIC S9(8) BINARY.
		""".split("\n")), new scanCOBOL());

	/**
	 * Takes the first declaration of the name; every name in this listing is declared once.
	 */
	private static COBOLVariable item(String name) {
		return (COBOLVariable) OUTLINE.getNames().get(name).get(0);
	}

	@Test
	void entriesAreLaidOutInTheirRecord() {
		String[] names = { "CUST-REC", "CUST-ID", "CUST-NUM", "BALANCE", "ORDERS", "ORDER-NO", "ORDER-QTY", "STATUS-CODE", "WS-RESP" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		// Worked layout: CUST-ID is 6 bytes at 0 and CUST-NUM redefines it at 0. BALANCE (S9(7)V99
		// COMP-3) packs 9 digits and a sign into 5 bytes at 6. ORDERS starts at 11 with 3 entries
		// of 2 + 4 = 6 bytes, 18 in all. So STATUS-CODE sits at 29 and the record is 30 long.
		// WS-RESP is a new 01 and starts again at 0.
		int[] offsets = { 0, 0, 0, 6, 11, 11, 13, 29, 0 };
		// ORDER-NO and ORDER-QTY report the offset and length of their first occurrence: 11 + 2 =
		// 13 for ORDER-QTY.
		int[] lengths = { 30, 6, 6, 5, 18, 2, 4, 1, 4 };
		for (int i = 0; i < names.length; i++) {
			assertEquals(offsets[i], item(names[i]).baseoffset, names[i]);
			assertEquals(lengths[i], item(names[i]).getLength(), names[i]);
		}
		assertFalse(OUTLINE.getNames().get("CUST-OK").get(0) instanceof Variable);	// a condition name has no storage //$NON-NLS-1$
		assertEquals(Variable.DataType.GROUP, item("CUST-REC").getDatatype()); //$NON-NLS-1$
		assertEquals(Variable.DataType.ALPHA, item("STATUS-CODE").getDatatype());	// its 88 is no data item //$NON-NLS-1$
	}

	@Test
	void valuesAreReadAndWrittenInTheStorageOfTheirUsage() throws Exception {
		// Segment lengths follow the layout: 6 bytes of CUST-ID, 5 packed bytes of BALANCE, and 2
		// + 4 bytes of the first ORDERS entry. Then come 12 zero bytes for the two other entries
		// and 1 byte of STATUS-CODE, which makes 30 bytes, the length of CUST-REC.
		byte[] record = HexUtil.HextoBytes("C3F0F0F0F4F2" + "004800000C" + "0007" + "4EF0F0F5" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "000000000000000000000000" + "E8"); //$NON-NLS-1$ //$NON-NLS-2$
		ByteBuffer data = ByteBuffer.wrap(record);	// a record shares its storage
		// Only the first declaration of each name gets the buffer, which covers every item here
		// since no name repeats; each then reads at its own baseoffset.
		OUTLINE.getNames().values().forEach(items -> items.get(0).backingdata = data);
		assertEquals("C00042", item("CUST-ID").getDisplayValue()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("+48000.00", item("BALANCE").getDisplayValue()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("7", item("ORDER-NO").getDisplayValue()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("+5", item("ORDER-QTY").getDisplayValue()); //$NON-NLS-1$ //$NON-NLS-2$

		// -123.45 is scaled by the two implied decimals of V99 to 12345 and packed, right-aligned,
		// into the item's five bytes with a negative sign.
		assertArrayEquals(HexUtil.HextoBytes("000012345D"), item("BALANCE").getBytesFromString("-123.45", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// SIGN LEADING SEPARATE puts the sign in its own first byte, followed by the three digits
		// padded with zeros.
		assertArrayEquals(HexUtil.HextoBytes("60F0F1F2"), item("ORDER-QTY").getBytesFromString("-12", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An elementary alphanumeric item can be edited as display text; a group item cannot.
		assertTrue(item("STATUS-CODE").canEditDisplay()); //$NON-NLS-1$
		assertFalse(item("CUST-REC").canEditDisplay()); //$NON-NLS-1$
		// a value of the wrong type or too long for the item is refused
		assertThrows(Exception.class, () -> item("BALANCE").validateValue("ABC")); //$NON-NLS-1$ //$NON-NLS-2$
		// Four digits do not fit S9(3); this refusal comes back as false, while the other two
		// refusals throw.
		assertFalse(item("ORDER-QTY").validateValue("1234")); //$NON-NLS-1$ //$NON-NLS-2$
		// Seven characters are one more than PIC X(6) holds.
		assertThrows(Exception.class, () -> item("CUST-ID").validateValue("C000421")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

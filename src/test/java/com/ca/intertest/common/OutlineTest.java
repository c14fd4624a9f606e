/*
 * Builds an Outline from a small listing in which two records both declare CNT and an ADD
 * statement spans two lines. One test checks the cross references between statements and listing
 * lines, including a continuation line. The other checks that a name resolves to every declaration
 * of it, and that qualification at a statement narrows the result.
 */
package com.ca.intertest.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.intertest.tools.scanCOBOL;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OutlineTest {

	/** LineID k sits on listing line k + 1. */
	private static final Outline OUTLINE = new Outline(Arrays.asList("""
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8
		  000001                DATA DIVISION.
		  000002                WORKING-STORAGE SECTION.
		  000003                01  IN-REC.
		  000004                    05  CNT           PIC 9(4).
		  000005                01  OUT-REC.
		  000006                    05  CNT           PIC 9(4).
		  000007                PROCEDURE DIVISION.
		  000008                MAIN-PARA.
		  000009                    ADD 1
		  000010                      TO CNT OF OUT-REC.
		  000011                    GOBACK.
		""".split("\n")), new scanCOBOL());

	@Test
	void statementsAndLinesReferToEachOther() {
		// As the asserts show, getStatementXref and getLineNumber take a LineID and give its
		// listing line, while getLineXref and hasLinenumber take a listing line.
		assertEquals(10, OUTLINE.getStatementXref().get(9));
		assertEquals(12, OUTLINE.getLineNumber(11));
		assertEquals(0, OUTLINE.getLineNumber(10));				// a continuation line starts nothing
		assertEquals(9, OUTLINE.getLineXref().get(10));
		assertEquals(9, OUTLINE.getLineXref().get(11));			// ... and belongs to the ADD
		assertEquals("ADD", OUTLINE.hasLinenumber(11).getName());
	}

	@Test
	void namesResolveToDataItemsAndQualificationPicksTheGroup() {
		assertEquals(2, OUTLINE.getNames().get("CNT").size());
		assertEquals(0, OUTLINE.getNames().get("MAIN-PARA").get(0).getType());

		// The query is a LineID, a colon and a name. The lower-case "cnt" still resolves, and at
		// the ADD, whose text continues with CNT OF OUT-REC, only OUT-REC's CNT remains.
		TreeObject[] qualified = OUTLINE.getQualifiedObjects("000009:cnt");
		assertEquals(1, qualified.length);
		assertEquals("OUT-REC", qualified[0].getParent().getName());
		// At GOBACK nothing qualifies CNT, so both declarations come back.
		assertEquals(2, OUTLINE.getQualifiedObjects("000011:CNT").length);
		// A paragraph name yields no object at a statement, even though getNames knows it.
		assertEquals(0, OUTLINE.getQualifiedObjects("000009:MAIN-PARA").length);
	}
}

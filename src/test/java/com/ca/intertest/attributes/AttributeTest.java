/*
 * Checks that Attribute.getValue turns a TreeObject's string attributes into typed values (Integer
 * for numeric keys, Boolean for flags). When an attribute is absent it returns the type's default:
 * 0, FALSE or the empty string. It also checks that an attribute built by getInstance yields its
 * parsed value from setValue(null), either an Integer or a Calendar.
 */
package com.ca.intertest.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Calendar;

import com.ca.intertest.common.TreeObject;

import org.junit.jupiter.api.Test;

class AttributeTest {

	@Test
	void valuesTakeTheirTypeAndMissingOnesTheTypedDefault() {
		TreeObject item = new TreeObject("WS-COUNT", "1");
		item.setAttribute("length", "4");
		item.setAttribute("gt_dmax2", "12");
		item.setAttribute("wide_regs", "1");
		assertEquals(4, Attribute.getValue("length", item));
		assertEquals(12, Attribute.getValue("gt_dmax2", item));
		// The string "1" reads as true for a boolean attribute.
		assertEquals(Boolean.TRUE, Attribute.getValue("wide_regs", item));
		// statementnumber was never set on the item, so the integer default comes back.
		assertEquals(0, Attribute.getValue("statementnumber", item));
		assertEquals(Boolean.FALSE, Attribute.getValue("afloat", item));
		assertEquals("", Attribute.getValue("dsn", item));
		assertEquals(7, Attribute.getInstance("level", "7").setValue(null));
		assertInstanceOf(Calendar.class, Attribute.getInstance("time", "2026-01-02 03:04:05").setValue(null));
	}
}

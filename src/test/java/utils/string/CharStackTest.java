package utils.string;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CharStackTest {

	@Test
	void numberRules() {
		CharStack cs = new CharStack("-12.5x 42 .5 abc");
		assertTrue(cs.isNextNumber());
		assertEquals(-12.5, cs.popNumber());
		assertEquals('x', cs.pop());
		cs.popWhitespace();
		assertEquals(42, cs.popInteger());
		cs.popWhitespace();
		assertTrue(cs.isNextNumber());
		assertEquals(0.5, cs.popNumber());
		cs.popWhitespace();
		assertFalse(cs.isNextNumber());
		assertThrows(NumberFormatException.class, cs::popInteger);
		assertEquals("abc", cs.popText(true), "a failed number consumes nothing");
		assertTrue(cs.isEmpty());
	}

	@Test
	void textAndLineRules() {
		CharStack cs = new CharStack("  user1   session 7\r\nnext line".toCharArray());
		cs.popWhitespace();
		assertEquals("user1", cs.popText(true));
		cs.popWhitespace();
		assertNull(cs.popText(false));
		assertEquals(" 7", cs.popLine(true));
		assertEquals("next line", cs.popLine(true));
		assertTrue(cs.isEmpty());
	}

	@Test
	void untilRules() {
		CharStack cs = new CharStack("<<<<KEY=\"a b\" up 3 days; rest");
		cs.popUntil("<<<<", false);
		assertEquals("KEY", cs.popUntil('=', true));
		cs.popUntil('"', false);
		assertEquals("a b", cs.popUntil('"', true));
		cs.popUntil("up");
		cs.popWhitespace();
		assertEquals(3, cs.popInteger());
		assertEquals(" days", cs.popUntil(new String[] { ",", ";" }, true), "the first delimiter found ends it");
		assertEquals(' ', cs.peek());
		assertNull(cs.popUntil("missing", true), "no delimiter: null and the rest consumed");
		assertTrue(cs.isEmpty());
	}
}

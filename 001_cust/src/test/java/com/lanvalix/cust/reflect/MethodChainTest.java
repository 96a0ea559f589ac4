/*
 * Tests MethodChain, which splits a call chain written as source text into a caller name and one
 * element per call. realize resolves each element by reflection, starting from a given class, and
 * returns the type at the end of the chain. findEnd finds where a bracketed block closes, skipping
 * nested blocks and quoted text.
 */
package com.lanvalix.cust.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

/**
 * L15: method chains parsed from source code and resolved by reflection.
 */
public class MethodChainTest {

    @Test
    public void testParseAndRealize() {
        MethodChain chain = new MethodChain("name.toString().trim().length()");
        assertEquals("name", chain.getCallerName());
        // Starting from Object, toString() gives String, trim() gives String and length() gives
        // int, so the chain resolves to int.class.
        assertEquals(int.class, chain.realize(Object.class));
        List<MethodChainElement> elements = chain.getElements();
        assertEquals(3, elements.size());
        assertEquals(String.class, elements.get(1).getReturnType());
        assertEquals("trim", elements.get(1).getMethod().getName());
        assertEquals("name.toString().trim().length()", chain.toString());

        // parameters may hold calls, brackets and text with parentheses
        chain = new MethodChain("a.b(1, c(\"x)\"), d[2]).e()");
        assertEquals("a.b(1, c(\"x)\"), d[2]).e()", chain.toString());
        // Only top-level calls become elements: b(...) and e(). The nested c(...) and d[2] stay
        // inside b's parameters, and the ")" inside the quotes ends nothing.
        assertEquals(2, chain.getElements().size());

        // a chain stops resolving at the first unknown method
        chain = new MethodChain("s.nothing().length()");
        // String has no nothing() method, so resolving stops there. realize returns null, and the
        // unresolved element keeps a null method.
        assertNull(chain.realize(String.class));
        assertNull(chain.getElements().get(1).getMethod());
    }

    @Test
    public void testFindEnd() {
        String code = "f(g(\"x)\\\")\"), h[1]) + {a{b}c}";
        // Scanning from index 2, just inside "f(", the quoted "x)\")" is skipped whole, including
        // its escaped quote, along with g's and h's nested brackets. The result is the index of
        // the ")" just before " +".
        assertEquals(code.indexOf(" +") - 1, MethodChain.findEnd(code, 2, ')'));
        assertEquals(code.indexOf("1]") + 1, MethodChain.findEnd(code, code.indexOf('[') + 1, ']'));
        assertEquals(code.length() - 1, MethodChain.findEnd(code, code.indexOf('{') + 1, '}'));
        // Past the last ")" there is no closing parenthesis left, so findEnd returns -1.
        assertEquals(-1, MethodChain.findEnd(code, code.indexOf(" +"), ')'));
        try {
            MethodChain.findEnd(code, 0, '>');
            fail();
        } catch (IllegalArgumentException e) {
            // only ), ] and } close blocks
        }
    }
}

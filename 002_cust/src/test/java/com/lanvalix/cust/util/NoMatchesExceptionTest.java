package com.lanvalix.cust.util;

import junit.framework.TestCase;

/**
 * Each expected sentence fixes the wording describe picks. With no listed matches, only the count
 * of other matches is reported. With one listed match, the message names the only known value, or
 * values when the count is above zero. With two or more, the first listed match is named as found
 * and the rest follow as candidates. The second argument is appended as "1 other match" or "N
 * other matches", singular only for 1. Lists use commas, with "and" before the last item. "The
 * only other candidate is" appears only when exactly one other name is listed and the count is
 * zero.
 */
public class NoMatchesExceptionTest extends TestCase
{
    /**
     * Tests that we can build descriptions for exceptions when given some
     * select lists.
     */
    public void testDescribe()
    {
        // Base case: nothing matched, no other matches.
        assertEquals(
            "\"fshing\" was requested, but no possible matches were found.",
            NoMatchesException.describe("fshing", 0));
        // One possible match, no other matches.
        assertEquals(
            "\"fshing\" was requested, but the only known value is \"fishing\".",
            NoMatchesException.describe("fshing", 0, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing") }));
        // Two matches, winning match so good we check for "but ___ was."
        assertEquals(
            "\"fshing\" was not found, but \"fishing\" was. The only other candidate is \"hiking\".",
            NoMatchesException.describe("fshing", 0, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing"),
                new NoMatchesException.Match("fshing", "hiking") }));
        // Three matches, winning match so good we check for "but ___ was."
        assertEquals(
            "\"fshing\" was not found, but \"fishing\" was. Other candidates include \"hiking\" and \"camping\".",
            NoMatchesException.describe("fshing", 0, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing"),
                new NoMatchesException.Match("fshing", "hiking"),
                new NoMatchesException.Match("fshing", "camping") }));

        // Base case, only one other match.
        assertEquals(
            "\"fshing\" was not found, but 1 other possible match was found.",
            NoMatchesException.describe("fshing", 1));
        // One possible match, plus one other match.
        assertEquals(
            "\"fshing\" was requested, but the only known values are \"fishing\" and 1 other match.",
            NoMatchesException.describe("fshing", 1, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing") }));
        // Two matches, winning match so good we check for "but ___ was."
        assertEquals(
            "\"fshing\" was not found, but \"fishing\" was. Other candidates include \"hiking\" and 1 other match.",
            NoMatchesException.describe("fshing", 1, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing"),
                new NoMatchesException.Match("fshing", "hiking") }));
        // Three matches, winning match so good we check for "but ___ was."
        assertEquals(
            "\"fshing\" was not found, but \"fishing\" was. Other candidates include \"hiking\", \"camping\" and 1 other match.",
            NoMatchesException.describe("fshing", 1, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing"),
                new NoMatchesException.Match("fshing", "hiking"),
                new NoMatchesException.Match("fshing", "camping") }));

        // Base case, two other possible matches.
        assertEquals(
            "\"fshing\" was not found, but 2 other possible matches were found.",
            NoMatchesException.describe("fshing", 2));
        // One possible match, plus two other matches.
        assertEquals(
            "\"fshing\" was requested, but the only known values are \"fishing\" and 2 other matches.",
            NoMatchesException.describe("fshing", 2, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing") }));
        // Two matches, winning match so good we check for "but ___ was."
        assertEquals(
            "\"fshing\" was not found, but \"fishing\" was. Other candidates include \"hiking\" and 2 other matches.",
            NoMatchesException.describe("fshing", 2, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing"),
                new NoMatchesException.Match("fshing", "hiking") }));
        // Three matches, winning match so good we check for "but ___ was."
        assertEquals(
            "\"fshing\" was not found, but \"fishing\" was. Other candidates include \"hiking\", \"camping\" and 2 other matches.",
            NoMatchesException.describe("fshing", 2, new NoMatchesException.Match[] {
                new NoMatchesException.Match("fshing", "fishing"),
                new NoMatchesException.Match("fshing", "hiking"),
                new NoMatchesException.Match("fshing", "camping") }));
    }
}

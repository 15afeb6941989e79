/*
 * Checks Lines' two static helpers. draw picks the next line of a pool for a key, and is expected
 * to remember the last line said across all keys. durFor turns a line into a display time in
 * milliseconds. Nothing resets Lines between tests, so state left by one test is still there in
 * the next.
 */
package com.pelrolix.lcpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The rules that all talk rests on. Each test uses keys of its own, since Lines keeps one cursor a key. */
public class LinesTest {

    @Test
    public void draw_walksThePoolInOrder_thenReshufflesIt_neverRepeatingTheLastLine() {
        String[] pool = {"d1", "d2", "d3", "d4"};
        // The first pass over a fresh key hands the pool out in its given order.
        for (int i = 1; i <= 4; i++) assertEquals("d" + i, Lines.draw("walk", pool));
        String before = "d4";
        for (int round = 0; round < 50; round++) {
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                String line = Lines.draw("walk", pool);
                // This holds across reshuffles too, so a new round never opens with the line just
                // said.
                assertNotEquals(before, line);
                before = line;
                seen.add(line);
            }
            assertEquals(new HashSet<>(Arrays.asList("d1", "d2", "d3", "d4")), new HashSet<>(seen));
        }
    }

    @Test
    public void draw_skipsTheLastLine_evenWhenItCameFromAnotherKey() {
        assertEquals("shared", Lines.draw("keyA", new String[] {"shared", "a"}));
        // keyB's pool starts with "shared", which keyA has just returned, so draw moves on to "b".
        assertEquals("b", Lines.draw("keyB", new String[] {"shared", "b"}));
    }

    @Test
    public void draw_oneEntryPoolAlwaysGivesIt_andEmptyOrNullGivesNothing() {
        String[] one = {"only"};
        assertEquals("only", Lines.draw("one", one));
        assertEquals("only", Lines.draw("one", one));
        // Empty and null pools both give the empty string.
        assertEquals("", Lines.draw("empty", new String[0]));
        assertEquals("", Lines.draw("null", null));
    }

    @Test
    public void durFor_growsWithLength_between1600And7000() {
        // The points checked are 1 char giving 1600, 4 chars 2000, 10 chars 2600, and 60 chars
        // capped at 7000.
        assertEquals(1600, Lines.durFor("嗯"));
        assertEquals(2000, Lines.durFor("嗯。我在"));
        assertEquals(2600, Lines.durFor("0123456789"));
        // A 60-char string of one character, made by replacing the null chars of a new char array.
        assertEquals(7000, Lines.durFor(new String(new char[60]).replace('\0', '字')));
    }
}

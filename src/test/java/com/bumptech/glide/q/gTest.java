/*
 * Checks that a long built by g.a from three values gives each one back: the first through g.c,
 * the second through g.f and the third through g.e, including a first value above the int range.
 */
package com.bumptech.glide.q;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class gTest {

    @Test
    public void keysUnpackToTheirParts() {
        long video = g.a(4000000000L, (byte) 1, (byte) 15);
        assertEquals(4000000000L, g.c(video));
        assertEquals(1, g.f(video));
        assertEquals(15, g.e(video));

        long file = g.a(7L, (byte) 7, 123456L);
        assertEquals(7L, g.c(file));
        assertEquals(7, g.f(file));
        assertEquals(123456, g.e(file));
    }
}

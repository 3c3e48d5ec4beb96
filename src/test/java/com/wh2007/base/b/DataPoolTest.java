/*
 * Tests the shared DataPool's reserve, acquire, release and remove for each tag. A released buffer
 * comes back on the next acquire, and only buffers of the reserved size are kept, up to the
 * reserved count. A tag that was never reserved keeps nothing.
 */
package com.wh2007.base.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DataPoolTest {
    /**
     * The instance is shared by the whole process, so each test uses a tag of its own and removes
     * it at the end.
     */
    private final DataPool pool = DataPool.getInstance();

    @Test
    public void releasedBufferIsHandedOutAgain() {
        pool.reserve("test_reuse", 2, 16, true);
        byte[] first = pool.acquire("test_reuse", 16);
        pool.release("test_reuse", first);
        assertSame(first, pool.acquire("test_reuse", 16));
        pool.remove("test_reuse");
    }

    @Test
    public void keepsOnlyBuffersOfItsSizeUpToMaxCount() {
        pool.reserve("test_cap", 1, 16, false);
        byte[] a = new byte[16];
        // An 8-byte buffer does not match the reserved size of 16, so it is not kept.
        pool.release("test_cap", new byte[8]);
        pool.release("test_cap", a);
        // The tag was reserved with a count of 1 and already holds a, so this second 16-byte
        // buffer is dropped.
        pool.release("test_cap", new byte[16]);
        assertSame(a, pool.acquire("test_cap", 16));
        // a has been handed out and nothing else was kept, so this acquire returns a new array.
        assertNotSame(a, pool.acquire("test_cap", 16));
        // another size is served fresh, without reuse the pool keeps its size
        assertEquals(32, pool.acquire("test_cap", 32).length);
        pool.release("test_cap", a);
        assertSame(a, pool.acquire("test_cap", 16));
        pool.remove("test_cap");
    }

    @Test
    public void unreservedTagAllocatesAndKeepsNothing() {
        byte[] a = pool.acquire("test_none", 4);
        pool.release("test_none", a);
        // Without a reservation the release keeps nothing, so the next acquire allocates again.
        assertNotSame(a, pool.acquire("test_none", 4));
    }
}

/*
 * Two tests of OrderedCache: keys stay in insertion order, a re-put key moves to the back and
 * returns its old value, and values() is a snapshot taken at the call while keys() follows later
 * puts.
 */
package com.a.a.a.c;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import org.junit.Test;

public class OrderedCacheTest {

    @Test
    public void keepsInsertionOrderAndMovesARePutKeyToTheBack() {
        OrderedCache cache = new OrderedCache();
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // Re-putting "a" returns its old value 1 and moves it behind "c", so once "b" is removed
        // the order is c, a.
        assertEquals(1, cache.put("a", 4));
        cache.remove("b");
        assertEquals(Arrays.asList(3, 4), cache.valueList());
        assertEquals(Arrays.asList("c", "a"), Collections.list(cache.keys()));
        assertEquals(2, cache.size());
    }

    @Test
    public void valuesAreASnapshotWhileKeysAreLive() {
        OrderedCache cache = new OrderedCache();
        cache.put("a", 1);
        Enumeration values = cache.values();
        Enumeration keys = cache.keys();
        cache.put("b", 2);
        assertEquals(Arrays.asList(1), Collections.list(values));
        assertEquals(Arrays.asList("a", "b"), Collections.list(keys));
        cache.clear();
        assertEquals(true, cache.isEmpty());
        assertEquals(0, cache.valueList().size());
    }
}

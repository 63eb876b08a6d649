package com.a.a.a.c;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utilities to manage Collections.
 */
public class CollectionUtils {

    /**
     * Create a shallow copy of a Hashtable.
     *
     * @param table Hashtable to be copied.
     * @return copy of table, or null if table is null.
     */
    public static Hashtable copyHashtable(Hashtable table) {
        // A null table yields null rather than an empty table, so callers must check the result.
        if (table == null) {
            return null;
        }
        Hashtable result = new Hashtable();
        // Keys and values are shared with the source, not copied; only the table structure is new.
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            Object o = keys.nextElement();
            result.put(o, table.get(o));
        }
        return result;
    }

    /**
     * Create a shallow copy of a Vector, leaving out null elements.
     *
     * @param vec Vector to be copied.
     * @return copy of vec without null elements, or null if vec is null.
     */
    public static Vector copyVector(Vector vec) {
        if (vec == null) {
            return null;
        }
        Vector result = new Vector();
        // Null elements are dropped, so the copy can be shorter and its indices need not match
        // those of vec.
        for (int i = 0; i < vec.size(); i++) {
            Object o = vec.elementAt(i);
            if (o != null) {
                result.addElement(o);
            }
        }
        return result;
    }
}

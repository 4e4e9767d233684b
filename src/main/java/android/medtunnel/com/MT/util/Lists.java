/*
 * Small static helpers for making ArrayLists and for copying a SparseArray entry by entry.
 */
package android.medtunnel.com.MT.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List helpers.
 */
public class Lists {

    /**
     * Creates a regular java.util.ArrayList
    */
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    /**
    * Like {@link #newArrayList} but also does some pre-sizing.
    */
    public static <E> ArrayList<E> newArrayList(E... elements) {
        // Leaves about 10 percent plus 5 spare slots: 10 elements give 1100 / 100 + 5 = 16.
        int capacity = (elements.length * 110) / 100 + 5;
        ArrayList<E> list = new ArrayList<E>(capacity);
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * Clone a SparseArray.
     */
    public static <E> SparseArray<E> cloneSparseArray(SparseArray<E> sa) {
        // The copy holds the same keys and value references, read by index from 0 to size - 1.
        SparseArray<E> clone = new SparseArray<E>();
        for (int i = 0; i < sa.size(); i++) {
            clone.put(sa.keyAt(i), sa.valueAt(i));
        }
        return clone;
    }
}

package com.zebra.bluetoothconnector;

import java.util.ArrayList;

/**
 * An ArrayList kept in ascending Comparable order by inserting through insertSorted. It stays a
 * plain ArrayList otherwise, so a list of Parcelables can go into a Bundle as a parcelable list.
 */
public class SortedArrayList<T> extends ArrayList<T> {

    /**
     * Inserts the value after every element that compares less than or equal to it, so equal
     * elements keep their insertion order. The elements must implement Comparable.
     */
    @SuppressWarnings("unchecked")
    public void insertSorted(T value) {
        int position = size();
        while (position > 0 && ((Comparable<Object>) get(position - 1)).compareTo(value) > 0) {
            position--;
        }
        add(position, value);
    }
}

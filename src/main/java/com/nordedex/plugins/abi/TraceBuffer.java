/*
 * Accumulates text and a list of int values side by side; getText and toIntArray each return a new
 * String or array holding everything appended so far.
 */
package com.nordedex.plugins.abi;

import java.util.ArrayList;
import java.util.List;

class TraceBuffer {
    private StringBuilder buffer = new StringBuilder();
    private List<Integer> values = new ArrayList<Integer>();

    public void append(String s) {
        buffer.append(s);
    }

    public void addValue(int value) {
        values.add(value);
    }

    String getText() {
        return buffer.toString();
    }

    int[] toIntArray() {
        int[] result = new int[values.size()];
        for(int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}

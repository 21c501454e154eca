/*
 * Collects text and integer values independently; getSequence joins all appended strings, and
 * toIntArray copies the values into a new array in the order they were added.
 */
package com.nordedex.plugins.abi;

import java.util.ArrayList;
import java.util.List;

class SequenceBuilder {

    private StringBuilder sequence;
    private List<Integer> values;

    public SequenceBuilder() {
        sequence = new StringBuilder();
        values = new ArrayList<Integer>();
    }

    public void append(String s) {
        sequence.append(s);
    }

    public void addValue(int value) {
        values.add(value);
    }

    String getSequence() {
        return sequence.toString();
    }

    int[] toIntArray() {
        int[] toReturn = new int[values.size()];
        for(int i=0;i<values.size();i++) {
            toReturn[i] = values.get(i);
        }
        return toReturn;
    }
}

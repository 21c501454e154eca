/*
 * Immutable label paired with a number. fromLabels gives every label in a list the same number
 * while keeping list order, e.g. [a, b] with 3 gives (a,3) and (b,3).
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;
import java.util.stream.Collectors;

public class NumberedLabel {
    public final String label;
    public final int number;

    public NumberedLabel(String label, int number) {
        this.label = label;
        this.number = number;
    }

    public static List<NumberedLabel> fromLabels(List<String> labels, int number) {
        return labels.stream().map(l -> new NumberedLabel(l, number)).collect(Collectors.toList());
    }
}

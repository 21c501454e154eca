/*
 * Draws the marker row for one side: a '|' on the first and last base of that side's span and
 * spaces elsewhere, or a blank row of totalSpan() * 2 - 1 spaces when that side shows no bases.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.ligationpoint;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class LigationSiteLabeler {
    private final LigationSpec spec;

    LigationSiteLabeler(LigationSpec spec) {
        this.spec = spec;
    }

    String describe(boolean left) {
        if ((left && spec.leftLength == 0) || !left && spec.rightLength == 0) {
            return Padding.spaces(spec.totalSpan() * 2 - 1);
        }
        // Each position becomes a run of that many spaces, and the runs are joined by '|', so a
        // bar falls between consecutive runs. leftSpan 3 with rightLength 2 gives "|   |    ".
        return StringUtilities.join("|", toLabels(left ? leftPositions() : rightPositions()));
    }

    private int[] leftPositions() {
        // A span of one base gets a single bar, since 2 * 1 - 3 would be negative. Otherwise the
        // middle run, 2 * span - 3, is the same gap LigationEnd uses, so the bars line up with the
        // numbers' centres.
        if (spec.leftSpan() == 1) {
            return new int[]{0, spec.rightLength * 2};
        }
        return new int[]{0, spec.leftSpan() * 2 - 3, spec.rightLength * 2};
    }

    private int[] rightPositions() {
        if (spec.rightSpan() == 1) {
            return new int[]{spec.leftLength * 2, 0};
        }
        return new int[]{spec.leftLength * 2, spec.rightSpan() * 2 - 3, 0};
    }

    private List<String> toLabels(int[] positions) {
        List<String> labels = new ArrayList<String>();
        for (int position : positions) {
            labels.add(Padding.spaces(position));
        }
        return labels;
    }
}

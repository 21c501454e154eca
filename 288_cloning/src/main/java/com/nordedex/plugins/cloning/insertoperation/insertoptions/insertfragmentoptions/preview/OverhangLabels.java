/*
 * Formats the label row for one side of the preview by joining formatted offsets with "|". A side
 * whose length is zero instead gets a single formatted value of totalSpan × 2 − 1.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.preview;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class OverhangLabels {
    private final OverhangInfo overhangInfo;

    OverhangLabels(OverhangInfo overhangInfo) {
        this.overhangInfo = overhangInfo;
    }

    String formatSide(boolean left) {
        if(left && overhangInfo.leftLength == 0 || !left && overhangInfo.rightLength == 0) {
            return PositionFormatter.format(overhangInfo.totalSpan() * 2 - 1);
        }
        else {
            return StringUtilities.join("|", toLabels(left ? leftPositions() : rightPositions()));
        }
    }

    private int[] leftPositions() {
        if(overhangInfo.leftSpan() == 1) {
            // A span of 1 has no middle mark. A longer span adds one at span × 2 − 3; for example,
            // leftSpan 4 gives {0, 5, rightLength × 2}.
            return new int[]{0, overhangInfo.rightLength * 2};
        }
        else {
            return new int[]{0, overhangInfo.leftSpan() * 2 - 3, overhangInfo.rightLength * 2};
        }
    }

    private int[] rightPositions() {
        if(overhangInfo.rightSpan() == 1) {
            // Mirror of leftPositions, with the far side's length first and 0 last.
            return new int[]{overhangInfo.leftLength * 2, 0};
        }
        else {
            return new int[]{overhangInfo.leftLength * 2, overhangInfo.rightSpan() * 2 - 3, 0};
        }
    }

    private List<String> toLabels(int[] positions) {
        List<String> result = new ArrayList<String>();
        for (int pos : positions) {
            result.add(PositionFormatter.format(pos));
        }
        return result;
    }

}

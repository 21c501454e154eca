/*
 * Draws the cut-marker row for one side: runs of blanks joined by bars, sized from the
 * FragmentGeometry so that the row is 2 × total length - 1 characters wide, the same width as the
 * blank row returned for an empty side.
 */
package unnamed;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class EndLabeler {
    private final FragmentGeometry geometry;

    EndLabeler(FragmentGeometry geometry) {
        this.geometry = geometry;
    }

    String describeCuts(boolean top) {
        if ((top && this.geometry.leftLength == 0) || (!top && this.geometry.rightLength == 0)) {
            return TextLayout.blank((this.geometry.getTotalLength() * 2) - 1);
        }
        return StringUtilities.join("|", formatPositions(top ? forwardPositions() : reversePositions()));
    }

    private int[] forwardPositions() {
        if (this.geometry.getLeftEnd() == 1) {
            return new int[]{0, this.geometry.rightLength * 2};
        }
        // Bars sit at the row's start and after leftEnd*2 - 3 blanks. For example, left 3, inner 4
        // and right 3 give 1 + 11 + 1 + 6 = 19 characters, which is 2 × 10 - 1.
        return new int[]{0, (this.geometry.getLeftEnd() * 2) - 3, this.geometry.rightLength * 2};
    }

    private int[] reversePositions() {
        if (this.geometry.getRightEnd() == 1) {
            return new int[]{this.geometry.leftLength * 2, 0};
        }
        return new int[]{this.geometry.leftLength * 2, (this.geometry.getRightEnd() * 2) - 3, 0};
    }

    private List<String> formatPositions(int[] cutPositions) {
        List<String> worker = new ArrayList<>();
        for (int position : cutPositions) {
            worker.add(TextLayout.blank(position));
        }
        return worker;
    }
}

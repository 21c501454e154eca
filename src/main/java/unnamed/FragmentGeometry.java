/*
 * Holds the lengths of the left flank, the cut site and the right flank in the preview, plus a
 * flip flag. Each end length adds the cut site to one flank, for example 3 + 4 = 7.
 */
package unnamed;

class FragmentGeometry {
    final int leftLength;
    final int innerLength;
    final int rightLength;
    final boolean flipped;

    FragmentGeometry(int leftLength, int innerLength, int rightLength, boolean flipped) {
        this.leftLength = leftLength;
        this.innerLength = innerLength;
        this.rightLength = rightLength;
        this.flipped = flipped;
    }

    int getLeftEnd() {
        return leftLength + innerLength;
    }

    int getRightEnd() {
        return innerLength + rightLength;
    }

    int getTotalLength() {
        return leftLength + innerLength + rightLength;
    }
}

/*
 * An arrow renderer that is always flipped, with a fixed 6-pixel band, and that reports itself as
 * not visible.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

class SmallArrowRenderer extends ArrowRenderer {
    SmallArrowRenderer() {
        super(true);
    }
    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getLayoutOffset(boolean isBiogeneric, int fontSize, double sizing, int numberOfTracks, SequenceAnnotationInterval interval) {
        return 6;
    }
}

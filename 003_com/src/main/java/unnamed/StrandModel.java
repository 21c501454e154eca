/*
 * Arrow glyph constructed with the flag true, drawn unfilled, and reporting a fixed length of 6
 * whatever the strand, scale, row or interval.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

class StrandModel extends ArrowGlyph {

    StrandModel() {
        super(true);
    }

    @Override
    public boolean isFilled() {
        return false;
    }

    @Override
    public int getLength(boolean isStrandForward, int strandCount, double canvasScale, int row, SequenceAnnotationInterval interval){
        return 6;
    }
}

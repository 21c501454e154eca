package com.nordedex.plugins.sequenceviewer;

/**
 * Scrolling state of the viewer, such as the outline drawn around rows while dragging.
 */
public class SequenceViewerScrollHelper {
    private Outline outline;

    /**
     * An outline around residues startRow to endRow of a sequence.
     */
    public static class Outline {
        private final int sequenceIndex;
        private final int startRow;
        private final int endRow;

        public Outline(int sequenceIndex, int startRow, int endRow) {
            this.sequenceIndex = sequenceIndex;
            this.startRow = startRow;
            this.endRow = endRow;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        public int getStartRow() {
            return startRow;
        }

        public int getEndRow() {
            return endRow;
        }

        /** @return whether the outline covers at least one residue of a real sequence */
        public boolean isValid() {
            return sequenceIndex >= -1 && startRow <= endRow;
        }
    }

    public void setOutline(Outline outline) {
        this.outline = outline;
    }

    /**
     * @param includeInvalid whether to return an outline that is no longer valid
     * @return the outline to draw, or null
     */
    public Outline getOutline(boolean includeInvalid) {
        return outline != null && (includeInvalid || outline.isValid()) ? outline : null;
    }
}

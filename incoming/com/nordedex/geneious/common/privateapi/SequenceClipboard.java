package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.datatransfer.DataFlavor;

/**
 * A region of a stored sequence on the clipboard, remembered by the document's URN and the revision it had
 * when it was copied, so that it can be pasted as a link to its source.
 */
public final class SequenceClipboard {
    private SequenceClipboard() {
    }

    /** The flavor of {@link Contents} on the clipboard. */
    public static final DataFlavor FLAVOR = new DataFlavor(Contents.class, "Sequence region with its source");

    /**
     * The copied region: which document, which part of it and which revision of it.
     */
    public static final class Contents {
        private final URN urn;
        private final SequenceSelection selection;
        private int revisionNumber;

        public Contents(URN urn, SequenceSelection selection, int revisionNumber) {
            this.urn = urn;
            this.selection = selection;
            this.revisionNumber = revisionNumber;
        }

        public URN getUrn() {
            return urn;
        }

        public SequenceSelection getSelection() {
            return selection;
        }

        public int getRevisionNumber() {
            return revisionNumber;
        }

        /**
         * Records the document's current revision, so that the same copy can be pasted again after the
         * paste itself changed the document.
         */
        public void setRevisionNumber(int revisionNumber) {
            this.revisionNumber = revisionNumber;
        }
    }
}

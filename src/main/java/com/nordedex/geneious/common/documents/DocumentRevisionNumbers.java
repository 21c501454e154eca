package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * The revision numbers of some documents at one moment, e.g. when a viewer showed them.
 */
public class DocumentRevisionNumbers {
    private final int[] revisionNumbers;

    public DocumentRevisionNumbers(AnnotatedPluginDocument[] documents) {
        revisionNumbers = new int[documents.length];
        for (int i = 0; i < documents.length; i++) {
            revisionNumbers[i] = documents[i].getRevisionNumber();
        }
    }

    /**
     * @return the revision number the document at this index had when this was made
     */
    public int getRevisionNumber(int index) {
        return revisionNumbers[index];
    }
}

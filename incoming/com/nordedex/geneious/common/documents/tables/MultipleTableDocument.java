package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

/**
 * A document made of several tables about a list of sequences, which viewers of sequence lists can show
 * through {@link #getSequenceList()}.
 */
public interface MultipleTableDocument extends PluginDocument {
    /**
     * @return the sequences the tables are about
     */
    SequenceListDocument getSequenceList();
}

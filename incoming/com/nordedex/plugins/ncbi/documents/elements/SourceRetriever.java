package com.nordedex.plugins.ncbi.documents.elements;

import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Turns each sequence record of fetched GenBank XML ({prefix}Set/{prefix}Seq, prefix "GB" or "INSD") into a
 * document and gives it to a retriever.
 */
public class SourceRetriever implements RetrievalStep {
    private final String prefix;
    private final DocumentRetriever retriever;

    public SourceRetriever(String prefix, DocumentRetriever retriever) {
        this.prefix = prefix;
        this.retriever = retriever;
    }

    @Override
    public List<String> getElementPaths() {
        return Collections.singletonList(prefix + "Set/" + prefix + "Seq");
    }

    @Override
    public void handleElement(Element record) {
        DocumentImporter.importInto(record, new GenBankSequenceBuilder(prefix, retriever));
    }
}

package com.nordedex.plugins.ncbi.documents.parsing;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.parsing.XmlResultHandler;
import com.nordedex.plugins.ncbi.documents.elements.DocumentImporter;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Reads GenBank XML ({prefix}Set/{prefix}Seq records, prefix "GB" or "INSD") as it streams in and adds a document
 * for each record to a callback.
 */
public class GenBankXmlHandler extends XmlResultHandler {
    private final String prefix;
    private final RetrieveCallback callback;
    private final List<String> extraNamespacePrefixes;

    /**
     * @param extraNamespacePrefixes further element name prefixes the records use
     */
    public GenBankXmlHandler(String prefix, RetrieveCallback callback, List<String> extraNamespacePrefixes) {
        this(prefix, callback, extraNamespacePrefixes, new RecordDispatcher());
    }

    private GenBankXmlHandler(String prefix, RetrieveCallback callback, List<String> extraNamespacePrefixes, RecordDispatcher dispatcher) {
        super(Collections.singletonList(prefix + "Set/" + prefix + "Seq"), dispatcher);
        dispatcher.handler = this;
        this.prefix = prefix;
        this.callback = callback;
        this.extraNamespacePrefixes = new ArrayList<String>(extraNamespacePrefixes);
    }

    /** Passes each record element to the handler, which cannot be given to its own super constructor. */
    private static class RecordDispatcher implements ElementHandler {
        private GenBankXmlHandler handler;

        @Override
        public void handleElement(Element record) {
            handler.handleRecord(record);
        }
    }

    protected String getPrefix() {
        return prefix;
    }

    protected RetrieveCallback getCallback() {
        return callback;
    }

    /** Builds the document of one record and adds it to the callback. */
    protected void handleRecord(Element record) {
        DocumentImporter.importInto(record, new GenBankSequenceBuilder(prefix, callback, extraNamespacePrefixes));
    }
}

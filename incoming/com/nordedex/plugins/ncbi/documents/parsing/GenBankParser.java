package com.nordedex.plugins.ncbi.documents.parsing;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.elements.DocumentImporter;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Reads GenBank XML records into GenBank documents; subclasses may change or replace each document in
 * {@link #processDocument()} before it is added to the callback.
 */
public class GenBankParser extends GenBankXmlHandler {
    private final List<PluginDocument> built = new ArrayList<PluginDocument>();
    private GenBankSequenceDocument current;

    /**
     * @param prefix   the element prefix of the records, "GB" or "INSD"
     * @param callback receives the documents
     */
    public GenBankParser(String prefix, RetrieveCallback callback) {
        super(prefix, callback, Collections.<String>emptyList());
    }

    @Override
    protected void handleRecord(Element record) {
        built.clear();
        RetrieveCallback collector = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                built.add(document);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                getCallback().add(document, properties);
            }
        };
        DocumentImporter.importInto(record, new GenBankSequenceBuilder(getPrefix(), collector));
        for (PluginDocument document : built) {
            if (!(document instanceof GenBankSequenceDocument)) {
                getCallback().add(document, null);
                continue;
            }
            current = (GenBankSequenceDocument) document;
            GenBankSequenceDocument result = processDocument();
            if (result != null) {
                getCallback().add(result, null);
            }
        }
    }

    /**
     * @return the document of the record just read, to be added; null to add nothing
     */
    protected GenBankSequenceDocument processDocument() {
        return current;
    }
}

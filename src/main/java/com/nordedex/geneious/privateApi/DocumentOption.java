package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.virion.jam.util.SimpleListener;

/**
 * A drop-down choice among some fixed values and one value for each document of a type in the user's databases
 * (kept up to date as documents are added or removed).
 *
 * @param <T> the type of the documents offered
 * @param <V> the values of the choice
 */
public class DocumentOption<T extends PluginDocument, V extends Options.OptionValue> extends Options.ComboBoxOption<V> {
    private final List<V> fixedValues;
    private final Function<AnnotatedPluginDocument, V> valueForDocument;
    private final DocumentSearchCache<T> searchCache;
    /** Held here because the cache keeps its listeners weakly. */
    private final SimpleListener documentsListener = this::updateValues;

    /**
     * @param fixedValues      the values offered besides the documents; the first is the default
     * @param valueForDocument the value standing for a document
     */
    public DocumentOption(String name, String label, DocumentType<T> documentType, List<V> fixedValues, Function<AnnotatedPluginDocument, V> valueForDocument) {
        super(name, label, fixedValues, fixedValues.get(0));
        this.fixedValues = new ArrayList<V>(fixedValues);
        this.valueForDocument = valueForDocument;
        this.searchCache = DocumentSearchCache.getDocumentSearchCacheFor(documentType);
        searchCache.addDocumentsUpdatedListener(documentsListener);
        updateValues();
    }

    private void updateValues() {
        List<V> values = new ArrayList<V>(fixedValues);
        for (AnnotatedPluginDocument document : searchCache.getDocuments()) {
            values.add(valueForDocument.apply(document));
        }
        setPossibleValues(values);
    }
}

/*
 * Routes each parsed read to the ContigImporter for its reference name and finishes every importer
 * at the end. startReferences must run before any read arrives, because it creates the importers.
 * It makes one importer per contig name, each paired with the imported reference sequence of that
 * name. A read whose name has no importer finds nothing in the lookup and the call fails.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;

class ReferenceSink extends AlignmentListener {
    /**
     * Keyed by reference name; the null key holds the importer for reads without a named
     * reference.
     */
    Map<String, ContigImporter> handlersByName = new HashMap<String, ContigImporter>();
    private Map<String, SequenceDocument> sequencesByName = new HashMap<String, SequenceDocument>();
    private DocumentFileImporter.ImportCallback callback;
    private ImportProgress options;
    /**
     * Length given to the null-keyed importer, which has no reference sequence.
     */
    private int defaultLength;

    ReferenceSink(List<SequenceDocument> importedReferences, DocumentFileImporter.ImportCallback callback,
                  ImportProgress options, int defaultLength) {
        this.callback = callback;
        this.options = options;
        this.defaultLength = defaultLength;
        for (SequenceDocument seq : importedReferences) {
            // A null entry in the list is stored under the null key.
            sequencesByName.put(seq == null ? null : seq.getName(), seq);
        }
    }

    @Override
    void addSequence(String reference, AlignedRead read) throws DocumentImportException {
        handlersByName.get(reference).addRead(read);
    }

    @Override
    void addAlignment(String refName, ReadGroupInfo original, boolean first, AlignedRead read) throws DocumentImportException {
        handlersByName.get(refName).addAlignment(original, first, read);
    }

    @Override
    void finish(CompositeProgressListener progress) throws DocumentImportException.Canceled {
        // Begins one progress subtask for each importer before that importer finishes.
        for (ContigImporter importer : handlersByName.values()) {
            progress.beginSubtask();
            importer.finish(progress);
        }
    }

    @Override
    void startReferences(Map<String, ContigWithReferenceSequenceBuilder> contigsUsed, boolean anyIndirect)
            throws DocumentImportException {
        // Importers already present are kept, so a second call only adds new contig names; a name
        // with no imported sequence gets a null reference.
        for (String key : contigsUsed.keySet()) {
            if (!handlersByName.containsKey(key)) {
                ContigImporter importer = new ContigImporter(callback,
                        sequencesByName.get(key), options, contigsUsed.get(key));
                handlersByName.put(key, importer);
            }
        }
        // Replaces any null-keyed importer with a new one built from defaultLength and no contig
        // builder.
        if (anyIndirect) {
            handlersByName.put(null, new ContigImporter(callback, defaultLength, options, null));
        }
    }
}

/*
 * Receives documents from an import and passes each one to the shared ImportContext through
 * addSequences, along with the two replace flags fixed at construction. It then records the names
 * of the sequences it saw in a NameCollector built from the context's missing names. A plain
 * sequence adds its own name, and a sequence list adds the name of each nucleotide sequence and
 * then each amino-acid sequence it holds. Import failures while unpacking a list are rethrown
 * unchecked, because the overridden callback method cannot throw the checked exception.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.Collection;

public class SequencesCallback extends DocumentFileImporter.ImportCallback {

    /**
     * Created on the first document rather than at construction, so it is seeded with the missing
     * names as the context reports them at that moment.
     */
    private NameCollector nameCollector = null;
    private final ImportContext context;
    private final boolean replaceExisting;
    private final boolean replaceInvalid;

    SequencesCallback(ImportContext context, boolean replaceExisting, boolean replaceInvalid) {
        this.context = context;

        this.replaceExisting = replaceExisting;
        this.replaceInvalid = replaceInvalid;
    }

    @Override
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        // Wraps the raw document and sends it through the annotated overload so that both entry
        // points share the same bookkeeping; the returned document is always null.
        addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
        return null;
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        try {
            if(nameCollector == null) {
                nameCollector = new NameCollector(context.getMissingNames());
            }
            // The context receives every document before any names are collected, whatever the
            // document's type.
            context.addSequences(document, replaceExisting, replaceInvalid);
            if (DocumentType.isSequence(document)) {
                nameCollector.addName(document.getName());
            } else if (DocumentType.isSequenceList(document)) {
                SequenceListDocument sequenceList = (SequenceListDocument)document.getDocumentOrThrow(DocumentImportException.class);

                // Both the nucleotide list and the amino-acid list feed the same collector,
                // nucleotides first.
                for (SequenceDocument sequenceDocument : CollectionUtilities.concatenate(new Collection[]{
                        sequenceList.getNucleotideSequences(), sequenceList.getAminoAcidSequences()})) {
                    nameCollector.addName(sequenceDocument.getName());
                }
            }
        } catch (DocumentImportException e) {
            // addDocument cannot declare the checked DocumentImportException, so the exception
            // escapes wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
        return null;
    }
}

package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sequences needed by annotations being imported: the names asked for, the sequence documents
 * found for them so far, and the documents that were renamed to match a name.
 */
public class ImportContext {
    private final List<String> neededNames;
    private final Map<String, AnnotatedPluginDocument> found = new LinkedHashMap<String, AnnotatedPluginDocument>();
    private final Map<String, String> renames = new LinkedHashMap<String, String>();

    public ImportContext(Collection<String> neededNames) {
        this.neededNames = new ArrayList<String>(neededNames);
    }

    /**
     * @return the needed names that have no sequence yet, in the order they were asked for
     */
    public synchronized List<String> getMissingNames() {
        List<String> missing = new ArrayList<String>();
        for (String name : neededNames) {
            if (!found.containsKey(name)) {
                missing.add(name);
            }
        }
        return missing;
    }

    /**
     * @return the document holding the named sequence, or null if none has been found
     */
    public synchronized AnnotatedPluginDocument getSequence(String name) {
        return found.get(name);
    }

    /**
     * @return original document names mapped to the needed names they were renamed to
     */
    public synchronized Map<String, String> getRenames() {
        return new LinkedHashMap<String, String>(renames);
    }

    /**
     * Records that a document was renamed so that its name matches a needed name, and stores it
     * under that name.
     */
    public synchronized void recordRename(String originalName, AnnotatedPluginDocument renamedDocument) {
        renames.put(originalName, renamedDocument.getName());
        found.put(renamedDocument.getName(), renamedDocument);
    }

    /**
     * Stores a sequence, or each sequence of a sequence list, under its name if that name is
     * needed. Other documents are ignored.
     *
     * @param replaceExisting     whether a sequence replaces one already found with the same name
     * @param acceptUnmatchedName whether a single sequence whose name matches nothing is used for
     *                            the only missing name
     */
    public synchronized void addSequences(AnnotatedPluginDocument document, boolean replaceExisting, boolean acceptUnmatchedName) throws DocumentImportException {
        if (DocumentType.isSequence(document)) {
            String name = document.getName();
            if (!neededNames.contains(name) && acceptUnmatchedName) {
                List<String> missing = getMissingNames();
                if (missing.size() == 1) {
                    String originalName = name;
                    document.setName(missing.get(0));
                    recordRename(originalName, document);
                    return;
                }
            }
            store(name, document, replaceExisting);
        } else if (DocumentType.isSequenceList(document)) {
            SequenceListDocument list = (SequenceListDocument) document.getDocumentOrThrow(DocumentImportException.class);
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            sequences.addAll(list.getNucleotideSequences());
            sequences.addAll(list.getAminoAcidSequences());
            for (SequenceDocument sequence : sequences) {
                if (neededNames.contains(sequence.getName()) && (replaceExisting || !found.containsKey(sequence.getName()))) {
                    found.put(sequence.getName(), DocumentUtilities.createAnnotatedPluginDocument(sequence));
                }
            }
        }
    }

    private void store(String name, AnnotatedPluginDocument document, boolean replaceExisting) {
        if (neededNames.contains(name) && (replaceExisting || !found.containsKey(name))) {
            found.put(name, document);
        }
    }

    /**
     * @return a callback that passes each imported document to {@link #addSequences}
     */
    public DocumentFileImporter.ImportCallback createImportCallback(final boolean replaceExisting, final boolean acceptUnmatchedName) {
        return new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    addSequences(document, replaceExisting, acceptUnmatchedName);
                } catch (DocumentImportException e) {
                    throw new RuntimeException(e);
                }
                return document;
            }
        };
    }
}

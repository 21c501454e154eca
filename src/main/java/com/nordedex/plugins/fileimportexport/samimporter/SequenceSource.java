/*
 * Builds one ReferencedSequenceList per call and passes it to the callback with reverse always
 * false, even when it ended up empty. importBlank makes an all-N sequence for each named section.
 * importFromFiles imports every reference file and keeps the imported documents that hold a wanted
 * name. An optional NameFilter is told the names met on the way.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.NameFilter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Makes the reference sequences of a SAM/BAM file and passes them to a callback: either read from
 * reference files, or blank (all N) sequences of the lengths in the file's header.
 */
class SequenceSource {
    private final ImportJob.SequenceCallback callback;

    /**
     * @param fileImport the scanned SAM/BAM file the references are for
     * @param callback   receives the references
     */
    SequenceSource(FileImport fileImport, ImportJob.SequenceCallback callback) {
        this.callback = callback;
    }

    /** Makes an all-N reference for each name, as long as its section. */
    void importBlank(List<String> names, Map<String, SectionInfo> sections, NameFilter nameFilter, ProgressListener progress) throws IOException, DocumentImportException {
        ReferencedSequenceList references = new ReferencedSequenceList();
        for (String name : names) {
            SectionInfo section = sections.get(name);
            // Names with no section are skipped and never reach the filter; a section length of
            // zero gives an empty sequence.
            if (section == null) {
                continue;
            }
            char[] residues = new char[section.length];
            Arrays.fill(residues, 'N');
            add(references, DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, new String(residues))));
            if (nameFilter != null) {
                nameFilter.accept(name);
            }
        }
        callback.accept(references, false);
    }

    /** Imports each reference file and passes on the sequences whose names are wanted. */
    void importFromFiles(List<String> names, List<File> referenceFiles, NameFilter nameFilter, ProgressListener progress) throws IOException, DocumentImportException {
        // Duplicate names collapse in the set.
        Set<String> wanted = new HashSet<String>(names);
        ReferencedSequenceList references = new ReferencedSequenceList();
        // Progress is split into one subtask per reference file.
        CompositeProgressListener composite = new CompositeProgressListener(progress, referenceFiles.size());
        for (File file : referenceFiles) {
            composite.beginSubtask("Importing references from " + file.getName());
            for (AnnotatedPluginDocument document : PluginUtilities.importDocuments(file, composite)) {
                PluginDocument pluginDocument = document.getDocumentOrNull();
                boolean used = false;
                if (pluginDocument instanceof SequenceDocument) {
                    used = accept(((SequenceDocument) pluginDocument).getName(), wanted, nameFilter);
                } else if (pluginDocument instanceof SequenceListDocument) {
                    for (SequenceDocument sequence : ((SequenceListDocument) pluginDocument).getNucleotideSequences()) {
                        // The non-short-circuit |= lets every sequence in the list reach the name
                        // filter, even after a wanted one was found.
                        used |= accept(sequence.getName(), wanted, nameFilter);
                    }
                }
                // A document is added whole when any sequence in it is wanted, so unwanted entries
                // of that list come along too; documents of other kinds are dropped.
                if (used) {
                    add(references, document);
                }
            }
        }
        callback.accept(references, false);
    }

    /**
     * The filter sees every name, wanted or not, before the wanted check.
     */
    private static boolean accept(String name, Set<String> wanted, NameFilter nameFilter) {
        if (nameFilter != null) {
            nameFilter.accept(name);
        }
        return wanted.contains(name);
    }

    /**
     * Rethrows the list's DocumentOperationException as a DocumentImportException with the same
     * message and cause.
     */
    private static void add(ReferencedSequenceList references, AnnotatedPluginDocument document) throws DocumentImportException {
        try {
            references.addDocument(document);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}

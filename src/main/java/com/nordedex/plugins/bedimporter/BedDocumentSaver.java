/*
 * Groups annotations by sequence name in first-seen order and registers each name with the base
 * class through addSequenceName when it first appears. It later attaches each group to a copy of
 * the matching sequence. readFile fills it through addAnnotation; saveDocuments then looks up each
 * name with getSequence and passes every annotated copy to the import callback.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.DocumentSaver;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the BED annotations per sequence name and saves each found sequence as a copy carrying its
 * own annotations plus the BED ones.
 */
class BedDocumentSaver extends DocumentSaver {
    /**
     * LinkedHashMap keeps names in the order they first appeared, which is also the order in which
     * copies are saved.
     */
    private final Map<String, List<SequenceAnnotation>> annotationsBySequence = new LinkedHashMap<String, List<SequenceAnnotation>>();

    void addAnnotation(String sequenceName, SequenceAnnotation annotation) {
        List<SequenceAnnotation> annotations = annotationsBySequence.get(sequenceName);
        if (annotations == null) {
            annotations = new ArrayList<SequenceAnnotation>();
            annotationsBySequence.put(sequenceName, annotations);
            // Called once per distinct name, not once per annotation.
            addSequenceName(sequenceName);
        }
        annotations.add(annotation);
    }

    @Override
    public void saveDocuments(DocumentFileImporter.ImportCallback callback, String readResult, String readDetails) throws DocumentImportException {
        List<String> missing = new ArrayList<String>();
        int saved = 0;
        for (Map.Entry<String, List<SequenceAnnotation>> entry : annotationsBySequence.entrySet()) {
            AnnotatedPluginDocument found = getSequence(entry.getKey());
            // Names with no sequence are skipped. They are reported only when no sequence at all
            // is saved.
            if (found == null) {
                missing.add(entry.getKey());
                continue;
            }
            PluginDocument document = found.getDocumentOrThrow(DocumentImportException.class);
            if (!(document instanceof NucleotideSequenceDocument)) {
                throw new DocumentImportException("BED annotations can only be added to nucleotide sequences, but " + found.getName() + " is not one");
            }
            DefaultNucleotideSequence copy = new DefaultNucleotideSequence((NucleotideSequenceDocument) document, new Date());
            // The BED annotations go after the copy's existing ones, so the earlier annotations
            // are kept.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(copy.getSequenceAnnotations());
            annotations.addAll(entry.getValue());
            copy.setSequenceAndAnnotations(copy.getCharSequence(), annotations);
            callback.addDocument(copy);
            saved++;
        }
        if (saved == 0) {
            // For example, "Read 2 BED features from 1 file, but none of the sequences they
            // annotate was found: [chr1]".
            throw new DocumentImportException(readResult + ", but none of the sequences they annotate was found: " + missing);
        }
    }
}

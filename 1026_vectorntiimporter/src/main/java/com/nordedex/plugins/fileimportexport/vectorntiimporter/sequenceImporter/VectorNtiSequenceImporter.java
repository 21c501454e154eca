/*
 * Imports GenBank-like files detected as Vector NTI sequences by making two passes over the same
 * file. In the first pass GenBankImportHelper parses sequences and annotations into a list. In the
 * second pass the file is reread from its start, and for each sequence in order a MetadataReader
 * is built on one shared reader, so the n-th COMMENT section read goes with the n-th sequence.
 * Before that, annotations with a numeric vntifkey qualifier have their type replaced from
 * ImportDocuments' feature-type table. Each sequence is then wrapped with its notes, fields and
 * modification date and passed to the import callback.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.fileimportexport.ImportFileReader;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.genbank.GenBankImportHelper;
import com.nordedex.geneious.common.SequenceDocumentConverter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class VectorNtiSequenceImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".gb", ".gp", ".gbwithparts"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Vector NTI sequence";
    }

    public String getUniqueId() {
        return "vntiGb";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String contentPrefix) {
        // Only the Vector NTI sequence result of detection is accepted. Every other result is
        // rejected outright rather than left undecided.
        if (isVectorNtiFile(file, contentPrefix)) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    private boolean isVectorNtiFile(File file, String contentPrefix) {
        return Utilities.detectGenBankLikeFormat(file, contentPrefix) == Utilities.GenBankLikeFormat.VECTOR_NTI_SEQUENCE;
    }

    public void importDocuments(File file, ImportCallback seqDocOutput, ProgressListener progressValue)
            throws IOException, DocumentImportException {
        // Progress is split evenly: the first half covers sequence parsing and the second half the
        // metadata pass.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressValue, 0.5, 0.5);

        compositeProgress.beginSubtask("Importing sequence");
        List<SequenceDocument> sequences = importSequences(file, compositeProgress);

        compositeProgress.beginSubtask("Importing meta-data");
        // The metadata pass opens the file again, so it reads from the first line, independently
        // of the sequence pass.
        FileReader reader = new FileReader(file);
        try (BufferedReader bufferedReader = new ImportFileReader(reader)) {
            for (SequenceDocument unaddedSeqDoc : sequences) {
                for (SequenceAnnotation a : unaddedSeqDoc.getSequenceAnnotations()) {
                    // Annotations without this qualifier keep their type. An integer value with no
                    // entry in the table also leaves the type unchanged, and a non-integer value
                    // is ignored by the catch below.
                    String vntiFeatureCode = a.getQualifierValue("vntifkey");
                    if (vntiFeatureCode != null) {
                        try {
                            int code = Integer.parseInt(vntiFeatureCode);
                            String newType = ImportDocuments.getFeatureTypes().get(code);
                            if (newType != null) {
                                a.setType(newType);
                            }
                        } catch (NumberFormatException e) {
                            // Exception if code is not an integer - do nothing
                        }
                    }
                }

                // One reader is built per sequence on the same underlying reader. Each continues
                // where the previous one stopped, so metadata is matched to sequences only by the
                // order in which they appear.
                MetadataReader metadataReader = new MetadataReader(bufferedReader);

                List<DocumentNote> notes = metadataReader.getNotes();
                Map<DocumentField, String> fields = metadataReader.getFields();

                // The modification date is null when the section had no date line.
                AnnotatedPluginDocument toAdd = ImportDocuments.createDocument(unaddedSeqDoc, metadataReader
                        .getModificationDate(), unaddedSeqDoc.getSequenceAnnotations(), notes, fields);
                seqDocOutput.addDocument(toAdd);
            }
        }
    }

    private static List<SequenceDocument> importSequences(File file, ProgressListener progressListener)
            throws DocumentImportException {
        final List<PluginDocument> documents = new ArrayList<>();

        // use the genbank importer to do the heavy lifting of calculating the sequence
        GenBankImportHelper.importFile(file, new DocumentFileImporter.ImportCallback() {
            // Every document the helper reports is collected in the order reported, and null is
            // returned to the helper.
            public AnnotatedPluginDocument addDocument(PluginDocument doc) {
                documents.add(doc);
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc) {
                PluginDocument document = doc.getDocumentOrNull();
                // Annotated documents whose underlying document is not available are skipped.
                if (document == null) return null;
                return addDocument(document);
            }
        }, progressListener, null, -1, false);

        // An empty result is treated as an error rather than as an import of nothing.
        if (documents.isEmpty()) {
            throw new DocumentImportException("No document imported from file");
        }
        try {
            // copy so that every cast happens here rather than lazily on later access
            return new ArrayList<>(Lists.transform(documents, new Function<PluginDocument, SequenceDocument>() {
                public SequenceDocument apply(PluginDocument input) {
                    return SequenceDocumentConverter.convert((SequenceDocument) input);
                }
            }));
        } catch (ClassCastException e) {
            // Only the message depends on the count. A single non-sequence document fails the
            // whole import.
            if (documents.size() == 1) {
                throw new DocumentImportException("Document was not a sequence");
            } else {
                throw new DocumentImportException("Not all documents were sequences");
            }
        }
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}

/*
 * Runs a DocumentFileImporter on an annotations file and turns the sequences it produces into
 * per-sequence annotation results without modifying any existing document. The import callback
 * collects every imported sequence into one name-keyed map, including each nucleotide sequence
 * inside a sequence list. generateAnnotations then looks up each requested sequence name in that
 * map through findDocument and packs the sequence's annotations and tracks into a result. An
 * importer that is an AnnotationImporter goes through runAnnotationImport, with a helper that
 * approves every check and progress rescaled by scaleProgress; any other importer uses its plain
 * importDocuments call.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImportContext;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporterHelper;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Generates annotations using a DocumentFileImporter.
 * Only returns annotations, does not modify the document
 */
public class UcscAnnotationGenerator {

    /**
     * Set once in the constructor; its runtime type decides which of the two import paths
     * generateAnnotations takes.
     */
    private DocumentFileImporter importer;

    public UcscAnnotationGenerator(DocumentFileImporter importer) {
        this.importer = importer;
    }

    /**
     * Returns one result per entry of sequenceNames, in the same order, or null when the import
     * produced no sequences at all. A name with no matching imported sequence still gets an empty
     * result, so positions in the returned list line up with the input names.
     */
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateAnnotations(final String trackName, File annotationsFile, List<String> sequenceNames, ProgressListener progress) throws DocumentOperationException {
        // Keyed by document name, so a later document with the same name replaces an earlier one
        // and only the last of any duplicates is used.
        final Map<String, SequenceDocument> importedDocuments = new HashMap<String, SequenceDocument>();
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Sequence lists are flattened into their nucleotide sequences so that each one
                // can be matched by its own name.
                if(document instanceof SequenceDocument) {
                    importedDocuments.put(document.getName(), (SequenceDocument)document);
                } else if(document instanceof SequenceListDocument) {
                    for(SequenceDocument sequenceDocument : ((SequenceListDocument)document).getNucleotideSequences()) {
                        importedDocuments.put(sequenceDocument.getName(), sequenceDocument);
                    }
                }
                // The plain document is only recorded in the map and no AnnotatedPluginDocument is
                // created for it, so null is returned.
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Wrapped documents are sorted by their declared document class, then unwrapped
                // with getDocumentOrCrash so their sequences can be read and stored.
                if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    importedDocuments.put(document.getName(), (SequenceDocument)document.getDocumentOrCrash());
                } else if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    for(SequenceDocument sequenceDocument : ((SequenceListDocument)document.getDocumentOrCrash()).getNucleotideSequences()) {
                        importedDocuments.put(sequenceDocument.getName(), sequenceDocument);
                    }
                }
                return document;
            }
        };

        // Both checked import exceptions are rewrapped as DocumentOperationException with the same
        // message and cause, because that is the only checked type this method declares.
        try {
            if(importer instanceof AnnotationImporter) {
                runAnnotationImport(annotationsFile, progress, importCallback);
            } else {
                importer.importDocuments(annotationsFile, importCallback, progress);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
        // Checked only after the import finishes, so a file that yields no sequences gives null
        // rather than a list of empty results.
        if(importedDocuments.size() == 0) {
            return null;
        }

        for(String sequence : sequenceNames) {
            SequenceDocument annotatedSequence = findDocument(importedDocuments, sequence);
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
            if(annotatedSequence != null) {
                List<SequenceAnnotation> annotations = annotatedSequence.getSequenceAnnotations();
                List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
                for(SequenceAnnotation annotation : annotations) {
                    if( SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                        //invisible annotations are added directly instead of being put in the new track
                        result.addAnnotationToAdd(annotation);
                    } else {
                        annotationsToAdd.add(annotation);
                    }
                }
                // The manager can be null; the code then copies no existing tracks and uses
                // trackName unchanged for the new track.
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(annotatedSequence);

                if(trackManager != null) {
                    for(SequenceTrack track : trackManager.getTracks()) {
                        result.addSequenceTrackToAdd(track);
                    }
                }
                // A new track is made only when there are visible annotations, so an imported
                // sequence holding only invisible annotations yields just those annotations plus
                // its existing tracks.
                if(!annotationsToAdd.isEmpty()) {
                    //If the sequence contains tracks then rename the track we are adding so that it is unique
                    String nameForTrack = trackManager != null ? trackManager.getUniqueTrackName(trackName) : trackName;
                    SequenceTrack track = new SequenceTrack(nameForTrack);
                    track.setAnnotations(annotationsToAdd);
                    result.addSequenceTrackToAdd(track);
                }
            }
            results.add(result);
        }

        return results;
    }

    /**
     * Retrieves the document with the given name from the map of documents, falling back to a match that ignores case.
     * @param importedDocuments The documents that have been imported to search through
     * @param searchName The name of the document to find.
     * @return The document found or null if no document was found with the given name.
     */
    private SequenceDocument findDocument(Map<String, SequenceDocument> importedDocuments, String searchName) {
        // The exact-name map lookup is tried first; all keys are scanned only when it misses.
        SequenceDocument result = importedDocuments.get(searchName);
        if(result != null) {
            return result;
        }
        // Case-insensitive fallback, so a requested name chr1 matches an imported Chr1. If several
        // keys differ only by case, which one is returned depends on HashMap iteration order.
        for(Map.Entry<String, SequenceDocument> importedEntry : importedDocuments.entrySet()) {
            if(importedEntry.getKey().toLowerCase().equals(searchName.toLowerCase())) {
                return importedEntry.getValue();
            }
        }
        return null;
    }

    /**
     * Drives the AnnotationImporter on this one file with an empty list of other files. The
     * anonymous helper's importFiles and configureSource do nothing and both confirm hooks return
     * true, so every range and name check passes without a prompt.
     */
    private void runAnnotationImport(File annotationsFileToImport, ProgressListener progress, DocumentFileImporter.ImportCallback callback) throws IOException, DocumentImportException {
        AnnotationImporterHelper helper = new AnnotationImporterHelper(false, true) {

            @Override
            public void importFiles(List<File> files, List<File> otherFiles, AnnotationImportContext context, ProgressListener progressListener, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {}

            // Accepts everything silently without asking the user.
            @Override
            protected boolean confirmRange(String name, int from, int to, ProgressListener progressListener) throws DocumentImportException.Canceled {
                return true;
            }

            @Override
            protected boolean confirmNames(String name, String otherName, boolean flag) {
                return true;
            }

            @Override
            protected void configureSource(ProgressListener progressListener, SourceOptions sourceOptions) throws DocumentImportException.Canceled {}

        };
        // Options are computed for the same one-file list with ProgressListener.EMPTY, so only the
        // import itself reports to the rescaled progress.
        List<File> files = Arrays.asList(annotationsFileToImport);
        ((AnnotationImporter)importer).importAnnotations(importer.getOptions(files, ProgressListener.EMPTY), callback, scaleProgress(progress), files, Collections.<File>emptyList(), helper);
    }

    /**
     * Rescales progress piecewise linearly: fractions up to 0.1 cover 0 to 0.6, up to 0.4 they reach 0.7 and the
     * rest reaches 1.0.
     * @param progress The progress instance to scale.
     * @return A progress instance that scales.
     */
    private static ProgressListener scaleProgress(final ProgressListener progress) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fraction) {
                double importProgress = 0.6;
                double realImportProgressThreshold = 0.1;
                double rescaledProgress;

                // Worked values: fraction 0.05 gives 0.3, 0.25 gives 0.65, 0.7 gives 0.85 and 1.0
                // gives exactly 1.0. The pieces meet at 0.6 when fraction is 0.1 and at 0.7 when
                // it is 0.4, so the reported progress never jumps backwards.
                if(fraction < 0.1) {
                    rescaledProgress = fraction * 5.999999999999999;
                } else if(fraction < 0.4) {
                    rescaledProgress = (fraction - 0.1) * 0.33333333333333337 + 0.6;
                } else {
                    rescaledProgress = (fraction - 0.1 - 0.3) * 0.5 + 0.7;
                }
                progress.setProgress(rescaledProgress);
            }
            // Indeterminate state, messages and cancellation pass straight through to the wrapped
            // listener, so the importer sees the outer listener's cancellation.
            @Override
            protected void _setIndeterminateProgress() {
                progress.setIndeterminateProgress();
            }
            @Override
            protected void _setMessage(String message) {
                progress.setMessage(message);
            }
            @Override
            public boolean isCanceled() {
                return progress.isCanceled();
            }
        };
    }
}

/*
 * Builds a nucleotide reference database from the selected sequence list by running the annotator
 * five times in database-creation mode. Each pass feeds back the database built by the previous
 * pass as a reference. The first four passes also use the other-species databases chosen in the
 * options, and the last pass uses only the previous pass's output. After each pass the annotated
 * sequences are copied, CDS annotations are dropped and some truncated FR1 annotations are
 * extended. The copies are then sorted into main, pseudo, non-pseudo and V-gene builders. The last
 * pass's main database is always returned, and the intermediate and split databases are added only
 * when debugging files are requested.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorFromOtherSpecies extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        final GeneiousActionOptions geneiousActionOptions = new GeneiousActionOptions("Biologics Database Creator from other species", "", StandardIcons.database.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        // Registers the action under the submenu named in NextgenBiologicsDatabaseCreatorStep1, so
        // it appears next to that step's action.
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.databaseCreatorSubmenu, geneiousActionOptions);
    }

    @Override
    public String getHelp() {
        return "Run this after Step 1 to create a database using a database for another species to guide initial FR/CDR annotation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Allows zero or one DefaultSequenceListDocument to be selected.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(DefaultSequenceListDocument.class, 0, 1),
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new DatabaseCreatorFromOtherSpeciesOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        final int NUMBER_OF_ITERATIONS = 5;
        // Progress is split into one subtask per pass, and the beginSubtask call at the top of the
        // loop advances it.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, NUMBER_OF_ITERATIONS);
        DatabaseCreatorFromOtherSpeciesOptions fromOtherSpeciesOptions = (DatabaseCreatorFromOtherSpeciesOptions) options;

        List<AnnotatedPluginDocument> otherSequenceDatabases = fromOtherSpeciesOptions.otherSpeciesDatabaseOption.getDocuments();
        boolean includeDebugInfo = fromOtherSpeciesOptions.includeDebuggingFilesOption.getValue();

        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        // The annotator and its options are created once and reused by every pass. Only the
        // annotation method and the reference databases are set again inside the loop, so the
        // settings below hold for all five passes.
        NextgenBiologicsAnnotatorOptions annotatorOptions = (NextgenBiologicsAnnotatorOptions) annotator.getGeneralOptions();
        annotatorOptions.setDatabaseCreationMode(true);
        annotatorOptions.setAnnotateLiabilities(false);
        annotatorOptions.setTrimming(false, 0);
        annotatorOptions.setOutputOptions(false, false);

        // Empty on the first pass, so that pass is guided only by the other-species databases.
        // After each pass it holds the single database that pass built.
        List<AnnotatedPluginDocument> inputDatabasesForAnnotation = Collections.emptyList();
        List<AnnotatedPluginDocument> resultDatabases = new ArrayList<AnnotatedPluginDocument>();
        for(int i = 0; i < NUMBER_OF_ITERATIONS; i++) {
            compositeProgress.beginSubtask();

            annotatorOptions.setAnnotationMethod(2);
            List<AnnotatedPluginDocument> inputDocuments = new ArrayList<AnnotatedPluginDocument>();

            // Use the other species databases in all but the last iteration, plus the database built in the previous iteration
            if(i < NUMBER_OF_ITERATIONS - 1) {
                inputDocuments.addAll(otherSequenceDatabases);
            }
            inputDocuments.addAll(inputDatabasesForAnnotation);
            annotatorOptions.setReferenceDatabases(inputDocuments);

            // Every pass annotates the same selected documents, and only the reference databases
            // change between passes.
            List<AnnotatedPluginDocument> annotatedResults = annotator.performOperation(compositeProgress, annotatorOptions, annotatedDocuments);
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedResults, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

            // New builders are made on every pass, so no database carries sequences over from an
            // earlier pass.
            final SequenceListOnDisk.Builder sequenceDatbase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            final SequenceListOnDisk.Builder vGeneDatbase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            final SequenceListOnDisk.Builder pseudoGeneDatbase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            final SequenceListOnDisk.Builder nonPseudoGeneDatbase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for(SequenceDocument sequence : sequences) {
                // The annotator's results are edited through a copy, so they are left as they were
                // returned.
                DefaultSequenceDocument editableCopyOfSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
                List<SequenceAnnotation> anarciAnnotations = new ArrayList<SequenceAnnotation>();
                for(SequenceAnnotation annotation : editableCopyOfSequence.getSequenceAnnotations()) {
                    // CDS annotations are removed from every sequence before it goes into any of
                    // the builders.
                    if(annotation.getType().equals("CDS")) {
                        continue;
                    }
                    // An FR1 is only rewritten when it starts within the first four bases, is
                    // truncated at its start, and ends at exactly 72, 75 or 78. For example, a
                    // truncated FR1 spanning 3..75 becomes a copy spanning 1..75, while one
                    // spanning 3..74 is kept as it is.
                    if(annotation.getName().equals("FR1") && annotation.getInterval().getMinimumIndex() <= 4 &&
                            annotation.getInterval().isTruncatedAtMinimumIndex()) {
                        int end = annotation.getInterval().getMaximumIndex();
                        if (end == 72 || end == 75 || end == 78) {
                            // Extend the truncated FR1 to start at the first base
                            annotation = new SequenceAnnotation(annotation);
                            annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(1, end)));
                        }
                    }
                    anarciAnnotations.add(annotation);
                }
                editableCopyOfSequence.setAnnotations(anarciAnnotations);

                // Both flags are computed from the cleaned annotation list, so dropped CDS
                // annotations cannot set them.
                boolean containsPseudoGeneAnnotation = false;
                boolean containsCdr3 = false;
                for(SequenceAnnotation annotation : editableCopyOfSequence.getSequenceAnnotations()) {
                    if(PseudoGeneAnnotations.isPseudoGene(annotation) || PseudoGeneAnnotations.isOrf(annotation)) {
                        containsPseudoGeneAnnotation = true;
                    }
                    if(annotation.getType().equals("v_segment")) {
                        // containsCdr3 is set when any annotation has the type v_segment, and it
                        // decides membership of the V-gene builder.
                        containsCdr3 = true;
                    }
                }
                // In passes 1 and 2 (i = 0, 1), sequences with a pseudo-gene or ORF annotation are
                // kept out of the main database. From pass 3 onward every sequence is added, so
                // the early reference databases hold only non-pseudo sequences.
                if(i >= 2 || !containsPseudoGeneAnnotation) {
                    sequenceDatbase.addSequence(editableCopyOfSequence, ProgressListener.EMPTY);
                }
                // Each sequence goes to exactly one of the pseudo and non-pseudo builders,
                // whatever the pass.
                if(containsPseudoGeneAnnotation) {
                    pseudoGeneDatbase.addSequence(editableCopyOfSequence, ProgressListener.EMPTY);
                } else {
                    nonPseudoGeneDatbase.addSequence(editableCopyOfSequence, ProgressListener.EMPTY);
                }
                if(containsCdr3) {
                    vGeneDatbase.addSequence(editableCopyOfSequence, ProgressListener.EMPTY);
                }
            }
            // All names are derived from the first selected document. For example, "Mouse Source"
            // becomes "Mouse Source Database" and is then cut at " Source" to give "Mouse". The
            // check uses > 0, so a name that begins with " Source" is left uncut.
            String baseName = annotatedDocuments[0].getName();
            String sequenceDatabaseName = baseName + " Database";
            if(sequenceDatabaseName.indexOf(" Source") > 0) {
                sequenceDatabaseName = sequenceDatabaseName.substring(0, sequenceDatabaseName.indexOf(" Source"));
            }
            AnnotatedPluginDocument sequenceDatabaseDoc = createDatabaseDocument(sequenceDatbase, sequenceDatabaseName);
            // Replaces the previous pass's database, which makes this one the sole built reference
            // for the next pass.
            inputDatabasesForAnnotation = Collections.singletonList(sequenceDatabaseDoc);
            if(i == NUMBER_OF_ITERATIONS - 1) {
                resultDatabases.addAll(inputDatabasesForAnnotation);
                if(includeDebugInfo) {
                    // The split databases are created even when their builders are empty.
                    AnnotatedPluginDocument pseudoGeneDatbaseDoc = createDatabaseDocument(pseudoGeneDatbase, baseName + " Pseudo");
                    resultDatabases.add(pseudoGeneDatbaseDoc);
                    AnnotatedPluginDocument nonPseudoGeneDatbaseDoc = createDatabaseDocument(nonPseudoGeneDatbase, baseName + " Non-Pseudo");
                    resultDatabases.add(nonPseudoGeneDatbaseDoc);

                    // The V-gene database is created only when at least one sequence had a
                    // v_segment annotation.
                    if(vGeneDatbase.getNumberOfSequences() > 0) {
                        AnnotatedPluginDocument vGeneDatbaseDoc = createDatabaseDocument(vGeneDatbase, baseName + " V Gene");
                        resultDatabases.add(vGeneDatbaseDoc);
                    }
                }
            } else {
                if(includeDebugInfo) {
                    // The intermediate database is renamed, for example "Mouse Iteration 1", and
                    // is still used as the reference for the next pass.
                    sequenceDatabaseDoc.setName(sequenceDatabaseDoc.getName() + " Iteration " + (i + 1));
                    resultDatabases.addAll(inputDatabasesForAnnotation);
                }
            }
        }

        return resultDatabases;
    }

    /**
     * Converts a builder into a sequence list document, wraps it as a plugin document and applies
     * the given name. It is called for the main builder on every pass and for the split builders
     * only on the last pass.
     */
    private AnnotatedPluginDocument createDatabaseDocument(SequenceListOnDisk.Builder builder, String name) throws DocumentOperationException {
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(builder.toSequenceListDocument(ProgressListener.EMPTY));
        doc.setName(name);
        return doc;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The options do not depend on the selection, so the same fresh options object is returned
        // as for general options.
        return getGeneralOptions();
    }

    /**
     * Holds a multi-document chooser for nucleotide sequences or sequence lists, plus a debugging
     * flag that defaults to false.
     */
    private static class DatabaseCreatorFromOtherSpeciesOptions extends Options {
        private final DocumentSelectionOption otherSpeciesDatabaseOption;
        private final BooleanOption includeDebuggingFilesOption;

        public DatabaseCreatorFromOtherSpeciesOptions() {
            Set<DocumentType> documentTypes = new LinkedHashSet<DocumentType>(Arrays.asList(
                    DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE,
                    DocumentType.NUCLEOTIDE_SEQUENCE_TYPE
            ));
            // The chooser starts empty. If nothing is chosen, the first pass runs with an empty
            // reference list.
            otherSpeciesDatabaseOption = addDocumentSelectionOption("otherSpeciesDatabase", "Other species database:", DocumentSelectionOption.FolderOrDocuments.EMPTY, documentTypes, null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
            otherSpeciesDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);

            includeDebuggingFilesOption = addBooleanOption("includeDebuggingFiles", "Include debugging files", false);
        }
    }

}

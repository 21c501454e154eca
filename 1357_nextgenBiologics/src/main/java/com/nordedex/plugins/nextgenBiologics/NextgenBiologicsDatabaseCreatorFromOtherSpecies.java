/*
 * Builds a nucleotide sequence database for a new species by annotating the selected sequence list
 * several times with the annotator in database-creation mode, starting from databases of another
 * species. Five passes run in order, and each pass feeds the database built by the pass before it
 * back in as a custom database. The other-species databases are offered on every pass except the
 * last. Each pass drops CDS annotations, extends some truncated FR1 regions to base 1, and sorts
 * sequences into main, pseudogene/ORF, non-pseudo and V-gene lists. Only the last pass's database
 * is returned, unless debugging output adds intermediate and split lists.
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorFromOtherSpecies extends DocumentOperation {

    /**
     * Holds the user's choice of other-species databases and whether to add debugging outputs;
     * performOperation casts its options to this type.
     */
    private static class DatabaseCreatorFromOtherSpeciesOptions extends Options {
        private final DocumentSelectionOption databaseOption;
        private final BooleanOption includeDebuggingOption;

        public DatabaseCreatorFromOtherSpeciesOptions() {
            LinkedHashSet<DocumentType> documentTypes = new LinkedHashSet<DocumentType>(Arrays.asList(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE));
            // Accepts nucleotide sequence lists or single nucleotide sequences, and shows their
            // description and sequence count in the chooser.
            databaseOption = addDocumentSelectionOption("otherSpeciesDatabase", "Other species database:", DocumentSelectionOption.FolderOrDocuments.EMPTY, documentTypes, null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
            // Lets the user pick several other-species databases; all of them are given to the
            // annotator together.
            databaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
            // Off by default; when on, intermediate databases and the pseudo, non-pseudo and
            // V-gene lists are added to the output.
            includeDebuggingOption = addBooleanOption("includeDebuggingFiles", "Include debugging files", false);
        }
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics Database Creator from other species", "", StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        // Places the action in the Tools menu, inside the same submenu group as Step 1.
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.ACTION_GROUP, actionOptions);
    }

    @Override
    public String getHelp() {
        return "Run this after Step 1 to create a database using a database for another species to guide initial FR/CDR annotation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Allows zero or one sequence list to be selected; performOperation takes the species name
        // from the first selected document.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 0, 1)
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new DatabaseCreatorFromOtherSpeciesOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The options do not depend on the selected documents, so a fresh general options object
        // is returned.
        return getGeneralOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Sets the number of passes and also which pass counts as the last one.
        int cycles = 5;
        // Splits progress into one subtask per pass; each pass starts its subtask before running
        // the annotator.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, cycles);
        DatabaseCreatorFromOtherSpeciesOptions databaseOptions = (DatabaseCreatorFromOtherSpeciesOptions) options;
        List<AnnotatedPluginDocument> otherSpeciesDatabases = databaseOptions.databaseOption.getDocuments();
        boolean includeDebuggingFiles = databaseOptions.includeDebuggingOption.getValue();
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions genericOptions = (NextgenBiologicsAnnotatorOptions) annotator.getGeneralOptions();
        // These annotator settings stay fixed for every pass; only the custom databases and
        // mutations per motif are set again inside the loop.
        genericOptions.setDatabaseCreationMode(true);
        genericOptions.setFindLiabilities(false);
        genericOptions.setIdentifyGenesAndMismatches(false, 0);
        genericOptions.setCreateSummaryAndStoreLinks(false, false);

        // Empty on the first pass, so pass 0 is guided only by the other-species databases.
        List<AnnotatedPluginDocument> previousIterations = Collections.emptyList();
        List<AnnotatedPluginDocument> output = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0; i < cycles; i++) {
            compositeProgressListener.beginSubtask();
            genericOptions.setMutationsPerMotif(2);
            List<AnnotatedPluginDocument> customDatabases = new ArrayList<AnnotatedPluginDocument>();
            // With cycles = 5, passes 0 to 3 include the other-species databases, and pass 4 uses
            // only the database from pass 3.
            if (i < cycles - 1) {
                customDatabases.addAll(otherSpeciesDatabases);
            }
            customDatabases.addAll(previousIterations);
            genericOptions.setCustomDatabaseDocuments(customDatabases);
            List<SequenceDocument> annotated = SequenceUtilities.getSequences(annotator.performOperation(compositeProgressListener, genericOptions, annotatedDocuments), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            SequenceListOnDisk.Builder database = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder vGeneDatabase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder pseudoDatabase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder nonPseudoDatabase = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            for (SequenceDocument sequenceDocument : annotated) {
                // Works on an editable copy so that its annotation list can be replaced below.
                DefaultSequenceDocument annotatedSequence = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);

                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

                for (SequenceAnnotation annotation : annotatedSequence.getSequenceAnnotations()) {
                    // CDS annotations are left out of the database sequences.
                    if(annotation.getType().equals("CDS")) {
                        continue;
                    }
                    // A truncated FR1 of a typical full length is extended to start at the first base
                    if(annotation.getName().equals("FR1")
                            && annotation.getInterval().getMinimumIndex() <= 4
                            && annotation.getInterval().isTruncatedAtMinimumIndex())
                    {
                        int maximum = annotation.getInterval().getMaximumIndex();
                        // Only these three end positions are extended; for example, a truncated
                        // FR1 over 3..75 becomes 1..75, while one ending at 74 is kept as it is.
                        if(maximum == 72 || maximum == 75 || maximum == 78) {
                            annotation = new SequenceAnnotation(annotation);
                            annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(1, maximum)));
                        }
                    }
                    annotations.add(annotation);
                }

                // The classification loop below reads this filtered list, so dropped CDS
                // annotations cannot mark a sequence.
                annotatedSequence.setAnnotations(annotations);

                boolean pseudoOrOrf = false;
                boolean isVGene = false;
                // A sequence is marked pseudo/ORF or V-gene if any one of its annotations matches.
                for (SequenceAnnotation annotation : annotatedSequence.getSequenceAnnotations()) {
                    if(MotifBuilder.isPseudo(annotation) || MotifBuilder.isOrf(annotation)) {
                        pseudoOrOrf = true;
                    }
                    if(annotation.getType().equals("v_segment")) {
                        isVGene = true;
                    }
                }
                // On passes 0 and 1, pseudo/ORF sequences are kept out of the main database; from
                // pass 2 on, every sequence goes in.
                if(i >= 2 || !pseudoOrOrf) {
                    database.addSequence(annotatedSequence, ProgressListener.EMPTY);
                }
                // Each sequence goes into exactly one of the pseudo and non-pseudo lists, whatever
                // the pass.
                if(pseudoOrOrf) {
                    pseudoDatabase.addSequence(annotatedSequence, ProgressListener.EMPTY);
                } else {
                    nonPseudoDatabase.addSequence(annotatedSequence, ProgressListener.EMPTY);
                }
                if(isVGene) {
                    vGeneDatabase.addSequence(annotatedSequence, ProgressListener.EMPTY);
                }
            }
            String species = annotatedDocuments[0].getName();
            String databaseName = species + " Database";
            // For example, "Mouse Source" gives "Mouse Source Database", which is cut to "Mouse";
            // a " Source" at index 0 is not cut.
            if(databaseName.indexOf(" Source") > 0) {
                databaseName = databaseName.substring(0, databaseName.indexOf(" Source"));
            }
            // Replaces the earlier database instead of adding to it, so each pass is guided by at
            // most one database built by this operation.
            previousIterations = Collections.singletonList(createNamedDatabase(database, databaseName));
            if(i == cycles - 1) {
                output.addAll(previousIterations);
                if(includeDebuggingFiles) {
                    output.add(createNamedDatabase(pseudoDatabase, species + " Pseudo"));
                    output.add(createNamedDatabase(nonPseudoDatabase, species + " Non-Pseudo"));
                    // The pseudo and non-pseudo lists are output even when empty, but the V-gene
                    // list only when it has sequences.
                    if(vGeneDatabase.getNumberOfSequences() > 0) {
                        output.add(createNamedDatabase(vGeneDatabase, species + " V Gene"));
                    }
                }
            } else if(includeDebuggingFiles) {
                AnnotatedPluginDocument document = previousIterations.get(0);
                // Renames the same document that the next pass uses as its custom database; for
                // example, pass 0 gives "Mouse Iteration 1".
                document.setName(document.getName() + " Iteration " + (i + 1));
                output.addAll(previousIterations);
            }
        }
        return output;
    }

    /**
     * Turns the builder's sequences into a sequence list document, wraps it as a plugin document
     * and gives it the given display name.
     */
    private AnnotatedPluginDocument createNamedDatabase(SequenceListOnDisk.Builder database, String databaseName) throws DocumentOperationException {
        AnnotatedPluginDocument databaseDoc = DocumentUtilities.createAnnotatedPluginDocument(database.toSequenceListDocument(ProgressListener.EMPTY));
        databaseDoc.setName(databaseName);
        return databaseDoc;
    }
}

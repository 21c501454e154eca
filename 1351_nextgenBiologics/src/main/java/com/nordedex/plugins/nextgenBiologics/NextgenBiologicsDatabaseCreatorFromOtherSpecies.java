/*
 * Builds a new sequence database from the selected list by running NextgenBiologicsAnnotator five
 * times in a row. Each pass annotates the same selected documents against a reference list: the
 * chosen other-species databases in the first four passes, plus the database built by the previous
 * pass. The annotated sequences are copied, cleaned up, sorted into on-disk lists, and turned into
 * that pass's database. Only the final database is returned, unless debugging files are requested;
 * then the earlier passes' databases and the final pass's split lists are returned as well.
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
    /**
     * Holds the two user settings. The chooser starts empty and accepts nucleotide sequences or
     * nucleotide sequence lists, shown with their description and sequence count.
     */
    private static class DatabaseCreatorFromOtherSpeciesOptions extends Options {
        private final DocumentSelectionOption speciesDatabaseOption;
        private final BooleanOption includeDebuggingFilesOption;

        public DatabaseCreatorFromOtherSpeciesOptions() {
            Set<DocumentType> types = new LinkedHashSet<>(Arrays.asList(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE));
            this.speciesDatabaseOption = this.addDocumentSelectionOption(
                    "otherSpeciesDatabase", "Other species database:",
                    DocumentSelectionOption.FolderOrDocuments.EMPTY,
                    types, null, null,
                    Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT),
                    false, Collections.emptyList()
            );
            // Allows several other-species databases to be picked at once. Every picked database
            // becomes a reference in the first four passes.
            this.speciesDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
            this.includeDebuggingFilesOption = this.addBooleanOption("includeDebuggingFiles", "Include debugging files", false);
        }
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics - Database Creator from other species", "", StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.a, actionOptions);
    }

    @Override
    public String getHelp() {
        return "Run this after Step 1 to create a database using a database for another species to guide initial FR/CDR annotation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts zero or one selected sequence list.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 0, 1),
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new DatabaseCreatorFromOtherSpeciesOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) {
        // The options do not depend on the selection.
        return getGeneralOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        // The pass count is fixed, and each pass is one subtask of the composite listener. Other
        // checks below refer to the last index, 4, and to index 2.
        int numIterations = 5;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numIterations);

        // This cast relies on getOptions and getGeneralOptions always returning
        // DatabaseCreatorFromOtherSpeciesOptions.
        DatabaseCreatorFromOtherSpeciesOptions options = (DatabaseCreatorFromOtherSpeciesOptions) o;
        List<AnnotatedPluginDocument> speciesDatabases = options.speciesDatabaseOption.getDocuments();
        boolean includeDebuggingFiles = options.includeDebuggingFilesOption.getValue();

        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions annotatorOptions = (NextgenBiologicsAnnotatorOptions) annotator.getGeneralOptions();
        // These settings are applied once, before the loop, and are shared by every pass. Inside
        // the loop only a(2) and the reference list are set again.
        annotatorOptions.o(true);
        annotatorOptions.s(false);
        annotatorOptions.a(false, 0);
        annotatorOptions.a(false, false);

        // Starts empty, so pass 0 uses only the other-species databases as references.
        List<AnnotatedPluginDocument> existingDatabases = Collections.emptyList();
        List<AnnotatedPluginDocument> newDocuments = new ArrayList<>();

        // Each iteration annotates against the database built in the previous one
        for(int i=0; i<numIterations; i++) {
            compositeProgressListener.beginSubtask();

            annotatorOptions.a(2);

            List<AnnotatedPluginDocument> documentsToAnnotate = new ArrayList<>();
            // Passes 0 to 3 include the other-species databases. The last pass (i = 4) annotates
            // against the previous pass's database alone.
            if(i < numIterations-1) {
                documentsToAnnotate.addAll(speciesDatabases);
            }
            documentsToAnnotate.addAll(existingDatabases);

            annotatorOptions.a(documentsToAnnotate);
            // Every pass annotates the originally selected documents, not the previous pass's
            // output. Only the references change from pass to pass.
            List<AnnotatedPluginDocument> annotatedSequences = annotator.performOperation(compositeProgressListener, annotatorOptions, annotatedDocuments);
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedSequences, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

            // All four builders are created fresh in each pass, so each list holds only this
            // pass's sequences.
            SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder vGenesListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder pseudogenesListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder nonPseudogenesListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (SequenceDocument sequence : sequences) {
                // Works on an editable copy so its annotations can be replaced without touching
                // the annotator's output.
                DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(sequence);
                List<SequenceAnnotation> annotations = new ArrayList<>();
                for(SequenceAnnotation a1 : copy.getSequenceAnnotations()) {
                    // CDS annotations are dropped from every copy.
                    if(a1.getType().equals("CDS")) {
                        continue;
                    } else if(a1.getName().equals("FR1") && a1.getInterval().getMinimumIndex() <= 4 && a1.getInterval().isTruncatedAtMinimumIndex()) {
                        // Extend a truncated FR1 back to the start of the sequence
                        int interval = a1.getInterval().getMaximumIndex();
                        // Only an FR1 that starts within the first four bases, is truncated at its
                        // start, and ends at exactly 72, 75 or 78 is rewritten. For example, a
                        // truncated FR1 at 3..75 becomes 1..75, while one at 3..74 is kept as it
                        // is.
                        if(interval == 72 || interval == 75 || interval == 78) {
                            // Builds a new annotation from a1 instead of changing a1's intervals
                            // in place.
                            a1 = new SequenceAnnotation(a1);
                            a1.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(1, interval)));
                        }
                    }
                    annotations.add(a1);
                }
                // The flag loop below reads this filtered annotation set, not the annotator's
                // original set.
                copy.setAnnotations(annotations);

                boolean isPseudogene = false;
                boolean isV = false;
                for(SequenceAnnotation a1 : copy.getSequenceAnnotations()) {
                    // A single annotation passing either check marks the whole sequence.
                    if(NextgenBiologicsDatabase.a(a1) || NextgenBiologicsDatabase.b(a1)) {
                        isPseudogene = true;
                    }
                    if (a1.getType().equals("v_segment")) {
                        isV = true;
                    }
                }

                // In passes 0 and 1, flagged sequences are kept out of the database that serves as
                // the next pass's reference. From pass 2 onward, every sequence goes in. For
                // example, a flagged sequence is left out at i = 1 but included at i = 2.
                if(i >= 2 || !isPseudogene) {
                    sequenceListOnDiskBuilder.addSequence(copy, ProgressListener.EMPTY);
                }
                
                // The pseudo and non-pseudo lists split the copies, so each copy lands in exactly
                // one of them.
                if(isPseudogene) {
                    pseudogenesListOnDiskBuilder.addSequence(copy, ProgressListener.EMPTY);
                } else {
                    nonPseudogenesListOnDiskBuilder.addSequence(copy, ProgressListener.EMPTY);
                }

                // The V list is separate from the split, so a copy can appear both here and in one
                // of the two split lists.
                if(isV) {
                    vGenesListOnDiskBuilder.addSequence(copy, ProgressListener.EMPTY);
                }
            }
            
            // The output names come from the first selected document.
            String name = annotatedDocuments[0].getName();

            String databaseName = name + " Database";
            // For example, "Mouse Source" becomes "Mouse Source Database", and cutting at "
            // Source" leaves "Mouse", which drops the " Database" suffix as well. A name that
            // starts with " Source" (index 0) is not cut.
            if (databaseName.indexOf(" Source") > 0) {
                databaseName = databaseName.substring(0, databaseName.indexOf(" Source"));
            }
            AnnotatedPluginDocument doc = createDocumentFromBuilder(sequenceListOnDiskBuilder, databaseName);
            // Replaces the previous reference, so the next pass sees only this pass's database.
            existingDatabases = Collections.singletonList(doc);
            
            // On the final pass the database is always returned. The split lists are added only
            // with debugging enabled, and the V list only if it is not empty.
            if(i == numIterations-1) {
                newDocuments.addAll(existingDatabases);
                if(includeDebuggingFiles) {
                    newDocuments.add(createDocumentFromBuilder(pseudogenesListOnDiskBuilder, name + " Pseudo"));
                    newDocuments.add(createDocumentFromBuilder(nonPseudogenesListOnDiskBuilder, name + " Non-Pseudo"));
                    if(vGenesListOnDiskBuilder.getNumberOfSequences() > 0) {
                        newDocuments.add(createDocumentFromBuilder(vGenesListOnDiskBuilder, name + " V Gene"));
                    }
                }
            } else {
                if (includeDebuggingFiles) {
                    // Intermediate databases are returned only with debugging enabled, named with
                    // suffixes " Iteration 1" to " Iteration 4".
                    doc.setName(doc.getName() + " Iteration " + (i+1));
                    newDocuments.addAll(existingDatabases);
                }
            }
        }

        // Without debugging files, this list holds exactly one document.
        return newDocuments;
    }

    /**
     * Turns a builder into a named document. It is used for all four builders, and each builder is
     * converted at most once per pass.
     */
    private AnnotatedPluginDocument createDocumentFromBuilder(SequenceListOnDisk.Builder pseudogenesListOnDiskBuilder, String pseudo) throws DocumentOperationException {
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(pseudogenesListOnDiskBuilder.toSequenceListDocument(ProgressListener.EMPTY));
        doc.setName(pseudo);
        return doc;
    }
}

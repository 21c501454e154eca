/*
 * Runs a cloning workflow that turns a list of insert sequences into ligated product documents. It
 * checks the inserts and picks an optional subfolder. It prepares and then processes each insert
 * with its neighbours and reports primer-design errors. It then builds one ligation set per
 * combination of fragments from list-type inserts and concatenates each set into a product. Each
 * product is saved and linked to its sources by involved intervals, and a report is generated.
 * Every document is added through a callback wrapper that records its URN, so a
 * DocumentOperationException can remove everything added so far before it is rethrown.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.FileUtils;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Subclasses supply only the operation name that appears in the low-quality-primer dialog; the
 * whole workflow in performOperation is shared.
 */
public abstract class CloningOperation extends DocumentOperation {

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // Splits the caller's progress into five subtasks, which the beginSubtask calls below step
        // through.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, 5);
        // Every document added from here on goes through this wrapper, so the catch block below
        // can delete it again if a later step fails.
        CleanupCallback callbackWrapper = new CleanupCallback(callback);

        CloningOptions cloningOptions = (CloningOptions)options;
        List<CloningSequenceWrapper> sequenceWrappers = cloningOptions.getInsertSequences();

        // Collects the distinct original documents in first-seen order; several inserts taken from
        // the same document contribute it once.
        List<AnnotatedPluginDocument> originalDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(CloningSequenceWrapper wrapper : sequenceWrappers) {
            // A missing original document or source sequence aborts before anything is written to
            // a database.
            if(wrapper.getOriginalDocument() == null || wrapper.getSourceSequence() == null) {
                throw new DocumentOperationException("One of the insert sequences appears to have been deleted: " + wrapper.getDisplayName());
            }
            if(!originalDocuments.contains(wrapper.getOriginalDocument())) {
                originalDocuments.add(wrapper.getOriginalDocument());
            }
        }

        // The first insert's original document decides which database gets the optional subfolder
        // and, on failure, the cleanup.
        AnnotatedPluginDocument rootDocument = originalDocuments.get(0);
        DatabaseService rootDatabase = rootDocument.getDatabase();
        // The subfolder is used only when requested and when that database is writable; otherwise
        // the callback keeps its default destination.
        if(cloningOptions.shouldSaveToSubfolder() && rootDatabase instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabase = (WritableDatabaseService) rootDatabase;
            try {
                callbackWrapper.setSubFolder(FileUtils.getOrCreateFolder(cloningOptions.getSubfolderName(), writableDatabase, false));
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }

        try {
            // Serialises the options and stamps them with the running program version, then
            // registers them together with the source documents and a short enzyme description for
            // documents derived from this run.
            Element optionsXml = cloningOptions.valuesToXML("root");
            optionsXml.setAttribute("geneiousVersion", Geneious.getVersion());
            callbackWrapper.setOptionsForActivelyLinkedDescendants(optionsXml, originalDocuments,
                    Collections.emptyList(), describeEnzymes(cloningOptions));

            mainProgress.beginSubtask("Preparing sequences...");

            // All inserts are prepared and processed before primer errors are read and before
            // ligation sets are built from their wrappers.
            prepareAndProcessSequences(cloningOptions, mainProgress, callbackWrapper);

            reportPrimerErrors(cloningOptions.getInsertSequences());

            mainProgress.beginSubtask("Ligating sequences...");
            // Filled by generateLigationSets in step with ligationSets: indexes.get(i).get(j) is
            // the fragment chosen from insert j for ligation i.
            List<List<Integer>> indexes = new ArrayList<List<Integer>>();
            List<List<CloningSequenceWrapper>> ligationSets = generateLigationSets(cloningOptions.getInsertSequences(), cloningOptions.isCircularProduct(), indexes);

            // One progress subtask per ligation set.
            CompositeProgressListener ligationProgress = new CompositeProgressListener(mainProgress, ligationSets.size());

            List<DefaultSequenceDocument> documentsToAdd = new LinkedList<DefaultSequenceDocument>();
            for (int i = 0; i < ligationSets.size(); i++) {
                List<CloningSequenceWrapper> ligationSet = ligationSets.get(i);
                // Pairs each ligated sequence with the URN of the insert it came from, then
                // concatenates the pairs into one product sequence.
                ConcatenationInput[] sequencesAndUrns = buildSequenceUrnPairs(ligationSet, sequenceWrappers, indexes.get(i));
                DefaultSequenceDocument resultSequence = buildProductDocument(cloningOptions, sequencesAndUrns, ligationProgress);
                documentsToAdd.add(resultSequence);
                // Guards against starting a subtask past the last one after the final ligation.
                if (ligationProgress.hasNextSubtask()) {
                    ligationProgress.beginNextSubtask();
                }
            }

            mainProgress.beginSubtask("Adding documents to database...");
            CompositeProgressListener additionProgress = new CompositeProgressListener(mainProgress, documentsToAdd.size());
            for(int i = 0; i < documentsToAdd.size(); i++) {
                // documentsToAdd, ligationSets and indexes share the same order, so the same i
                // selects a product, its ligation set and its fragment choices.
                AnnotatedPluginDocument insertedDocument = callbackWrapper.addDocument(documentsToAdd.get(i), false, additionProgress);
                cloningOptions.getReport().addProduct(documentsToAdd.get(i), insertedDocument, ligationSets.get(i));
                addProductIntervals(callbackWrapper, sequenceWrappers, documentsToAdd.get(i), indexes.get(i), insertedDocument, cloningOptions.isCircularProduct());

                // Only Gibson assembly saves extra documents per product: one listing the primers
                // and one listing the intermediate sequences, both named after the saved product.
                if(cloningOptions.isGibsonAssembly()) {
                    if(cloningOptions.shouldSavePrimers()) {
                        createProductDocument(callbackWrapper, indexes.get(i), cloningOptions.getInsertSequences(), insertedDocument.getName()+" (primers)", cloningOptions.isCircularProduct(), true);
                    }
                    if(cloningOptions.shouldSaveIntermediates()) {
                        createProductDocument(callbackWrapper, indexes.get(i), cloningOptions.getInsertSequences(), insertedDocument.getName()+" (intermediates)", cloningOptions.isCircularProduct(), false);
                    }
                }

                if (additionProgress.hasNextSubtask()) {
                    additionProgress.beginNextSubtask();
                }
            }

            // Final subtask for report generation, which receives the wrapper and so also records
            // any document it adds.
            mainProgress.beginSubtask();
            cloningOptions.getReport().generateReport(callbackWrapper, mainProgress);
        }
        catch (DocumentOperationException e) {
            // Cleanup runs only for a DocumentOperationException and only when the root database
            // is writable; the original exception is then rethrown.
            if(rootDatabase instanceof WritableDatabaseService) {
                try {
                    callbackWrapper.deleteIntermediates((WritableDatabaseService) rootDatabase, ProgressListener.EMPTY);
                }
                catch (DatabaseServiceException ex) {
                    // If deleting fails, this new exception is thrown in place of the original
                    // one.
                    throw new DocumentOperationException("Failed to delete intermediates after canceling");
                }
            }

            throw e;
        }
    }

    /**
     * Builds one sequence-list document holding the primer or intermediate sequences of every
     * insert for one fragment choice, adds it, and links it to each insert in both directions.
     * Every insert must be a CloningSequenceListWrapper here, or the cast throws.
     */
    private static void createProductDocument(OperationCallback callback, List<Integer> indexes, List<? extends CloningSequenceWrapper> optionsSequences, String productName, boolean circular, boolean forPrimers) throws DocumentOperationException {
        List<NucleotideSequenceDocument> productSequencesForDocument = new ArrayList<NucleotideSequenceDocument>();
        // indexes holds one entry per insert, so this walks every insert in order.
        for(int sequenceIndex = 0; sequenceIndex < indexes.size(); sequenceIndex++) {
            CloningSequenceListWrapper fragmentWrapper = (CloningSequenceListWrapper) optionsSequences.get(sequenceIndex);
            // Neighbour indexes wrap around for circular products; at the ends of a linear product
            // the missing neighbour is given as 0. For example, with indexes [2,0,1] and a
            // circular product, insert 0 gets prev = indexes.get(2) = 1 and next = indexes.get(1)
            // = 0.
            int prevFragmentIndex = circular || sequenceIndex > 0 ? indexes.get((sequenceIndex - 1 + indexes.size()) % indexes.size() ) : 0;
            int nextFragmentIndex = circular || sequenceIndex < indexes.size() - 1 ? indexes.get((sequenceIndex + 1) % indexes.size()) : 0;

            List<SequenceConcatenator.InputSequence> productSequences = forPrimers
                    ? fragmentWrapper.getPrimerSequences(indexes.get(sequenceIndex), prevFragmentIndex, nextFragmentIndex)
                    : fragmentWrapper.getIntermediateSequences(indexes.get(sequenceIndex), prevFragmentIndex, nextFragmentIndex);

            for (SequenceConcatenator.InputSequence productSequence : productSequences) {
                productSequencesForDocument.add(productSequence.sequence);
            }
        }
        // The list document keeps the sequences in the order the loop above added them: insert by
        // insert, fragment by fragment.
        DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(productSequencesForDocument);
        sequenceListDocument.setName(productName);

        // Added through the given callback, which in performOperation is the cleanup wrapper, so
        // this document is also removed on failure.
        AnnotatedPluginDocument addedDocument = callback.addDocument(sequenceListDocument, true, ProgressListener.EMPTY);
        addedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, (forPrimers ? "Primers" : "Intermediate products") + " from Gibson Assembly");
        URN addedDocumentUrn = addedDocument.getURN();
        // A one-element array so the lambdas below can advance a shared counter. It restarts at 0
        // and moves in the same order as the first loop, so each fragment maps to its own position
        // in the list document. If insert 0 yields two sequences they take positions 0 and 1, and
        // insert 1 starts at 2.
        int[] startIndex = new int[] {0};
        for(int sequenceIndex = 0; sequenceIndex < indexes.size(); sequenceIndex++) {
            CloningSequenceListWrapper fragmentWrapper = (CloningSequenceListWrapper) optionsSequences.get(sequenceIndex);
            int sourceInsertIndex = indexes.get(sequenceIndex);
            int prevFragmentIndex = circular || sequenceIndex > 0 ? indexes.get((sequenceIndex - 1 + indexes.size()) % indexes.size() ) : 0;
            int nextFragmentIndex = circular || sequenceIndex < indexes.size() - 1 ? indexes.get((sequenceIndex + 1) % indexes.size()) : 0;

            // Requests the same sequences again with the same arguments, so this pass lines up
            // with the one that filled the document.
            List<SequenceConcatenator.InputSequence> productSequences = forPrimers
                    ? fragmentWrapper.getPrimerSequences(indexes.get(sequenceIndex), prevFragmentIndex, nextFragmentIndex)
                    : fragmentWrapper.getIntermediateSequences(indexes.get(sequenceIndex), prevFragmentIndex, nextFragmentIndex);
            // Product-to-source links use each sequence's position in the list document and its
            // productRange, with one subtracted from the minimum index as elsewhere in this class.
            callback.addInvolvedIntervals(addedDocumentUrn, fragmentWrapper.getUrn(),
                    productSequences.stream().map(productSequenceFragment -> CloningUtilities.createSelectionInterval(startIndex[0]++, productSequenceFragment.productRange.getMinimumIndex() - 1, productSequenceFragment.productRange.getMaximumIndex())).collect(Collectors.toList())
            );
            // Source-to-product links point at the chosen fragment inside the source list and use
            // sourceRange instead of productRange.
            callback.addInvolvedIntervals(fragmentWrapper.getUrn(), addedDocumentUrn,
                    productSequences.stream()
                            .map(productSequenceFragment -> CloningUtilities.createSelectionInterval(sourceInsertIndex, productSequenceFragment.sourceRange.getMinimumIndex() - 1, productSequenceFragment.sourceRange.getMaximumIndex())
                    ).collect(Collectors.toList())
            );
        }
    }

    /**
     * Builds the concatenation inputs for one ligation set. ligationSet and optionsSequences must
     * have the same length and order, because position j in the set was derived from insert j. The
     * asserts check that set members are never lists and that names match the insert or its chosen
     * fragment.
     */
    private ConcatenationInput[] buildSequenceUrnPairs(List<CloningSequenceWrapper> ligationSet, List<? extends CloningSequenceWrapper> optionsSequences, List<Integer> indexes) {
        ConcatenationInput[] sequencesAndUrns = new ConcatenationInput[optionsSequences.size()];
        for (int j = 0; j < optionsSequences.size(); j++) {
            assert !ligationSet.get(j).isSequenceList();
            NucleotideSequenceDocument s = ligationSet.get(j).getNucleotideSequence(); //this sequence is derived from the one at index j in sequenceWrappers
            URN sourceUrn = optionsSequences.get(j).getUrn();

            if (optionsSequences.get(j).isSequenceList()) {
                CloningSequenceListWrapper fragmentWrapper = (CloningSequenceListWrapper) optionsSequences.get(j);
                assert s.getName().equals(fragmentWrapper.getSequence(indexes.get(j)).getName());
            } else
                assert s.getName().equals(optionsSequences.get(j).getNucleotideSequence().getName());
            sequencesAndUrns[j] = new ConcatenationInput(s, sourceUrn);
        }
        return sequencesAndUrns;
    }

    /**
     * This must return a list of lists list.get(i)[j] is the j'th sequence to ligate
     * for the i'th ligation
     *
     * @param sequenceWrappers The list of sequences to be ligated
     * @param circularProduct Whether the product sequence should be circular
     * @param sequenceChoices Receives, for each ligation i, the index chosen from each sequence
     *       (sequenceChoices.get(i).get(j) is the index used from the j'th CloningSequenceWrapper, 0 if it is not a list). May be null.
     * @return list of product ligation sets as described above
     */
    public static List<List<CloningSequenceWrapper>> generateLigationSets(List<? extends CloningSequenceWrapper> sequenceWrappers, boolean circularProduct, List<List<Integer>> sequenceChoices) {
        // The result has one entry per fragment combination, so its size is the product of the
        // sequence counts of all list inserts.
        List<List<CloningSequenceWrapper>> ligationSets = new ArrayList<List<CloningSequenceWrapper>>();

        // A null sequenceChoices is replaced by a local list, so callers that do not need the
        // indexes can pass null. A passed list is appended to and not cleared, so any entries
        // already in it are turned into ligation sets as well.
        if (sequenceChoices == null) {
            sequenceChoices = new ArrayList<List<Integer>>();
        }
        enumerateFragmentIndices(sequenceWrappers, sequenceChoices);
        for (List<Integer> sequenceVariations : sequenceChoices) {
            List<CloningSequenceWrapper> ligationSet = new ArrayList<CloningSequenceWrapper>(sequenceVariations.size());

            // Each set has one member per insert, in insert order.
            for (int j = 0; j < sequenceWrappers.size(); j++) {
                //todo: picking up the next or previous primers may need to take into account their orientations
                int prevPrimerIndex, nextPrimerIndex;
                if (circularProduct) {
                    // Wraps around for circular products: with three inserts, j = 0 takes its
                    // previous index from position (3 + 0 - 1) % 3 = 2.
                    prevPrimerIndex = sequenceVariations.get((sequenceWrappers.size() + j - 1) % sequenceWrappers.size());
                    nextPrimerIndex = sequenceVariations.get((j + 1) % sequenceWrappers.size());
                }
                else {
                    // In a linear product the first insert has no previous neighbour and the last
                    // has no next one; 0 is used for both.
                    prevPrimerIndex = j == 0 ? 0 : sequenceVariations.get(j - 1);
                    nextPrimerIndex = j == sequenceWrappers.size() - 1 ? 0 : sequenceVariations.get(j + 1);
                }
                // A list insert is replaced by a wrapper for the chosen fragment and its
                // neighbours' choices; a single-sequence insert is shared unchanged by every set.
                if (sequenceWrappers.get(j).isSequenceList()) {
                    CloningSequenceListWrapper wrapper = (CloningSequenceListWrapper) sequenceWrappers.get(j);
                    ligationSet.add(wrapper.createFragmentWrapper(sequenceVariations.get(j), prevPrimerIndex, nextPrimerIndex));
                }
                else ligationSet.add(sequenceWrappers.get(j));
            }
            ligationSets.add(ligationSet);
        }
        return ligationSets;
    }

    /**
     * Appends every combination of fragment indexes, one index per insert, with the last list
     * insert varying fastest. Inserts [list of 2, single, list of 3] give six combinations:
     * [0,0,0], [0,0,1], [0,0,2], [1,0,0], [1,0,1], [1,0,2]. A list insert with no sequences leaves
     * no combinations, so no ligation sets are built.
     */
    private static void enumerateFragmentIndices(List<? extends CloningSequenceWrapper> sequenceWrappers, List<List<Integer>> sequenceChoices) {
        List<List<Integer>> sequencePermutations = new LinkedList<List<Integer>>();
        // Starts from one empty combination, so inserts made only of single sequences still yield
        // exactly one combination of zeros.
        sequencePermutations.add(new ArrayList<Integer>(sequenceWrappers.size()));
        for (CloningSequenceWrapper wrapper : sequenceWrappers) {
            if (wrapper.isSequenceList()) {
                List<List<Integer>> morePermutations = new LinkedList<List<Integer>>();
                while (!sequencePermutations.isEmpty()) {
                    // Each existing combination is removed and replaced by one extension per
                    // sequence in the list.
                    List<Integer> permutation = sequencePermutations.remove(0);
                    for (int i = 0; i < ((CloningSequenceListWrapper) wrapper).getSequenceCount(); i++) {
                        List<Integer> morePermutation = new ArrayList<Integer>(sequenceWrappers.size());
                        morePermutation.addAll(permutation);
                        morePermutation.add(i);
                        morePermutations.add(morePermutation);
                    }
                }
                sequencePermutations = morePermutations;
            }
            else {
                // A single sequence has only index 0, so every combination is extended in place.
                for (List<Integer> permutation : sequencePermutations) {
                    permutation.add(0);
                }
            }
        }
        sequencePermutations.forEach(sequenceChoices::add);
    }

    /**
     * Links one saved product to every insert in both directions. The product-to-source link needs
     * a "Concatenated sequence" annotation whose Source qualifier contains the insert's original
     * document URN. Only the first matching annotation and its first interval are used, so inserts
     * taken from the same original document match the same annotation. The source-to-product link
     * is always added.
     */
    private void addProductIntervals(OperationCallback callback, List<? extends CloningSequenceWrapper> sequenceWrappers, DefaultSequenceDocument productDocument, List<Integer> fragmentIndexes, AnnotatedPluginDocument addedProductDocument, boolean circularProduct) {

        List<SequenceAnnotation> concatenatedSequenceAnnotations = SequenceUtilities.getAnnotationsOfType(productDocument, "Concatenated sequence", true);

        for(int sequenceWrapperIndex = 0; sequenceWrapperIndex < sequenceWrappers.size(); sequenceWrapperIndex++) {
            CloningSequenceWrapper sourceSequenceWrapper = sequenceWrappers.get(sequenceWrapperIndex);

            Optional<SequenceAnnotation> correspondingAnnotation = concatenatedSequenceAnnotations.stream()
                    .filter(sequenceAnnotation -> sequenceAnnotation.getQualifierValue("Source").contains(sourceSequenceWrapper.getOriginalDocument().getURN().toString()))
                    .findFirst();

            if(correspondingAnnotation.isPresent()) {
                SequenceAnnotationInterval nonPrimerInterval = correspondingAnnotation.get().getInterval(0);
                SequenceSelection.SelectionInterval productInterval = CloningUtilities.createSelectionInterval(0, nonPrimerInterval.getFrom() - 1, nonPrimerInterval.getTo());
                callback.addInvolvedIntervals(addedProductDocument.getURN(), sourceSequenceWrapper.getUrn(), Collections.singletonList(productInterval));
            }

            SequenceSelection.SelectionInterval sourceInterval;

            if(sourceSequenceWrapper.isSequenceList()) {
                CloningSequenceListWrapper listWrapper = (CloningSequenceListWrapper) sourceSequenceWrapper;
                // Same neighbour rule as in createProductDocument: wrap when circular, 0 at the
                // ends of a linear product.
                int prevFragmentIndex = circularProduct || sequenceWrapperIndex > 0 ? fragmentIndexes.get((sequenceWrapperIndex - 1 + sequenceWrappers.size()) % sequenceWrappers.size() ) : 0;
                int nextFragmentIndex = circularProduct || sequenceWrapperIndex < sequenceWrappers.size() - 1 ? fragmentIndexes.get((sequenceWrapperIndex + 1) % sequenceWrappers.size()) : 0;
                SequenceAnnotationInterval interval = listWrapper.getFragmentInterval(fragmentIndexes.get(sequenceWrapperIndex), prevFragmentIndex, nextFragmentIndex);
                // For a list insert, the source interval lies in the chosen fragment's sequence; a
                // single insert uses its insert interval on sequence 0.
                sourceInterval = CloningUtilities.createSelectionInterval(fragmentIndexes.get(sequenceWrapperIndex), interval.getFrom()-1, interval.getTo());
            }
            else {
                SequenceAnnotationInterval interval = sourceSequenceWrapper.getInsertInterval();
                sourceInterval = CloningUtilities.createSelectionInterval(0, interval.getFrom()-1, interval.getTo());
            }
            callback.addInvolvedIntervals(sourceSequenceWrapper.getUrn(), addedProductDocument.getURN(), Collections.singletonList(sourceInterval));
        }
    }

    /**
     * Collects distinct labels from the enabled start and end reactions of all inserts: an
     * enzyme's name for a restriction reaction with an enzyme, and the reaction type's label for
     * any other non-Gibson reaction, including a restriction without an enzyme. Up to four labels
     * are joined; with five or more the result is the overall reaction type's label followed by,
     * for example, "(5 enzymes)". HashSet gives no fixed order for the joined names.
     */
    private String describeEnzymes(CloningOptions cloningOptions) {
        Set<String> enzymeNames = new HashSet<String>();
        for(CloningSequenceWrapper insertSequence : cloningOptions.getInsertSequences()) {
            for(CloningReaction reaction : Arrays.asList(insertSequence.getStartReaction(), insertSequence.getEndReaction())) {
                if(!reaction.isEnabled()) {
                    continue;
                }
                if(reaction.getType().equals(CloningReaction.Type.Restriction) && reaction.getEnzyme() != null) {
                    enzymeNames.add(reaction.getEnzyme().getName());
                }
                else if(reaction.getType() != CloningReaction.Type.Gibson) {
                    enzymeNames.add(reaction.getType().getLabel());
                }
            }
        }
        if(enzymeNames.size() <= 4) {
            return StringUtilities.humanJoin(enzymeNames);
        }
        else {
            return cloningOptions.getReactionType().getLabel() + " (" + enzymeNames.size() + " enzymes)";
        }
    }

    /**
     * Runs two passes over the inserts with 2n progress subtasks, so every insert is prepared
     * before any is processed. Each call receives its neighbours as given by getPreviousWrapper
     * and getNextWrapper. Processing is told whether to save primers and intermediates, and gets
     * true as its Gibson-related flag only when the run is not Gibson assembly.
     */
    private static void prepareAndProcessSequences(CloningOptions options, ProgressListener progressListener, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        List<CloningSequenceWrapper> insertSequences = options.getInsertSequences();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, insertSequences.size() * 2);
        for(int i = 0; i < insertSequences.size(); i++) {
            compositeProgressListener.beginSubtask("Preparing sequence " + (i + 1));
            CloningSequenceWrapper previousWrapper = getPreviousWrapper(i, insertSequences, options.isCircularProduct());
            CloningSequenceWrapper nextWrapper = getNextWrapper(i, insertSequences, options.isCircularProduct());
            insertSequences.get(i).prepare(previousWrapper, nextWrapper, compositeProgressListener);
        }
        for(int i = 0; i < insertSequences.size(); i++) {
            compositeProgressListener.beginSubtask("Processing sequence " + (i + 1));
            CloningSequenceWrapper previousWrapper = getPreviousWrapper(i, insertSequences, options.isCircularProduct());
            CloningSequenceWrapper nextWrapper = getNextWrapper(i, insertSequences, options.isCircularProduct());
            insertSequences.get(i).process(previousWrapper, nextWrapper, callback, options.shouldSavePrimers(), options.shouldSaveIntermediates(), !options.isGibsonAssembly(), compositeProgressListener);
        }
    }

    /**
     * Get previous wrapper in list
     * @param position the position of the current cloning sequence wrapper in the list
     * @param cloningSequenceWrappers the list to get the previous wrapper of
     * @param circular whether or not the list is circular, if true will return last element when at first element
     * @return The previous wrapper in the list, or <code>null</code> if the list is not circular and <code>position == 0</code>
     */
    private static CloningSequenceWrapper getPreviousWrapper(int position, List<? extends CloningSequenceWrapper> cloningSequenceWrappers, boolean circular) {
        // With a single insert in a circular product, the previous wrapper is the insert itself.
        if(position == 0) {
            if(circular) {
                return cloningSequenceWrappers.get(cloningSequenceWrappers.size() - 1);
            }
            else {
                return null;
            }
        }
        else {
            return cloningSequenceWrappers.get(position - 1);
        }
    }

    /**
     * Get next wrapper in list
     * @param position the position of the current cloning sequence wrapper in the list
     * @param cloningSequenceWrappers the list to get the next wrapper of
     * @param circular whether or not the list is circular, if true will return first element when at last element
     * @return The next wrapper in the list, or <code>null</code> if the list is not circular and <code>position == cloningSequenceWrappers.size() - 1</code>
     */
    private static CloningSequenceWrapper getNextWrapper(int position, List<? extends CloningSequenceWrapper> cloningSequenceWrappers, boolean circular) {
        // With a single insert, the next wrapper is the insert itself when circular and null
        // otherwise.
        if(position == cloningSequenceWrappers.size() - 1) {
            if(circular) {
                return cloningSequenceWrappers.get(0);
            }
            else {
                return null;
            }

        }
        else {
            return cloningSequenceWrappers.get(position + 1);
        }
    }

    /**
     * Gathers primer-design errors per insert and decides whether to go on. With a GUI, a dialog
     * either offers Continue/Cancel or, when the "Cloning.failOnBadPrimers" preference is set,
     * only OK followed by cancellation. Headless or under test, the same preference chooses
     * between throwing and logging a warning.
     */
    protected void reportPrimerErrors(List<? extends CloningSequenceWrapper> sequenceWrappers) throws DocumentOperationException {
        List<String> errorMessages = new LinkedList<String>();

        for(CloningSequenceWrapper wrapper : sequenceWrappers) {
            // LinkedHashSet drops repeated messages while keeping their first-seen order.
            Set<String> errors = new LinkedHashSet<String>();

            errors.addAll(wrapper.getPrimerErrors());

            if(errors.isEmpty()) {
                continue;
            }

            // Several errors are listed under the insert name, one indented line each; a single
            // error sits on the same line as the name.
            if(errors.size() > 1) {
                errorMessages.add("<b>" + wrapper.getDisplayName() + ":</b><br>" + String.join("<br>", errors.stream().map(error -> "&nbsp;&nbsp;&nbsp;&nbsp;" + error).collect(Collectors.toList())));
            }
            else {
                errorMessages.add(String.format("<b>%s</b>: %s", wrapper.getDisplayName(), Iterables.getOnlyElement(errors)));
            }
        }

        if(errorMessages.isEmpty()) {
            return;
        }

        // The preference defaults to false, which makes bad primers a warning rather than a
        // failure.
        boolean failOnBadPrimers = UserEditablePreferences.getBooleanSettingIfNotPresent("Cloning.failOnBadPrimers", false);

        if(!(Geneious.isHeadless() || TestGeneious.isRunningTest())) {
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(failOnBadPrimers ? Dialogs.OK_ONLY : Dialogs.CONTINUE_CANCEL, "Low Quality Primers", null, Dialogs.DialogIcon.INFORMATION);
            dialogOptions.setMoreOptionsButtonText("Show Primer3 errors", "Hide Primer3 errors");

            String moreText = "<html><hr><b>Primer3 produced the following errors:</b><br><br>" + String.join("<br>", errorMessages) + "</html>";
            String prefix = "<html><b>Primer3 failed to design adequate primers.</b><br><br>";
            String createPrimer = "If you choose to continue, Geneious will create primers, based loosely on the specified criteria, to use in the " + getOperationName() + " operation. These primers may not behave as required to carry out this experiment in the lab.<br><br>";
            String postfix = "</html>";

            Object pressedButton = Dialogs.showMoreOptionsDialog(
                    dialogOptions,
                    prefix + (failOnBadPrimers ? "Check your sequences and the primer design criteria to determine why primer design failed.<br><br>" : createPrimer) + postfix,
                    moreText
            );

            // With failOnBadPrimers set, the run is cancelled whichever button was pressed.
            if(failOnBadPrimers || pressedButton.equals(Dialogs.CANCEL)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        else if(failOnBadPrimers) {
            throw new DocumentOperationException("Primer3 failed to design adequate primers");
        } else {
            Logger2.warn("Primer3 failed to design adequate primers");
        }
    }

    /**
     * Name shown in the dialog text that explains what continuing with loosely designed primers
     * means.
     */
    protected abstract String getOperationName();

    /**
     * The product name is derived from all input sequences, and the description comes from the
     * options.
     */
    private static DefaultSequenceDocument buildProductDocument(CloningOptions options, final ConcatenationInput[] inputSequences, ProgressListener progress) throws DocumentOperationException {
        DefaultSequenceDocument product = ligateSequences(options, inputSequences, progress);

        product.setName(buildProductName(inputSequences));
        product.setDescription(options.getProductDescription());
        return product;
    }

    private static String buildProductName(ConcatenationInput[] ligationSet) {
        SequenceDocument[] sequenceDocuments = Stream.of(ligationSet).map(input -> input.sequence).toArray(SequenceDocument[]::new);
        return SequenceConcatenator.getConcatenatedName(sequenceDocuments);
    }

    private static DefaultSequenceDocument ligateSequences(CloningOptions options, ConcatenationInput[] ligationSet, ProgressListener progressListener) throws DocumentOperationException {
        // Fixes the circular origin at 0 only for circular products whose first input does not
        // have exactly one subsequence; otherwise -1 is passed.
        boolean nonCircularSubSequencesDefined = SequenceConcatenator.getSubSequenceCount(ligationSet[0].sequence) != 1;
        int circularFixedOrigin = -1;
        if (options.isCircularProduct() && nonCircularSubSequencesDefined) {
            circularFixedOrigin = 0;
        }
        return SequenceConcatenator.concatenate(ligationSet, options.isCircularProduct(), circularFixedOrigin, null, progressListener);
    }

    /**
     * Renames the option "enzyme" to "enzymes" in stored options XML; subclasses may override this
     * to add their own upgrades.
     */
    protected void upgradeOptionsXml(Element optionsElement) {
        renameOption(optionsElement, "enzyme", "enzymes");
    }

    /**
     * Looks only at direct "option" children and renames the first one whose name matches; if none
     * matches, the XML is left unchanged.
     */
    private void renameOption(Element rootElement, String oldKey, String newKey) {
        @SuppressWarnings("unchecked")
        List<Element> children = rootElement.getChildren("option");
        for (Element child : children) {
            if (oldKey.equals(child.getAttributeValue("name"))) {
                child.setAttribute("name", newKey);
                break;
            }
        }
    }

    /**
     * Remembers the documents that are added so they can be removed again if the operation fails.
     */
    private class CleanupCallback extends OperationCallback.Wrapper {

        /**
         * URNs in the order documents were added. This covers products, Gibson primer and
         * intermediate lists, and anything that processing or report generation adds through this
         * wrapper.
         */
        List<URN> intermediateUrns = new LinkedList<URN>();

        public CleanupCallback(OperationCallback delegate) {
            super(delegate);
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean suppressOptions, ProgressListener progress) throws DocumentOperationException {
            // The URN is recorded only after the delegate has added the document successfully.
            AnnotatedPluginDocument addedDocument = super.addDocument(document, suppressOptions, progress);
            intermediateUrns.add(addedDocument.getURN());
            return addedDocument;
        }

        /**
         * Removes recorded documents in addition order. A removal failure propagates at once, so
         * documents later in the list stay in place.
         */
        public void deleteIntermediates(WritableDatabaseService database, ProgressListener progressListener) throws DatabaseServiceException {
            for(URN urn : intermediateUrns) {
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                // A URN that no longer resolves triggers an assertion when assertions are enabled;
                // otherwise it is logged and skipped.
                if(doc == null) {
                    assert false : "Intermediate document shouldn't be null";
                    Logger2.warn("Tried to clean up intermediate document, but it was null");
                    continue;
                }
                database.removeDocument(doc, progressListener);
            }
        }

    }

}

/*
 * Runs a cloning operation over the wrappers held in CloningOptions. Every combination of inserts
 * drawn from sequence-list wrappers is expanded, its reactions are prepared against its
 * neighbours, and the pieces are concatenated into one new sequence document. Results go to a
 * CloningCallback either one at a time or grouped into sequence lists by the leftmost list
 * wrapper's index, and batched runs can also save primers and intermediates in a sub-folder.
 * Primer warnings gathered across combinations are reported once at the end, and an optional
 * subclass report records each result. On a DocumentOperationException the callback deletes
 * intermediates from the writable database, if one was found, before the exception is rethrown.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.r;
import com.nordedex.geneious.common.sequenceconcatenation.A;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithSequenceRegions;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.goldengate.GoldenGateSequenceWrapper;
import com.nordedex.utilities.FileUtils;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Base for cloning document operations. Subclasses supply the operation name and cloning method,
 * and may supply a report through createReportDocument.
 */
public abstract class CloningOperation extends DocumentOperation {

    private static int countCombinations(List<? extends CloningSequenceWrapper> wrappers) {
        final int[] counts = new int[wrappers.size()];
        for (int i = 0; i < wrappers.size(); ++i) {
            if (wrappers.get(i).isSequenceList()) {
                counts[i] = ((CloningSequenceListWrapper)wrappers.get(i)).getSequenceCount();
            }
            else {
                counts[i] = 1;
            }
        }
        return Arrays.stream(counts).reduce(1, (subtotal, element) -> subtotal * element);
    }

    /**
     * Returns the neighbour index to the left, or -1 when there is none. With 3 wrappers and i =
     * 0, a circular construct wraps to 2 and a linear one gives -1. Any i above 0 simply gives i -
     * 1.
     */
    protected static int previousIndex(int i, List<? extends CloningSequenceWrapper> wrappers, boolean cloningCircular) {
        if (i == 0) {
            if (cloningCircular) {
                return wrappers.size() - 1;
            } else {
                return -1;
            }
        } else {
            return i - 1;
        }
    }

    /**
     * Mirror of previousIndex for the right-hand neighbour. With 3 wrappers and i = 2, a circular
     * construct wraps to 0 and a linear one gives -1.
     */
    protected static int nextIndex(int i, List<? extends CloningSequenceWrapper> wrappers, boolean cloningCircular) {
        if (i == wrappers.size() - 1) {
            if (cloningCircular) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return i + 1;
        }
    }

    @SuppressWarnings("SuspiciousToArrayCall")
    protected static DefaultSequenceDocument concatenateSequences(CloningOptions options, A[] inputs, ProgressListener progressListener) throws DocumentOperationException {
        // Only checked against the first input, and only used when the construct is circular.
        boolean firstNotSingle = SequenceConcatenationUtilities.a(inputs[0].a) != 1;

        // The third argument is 0 only for a circular construct whose first input gave a value
        // other than 1; every other case passes -1.
        DefaultSequenceDocument newSequenceDoc = SequenceConcatenationUtilities.a(inputs, options.isCircular(),
                options.isCircular() && firstNotSingle ? 0 : -1,
                SequenceConcatenationUtilities.CreateFragmentAnnotations.WithNameSuffixes, progressListener);

        SequenceDocument[] sequenceDocuments = Stream.of(inputs).map(c -> c.a).toArray(SequenceDocument[]::new);
        newSequenceDoc.setName(SequenceConcatenationUtilities.a(sequenceDocuments));

        // The description lists the input names in order. For operation name X and inputs p1 and
        // p2 it reads "Generated by X (p1, p2)".
        String newDescription = Arrays.stream(sequenceDocuments)
                .map(PluginDocument::getName)
                .collect(Collectors.joining(", ", "Generated by " + options.getOperationName2() + " (", ")"));
        newSequenceDoc.setDescription(newDescription);

        return newSequenceDoc;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                 ProgressListener progressListener,
                                 Options _options,
                                 SequenceSelection selection,
                                 OperationCallback callback) throws DocumentOperationException {
        // The cast assumes the framework passes the CloningOptions built for this operation; any
        // other Options type fails with a ClassCastException.
        CloningOptions options = (CloningOptions) _options;
        List<CloningSequenceWrapper> cloningSequenceWrappers = options.getSequenceWrappers();
        boolean cloningCircular = options.isCircular();
        boolean savePrimers = options.isSavePrimers();
        boolean saveInSubfolder = options.isSaveInSubfolder();
        boolean saveIntermediates = options.isSaveIntermediateProducts();
        boolean batching = options.isBatchSupported();
        boolean saveResultsAsList = options.isSaveResultsAsList();
        int leftmostSequenceListIndex = options.getLeftmostTag();
        int batchSize = options.getBatchSize();

        // With no leftmost list index (-1), the first wrapper stands in; its sequence count is
        // only read on the grouped path below.
        CloningSequenceWrapper wrapperForGroupNames = cloningSequenceWrappers.get(leftmostSequenceListIndex != -1 ? leftmostSequenceListIndex : 0);

        int count = options.getCombinationCount();

        // The callback wraps the framework callback and collects results. It holds the current
        // sub-folder and group names, so it must be set up before any document is added.
        CloningCallback cloningCallback = new CloningCallback(callback, batchSize);
        // May be null, because the default createReportDocument returns null. Every record method
        // below checks for this.
        CloningReportDocument report = getReportDocument(cloningSequenceWrappers);

        // Weights split overall progress between phases. In list mode, 0.8 covers the combination
        // loop, 0.1 building the list documents, 0.05 saving them and 0.05 the report. Otherwise
        // the first 0.9 covers the loop.
        CompositeProgressListener taskProgress = saveResultsAsList ?
                new CompositeProgressListener(progressListener, new double[] { 0.8, 0.1, 0.05, 0.05 }) :
                new CompositeProgressListener(progressListener, new double[] { 0.9, 0.05, 0.05 });

        // Collects each distinct input document once, in wrapper order. It stops the whole run if
        // any wrapper has lost its document or source sequence.
        List<AnnotatedPluginDocument> inputDocuments = new ArrayList<>();
        for (CloningSequenceWrapper cloningSequenceWrapper : cloningSequenceWrappers) {
            if (cloningSequenceWrapper.getDocument() != null && cloningSequenceWrapper.getSourceSequence() != null) {
                // Two wrappers can share a document, for example two regions of one file. The
                // contains check keeps only its first occurrence.
                if (!inputDocuments.contains(cloningSequenceWrapper.getDocument())) {
                    inputDocuments.add(cloningSequenceWrapper.getDocument());
                }
            }
            else {
                throw new DocumentOperationException("One of the insert sequences appears to have been deleted: " + cloningSequenceWrapper.getName());
            }
        }

        // Stays null unless a writable database is found. The catch block below relies on this to
        // decide whether intermediates need cleaning up.
        WritableDatabaseService writableDatabase = null;
        String subFolderName = null;
        try {
            if(saveInSubfolder) {
                // The database is taken from the first wrapper's document. If that document has
                // none but carries the field read here, the document named by that URN is looked
                // up and its database used instead.
                DatabaseService databaseService = cloningSequenceWrappers.get(0).getDocument().getDatabase();
                if (databaseService == null && cloningSequenceWrappers.get(0).getDocument().getFieldValue(r.b.getCode()) != null) {
                    URN sequenceUrn = new URN((String) cloningSequenceWrappers.get(0).getDocument().getFieldValue(r.b.getCode()));
                    AnnotatedPluginDocument sourceDoc = DocumentUtilities.getDocumentByURN(sequenceUrn);
                    databaseService = sourceDoc != null ? sourceDoc.getDatabase() : null;
                }
                // A sub-folder is only created when the database is writable. Otherwise
                // subFolderName stays null and results are added without one.
                if (databaseService instanceof WritableDatabaseService) {
                    writableDatabase = (WritableDatabaseService) databaseService;
                    try {
                        subFolderName = FileUtils.a(options.getSubFolderName(), writableDatabase, false);
                        cloningCallback.setSubFolder(subFolderName);
                    } catch (DatabaseServiceException e) {
                        throw new DocumentOperationException(e);
                    }
                }
            }
            // The serialized options, stamped with the running version, are handed to the callback
            // along with the input documents and the enzyme summary.
            Element optionsElement = options.valuesToXML("root");
            optionsElement.setAttribute("geneiousVersion", Geneious.getVersion());
            cloningCallback.setOptionsForActivelyLinkedDescendants(
                    optionsElement,
                    inputDocuments,
                    Collections.emptyList(),
                    describeEnzymes(options)
            );

            // Indexes the de-duplicated input list with the wrapper index of the leftmost list.
            AnnotatedPluginDocument groupingDocument = leftmostSequenceListIndex != -1 ? inputDocuments.get(leftmostSequenceListIndex) : null;
            String reportTitle = "Results - " + getOperationName();
            String description = "Generated by " + getOperationName() + " (" + describeSequences(cloningSequenceWrappers) + ")";
            // Without a grouping list, every result falls into group 0 under the plain report
            // title.
            if (leftmostSequenceListIndex == -1) {
                cloningCallback.setGroupNames(0, reportTitle, description);
            } else {
                // With a grouping list, each group is named after one of its sequences, taking
                // nucleotide sequences first and then amino acid ones. For operation X and a list
                // whose first sequence is s1, group 0 is named "Results - X, grouped by s1".
                int numberOfGroups = wrapperForGroupNames.getSequenceCount();
                if (groupingDocument != null && groupingDocument.getDocumentOrNull() instanceof SequenceListDocument) {
                    List<SequenceDocument> groupingSequences = new ArrayList<>();
                    groupingSequences.addAll(((SequenceListDocument) groupingDocument.getDocumentOrNull()).getNucleotideSequences());
                    groupingSequences.addAll(((SequenceListDocument) groupingDocument.getDocumentOrNull()).getAminoAcidSequences());
                    for (int i = 0; i < numberOfGroups; ++i) {
                        String groupName = reportTitle + ", grouped by " + groupingSequences.get(i).getName();
                        cloningCallback.setGroupNames(i, groupName, description);
                    }
                }
            }

            // Combinations are produced lazily, so each one is prepared, concatenated and saved
            // before the next is built.
            Stream<CloningGroupData> groupDataStream = this.expandCombinations(cloningSequenceWrappers, options, leftmostSequenceListIndex == -1 ? 0 : leftmostSequenceListIndex);

            Iterator<CloningGroupData> groupDataIter = groupDataStream.iterator();
            taskProgress.beginSubtask();
            // Sized as count × (3 + number of wrappers) steps. For 10 combinations of 3 wrappers
            // this gives 60 steps. Each combination begins one step per wrapper in the prepare
            // loop and further steps before concatenation and saving.
            CompositeProgressListener optionsProgress = new CompositeProgressListener(taskProgress, count * (3 + cloningSequenceWrappers.size()));
            List<String> primerWarnings = new ArrayList<>();
            while (groupDataIter.hasNext()) {
                CloningGroupData groupData = groupDataIter.next();
                List<CloningSequenceWrapper> cloningSequenceWrappersForOptions = groupData.sequences;
                // The offsets hold, for each wrapper position, the index chosen from that
                // wrapper's list.
                int[] indices = groupData.offsets;

                // Neighbours are looked up within this combination, so each insert is prepared
                // against the actual sequences next to it. The end pieces of a linear construct
                // get null on their open side.
                for (int i = 0; i < cloningSequenceWrappersForOptions.size(); i++) {
                    optionsProgress.beginSubtask();
                    int prev = previousIndex(i, cloningSequenceWrappersForOptions, cloningCircular);
                    int next = nextIndex(i, cloningSequenceWrappersForOptions, cloningCircular);
                    CloningSequenceWrapper cloningSequenceWrapperPrev = prev == -1 ? null : cloningSequenceWrappersForOptions.get(prev);
                    CloningSequenceWrapper cloningSequenceWrapperNext = next == -1 ? null : cloningSequenceWrappersForOptions.get(next);
                    // Passing !batching tells each wrapper whether it is saving per-reaction
                    // documents itself. In batched mode primers and intermediates are instead
                    // added below through addPrimerOrIntermediateDocuments.
                    cloningSequenceWrappersForOptions.get(i).prepareReactions(
                            cloningSequenceWrapperPrev,
                            cloningSequenceWrapperNext,
                            callback,
                            savePrimers,
                            saveIntermediates,
                            !batching,
                            optionsProgress
                    );
                }
                // Warnings are read after the wrappers' reactions have been prepared. In headless
                // or test runs this can throw straight away when the fail-on-bad-primers
                // preference is set.
                collectPrimerWarnings(cloningSequenceWrappersForOptions, primerWarnings);

                optionsProgress.beginSubtask();

                // Every reaction must be prepared first, since the inputs take overhangs and
                // reaction types from the prepared wrappers.
                final A[] inputs = createConcatenationInputs(cloningSequenceWrappersForOptions, cloningSequenceWrappers, indices, callback.getOperationRecordUrn(), options);

                DefaultSequenceDocument newDocument = concatenateSequences(options, inputs, optionsProgress);

                optionsProgress.beginSubtask();

                if(saveResultsAsList) {
                    // In list mode the result goes into the group chosen by the leftmost list
                    // wrapper's index for this combination, or into group 0 without one.
                    int index = leftmostSequenceListIndex == -1 ? 0 : indices[leftmostSequenceListIndex];
                    cloningCallback.addGroupedDocument(index, newDocument, optionsProgress);
                    recordConcatenationAt(report, newDocument, index, cloningSequenceWrappersForOptions);
                } else {
                    // Only single saved results get interval links back to their inputs, because
                    // linking needs the saved document's URN.
                    AnnotatedPluginDocument annotatedPluginDocument = cloningCallback.addDocument(newDocument, false, optionsProgress);
                    recordConcatenation(report, newDocument, annotatedPluginDocument, cloningSequenceWrappersForOptions);
                    linkFragmentIntervals(cloningCallback, cloningSequenceWrappers, cloningSequenceWrappersForOptions, inputs, newDocument, annotatedPluginDocument);
                }
                // Batched runs save primers and intermediates per combination, each into its own
                // sub-folder.
                if(batching) {
                    if(savePrimers) {
                        addPrimerOrIntermediateDocuments(cloningCallback, options, indices, cloningSequenceWrappersForOptions, true, subFolderName);
                    }
                    if (saveIntermediates) {
                        addPrimerOrIntermediateDocuments(cloningCallback, options, indices, cloningSequenceWrappersForOptions, false, subFolderName);
                    }
                }

            }
            // The grouped results become list documents only after every combination is done. Each
            // list is saved and recorded in the report at its group position.
            if(saveResultsAsList) {
                taskProgress.beginSubtask();
                List<DefaultSequenceListDocument> sequenceListDocuments = cloningCallback.finishDocuments(taskProgress);
                taskProgress.beginSubtask();
                CompositeProgressListener docsProgress = new CompositeProgressListener(taskProgress, sequenceListDocuments.size() * 2);
                int i = 0;
                for (DefaultSequenceListDocument sequenceListDocument : sequenceListDocuments) {
                    docsProgress.beginSubtask();
                    AnnotatedPluginDocument insertDocument = cloningCallback.addDocument(sequenceListDocument, false, docsProgress);
                    recordDocumentAt(report, insertDocument, i++);
                }
            }
            // The operation name and sub-folder are set after all results are added.
            cloningCallback.setOperationName(subFolderName, getOperationName());
            // The same warning can come from several combinations; distinct keeps one copy of each
            // before the user is warned. This can cancel the run before the report is saved.
            warnAboutBadPrimers(primerWarnings.stream().distinct().collect(Collectors.toList()));
            taskProgress.beginSubtask();
            // The report is added last so that it can refer to every saved result.
            addReportDocument(report, cloningCallback, taskProgress);
        } catch (DocumentOperationException e1) {
            // If the operation fails then delete the intermediates
            if (writableDatabase != null){
                // If cleanup fails, this new exception replaces the original failure.
                try {
                    cloningCallback.deleteIntermediates(writableDatabase, ProgressListener.EMPTY);
                } catch (DatabaseServiceException | DocumentOperationException e2) {
                    throw new DocumentOperationException("Failed to delete intermediates after canceling");
                }
            }
            throw e1;
        } catch (DatabaseServiceException e2) {
            // Reached from sub-folder creation or from adding primer and intermediate documents,
            // both of which can throw DatabaseServiceException.
            throw new DocumentOperationException("Failed to create sub-folder for primers/intermediates: " + e2.getMessage());
        } catch (MalformedURNException e3) {
            // Reached when the URN stored in the first document's field cannot be parsed.
            throw new DocumentOperationException("Failed to get parent document: " + e3.getMessage());
        }
    }

    /**
     * Joins wrapper names with commas, e.g. "p1, p2, p3". Used in the result description.
     */
    protected String describeSequences(List<? extends CloningSequenceWrapper> sequenceWrappers) {
        return sequenceWrappers.stream()
                .map(CloningSequenceWrapper::getName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Redirects the callback to a "Primers" or "Intermediates" folder under the run's sub-folder,
     * for example "Run1/Primers", or a top-level one when there is no sub-folder. It resets the
     * folder afterwards so later results land back in the run's sub-folder.
     */
    private static void addPrimerOrIntermediateDocuments(CloningCallback cloningCallback, CloningOptions options, int[] indices, List<? extends CloningSequenceWrapper> cloningSequenceWrappersOptions, boolean primers, String subFolderName) throws DocumentOperationException, DatabaseServiceException {
        cloningCallback.setSubFolder((subFolderName == null ? "" : subFolderName + "/") + (primers ? "Primers" : "Intermediates"));
        List<SequenceDocument> intermediatesAndPrimers = new ArrayList<>();
        List<? extends CloningSequenceWrapper> sequenceWrappersForIntermediates =  cloningSequenceWrappersOptions;
        String primerDescription = "Generated by: " + options.getOperationTitle() + " (" + sequenceWrappersForIntermediates.stream()
                .map(CloningSequenceWrapper::getName)
                .collect(Collectors.joining(", ")) + ")";

        // Visits one wrapper per entry in indices, i.e. one per wrapper position in this
        // combination.
        for (int i = 0; i < indices.length; i++) {
            CloningSequenceWrapper cloningSequenceWrapper = sequenceWrappersForIntermediates.get(i);
            List<CloningSequenceWrapper.PrimerSegment> primersOrIntermediates = primers ?
                    selectReactionProducts(i, sequenceWrappersForIntermediates, options) :
                    cloningSequenceWrapper.getSelectedSegments();
            // Every primer or intermediate gets the same description. The cast requires each
            // segment's sequence to be a DefaultSequenceDocument.
            primersOrIntermediates.forEach(pr -> ((DefaultSequenceDocument) pr.sequence).setDescription(primerDescription));
            primersOrIntermediates.forEach(pr -> intermediatesAndPrimers.add(pr.sequence));
        }

        // Documents are collected first and then added in one pass, primers and intermediates
        // through separate callback methods.
        if (primers) {
            for (SequenceDocument primer : intermediatesAndPrimers) {
                cloningCallback.addPrimerDocument(primer);
            }
        } else {
            for (SequenceDocument product : intermediatesAndPrimers) {
                cloningCallback.addIntermediateDocument(product);
            }
        }
        cloningCallback.setSubFolder(subFolderName);
    }

    /**
     * Reads the wrapper's first two primer segments as reverse (index 0) and forward (index 1). It
     * keeps each one that is non-null and accepted by the options' sequence helper, listing
     * forward before reverse. With both accepted the result is [forward, reverse]; with neither it
     * is empty.
     */
    private static List<CloningSequenceWrapper.PrimerSegment> selectReactionProducts(int i, List<? extends CloningSequenceWrapper> sequenceWrappersForIntermediates, CloningOptions options) {
        CloningSequenceWrapper.PrimerSegment reverse = sequenceWrappersForIntermediates.get(i).getPrimerSegments().get(0);
        CloningSequenceWrapper.PrimerSegment forward = sequenceWrappersForIntermediates.get(i).getPrimerSegments().get(1);

        List<CloningSequenceWrapper.PrimerSegment> reactionProducts = new ArrayList<>(2);
        if (forward != null && options.getSequenceHelper().acceptsForward(forward)) {
            reactionProducts.add(forward);
        }
        if (reverse != null && options.getSequenceHelper().acceptsReverse(reverse)) {
            reactionProducts.add(reverse);
        }
        return reactionProducts;
    }

    /**
     * Builds one input per wrapper position, pairing this combination's chosen wrapper with the
     * original wrapper at the same position. The original supplies the parent document and the
     * list offset.
     */
    protected A[] createConcatenationInputs(List<CloningSequenceWrapper> cloningSequenceWrappersForOptions, List<? extends CloningSequenceWrapper> cloningSequenceWrappers, int[] indices, URN reportUrn,  CloningOptions options) throws DocumentOperationException{
        final A[] inputs = new A[cloningSequenceWrappers.size()];
        for (int i = 0; i < cloningSequenceWrappers.size(); i++) {
            CloningSequenceWrapper sequenceWrapper = cloningSequenceWrappersForOptions.get(i);
            // The chosen wrappers are always single sequences, because expandCombinations has
            // already picked one entry from each list.
            assert !sequenceWrapper.isSequenceList();
            SequenceDocument sequence = sequenceWrapper.getSequenceDocument();
            AnnotatedPluginDocument parent = cloningSequenceWrappers.get(i).document;
            String group;
            int offset = 0;
            // For a sequence-list wrapper the offset is the chosen index. For example, picking
            // entry 4 of a list gives offset 4, and the assertion checks that the chosen sequence
            // is the list entry at that index.
            if (cloningSequenceWrappers.get(i).isSequenceList()) {
                //noinspection ConstantConditions
                SequenceDocument matchingSequence = ((CloningSequenceListWrapper)cloningSequenceWrappers.get(i)).getSequence(indices[i]);
                assert(sequence.getName().equals(matchingSequence.getName()));
                offset = indices[i];
            } else if (cloningSequenceWrappers.get(i) instanceof GoldenGateSequenceWrapper && cloningSequenceWrappers.get(i).isListDocument()) {
                // Golden Gate list documents also keep the index as offset
                offset = indices[i];
            } else {
                assert(sequence.getName().equals(cloningSequenceWrappers.get(i).getSequenceDocument().getName()));
            }
            // A parent that is itself a sequence document has no regions to index into, so its
            // offset is forced back to 0. This overrides the list and Golden Gate cases above.
            if(parent.isPluginDocumentInstanceOf(SequenceDocument.class)) {
                // Plain sequence documents use no region offset
                offset = 0;
            }
            // The URN names the parent document plus the offset worked out above.
            UrnWithSequenceRegions documentUrn = new UrnWithSequenceRegions(parent, offset, null);
            group = assignAnnotationGroup(sequenceWrapper);
            // Copies the field used as the source-sequence reference; it may be null.
            String sourceSequence = (String)parent.getFieldValue(r.b.getCode());
            inputs[i] = new A(sequence, documentUrn, reportUrn, group, sequenceWrapper.isHighlighted(), sequenceWrapper.getLeftOverhang(), sequenceWrapper.getRightOverhang(), sequenceWrapper.getReactionType(), getCloningMethod(options), sourceSequence);
        }
        return inputs;
    }

    /**
     * Subclasses supply the cloning method that is recorded in every concatenation input.
     */
    public abstract CloningMethod getCloningMethod(CloningOptions options);


    // Tags matching annotations with a shared random group id
    private static String assignAnnotationGroup(CloningSequenceWrapper sequenceWrapper) {
        // When the wrapper has group annotations, one fresh random id is shared by all its
        // matching annotations, so every call yields a distinct group. Annotations match when they
        // are equal without their intervals. The wrapper's own sequence is changed by adding the
        // qualifier. The method returns null when there are no group annotations.
        List<SequenceAnnotation> groupAnnotations = sequenceWrapper.getGroupAnnotations();
        String group = null;
        if(!groupAnnotations.isEmpty()){
            group = UUID.randomUUID().toString();
            for (SequenceAnnotation groupAnnotation : groupAnnotations) {
                for (SequenceAnnotation annotation : sequenceWrapper.sequence.getSequenceAnnotations()) {
                    if(annotation.copyWithoutIntervals().equals(groupAnnotation.copyWithoutIntervals())){
                        annotation.setQualifier("annotation group", group);
                    }
                }
            }
        }
        return group;
    }

    /** converts a list of insert lists into a stream containing every combination of inserts */
    public Stream<CloningGroupData> expandCombinations(List<? extends CloningSequenceWrapper> insertLists, CloningOptions options, int sequenceWrapperIndex) {
        // Each combination array carries one extra trailing element, which becomes the group's
        // offset. For [2, 0, 5], the first wrapper takes list entry 2, the second takes entry 0
        // (or is used as is if it is not a list), and the offset is 5.
        return options.getCombinationIndices(sequenceWrapperIndex).map(combination -> {
            int offset = combination[combination.length - 1];
            List<CloningSequenceWrapper> wrappers = new ArrayList<>(combination.length - 1);
            for (int i = 0; i < insertLists.size(); ++i) {
                if (insertLists.get(i).isSequenceList()) {
                    wrappers.add(((CloningSequenceListWrapper)insertLists.get(i)).getWrapper(combination[i]));
                } else {
                    wrappers.add(insertLists.get(i));
                }
            }
            // Trims the trailing offset so the stored indices line up one-to-one with the wrapper
            // positions.
            return new CloningGroupData(wrappers, Arrays.copyOf(combination, combination.length - 1), offset);
        });
    }

    /**
     * Records, for each input position, how the joined result maps to its source and back.
     * Fragment annotations in the joined sequence are matched to sources through their "Source
     * Sequence" qualifier.
     */
    private void linkFragmentIntervals(OperationCallback callback, List<? extends CloningSequenceWrapper> allInputWrappers, List<? extends CloningSequenceWrapper> selectedInputWrappers, A[] inputs, DefaultSequenceDocument joinedSequence, AnnotatedPluginDocument resultDocument) {
        List<SequenceAnnotation> fragmentAnnotations = SequenceUtilities.getAnnotationsOfType(joinedSequence, "Fragment", true);
        for (int i = 0; i < allInputWrappers.size(); i++) {
            final CloningSequenceWrapper cloningSequenceWrapper = allInputWrappers.get(i);
            URN sourceSequenceUrn = cloningSequenceWrapper.getDocumentUrn();
            // First tries the wrapper's own document URN. If no fragment names it, the method
            // falls back to the URN of the input whose sequence is the very same object as the
            // wrapper's sequence.
            Optional<SequenceAnnotation> fragmentAnnotationForSequence = findFragmentAnnotation(fragmentAnnotations, sourceSequenceUrn);
            if (fragmentAnnotationForSequence.isEmpty()) {
                final Optional<A> documentWithUrnAndSelection = Arrays.stream(inputs).filter(doc -> doc.a == cloningSequenceWrapper.sequence).findAny();
                if (documentWithUrnAndSelection.isPresent()) {
                    // Fall back to the URN of the concatenation input holding the wrapper's sequence
                    sourceSequenceUrn = documentWithUrnAndSelection.get().b;
                    fragmentAnnotationForSequence = findFragmentAnnotation(fragmentAnnotations, sourceSequenceUrn);
                }
            }
            if (fragmentAnnotationForSequence.isPresent()) {
                // The fragment's first interval, which lies in the joined sequence, is linked from
                // the result document to the source.
                final SequenceSelection.SelectionInterval inputSelectionInterval = IntervalUtils.createSelectionInterval(0, fragmentAnnotationForSequence.get().getInterval(0).asInterval());
                callback.addInvolvedIntervals(resultDocument.getURN(), sourceSequenceUrn, Collections.singletonList(inputSelectionInterval));
            }
            // The selected wrapper's interval in its source is always linked from the source to
            // the result, even when no fragment annotation was found.
            final SequenceSelection.SelectionInterval resultSelectionInterval = IntervalUtils.createSelectionInterval(0, selectedInputWrappers.get(i).getInterval().asInterval());
            callback.addInvolvedIntervals(sourceSequenceUrn, resultDocument.getURN(), Collections.singletonList(resultSelectionInterval));
        }
    }

    /**
     * Matches by substring. Any annotation whose qualifier text contains the URN string counts,
     * and the first such annotation wins.
     */
    private Optional<SequenceAnnotation> findFragmentAnnotation(List<SequenceAnnotation> annotations, URN sequenceUrn) {
        return annotations.stream().filter(anno -> anno.getQualifierValue("Source Sequence").contains(sequenceUrn.toString())).findFirst();
    }

    /**
     * Collects one distinct label per active forward or reverse reaction. Restriction reactions
     * with an enzyme contribute that enzyme's name. Gibson and Parts reactions contribute nothing,
     * and any other type, including a restriction without an enzyme, contributes its type name.
     */
    protected String describeEnzymes(CloningOptions options) {
        Set<String> enzymeNames = new HashSet<>();
        List<CloningSequenceWrapper> sequenceWrappers = options.getSequenceWrappers();
        for (CloningSequenceWrapper sequenceWrapper : sequenceWrappers) {
            List<CloningReaction> reactions = Arrays.asList(sequenceWrapper.getForwardReaction(), sequenceWrapper.getReverseReaction());
            for (CloningReaction cloningReaction : reactions) {
                if (cloningReaction.isActive()) {
                    if (cloningReaction.getType().equals(CloningReaction.Type.Restriction) && cloningReaction.getEnzyme() != null) {
                        enzymeNames.add(cloningReaction.getEnzyme().f());
                    } else if (cloningReaction.getType() != CloningReaction.Type.Gibson && cloningReaction.getType() != CloningReaction.Type.Parts) {
                        enzymeNames.add(cloningReaction.getType().toString());
                    }
                }
            }
        }

        // Up to four labels are joined for display. With six distinct enzymes the result becomes
        // the enzyme option's label followed by " (6 enzymes)".
        if (enzymeNames.size() <= 4) {
            return StringUtilities.humanJoin(enzymeNames);
        } else {
            return options.getEnzymeValue().getLabel() + " (" + enzymeNames.size() + " enzymes)";
        }
    }


    /**
     * Shows the collected warnings once at the end of the run. When the fail-on-bad-primers
     * preference is off, the user may continue with the loosely designed primers.
     */
    protected void warnAboutBadPrimers(List<String> primerWarnings) throws DocumentOperationException {
        if (primerWarnings.isEmpty()) {
            return;
        }
        String warningLines = String.join("<br>", primerWarnings);
        boolean primerFailureIsAnAllOrNothingEffect = UserEditablePreferences.getBooleanSettingIfNotPresent("Cloning.failOnBadPrimers", false);
        // An interactive session gets a dialog: OK-only when failure is mandatory, otherwise
        // Continue/Cancel. Choosing Cancel, or any answer when failure is mandatory, throws
        // Canceled.
        if (!Geneious.isHeadless() && !TestGeneious.isRunningTest()) {
            Dialogs.DialogOptions warningDialogOptions = new Dialogs.DialogOptions(
                    primerFailureIsAnAllOrNothingEffect ? Dialogs.OK_ONLY : Dialogs.CONTINUE_CANCEL,
                    "Low Quality Primers",
                    null,
                    Dialogs.DialogIcon.INFORMATION
            );
            warningDialogOptions.setMoreOptionsButtonText("Show Primer3 warnings", "Hide Primer3 warnings");

            String moreOptionsMessage = "<html><hr><b>Primer3 produced the following warnings:</b><br>" +
                    "<br>" +
                    warningLines +
                    "</html>";

            Object result = Dialogs.showMoreOptionsDialog(warningDialogOptions,
                    "<html><b>Primer3 failed to design adequate primers.</b><br><br>" +
                            (primerFailureIsAnAllOrNothingEffect ?
                                    "Check your sequences and the primer design criteria to determine why primer design failed.<br><br>" :
                                    "The operation has been run with primers Geneious has created based loosely on " +
                                            "the specified criteria. These primers may not behave as required to carry " +
                                            "out this experiment in the lab.<br><br>"
                            ) +
                            "</html>",
                    moreOptionsMessage);
            if (primerFailureIsAnAllOrNothingEffect || result.equals(Dialogs.CANCEL)) {
                throw new DocumentOperationException.Canceled();
            }
        } else if (primerFailureIsAnAllOrNothingEffect) {
            throw new DocumentOperationException("Primer3 failed to design adequate primers: " + warningLines);
        } else {
            Logs.warning("Primer3 failed to design adequate primers: " + warningLines);
        }
    }

    /**
     * Turns each wrapper's distinct warnings into one HTML entry and appends them to the running
     * list shared across combinations. A wrapper with one warning gives "<b>name</b>: warning";
     * several warnings give a bold name line followed by one indented line each.
     */
    protected void collectPrimerWarnings(List<? extends CloningSequenceWrapper> wrappers, List<String> existingWarnings) throws DocumentOperationException {
        List<String> newWarnings = new ArrayList<>();
        for (CloningSequenceWrapper wrapper : wrappers) {
            Set<String> warnings = new HashSet<>(wrapper.getPrimerWarnings());
            if(warnings.isEmpty()) {
                continue;
            }
            if(warnings.size() > 1) {
                newWarnings.add("<b>" + wrapper.getName() + ":</b><br>" +
                        String.join("<br>", warnings.stream().map(w -> "&nbsp;&nbsp;&nbsp;&nbsp;" + w).collect(Collectors.toList())));
            } else {
                newWarnings.add(String.format("<b>%s</b>: %s", wrapper.getName(), Iterables.getOnlyElement(warnings)));
            }
        }
        // Nothing to report, so the preference is not consulted.
        if (newWarnings.isEmpty()) {
            return;
        }
        existingWarnings.addAll(newWarnings);

        boolean primerFailureIsAnAllOrNothingEffect = UserEditablePreferences.getBooleanSettingIfNotPresent("Cloning.failOnBadPrimers", false);
        // Headless and test runs cannot show the end-of-run dialog, so they fail here at once when
        // the preference is set, rather than after all combinations have run.
        if (Geneious.isHeadless() || TestGeneious.isRunningTest()) {
            if (primerFailureIsAnAllOrNothingEffect) {
                throw new DocumentOperationException("Primer3 failed to design adequate primers");
            } else {
                Logs.info("Primer3 failed to design adequate primers");
            }
        }
    }


    /**
     * Used in report titles, result descriptions and the name given to the callback.
     */
    protected abstract String getOperationName();

    /**
     * Only the first child option named "enzyme" is renamed; any later ones keep their name.
     */
    protected void renameEnzymeOption(Element optionsElement) throws DocumentOperationException {
        // Renames the first option named "enzyme" to "enzymes"
        for (Element option : (List<Element>)optionsElement.getChildren("option")) {
            if (option.getAttributeValue("name").equals("enzyme")) {
                option.setAttribute("name", "enzymes");
                return;
            }
        }
    }

    /**
     * Returns whatever the subclass hook builds; it is null unless the hook is overridden.
     */
    private CloningReportDocument getReportDocument(List<? extends CloningSequenceWrapper> wrappers) {
        return createReportDocument(wrappers);
    }

    // can be overridden to provide a report
    @Nullable
    protected CloningReportDocument createReportDocument(List<? extends CloningSequenceWrapper> wrappers) {
        return null;
    }

    /**
     * Saves nothing when there is no report. Otherwise the HTML is built before the document is
     * wrapped and saved, across two progress steps.
     */
    protected void addReportDocument(CloningReportDocument reportDocument, OperationCallback callback, ProgressListener progress) throws DocumentOperationException{
        if (reportDocument == null) {
            return;
        }
        CompositeProgressListener docSaveProgreses = new CompositeProgressListener(progress, 2);
        docSaveProgreses.beginSubtask("Creating report");
        reportDocument.buildHtml();
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(reportDocument);
        docSaveProgreses.beginSubtask("Saving report");
        callback.addDocument(annotatedDocument, true, docSaveProgreses);
    }

    /**
     * Records a single saved result with its saved document and the wrappers that produced it; it
     * does nothing when there is no report.
     */
    protected void recordConcatenation(CloningReportDocument report, SequenceDocument newSequenceDoc, AnnotatedPluginDocument concatenationResult, List<CloningSequenceWrapper> inputs) throws DocumentOperationException {
        if(report != null) {
            report.addDocument(newSequenceDoc, concatenationResult, inputs);
        }
    }

    /**
     * Records a grouped result by its group index, since it has no saved document of its own yet.
     */
    protected void recordConcatenationAt(CloningReportDocument report, SequenceDocument newSequenceDoc, int index, List<CloningSequenceWrapper> inputs) throws DocumentOperationException {
        if(report != null) {
            report.addInsertedDocument(newSequenceDoc, index, inputs);
        }
    }

    /**
     * Ties the saved list document for a group index to the report, completing the entries added
     * by recordConcatenationAt.
     */
    protected void recordDocumentAt(CloningReportDocument report, AnnotatedPluginDocument document, int index) {
        if(report != null) {
            report.putUrn(document, index);
        }
    }
}

/*
 * Wraps either one nucleotide sequence or a list of alternative nucleotide sequences for a cloning
 * step. It keeps one result wrapper for each combination of sequence, left-neighbour entry and
 * right-neighbour entry. loadDocument fills the sequences list from document2. initResults must
 * run before the result accessors: until then results is empty, and several of them return null or
 * an empty string, or throw. generateResults then walks every combination, runs cloning against
 * the matching neighbour wrappers, optionally records digest and primer fragments as database
 * documents or in the fragment maps, and stores each product back into its result wrapper.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class CloningSequenceListWrapper<CSW extends CloningSequenceWrapper> extends CloningSequenceWrapper {
    /**
     * Nucleotide sequences of the current document2, replaced on every loadDocument call; its size
     * is what updateOverhangs reports.
     */
    private List<NucleotideSequenceDocument> sequences;
    /**
     * Indexed first by sequence position, then by a Pair of (left-neighbour entry, right-neighbour
     * entry); stays empty until initResults fills it.
     */
    protected final List<Map<Pair<Integer, Integer>, CSW>> results;
    /**
     * Filled by generateResults only when fragments are kept in memory rather than added to the
     * database, with the same sequence index and Pair keys as results.
     */
    protected final List<Map<Pair<Integer, Integer>, List<SequenceEntry>>> digestFragments = new ArrayList<>();
    protected final List<Map<Pair<Integer, Integer>, List<SequenceEntry>>> primerFragments = new ArrayList<>();

    public CloningSequenceListWrapper(AnnotatedPluginDocument document, List enzymes) {
        super(document, enzymes);
        // The capacity is the sequence count, so sequences must already be loaded by the time the
        // superclass constructor returns, or updateOverhangs would fail here.
        results = new ArrayList<>(updateOverhangs());
    }

    public CloningSequenceListWrapper(Element element) throws XMLSerializationException {
        super(element);
        // A wrapper restored from XML starts with no results, so the accessors that check
        // results.isEmpty() behave as if no action has run.
        resetReactions();
        results = new ArrayList<>();
    }

    @Override
    protected void loadDocument() {
        // A list document is accepted only if it has at least one nucleotide sequence and no amino
        // acid sequences; a lone nucleotide document becomes a one-element list; anything else is
        // rejected.
        if (SequenceListDocument.class.isAssignableFrom(document2.getClass())) {
            SequenceListDocument sequenceList = (SequenceListDocument) document2;
            sequences = sequenceList.getNucleotideSequences();
            if(sequences.isEmpty() || !sequenceList.getAminoAcidSequences().isEmpty()) {
                throw new IllegalArgumentException(sequences.isEmpty()
                        ? document.getName() + " contains no nucleotide sequences"
                        : "Can only handle nucleotide sequences, but " + document.getName() + " contains one or more amino acid sequences.");
            }
        } else if (NucleotideSequenceDocument.class.isAssignableFrom(document2.getClass())) {
            sequences = Collections.singletonList((NucleotideSequenceDocument) document2);
        } else {
            throw new IllegalArgumentException("Can only handle nucleotide sequences and sequence lists, but "
                    + document2.getClass().getSimpleName() + " provided.\n");
        }
    }

    @Override
    protected String getDescription() {
        // With more than one sequence the description is just a count, for example "<br>3
        // sequences"; a single sequence gets the full per-sequence description.
        if (updateOverhangs() > 1) {
            return "<br>" + updateOverhangs() + " sequences";
        }
        return super.getSequenceDescription(getSequence(0));
    }

    @Override
    public int[] getStartEndCoordinates() {
        // Range and length only make sense for a single sequence, so a list of two or more throws
        // instead of picking one.
        if (updateOverhangs() == 1) {
            return super.getRangeAndLength(getSequence(0));
        } else {
            throw new IllegalStateException("Tried to calculate range and length for a sequence list");
        }
    }

    @Override
    public boolean isCircularDocument() {
        // A list is never reported as circular as a whole; a single sequence defers to
        // isCircularAt for combination (0, 0, 0).
        if (updateOverhangs() == 1) {
            return isCircularAt(0,0,0);
        }
        return false;
    }

    @Override
    public int getSequenceLength2() {
        // A single sequence reports its own length; lists fall back to the superclass value.
        if (updateOverhangs() == 1) {
            return getSequenceLength3(0);
        } else {
            return super.getSequenceLength2();
        }
    }

    /**
     * Before any action runs, only the sequence's own topology counts; afterwards, the sequence or
     * the result wrapper for this combination being circular is enough.
     */
    public boolean isCircularAt(int overhangIndex1, int overhangIndex2, int overhangIndex3) {
        if (results.isEmpty()) {
            // We haven't run an action yet so return simple isCircular
            return isSequenceCircular(overhangIndex1);
        } else {
            return isSequenceCircular(overhangIndex1) || results.get(overhangIndex1).get(new Pair<Integer, Integer>(overhangIndex2, overhangIndex3)).isCircularDocument();
        }
    }

    protected boolean isSequenceCircular(int overhangIndex) {
        return sequences.get(overhangIndex).isCircular();
    }

    @Override
    public boolean isTooShort() {
        // True as soon as any one sequence is under 40 residues, so one short alternative marks
        // the whole list.
        for(NucleotideSequenceDocument doc : sequences) {
            if(doc.getSequenceLength() < 40) {
                return true;
            }
        }
        return false;
    }

    private int findPrimers(NucleotideSequenceDocument document) {
        // Uses the third element of the array returned by getRangeAndLength for the given
        // sequence.
        return getRangeAndLength(document)[2];
    }

    @Override
    public boolean isLongPcr() {
        // True if any sequence's value from findPrimers exceeds 50000.
        for(NucleotideSequenceDocument doc : sequences) {
            if(findPrimers(doc) > 50000) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reverseComplement() {
        if(isList()) {
            // A list that isn't already a DefaultSequenceListDocument is rebuilt from the loaded
            // sequences so it can be transformed sequence by sequence.
            DefaultSequenceListDocument listDocument = document2 instanceof DefaultSequenceListDocument
                    ? (DefaultSequenceListDocument) document2
                    : DefaultSequenceListDocument.forNucleotideSequences(sequences);
            try {
                document2 = listDocument.createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                    @Override
                    public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                        return SequenceExtractionUtilities.reverseComplement(sequence);
                    }
                }, ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                Logger2.warning("Failed to reverse complement sequence list. Exception: " + e.getMessage());
                // On failure the method returns before reloading and before flipping reversed, so
                // document2, sequences and the reversed flag stay as they were.
                return;
            }
        } else {
            document2 = SequenceExtractionUtilities.reverseComplement(sequences.get(0));
        }
        // Reloading refreshes sequences from the new document2, so later calls see the
        // reverse-complemented sequences.
        loadDocument();
        reversed = !reversed;
    }

    protected SequenceAnnotationInterval getInterval2(int overhangIndex, int overhangIndex23, int overhangIndex3) {
        if (results.isEmpty()) {
            throw new IllegalStateException("No results to update intervals on");
        }
        // Returns the originalInterval held by the result wrapper; throws while results is empty
        // instead of returning null.
        return results.get(overhangIndex).get(new Pair<Integer, Integer>(overhangIndex23, overhangIndex3)).originalInterval;
    }

    public NucleotideSequenceDocument getSequence(int overhangIndex) {
        return sequences.get(overhangIndex);
    }

    public int getSequenceLength3(int overhangIndex) {
        return sequences.get(overhangIndex).getSequenceLength();
    }

    public int updateOverhangs() {
        return sequences.size();
    }

    @Override
    protected final boolean isDefaultFalse() {
        return true;
    }

    /**
     * Returns null before results exist, so callers on the generateResults path rely on
     * initResults having run.
     */
    private NucleotideSequenceDocument getResultDocument(int overhangIndex, int overhangIndex2, int overhangIndex3) {
        if (results.isEmpty()) {
            return null;
        }
        return results.get(overhangIndex).get(new Pair<Integer, Integer>(overhangIndex2, overhangIndex3)).getSequenceDocument();
    }

    public CSW getWrapper(int overhang1Index, int overhang2Index, int overhang3Index) {
        if (results.isEmpty()) {
            return null;
        }
        return results.get(overhang1Index).get(new Pair<Integer, Integer>(overhang2Index, overhang3Index));
    }

    public CharSequence getSequenceString(int overhangIndex1, int overhangIndex2, int overhangIndex3, boolean translate) {
        if (results.isEmpty()) {
            return "";
        }
        return results.get(overhangIndex1).get(new Pair<Integer, Integer>(overhangIndex2, overhangIndex3)).getSequenceCharacters(translate);
    }

    /**
     * Replaces the sequence document inside an existing result wrapper; the combination must
     * already exist in results.
     */
    private void setSequence(int overhang1Index, int overhang2Index, int overhang3Index, NucleotideSequenceDocument sequenceDocument) {
        if (results.isEmpty()) {
            throw new IllegalStateException("No results have been generated yet");
        }
        results.get(overhang1Index).get(new Pair<Integer, Integer>(overhang2Index, overhang3Index)).sequenceDocument = sequenceDocument;
    }

    private OligoSequenceDocument createOligo(SequenceAnnotation annotation, String prefix, int overhang1Index, int overhang2Index, int overhang3Index) throws DocumentOperationException {
        if (results.isEmpty()) {
            throw new IllegalStateException("No results to get oligo from");
        }
        return results.get(overhang1Index).get(new Pair<Integer, Integer>(overhang2Index, overhang3Index)).createOligoDocument(annotation, prefix);
    }

    /**
     * The subtask is started even when the annotation is null, so the parent listener's count of
     * three subtasks (one fragment plus two oligos) is still consumed in full.
     */
    private void addOligoDocument(URN urn, SequenceAnnotation annotation, String sequenceName, CompositeProgressListener priTagsProgress, DocumentOperation.OperationCallback operationCallback, int overhang1Index, int overhang2Index, int overhang3Index) throws DocumentOperationException {
        priTagsProgress.beginSubtask();
        if(annotation != null) {
            AnnotatedPluginDocument doc = operationCallback.addDocument(createOligo(annotation, sequenceName, overhang1Index, overhang2Index, overhang3Index), true, priTagsProgress);
            // Without a URN for the digested document, no link intervals are recorded; this
            // happens when primers are added but fragments are not.
            if(urn != null) {
                SequenceAnnotationInterval interval = getShiftedInterval(annotation, overhang1Index, overhang2Index, overhang3Index);
                if(interval != null) {
                    // Two links are recorded: from this document to the oligo, using the shifted
                    // annotation span with its start passed minus one, and from the oligo back to
                    // this document, covering the oligo's whole length from 0.
                    operationCallback.addInvolvedIntervals(getUrn(), doc.getURN(),
                            Collections.singletonList(CloningUtilities.createSelectionInterval(
                                    overhang1Index, interval.getMinimumIndex() - 1, interval.getMaximumIndex()
                            )));
                    operationCallback.addInvolvedIntervals(doc.getURN(), getUrn(),
                            Collections.singletonList(CloningUtilities.createSelectionInterval(0, 0, ((OligoSequenceDocument)doc.getDocument()).getSequenceLength())));
                }
            }
        }
    }

    private SequenceAnnotationInterval getShiftedInterval(SequenceAnnotation annotation, int overhang1Index, int overhang2Index, int overhang3Index) {
        // The primer interval is first mapped through the result document's extraction annotation,
        // then mapped again against the matching source sequence from the stored document, not
        // document2.
        SequenceAnnotationInterval interval = annotation.getInterval();
        SequenceAnnotationInterval interval1 = SequenceUtilities.getIntervalBasedOnExtractionAnnotation(getResultDocument(overhang1Index, overhang2Index, overhang3Index), interval, true);
        PluginDocument doc = this.document.getDocumentOrCrash();
        // For a list, the source sequence is the nucleotide sequence at position overhang1Index;
        // otherwise it is the document itself.
        return SequenceUtilities.getIntervalBasedOnExtractionAnnotation(doc instanceof SequenceListDocument
                ? (SequenceDocument)((SequenceListDocument)doc).getNucleotideSequences().get(overhang1Index) : (SequenceDocument)doc, interval1, false);
    }

    public List<SequenceEntry> getDigestFragments(int overhangIndex1, int overhangIndex2, int overhangIndex3) throws DocumentOperationException {
        return primerFragments.get(overhangIndex1).get(new Pair<>(overhangIndex2,overhangIndex3));
    }

    public List<SequenceEntry> getPrimerFragments(int overhangIndex1, int overhangIndex2, int overhangIndex3) {
        return digestFragments.get(overhangIndex1).get(new Pair<>(overhangIndex2,overhangIndex3));
    }

    @Override
    public void initResults(CloningSequenceWrapper left, CloningSequenceWrapper right, ProgressListener progressListener) {
        // Neighbours that aren't list wrappers count as a single entry, so a plain neighbour gives
        // a dimension of one.
        int numDocs = updateOverhangs();
        int leftOverhangs = 1;
        int rightOverhangs = 1;
        if (left instanceof CloningSequenceListWrapper) {
            leftOverhangs = ((CloningSequenceListWrapper)left).updateOverhangs();
        }
        if (right instanceof CloningSequenceListWrapper) {
            rightOverhangs = ((CloningSequenceListWrapper)right).updateOverhangs();
        }
        for(int i=0;i<numDocs;i++) {
            // Appends one map per sequence, sized for every left/right entry pair; for example, 2
            // left entries and 3 right entries give 6 keys.
            results.add(new HashMap<>(leftOverhangs*rightOverhangs));
            for(int j=0;j<leftOverhangs;j++) {
                for(int k=0;k<rightOverhangs;k++) {
                    // Each combination gets its own wrapper from getPrimerAnnotations, so cloning
                    // on one combination does not touch the state of another.
                    CloningSequenceWrapper wrapper = getPrimerAnnotations(getSequence(i));
                    // The new wrapper's reactions are marked used according to whether this
                    // wrapper's own left and right reactions are active.
                    wrapper.getLeftReaction().setReactionIsUsed(getLeftReaction().isActive());
                    wrapper.getRightReaction().setReactionIsUsed(getRightReaction().isActive());
                    ((Map) results.get(i)).put(new Pair<Integer, Integer>(j, k), wrapper);
                }
            }
        }
        
    }

    @Override
    public void generateResults(CloningSequenceWrapper left, CloningSequenceWrapper right, DocumentOperation.OperationCallback operationCallback, boolean generatePrimers, boolean generateFragments, boolean addDocumentsToDatabase, ProgressListener progressListener) throws DocumentOperationException {
        int numDocs = updateOverhangs();
        // A non-null neighbour is cast to CloningSequenceListWrapper, so neighbours passed here
        // must be list wrappers; a null neighbour counts as one entry.
        int leftOverhangs = left != null ? ((CloningSequenceListWrapper)left).updateOverhangs() : 1;
        int rightOverhangs = right != null ? ((CloningSequenceListWrapper)right).updateOverhangs() : 1;
        // Each combination starts two subtasks, one for cloning and fragments and one for the
        // product; for example, 3 sequences, a left list of 2 and a single right give 2*3*2*1 =
        // 12.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2*numDocs*leftOverhangs*rightOverhangs);
        for(int i=0;i<numDocs;i++) {
            String sequenceName = getSequence(i).getName();
            for(int j=0;j<leftOverhangs;j++) {
                for(int k=0;k<rightOverhangs;k++) {
                    progress.beginSubtask();

                    List<SequenceEntry> currentDigestFragments = null;
                    List<SequenceEntry> currentPrimerFragments = null;
                    // In-memory fragment lists are created only when documents are not added to
                    // the database; otherwise these stay null and every use below is guarded by
                    // addDocumentsToDatabase.
                    if(generateFragments && !addDocumentsToDatabase) {
                        currentDigestFragments = getOrCreateFragments(digestFragments, i, j, k);
                    }
                    if(generatePrimers && !addDocumentsToDatabase) {
                        currentPrimerFragments = getOrCreateFragments(primerFragments, i, j, k);
                    }

                    // Cloning is run, and primer-based fragments are gathered, only when at least
                    // one reaction is primer based.
                    if (leftReaction.isPrimerBased() || rightReaction.isPrimerBased()) {
                        Map<String, SequenceAnnotationInterval> intervals = new HashMap<>();
                        // The intervals map is passed to runCloningAt and read afterwards under
                        // the key "shifted_interval".
                        boolean runCloningAt = runCloningAt((CloningSequenceListWrapper) left, (CloningSequenceListWrapper) right, intervals, i, j, k);

                        if(runCloningAt) {
                            // Sized as one subtask for the fragment plus two for the forward and
                            // reverse oligos; for example, both flags set give 3 subtasks.
                            CompositeProgressListener digestProgress = addDocumentsToDatabase ? new CompositeProgressListener(progress, (generateFragments ? 1 : 0) + (generatePrimers ? 2 : 0)) : null;
                            URN digestedDocUrn = null;
                            if (generateFragments) {
                                if (addDocumentsToDatabase) {
                                    digestProgress.beginSubtask();
                                    AnnotatedPluginDocument addedDoc = operationCallback.addDocument(getResultDocument(i, j, k), true, digestProgress);
                                    digestedDocUrn = addedDoc.getURN();
                                    SequenceAnnotationInterval interval = getInterval2(i, j, k);
                                    // Links the source to the added fragment using the original
                                    // interval with its start reduced by one, then links back
                                    // using the shifted interval read from the map.
                                    operationCallback.addInvolvedIntervals(getUrn(), digestedDocUrn, Collections.singletonList(
                                            CloningUtilities.createSelectionInterval(0, interval.getFrom() - 1, interval.getTo())));
                                    SequenceAnnotationInterval shiftedInterval = intervals.get("shifted_interval");
                                    operationCallback.addInvolvedIntervals(digestedDocUrn, getUrn(),
                                            Collections.singletonList(CloningUtilities.createSelectionInterval(0, shiftedInterval.getFrom() - 1, shiftedInterval.getTo())));
                                } else {
                                    currentDigestFragments.add(new SequenceEntry(getResultDocument(i, j, k),
                                            getInterval2(i, j, k),
                                            intervals.get("shifted_interval")));
                                }
                            }

                            if (generatePrimers) {
                                // Collects both primer annotation types from the result document;
                                // direction, not annotation type, decides forward or reverse
                                // below.
                                List<SequenceAnnotation> priTags = SequenceUtilities.getAnnotationsOfType(getResultDocument(i, j, k), "primer_bind", false);
                                priTags.addAll(SequenceUtilities.getAnnotationsOfType(getResultDocument(i, j, k), "primer_bind_reverse", false));
                                SequenceAnnotation forward = null;
                                SequenceAnnotation reverse = null;

                                // If several annotations share a direction, the last one in the
                                // list wins, so at most one forward and one reverse oligo are
                                // produced.
                                for (SequenceAnnotation tag : priTags) {
                                    if (tag.getInterval().getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                                        forward = tag;
                                    } else {
                                        reverse = tag;
                                    }
                                }

                                if(addDocumentsToDatabase) {
                                    addOligoDocument(digestedDocUrn, forward, sequenceName, digestProgress, operationCallback, i, j, k);
                                    addOligoDocument(digestedDocUrn, reverse, sequenceName, digestProgress, operationCallback, i, j, k);
                                } else {
                                    if (forward != null) {
                                        // In memory, each oligo is stored with its interval mapped
                                        // back to the source and a span from 1 to the oligo's
                                        // length.
                                        OligoSequenceDocument forwardDoc = createOligo(forward, sequenceName, i, j, k);
                                        currentPrimerFragments.add(new SequenceEntry(forwardDoc, getShiftedInterval(forward, i, j, k), new SequenceAnnotationInterval(1, forwardDoc.getSequenceLength())));
                                    }
                                    if (reverse != null) {
                                        OligoSequenceDocument reverseDoc = createOligo(reverse, sequenceName, i, j, k);
                                        currentPrimerFragments.add(new SequenceEntry(reverseDoc, getShiftedInterval(reverse, i, j, k), new SequenceAnnotationInterval(1, reverseDoc.getSequenceLength())));

                                    }
                                }
                            }
                        }
                    }

                    progress.beginSubtask();
                        CSW wrapper = getWrapper(i, j, k);
                        NucleotideSequenceDocument newDoc;
                        // When both reactions use existing overhangs, the result document is kept
                        // as it is and no digested copy is made.
                        if (leftReaction.getType() == CloningReaction.Type.ExistingOverhang
                                && rightReaction.getType() == CloningReaction.Type.ExistingOverhang) {
                            newDoc = getResultDocument(i, j, k);
                        } else {
                            NucleotideSequenceDocument product = getProduct(i, j, k);
                            // An identical product object means nothing was digested, so the
                            // stored result is left in place and only its name is reset before
                            // moving to the next combination.
                            if (product == getResultDocument(i, j, k)) {
                                // Product unchanged, so the existing sequence is kept
                                wrapper.resetDocumentName();
                                continue;
                            }

                            // An editable copy is made so it can be renamed without altering the
                            // product object.
                            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(product);

                            if(generateFragments) {
                                // The copy is named and described as a digestion while it is saved
                                // or recorded as a fragment, then renamed to the plain sequence
                                // name before it becomes the result.
                                copy.setName(sequenceName + " - Digestion");
                                copy.setDescription(wrapper.getIntermediateDescription("digestion"));
                                if(addDocumentsToDatabase) {
                                    AnnotatedPluginDocument addedDoc = operationCallback.addDocument(copy, true, progress);
                                    // Links the source interval (start minus one) to the whole
                                    // added digestion document, and the whole document back to the
                                    // source.
                                    operationCallback.addInvolvedIntervals(getUrn(), addedDoc.getURN(), Collections.singletonList(
                                            CloningUtilities.createSelectionInterval(0, getInterval2(i, j, k).getFrom()-1, getInterval2(i, j, k).getTo())));
                                    operationCallback.addInvolvedIntervals(addedDoc.getURN(), getUrn(),
                                            Collections.singletonList(CloningUtilities.createSelectionInterval(0, 0, copy.getSequenceLength())));
                                } else {
                                    currentDigestFragments.add(new SequenceEntry((NucleotideSequenceDocument)SequenceUtilities.createSequenceCopy(copy),
                                            getInterval2(i, j, k),
                                            new SequenceAnnotationInterval(1, copy.getSequenceLength())));
                                }
                            }

                            copy.setName(sequenceName);
                            newDoc = (NucleotideSequenceDocument) copy;
                        }

                        // Stores the new document in the result wrapper, so later calls to
                        // getResultDocument for this combination return it.
                        setSequence(i, j, k, newDoc);
                        wrapper.resetDocumentName();
                }
            }
        }
    }

    /**
     * Adds at most one map per call, so sequence indices must arrive in order starting from zero,
     * as the loop in generateResults supplies them. Each call puts a new empty list under (j, k),
     * replacing any list stored there before.
     */
    private static List<SequenceEntry> getOrCreateFragments(List<Map<Pair<Integer, Integer>, List<SequenceEntry>>> digestFragments, int i, int j, int k) {
        if(digestFragments.size() <= i) {
            digestFragments.add(new HashMap<>());
        }
        List<SequenceEntry> currentDigestFragments = new ArrayList<>();
        digestFragments.get(i).put(new Pair<>(j,k), currentDigestFragments);
        return currentDigestFragments;
    }

    private boolean runCloningAt(CloningSequenceListWrapper left, CloningSequenceListWrapper right, Map<String, SequenceAnnotationInterval> intervals, int i, int j, int k) throws DocumentOperationException {
        // This wrapper is the right neighbour of left's entry j and the left neighbour of right's
        // entry k, so the neighbour wrappers are looked up with this sequence index i in their
        // right and left slots respectively.
        return getWrapper(i, j, k).runCloning(
                left == null ? null : left.getWrapper(j, 0, i),
                right == null ? null : right.getWrapper(k, i, 0),
                intervals
        );
    }

    protected NucleotideSequenceDocument getProduct(int overhang1Index, int overhang2Index, int overhang3Index) throws DocumentOperationException {
        // Asks the result wrapper for the given combination to build the digested document.
        return results.get(overhang1Index).get(new Pair<>(overhang2Index, overhang3Index)).createDigestedDocument();
    }

    /**
     * Builds the per-sequence wrapper that initResults stores for each combination.
     */
    protected abstract CSW getPrimerAnnotations(NucleotideSequenceDocument sequenceDocument);

    @Override
    public void setIndices(int[] indices) throws DocumentOperationException {
    }

    /**
     * Holds a fragment or oligo document with two intervals: one in the source sequence and one in
     * the fragment's own coordinates, often spanning 1 to its length.
     */
    static class SequenceEntry {
        public final NucleotideSequenceDocument document;
        public final SequenceAnnotationInterval interval;
        public final SequenceAnnotationInterval shiftedInterval;

        public SequenceEntry(NucleotideSequenceDocument document, SequenceAnnotationInterval interval, SequenceAnnotationInterval shiftedInterval) {
            this.document = document;
            this.interval = interval;
            this.shiftedInterval = shiftedInterval;
        }
    }

    @Override
    public List<CloningWarning> getWarnings2() {
        // Flattens the warnings of every result wrapper across all sequences and combinations; the
        // list is empty while results is empty.
        return results.stream().map(Map::values).flatMap(Collection::stream).map(CloningSequenceWrapper::getWarnings2)
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

}

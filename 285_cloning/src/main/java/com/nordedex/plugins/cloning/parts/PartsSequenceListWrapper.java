/*
 * Wraps a sequence-list document for Parts Cloning. It creates one PartsSequenceWrapper per
 * sequence on demand and caches it, except when the wrapper is a fragment. A fragment is one piece
 * of the list, chosen by an index into a list of intervals. splitIntoFragments makes one fragment
 * wrapper per interval, and createReaction turns the boundaries of neighbouring intervals into cut
 * positions for PartsOverhang. reverseComplement mirrors the intervals and drops the cached
 * wrappers. toXML writes the fragment index and intervals into a fragmentInfo element, and the XML
 * constructor reads them back.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.AbstractTagComponent;
import com.nordedex.options.TagContext;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.AnnotationOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningTagComponent;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

public class PartsSequenceListWrapper extends CloningSequenceListWrapper {
    /**
     * Indexed by sequence position, with null meaning not yet built. The whole list is set to null
     * by reverseComplement and rebuilt on demand in getPartsWrapper.
     */
    private List<PartsSequenceWrapper> sequenceWrappers;
    /**
     * Fragment boundaries in sequence coordinates; this list is also passed to every sequence
     * wrapper this list wrapper creates.
     */
    List<Interval> intervals = new ArrayList<>();
    /**
     * -1 means the wrapper stands for the whole document; otherwise it selects this fragment's
     * entry in intervals.
     */
    private int fragmentIndex = -1;
    /**
     * When true, getMenuItems still offers the fragment menu item even though this wrapper is a
     * fragment.
     */
    private boolean forceFragmentMenu = false;
    private static final String ID_PREFIX = "pab-";

    public PartsSequenceListWrapper(AnnotatedPluginDocument document) {
         super(document, Collections.<Pair<CloningOverhang, CloningOverhang>>emptyList());
        // Pre-filled with nulls so getPartsWrapper can set any index directly without growing the
        // list.
        sequenceWrappers = new ArrayList<>(Collections.nCopies(getSequenceCount(), null));

    }

    /**
     * Each fragment is a fresh wrapper over the same document with its own index, and all
     * fragments share the one selection list. Reverse complementing happens before setIntervals,
     * while the new wrapper's intervals are still empty, so the selection is applied without
     * mirroring.
     */
    List<PartsSequenceListWrapper> splitIntoFragments(List<Interval> selection) {
        List<PartsSequenceListWrapper> selectedSequenceWrappers = new ArrayList<>();
        for(int i = 0; i < selection.size(); i++) {
            PartsSequenceListWrapper wrapper = new PartsSequenceListWrapper(annotatedDocument);
            wrapper.setFragmentIndex(i);
            wrapper.setFragment(true);
            if(isReverseComplemented()) {
                wrapper.reverseComplement();
            }
            wrapper.setIntervals(selection);
            wrapper.updateFragments();
            selectedSequenceWrappers.add(wrapper);
        }
        return selectedSequenceWrappers;
    }

    void setFragmentIndex(int fragmentIndex) {
        this.fragmentIndex = fragmentIndex;
    }

    /**
     * Keeps the given list without copying, unlike resetIntervals, which copies it and then
     * refreshes the fragments.
     */
    void setIntervals(List<Interval> intervals) {
        this.intervals = intervals;
    }

    void resetIntervals(List<Interval> intervals) {
        this.intervals = new ArrayList<Interval>(intervals);
        updateFragments();
    }

    void setForceFragmentMenu(boolean state) {
        forceFragmentMenu = state;
    }

    /**
     * Returns a new CloningReaction for this wrapper, for the given side (left/right).
     */
    @Override
    protected CloningReaction createReaction(boolean left, Pair toLeftOverhangs,
                                             Pair toLeftAnnotations, @Nullable CloningReaction.Type previous) {
        // Fragment mode is used only when an index is set and intervals exist. The left end cuts
        // at the previous interval's exclusive end, and the first fragment wraps around to the
        // last interval. The right end cuts one before this interval's start. Example: with A(from
        // 1, toExclusive 51) and B(from 51, toExclusive 101), fragment 1 gets left 51 and right
        // 50, and fragment 0 gets left 101 and right 0.
        if(fragmentIndex != -1 && intervals != null && !intervals.isEmpty()) {
            Interval curInterval = intervals.get(fragmentIndex);
            Interval prevInterval = (fragmentIndex - 1) >= 0 ?
                    intervals.get(fragmentIndex - 1) :
                    intervals.getLast();

            CutPosition newPos;
            if(left) {
                newPos = new CutPosition(prevInterval.getToExclusive(), prevInterval.getToExclusive());
            } else {
                newPos = new CutPosition(curInterval.getFrom() - 1, curInterval.getFrom() - 1);
            }
            return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, newPos), null);
        }
        // Outside fragment mode the overhang is built only from the side, with no cut position.
        return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, left), null);
    }

    @Override
    protected AnnotationOverhang getAnnotationOverhang(SequenceAnnotation annotation) {
        return null; //Parts Cloning doesn't do this.
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getDefaultOverhangs() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    protected String getOperationTypeName() {
        return PartsOperation.getDisplayName();
    }

    @Override
    public void reverseComplement() {
        super.reverseComplement();
        // The intervals are mirrored using the first sequence's length, then updateFragments
        // rebuilds the fragments from the new coordinates.
        sequenceWrappers = null; //Cleared so the sequence wrappers are regenerated.
        //Recalculate the intervals
        if(intervals != null && !intervals.isEmpty()) {
            int maxPosition = getSequenceLength(0);
            List<Interval> reversedIntervals = new ArrayList<>();
            for(Interval i : intervals) {
                reversedIntervals.add(shiftInterval(i, maxPosition));
            }
            intervals = reversedIntervals;

            updateFragments();
        }
    }


    /**
     * Mirrors an interval within a sequence of maxBase bases while keeping its length. Example:
     * maxBase 100 with from 10 and toExclusive 21 gives from 100-21+1 = 80 and toExclusive
     * 100-10+1 = 91, which is 11 bases, the same as before.
     */
    static Interval shiftInterval(Interval interval, int maxBase) {
        return new Interval(maxBase - interval.getToExclusive() + 1, maxBase - interval.getFrom() + 1);
    }

    @Override
    public boolean isLocked() {
        // Fragments are always locked, whatever the base state.
        if (isFragment()) {
            return true;
        }
        return super.isLocked();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        // No menu is shown for a fragment unless forced, nor when the first sequence is not
        // nucleotide; otherwise the single fragment item is shown.
        if (isFragment() && !forceFragmentMenu) {
            return null;
        }
        if (SequenceUtilities.getAlphabet(getSequenceDocument(0)) != SequenceDocument.Alphabet.NUCLEOTIDE) {
            return null;
        }
        return new JMenuItem[]{createFragmentMenuItem()};
    }

    /**
     * @return ID prefix
     */
    @Override
    protected String getIdPrefix() {
        return ID_PREFIX;
    }

    String getDescription() {
        return descriptionText.toString();
    }

    @Override
    protected boolean supportsFragments() {
        return true;
    }

    @Override
    protected boolean supportsEnzymes() {
        return false;
    }


    @Override
    protected List<CloningWarning> getWarnings() {
        // Warnings cover only the wrapped document.
        List<CloningWarning> warnings = new ArrayList<>();
        collectDocumentWarnings(annotatedDocument, warnings);
        return warnings;
    }

    /**
     * A list contributes its nucleotide then amino acid sequences; any other document is cast to
     * SequenceDocument. "All" cases add a warning flagged true and partial cases one flagged
     * false. A list with no sequences matches both "all" tests, because 0 equals the size, so it
     * gets both the empty-sequences and the overhangs warnings.
     */
    private void collectDocumentWarnings(AnnotatedPluginDocument inputDocument, List<CloningWarning> warnings) {
        List<SequenceDocument> sequencesOfDocument = new ArrayList<>();
        if (inputDocument.getDocumentOrNull() instanceof SequenceListDocument) {
            sequencesOfDocument.addAll(((SequenceListDocument) inputDocument.getDocumentOrNull()).getNucleotideSequences());
            sequencesOfDocument.addAll(((SequenceListDocument) inputDocument.getDocumentOrNull()).getAminoAcidSequences());
        } else {
            sequencesOfDocument.add((SequenceDocument) inputDocument.getDocumentOrNull());
        }


        int sequencesWithNoLength = 0;
        int circularLength = 0;
        int sequencesWithOverhangs = 0;
        for (final SequenceDocument sequence : sequencesOfDocument) {
            if (sequence.getSequenceLength() == 0) {
                sequencesWithNoLength++;
            }
            if (sequence.isCircular()) {
                circularLength++;
            }
            List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true);
            sequencesWithOverhangs += overhangs.isEmpty() ? 0 : 1;
        }

        if (sequencesWithNoLength == sequencesOfDocument.size()) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("Parts cloning requires at least one sequence per part, but %s contains only empty sequences.", inputDocument.getName()), true));
        } else if (sequencesWithNoLength > 0) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("%s contains empty sequences. These will not be assembled when the operation is run.", inputDocument.getName()), false));
        }

        // Circular sequences are reported only when excludesCircularSequences says they are left
        // out.
        if (circularLength > 0 && excludesCircularSequences()) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_CIRCULAR_SEQUENCES, String.format("%s contains circular sequences. These will not be assembled when the operation is run.", inputDocument.getName()), false));
        }

        if (sequencesWithOverhangs == sequencesOfDocument.size()) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs on all sequences of %s. Overhangs are not allowed in sequences for Parts cloning.", inputDocument.getName()), true));
        } else if (sequencesWithOverhangs > 0) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs detected on sequences in %s. Overhangs are not allowed in sequences for Parts cloning. These will not be assembled when the operation is run.", inputDocument.getName()), false));

        }
    }

    @Override
    protected CloningOverhang createRestrictionOverhang(RestrictionInformation info) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    @Override
    public void applyReaction(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {
        // Does nothing for the list wrapper, whereas PartsSequenceWrapper.applyReaction throws.
        return;
    }


    @Override
    public List<CloningOverhang> getLeftOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public List<CloningOverhang> getRightOverhangs() {
        return Collections.emptyList();
    }

    @Override
    protected JLabel createLabel() {
        JLabel label = super.createLabel();
        label.setBorder(new EmptyBorder(0, 0, 0, 4));
        return label;
    }

    @Override
    protected CloningReaction.Type readReactionType(Element rootElement, boolean left) {
        // Reads the type attribute of the reactionLeft or reactionRight child, written by
        // createReactionElement. The name must match a CloningReaction.Type constant or valueOf
        // throws.
        return CloningReaction.Type.valueOf(rootElement.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element createReactionElement(boolean left) {
        Element reactionElement = new Element("reaction" + (left ? "Left" : "Right"));
        reactionElement.setAttribute("type", (left ? leftReaction : rightReaction).getType().name());
        return reactionElement;
    }

    @Override
    public Element toXML() {
        // The index is written even when it is -1. Intervals are joined with spaces using
        // Interval.toString and parsed back through the Interval(String) constructor; an empty
        // list gives an empty string, which reads back as an empty list.
        Element root = super.toXML();
        Element fragmentInfo = new Element("fragmentInfo");
        fragmentInfo.setAttribute("index", Integer.toString(fragmentIndex));
        fragmentInfo.setAttribute("intervals", intervals.stream().map(Interval::toString).collect(Collectors.joining(" ")));
        root.addContent(fragmentInfo);
        return root;
    }

    /**
     * Without a fragmentInfo element the wrapper restores to whole-document state. updateFragments
     * runs only after both fields are set.
     */
    public PartsSequenceListWrapper(Element rootElement) throws XMLSerializationException {
        super(rootElement);
        if(rootElement.getChild("fragmentInfo") != null) {
            fragmentIndex = Integer.parseInt(rootElement.getChild("fragmentInfo").getAttributeValue("index"));
            String intervalsString = rootElement.getChild("fragmentInfo").getAttributeValue("intervals");
            if(!intervalsString.isBlank()) {
                intervals = Arrays.stream(intervalsString.split(" ")).map(Interval::new).toList();
            } else {
                intervals = new ArrayList<>();
            }
        } else {
            fragmentIndex = -1;
            intervals = new ArrayList<>();
        }
        updateFragments();
    }

    /**
     * Fragments never use the cache and get a new wrapper on each call. The base createWrapperAt
     * is called directly because this class's createWrapperAt routes back here. The cast relies on
     * createWrapper returning PartsSequenceWrapper.
     */
    public PartsSequenceWrapper getPartsWrapper(int index) {
        if (isFragment()) { //We never store the sequence wrappers if we've split them up!
            return (PartsSequenceWrapper) super.createWrapperAt(index);
        }

        // Rebuilds the cache after reverseComplement has cleared it.
        if(sequenceWrappers == null) {
            sequenceWrappers = new ArrayList<PartsSequenceWrapper>(Collections.nCopies(getSequenceCount(), null));
        }
        if (sequenceWrappers.get(index) == null) {
            CloningSequenceWrapper wrapper = super.createWrapperAt(index);
            sequenceWrappers.set(index, (PartsSequenceWrapper) wrapper);
        }
        return sequenceWrappers.get(index);
    }

    protected PartsSequenceWrapper createPartsWrapper(final SequenceDocument nucleotideSequence) {
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(nucleotideSequence);
        // Passes the same intervals list and fragment index to the sequence wrapper, so both see
        // the same fragment boundaries.
        PartsSequenceWrapper wrapper = new PartsSequenceWrapper(apd, isVector(), intervals, fragmentIndex);
        if (isFragment()) {
            wrapper.setFragment(true);
        }
        return wrapper;
    }

    @Override
    protected void setEnzymes(List restrictionEnzymes) {
        // Null or an empty list is accepted silently; any enzyme throws.
        if(restrictionEnzymes != null && !restrictionEnzymes.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    public String getFragmentDisplayName() {
        // The fragment number is one-based; for example, index 0 gives "Fragment 1".
        if (fragmentIndex != -1) {
            return super.getFragmentDisplayName() + " Fragment " + (fragmentIndex + 1);
        } else {
            return super.getFragmentDisplayName();
        }
    }

    @Override
    public AbstractTagComponent<? extends CloningTag> createTagComponent(TagContext information) {
        return new CloningTagComponent<>(this, information);
    }

    @Override
    protected CloningSequenceWrapper createWrapper(SequenceDocument sequenceDocument) {
        return createPartsWrapper(sequenceDocument);
    }

    /**
     * Routes through getPartsWrapper so callers get the cached wrapper when this is not a
     * fragment.
     */
    @Override
    public CloningSequenceWrapper createWrapperAt(int index) {
        return getPartsWrapper(index);
    }
}

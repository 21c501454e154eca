/*
 * Wraps a sequence or sequence-list document for parts assembly, which is ordered, non-circular
 * and uses no enzymes or restriction overhangs. A whole-document wrapper can be split by
 * createFragmentWrappers into fragment wrappers of the same document. Each fragment shares one
 * interval list and holds its own index into it, and these two values drive the cut positions in
 * createReaction, the display name, the fragmentInfo XML and the per-sequence sub-wrappers. Whole
 * wrappers build sub-wrappers lazily and cache them in partWrappers. reverseComplement clears that
 * cache and remaps the intervals onto the flipped coordinates.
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
import com.nordedex.options.l;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.AnnotationInfo;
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
     * Cache of sub-wrappers indexed by sequence position. A null slot means the wrapper is not
     * built yet, and a null list (after reverseComplement) is rebuilt in getPartWrapper.
     */
    private List<PartsSequenceWrapper> partWrappers;

    /**
     * Fragment boundaries. setIntervals stores the caller's list by reference, so fragments from
     * one createFragmentWrappers call share a single list, while replaceIntervals takes a copy.
     */
    List<Interval> intervals = new ArrayList<>();
    /**
     * -1 marks a whole-document wrapper; any other value indexes into intervals.
     */
    private int fragmentIndex = -1;
    /**
     * Only consulted for fragments in getMenuItems.
     */
    private boolean menuEnabled = false;

    private static final String TAG_PREFIX = "pab-";

    public PartsSequenceListWrapper(AnnotatedPluginDocument document) {
        super(document, Collections.emptyList());
        // Pre-fills one null slot per sequence because getPartWrapper fills slots with set, which
        // needs each index to exist already.
        partWrappers = new ArrayList<>(Collections.nCopies(getSequenceCount(), null));
    }

    /**
     * Builds one fragment wrapper per interval. Fragment i gets index i and the shared interval
     * list.
     */
    List<PartsSequenceListWrapper> createFragmentWrappers(List<Interval> intervals) {
        List<PartsSequenceListWrapper> fragments = new ArrayList<>();
        for(int i=0; i<intervals.size(); i++) {
            PartsSequenceListWrapper fragment = new PartsSequenceListWrapper(document);
            fragment.setFragmentIndex(i);
            fragment.setFragment(true);
            // Flips the fragment while its interval list is still empty. Setting the intervals
            // first would make reverseComplement remap them.
            if(isReverseComplemented()) {
                fragment.reverseComplement();
            }
            fragment.setIntervals(intervals);
            fragment.refresh();
            fragments.add(fragment);
        }
        return fragments;
    }

    void setFragmentIndex(int i) {
        this.fragmentIndex = i;
    }

    void setIntervals(List<Interval> intervals) {
        this.intervals = intervals;
    }

    void replaceIntervals(List<Interval> newIntervals) {
        this.intervals = new ArrayList<>(newIntervals);
        // Refreshes so the content reflects the new split immediately.
        refresh();
    }

    void setMenuEnabled(boolean enabled) {
        this.menuEnabled = enabled;
    }

    @Override
    protected CloningReaction createReaction(boolean isLeft, Pair range, Pair selectedEnzymes,
                                             @Nullable CloningReaction.Type typeToReuse) {
        // Fragment case: the cuts come from the interval boundaries. The first fragment wraps
        // round and uses the last interval as its predecessor; for example, with three intervals,
        // fragment 0 takes its left cut from interval 2.
        if(fragmentIndex != -1 && intervals != null && !intervals.isEmpty()) {
            Interval currentInterval = intervals.get(fragmentIndex);
            int previousFragmentIndex = fragmentIndex - 1;
            Interval previousInterval = previousFragmentIndex >= 0 ? intervals.get(previousFragmentIndex) : intervals.getLast();
            CutPosition cutPosition;
            if(isLeft) {
                // The left cut sits at the exclusive end of the previous interval. If that
                // interval ends with toExclusive 101, the cut index is 101.
                int cutIndex = previousInterval.getToExclusive();
                cutPosition = new CutPosition(cutIndex, cutIndex);
            }
            else {
                // The right cut is one below the start of the current interval, so a start of 101
                // gives 100.
                int cutIndex = currentInterval.getFrom() - 1;
                cutPosition = new CutPosition(cutIndex, cutIndex);

            }
            // The same index is passed for both CutPosition arguments.
            return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, cutPosition), null);
        }
        // For whole wrappers, or when no intervals are set, the overhang is built from the side
        // flag alone.
        return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, isLeft), null);
    }

    @Override
    protected AnnotationInfo createAnnotationInfo(SequenceAnnotation annotation) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getOverhangPair() {
        return new Pair<>(null, null);
    }

    @Override
    protected String getOperationName() {
        return PartsOperation.b();
    }

    @Override
    public void reverseComplement() {
        super.reverseComplement();
        // Cached sub-wrappers were built for the old orientation, so they are dropped and rebuilt
        // on demand.
        partWrappers = null;

        if(intervals != null && !intervals.isEmpty()) {
            // Uses the length of sequence 0 as the coordinate span for every interval.
            int currentLength = getSequenceLength2(0);
            intervals = intervals.stream().map(i -> shiftInterval(i, currentLength)).collect(Collectors.toList());
            refresh();
        }
    }

    // Maps the interval onto the reverse-complemented sequence of the given length.
    static Interval shiftInterval(Interval interval, int currentLength) {

        // Example: with length 1000 and an interval of from 1 and toExclusive 101, the arguments
        // are 900 and 1000.
        return new Interval(currentLength - interval.getToExclusive() + 1, currentLength - interval.getFrom() + 1);
    }

    @Override
    public boolean isFragmentable() {
        // A fragment reports itself as fragmentable whatever the inherited check would say.
        if(isFragment()) return true;
        return super.isFragmentable();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        // Fragments show no menu (null, not an empty array) unless setMenuEnabled(true) was
        // called.
        if(isFragment() && !menuEnabled) {
            return null;
        }
        return new JMenuItem[]{createMenuItem()};
    }

    @Override
    protected String getTagPrefix() {
        return TAG_PREFIX;
    }

    String getSequenceText() {
        return sequenceContent.toString();
    }

    @Override
    protected boolean isOrderedAssembly() {
        return true;
    }

    @Override
    protected boolean isCircularAssembly() {
        return false;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = new ArrayList<>();
        addWarnings(document, warnings);
        return warnings;
    }

    private void addWarnings(AnnotatedPluginDocument document, List<CloningWarning> warnings) {
        List<SequenceDocument> sequenceDocuments = new ArrayList<>();
        // A list document contributes its nucleotide sequences and then its amino-acid sequences.
        // Anything else is cast to a single sequence.
        if (document.getDocumentOrNull() instanceof SequenceListDocument) {
            SequenceListDocument sequenceList = (SequenceListDocument) document.getDocumentOrNull();
            sequenceDocuments.addAll(sequenceList.getNucleotideSequences());
            sequenceDocuments.addAll(sequenceList.getAminoAcidSequences());
        } else {
            SequenceDocument sequence = (SequenceDocument) document.getDocumentOrNull();
            sequenceDocuments.add(sequence);
        }

        int emptySequences = 0;
        int circularSequences = 0;
        int containingOverhangs = 0;
        for(SequenceDocument seq : sequenceDocuments) {
            if(seq.getSequenceLength() == 0) {
                ++emptySequences;
            }
            if(seq.isCircular()) {
                ++circularSequences;
            }
            // Counts sequences, not annotations. A sequence with several "overhang" annotations
            // adds 1.
            containingOverhangs += (SequenceUtilities.getAnnotationsOfType(seq, "overhang", true).isEmpty() ? 0 : 1);

        }
        // If the gathered list is empty, 0 equals 0, so this all-empty warning is added too. The
        // all-empty case passes true, while the partial case below passes false.
        if(emptySequences == sequenceDocuments.size()) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("Parts cloning requires at least one sequence per part, but %s contains only empty sequences.", document.getName()), true));
        }
        else if(emptySequences > 0) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("%s contains empty sequences. These will not be assembled when the operation is run.", document.getName()), false));
        }
        // Circular sequences are only reported when the inherited rejectsCircularSequences says
        // so.
        if(circularSequences > 0 && rejectsCircularSequences()) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_CIRCULAR_SEQUENCES, String.format("%s contains circular sequences. These will not be assembled when the operation is run.", document.getName()), false));
        }
        // Same all-or-some split as the empty-sequence check: all sequences annotated passes true,
        // some passes false.
        if(containingOverhangs == sequenceDocuments.size()) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs on all sequences of %s. Overhangs are not allowed in sequences for Parts cloning.", document.getName()), true));
        }
        else if(containingOverhangs > 0) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs detected on sequences in %s. Overhangs are not allowed in sequences for Parts cloning. These will not be assembled when the operation is run.", document.getName()), false));
        }
    }

    @Override
    protected CloningOverhang createOverhangFromRestriction(RestrictionInformation restrictionInfo) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    /**
     * Does nothing; reactions are not applied to the sequence in parts assembly.
     */
    @Override
    public void applyReaction(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {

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
        label.setBorder(new EmptyBorder(0,0,0,4));
        return label;
    }

    @Override
    protected CloningReaction.Type readReactionType(Element rootElement, boolean isLeft) {
        // Reads the element written by createReactionElement. valueOf throws if the stored name
        // matches no Type constant, and a missing child throws a NullPointerException.
        return CloningReaction.Type.valueOf(
                rootElement.getChild("reaction" + (isLeft ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element createReactionElement(boolean isLeft) {
        Element element = new Element("reaction" + (isLeft ? "Left" : "Right"));
        // Reads the inherited leftReaction or rightReaction field, which must be set before
        // serialising.
        CloningReaction reaction = isLeft ? leftReaction : rightReaction;
        element.setAttribute("type", reaction.getType().name());
        return element;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        Element fragmentInfo = new Element("fragmentInfo");
        fragmentInfo.setAttribute("index", Integer.toString(fragmentIndex));
        // Intervals are stored as their toString forms joined by single spaces. The XML
        // constructor splits on spaces and rebuilds each one with the Interval String constructor,
        // so an empty list is written as an empty string.
        fragmentInfo.setAttribute("intervals", intervals.stream().map(Interval::toString).collect(Collectors.joining(" ")));
        element.addContent(fragmentInfo);
        return element;
    }

    public PartsSequenceListWrapper(Element element) throws XMLSerializationException {
        super(element);
        // XML without fragmentInfo is read as a whole-document wrapper with no intervals.
        if(element.getChild("fragmentInfo") != null) {
            fragmentIndex = Integer.parseInt(element.getChild("fragmentInfo").getAttributeValue("index"));
            String intervalsString = element.getChild("fragmentInfo").getAttributeValue("intervals");
            // A blank attribute gives an empty mutable list instead of splitting into a single
            // empty token.
            if(!intervalsString.isBlank()) {
                intervals = Arrays.stream(intervalsString.split(" ")).map(Interval::new).toList();
            }
            else {
                intervals = new ArrayList<>();
            }
        }
        else {
            fragmentIndex = -1;
            intervals = new ArrayList<>();
        }
        // Refreshes only after fragmentIndex and intervals are restored, so the content is built
        // from them.
        refresh();
    }

    public PartsSequenceWrapper getPartWrapper(int sequenceIndex) {
        if (isFragment()) {
            // Fragments are not cached; each call builds a new wrapper. Calling the inherited
            // createWrapper directly is needed because this class's override of createWrapper
            // routes back here and would recurse.
            return (PartsSequenceWrapper) super.createWrapper(sequenceIndex);
        }
        if (partWrappers == null) {
            partWrappers = new ArrayList<>(Collections.nCopies(getSequenceCount(), null));
        }

        // Builds the sub-wrapper on first request and reuses it afterwards until reverseComplement
        // clears the cache.
        if (partWrappers.get(sequenceIndex) == null) {
            CloningSequenceWrapper nextPartWrapper = super.createWrapper(sequenceIndex);
            partWrappers.set(sequenceIndex, (PartsSequenceWrapper) nextPartWrapper);
        }

        return partWrappers.get(sequenceIndex);
    }

    protected PartsSequenceWrapper createPartWrapper(SequenceDocument sequenceDocument) {
        AnnotatedPluginDocument adoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
        // The sub-wrapper receives the same interval list object and this wrapper's fragment
        // index.
        PartsSequenceWrapper wrapper = new PartsSequenceWrapper(adoc, getContext(), intervals, fragmentIndex);
        if(isFragment()) wrapper.setFragment(true);
        return wrapper;
    }

    @Override
    protected void validateEnzymes(List list) {
        // A null or empty list passes; any enzyme at all is rejected.
        if (list != null && !list.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    public String getDisplayName() {
        // The fragment number is shown 1-based, so index 0 displays as "Fragment 1".
        return fragmentIndex != -1 ? super.getDisplayName() + " Fragment " + (fragmentIndex + 1) : super.getDisplayName();
    }

    @Override
    public AbstractTagComponent<? extends CloningTag> createTagComponent(l options) {
        return new CloningTagComponent<>(this, options);
    }

    @Override
    protected CloningSequenceWrapper createSubWrapper(SequenceDocument sequenceDocument) {
        // Every sub-wrapper is a PartsSequenceWrapper, which the casts in getPartWrapper rely on.
        return createPartWrapper(sequenceDocument);
    }

    @Override
    public CloningSequenceWrapper createWrapper(int sequenceIndex) {
        // Routes all wrapper requests through the per-index cache in getPartWrapper.
        return getPartWrapper(sequenceIndex);
    }

}

/*
 * Wraps one document, either a single sequence or a sequence list, as a tag for parts cloning. It
 * uses no enzymes and no overhangs, and both of its sides get a fixed Parts reaction type. Each
 * member sequence gets a PartsSequenceWrapper, created on first request through getWrapper and
 * cached in partWrappers by sequence index. getWarnings scans every member for empty, circular and
 * overhang-annotated sequences and reports the results for the whole document. Reaction types are
 * written to and read from XML as reactionLeft and reactionRight child elements.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

public class PartsSequenceListWrapper extends CloningSequenceListWrapper {

    /**
     * Holds one slot per sequence index, null until getPartWrapper fills it. It is allocated in
     * the document constructor, or on first use when the XML constructor leaves it unset.
     */
    private List<PartsSequenceWrapper> partWrappers;

    public PartsSequenceListWrapper(AnnotatedPluginDocument document) {
        // An empty enzyme list is passed to the base class, which fits validateEnzymes accepting
        // only null or an empty list.
        super(document, Collections.<RestrictionEnzyme>emptyList());
        partWrappers = new ArrayList<>(Collections.nCopies(getSequenceCount(), null));
    }

    @Override
    protected CloningReaction createReaction(boolean isLeftOverhang, Pair<CloningOverhang, CloningOverhang> overhangPair, Pair<SequenceAnnotation, SequenceAnnotation> annotationPair, @Nullable CloningReaction.Type reactionType) {
        // All arguments are ignored; the side is carried only by the left flag given to
        // PartsOverhang.
        return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, isLeftOverhang), null);
    }

    @Override
    protected RestrictionFilter createFilter(SequenceAnnotation annotation) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getOverhangPair() {
        // Both overhangs are null, since parts are joined without sticky ends.
        return new Pair<>(null, null);
    }

    @Override
    protected String getOperationName() {
        return PartsOperation.getOperationName();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        return new JMenuItem[]{createMenuItem()};
    }

    @Override
    protected String getIdPrefix() {
        // List tags use the "pab-" prefix, while single-part wrappers use "pc-".
        return "pab-";
    }

    @Override
    protected boolean isLinear() {
        return true;
    }

    @Override
    protected boolean usesRestrictionEnzymes() {
        return false;
    }

    /**
     * Gets a list of all warnings that should be shown to users for this document.
     *
     * @return a list of warnings
     */
    @Override
    protected List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = new ArrayList<>();
        addDocumentWarnings(document, warnings);
        return warnings;
    }

    private void addDocumentWarnings(AnnotatedPluginDocument document, List<CloningWarning> warnings) {
        List<SequenceDocument> partsToCheck = new ArrayList<>();
        // A list contributes all its nucleotide and amino acid members; any other document is cast
        // directly to one sequence.
        if (document.getDocumentOrNull() instanceof SequenceListDocument) {
            partsToCheck.addAll(((SequenceListDocument)document.getDocumentOrNull()).getNucleotideSequences());
            partsToCheck.addAll(((SequenceListDocument)document.getDocumentOrNull()).getAminoAcidSequences());
        } else {
            partsToCheck.add((SequenceDocument)document.getDocumentOrNull());
        }
        int emptyCount = 0;
        int circularCount = 0;
        int overhangCount = 0;
        for (SequenceDocument part : partsToCheck) {
            if (part.getSequenceLength() == 0) {
                emptyCount++;
            }
            if (part.isCircular()) {
                circularCount++;
            }
            // Counts sequences that have any overhang annotation, not the number of overhangs, so
            // the count never exceeds the list size.
            overhangCount += SequenceUtilities.getAnnotationsOfType(part, "overhang", true).isEmpty() ? 0 : 1;
        }
        // Comparing with the full size separates all-bad from some-bad. With 4 sequences and 1
        // empty, the second warning is added without the flag; with 4 of 4 empty, the first
        // warning is added with true. An empty list counts as 0 of 0, so it gets both the
        // all-empty and the all-overhang warnings.
        if (emptyCount == partsToCheck.size()) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("Parts cloning requires at least one sequence per part, but %s contains only empty sequences.", document.getName()), true));
        } else if (emptyCount > 0) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("%s contains empty sequences. These will not be assembled when the operation is run.", document.getName()), false));
        }
        // Circular sequences only ever produce the warning without the flag, however many there
        // are.
        if (circularCount > 0) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_CIRCULAR_SEQUENCES, String.format("%s contains circular sequences. These will not be assembled when the operation is run.", document.getName()), false));
        }
        if (overhangCount == partsToCheck.size()) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs on all sequences of %s. Overhangs are not allowed in sequences for Parts cloning.", document.getName()), true));
        } else if (overhangCount > 0) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs detected on sequences in %s. Overhangs are not allowed in sequences for Parts cloning. These will not be assembled when the operation is run.", document.getName()), false));
        }
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation restrictionInformation) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    @Override
    public void applyReaction(@Nullable SequenceAnnotation right, CloningReaction r) {
        //No op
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
        // Adds 4 pixels of right padding to the base label.
        label.setBorder(new EmptyBorder(0, 0, 0, 4));
        return label;
    }

    @Override
    protected CloningReaction.Type readReactionType(Element element, boolean isLeft) {
        // Needs a reactionLeft or reactionRight child whose type attribute is exactly an enum
        // constant name, as createReactionElement writes it.
        return CloningReaction.Type.valueOf(
            element.getChild("reaction" + (isLeft ? "Left" : "Right")).getAttributeValue("type")
        );
    }

    @Override
    protected Element createReactionElement(boolean isLeft) {
        Element reaction = new Element("reaction" + (isLeft ? "Left" : "Right"));
        // Takes the type from the current left or right reaction, so leftSide and rightSide must
        // be set before serialising.
        reaction.setAttribute("type", (isLeft ? leftSide : rightSide).getType().name());
        return reaction;
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

    private static final String PART_LIST_PREFIX = "pab-";

    public PartsSequenceListWrapper(org.jdom.Element element) throws XMLSerializationException {
        super(element);
        restoreParts();
    }

    public PartsSequenceWrapper getPartWrapper(int sequenceNumber) {
        // partWrappers can be null here after the XML constructor, so it is created at the current
        // sequence count. An index outside 0 to count minus 1 throws from the list.
        if (partWrappers == null) {
            partWrappers = new ArrayList<>(Collections.nCopies(getSequenceCount(), null));
        }
        if (partWrappers.get(sequenceNumber) == null) {
            // The cast expects a PartsSequenceWrapper, which is the type createWrapper below
            // returns.
            CloningSequenceWrapper sequence = super.getWrapper(sequenceNumber);
            partWrappers.set(sequenceNumber, (PartsSequenceWrapper)sequence);
        }
        return partWrappers.get(sequenceNumber);
    }

    protected PartsSequenceWrapper createPartWrapper(SequenceDocument document) {
        // Each member is wrapped in a new annotated document and takes this list's vector flag.
        return new PartsSequenceWrapper(DocumentUtilities.createAnnotatedPluginDocument(document), isVectorWrapper());
    }

    @Override
    protected void validateEnzymes(List<RestrictionEnzyme> enzymes) {
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    protected CloningSequenceWrapper createWrapper(SequenceDocument document) {
        return createPartWrapper(document);
    }

    @Override
    public CloningSequenceWrapper getWrapper(int sequenceNumber) {
        // Going through getPartWrapper means repeat calls for the same index return the same
        // cached wrapper.
        return getPartWrapper(sequenceNumber);
    }
}

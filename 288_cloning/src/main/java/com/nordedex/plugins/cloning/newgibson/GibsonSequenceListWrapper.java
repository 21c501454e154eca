package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.cloning.newgibson.GibsonOptions.Exonuclease;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionInformationFilter;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

/**
 * List wrapper for Gibson Assembly; it uses no enzymes or restriction information, and starts with
 * no exonuclease.
 */
public class GibsonSequenceListWrapper extends CloningSequenceListWrapper {

    private Exonuclease exonuclease;
    private final static String labelPrefix = "gab-";

    public GibsonSequenceListWrapper(AnnotatedPluginDocument document, int minOverhangWidth, int primerDesignLength, TmOptions tmOptions) {
        super(document, Collections.<RestrictionEnzyme>emptyList());
        this.exonuclease = Exonuclease.None;
        // The minimum overhang width is stored as the primer design margin, which the length check
        // in getPrimerWarnings relies on.
        this.setPrimerDesignMargin(minOverhangWidth);
        this.setPrimerDesignLength(primerDesignLength);
        this.setTmOptions(tmOptions);
    }

    @Override
    protected String getQualifierPrefix() {
        return labelPrefix;
    }

    /**
     * Each sequence is wrapped again with this list's current exonuclease and primer settings, so
     * those settings must be set first.
     */
    protected GibsonSequenceWrapper findPrimers(NucleotideSequenceDocument seq) {
        return new GibsonSequenceWrapper(
                DocumentUtilities.createAnnotatedPluginDocument(seq),
                exonuclease,
                primerDesignMargin,
                primerDesignLength, tmOptions, isVector()
        );
    }

    public Exonuclease getExonuclease() {
        return exonuclease;
    }

    @Override
    protected boolean canSkipDigestion() {
        return true;
    }

    @Override
    protected boolean allowsPrimerOption() {
        return false;
    }

    @Override
    protected String getTypeName() {
        return GibsonOperation.getCloningName();
    }

    @Override
    public JMenuItem[] createMenuItems() {
        return new JMenuItem[]{createReverseComplementItem()};
    }

    @Override
    protected CloningSequenceWrapper getPrimerAnnotations(NucleotideSequenceDocument seq) {
        return this.findPrimers(seq);
    }

    /**
     * Returns at most one warning. An existing "Too short" warning suppresses a new one so it is
     * not reported twice.
     */
    @Override
    protected List<CloningWarning> getPrimerWarnings() {
        for (CloningWarning warning : getWarnings()) {
            if (warning.label.equals("Too short")) {
                return Collections.emptyList();
            }
        }
        for (int i=0; i<getSequenceCount(); i++) {
            int len = getSequenceLengthAt(i);
            // Each sequence needs room for an overhang at both ends; e.g. with a margin of 20, a
            // 39-base sequence is flagged.
            if (len < primerDesignMargin * 2) {
                boolean plural = getSequenceCount() > 1;
                String s = String.format("Sequence%s \"%s\" %s too short for the specified Min Overhang Length. Sequences must be at least twice the Min Overhang Length.",
                        plural ? " List" : "", getDisplayName(), plural ? "contains sequences that are" : "is"
                );
                return Collections.singletonList(new CloningWarning("Too short", s, true));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Existing reactions were built with the old exonuclease, so they are rebuilt.
     */
    public void setExonuclease(Exonuclease exonuclease) {
        this.exonuclease = exonuclease;
        resetReactions();
    }

    @Override
    protected void setEnzymes(List<RestrictionEnzyme> enzyme) {
        // An empty or null list is accepted, since the base constructor passes an empty list.
        if(enzyme != null && !enzyme.isEmpty()) {
            throw new IllegalStateException("Gibson Assembly doesn't use enzymes.");
        }
    }

    @Override
    public void applyAnnotation(@Nullable SequenceAnnotation selectedAnnotation, CloningReaction currentReaction) {

    }

    @Override
    protected RestrictionInformationFilter createPrimerInfo(SequenceAnnotation primerPair) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> createOverhangPair() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    protected CloningReaction createReaction(
            boolean leftReaction,
            Pair<CloningOverhang, CloningOverhang> sequenceOverhangPair,
            Pair<SequenceAnnotation, SequenceAnnotation> pair,
            @Nullable CloningReaction.Type type) {

        // The overhang side follows the reaction side; primers are only attached for non-vector
        // sequences.
        CloningOverhang overhang = new GibsonOverhang(this, leftReaction, exonuclease);
        CloningReaction reaction = new CloningReaction(CloningReaction.Type.Gibson, overhang, null);
        if (!isVector()) {
            // The left reaction uses the reverse primer and the right one the forward primer.
            reaction.setPrimerToUse(leftReaction ? this.getReverseAnnotation() : this.getForwardAnnotation());
        }
        return reaction;
    }

    @Override
    protected JLabel createLabel() {
        JLabel label = super.createLabel();
        label.setBorder(new EmptyBorder(0,0,0,4));
        return label;
    }
    /**
     * Reads the element written by createReactionElement; a missing child or unknown type name
     * throws.
     */
    @Override
    protected CloningReaction.Type getReactionType(Element element, boolean left) {
        return CloningReaction.Type.valueOf(element.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element createReactionElement(boolean left) {
        Element reaction = new Element("reaction" + (left ? "Left" : "Right"));
        reaction.setAttribute("type", (left ? leftReaction : rightReaction).getType().name());
        return reaction;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Written as the enum's string form so the XML constructor can read it back with valueOf.
        element.setAttribute("exonuclease", exonuclease + "");
        return element;
    }

    public GibsonSequenceListWrapper(Element element) throws XMLSerializationException {
        super(element);
        // A missing or unknown attribute makes valueOf throw, so the exonuclease is needed to
        // load.
        exonuclease = Exonuclease.valueOf(element.getAttributeValue("exonuclease"));
        // Reactions are rebuilt after the exonuclease is known, since they depend on it.
        resetReactions();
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
    protected CloningOverhang createOverhang(RestrictionInformation restrictionInformation) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }
}

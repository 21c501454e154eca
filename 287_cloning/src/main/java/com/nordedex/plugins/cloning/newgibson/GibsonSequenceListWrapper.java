/*
 * Represents one input document as a list of sequences for homology cloning, where fragments join
 * through overlapping ends rather than restriction sites, so every restriction hook returns null
 * or an empty list, or throws. It holds the overlap length, minimum Tm, Tm options, exonuclease
 * and synthesis flag, and hands them to a GibsonSequenceWrapper built for each sequence. Each
 * end's GibsonReaction is built from a GibsonOverhang tied to this list. The list can be written
 * to XML, storing the exonuclease and each end's reaction type alongside what the superclass
 * writes, and rebuilt from that XML.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionFilter;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

public class GibsonSequenceListWrapper extends CloningSequenceListWrapper {

    public GibsonSequenceListWrapper(AnnotatedPluginDocument sequences, int minimumOverlap, int minimumTm, TmOptions tmOptions,
                                     GibsonOptions.Exonuclease exonucleaseToUse, boolean synthesizeSequences) {
        // No enzymes are passed to the superclass, and all settings are assigned before
        // initialize() is called at the end.
        super(sequences, Collections.emptyList());
        this.minimumOverlap = minimumOverlap;
        this.minimumTm = minimumTm;
        setTmOptions(tmOptions);
        exonuclease = exonucleaseToUse;
        this.synthesizeSequences = synthesizeSequences;
        initialize();
    }

    @Override
    protected CloningReaction createReaction(boolean isGeneric, Pair overhangs,
                                             Pair secondaryOverhangs, @Nullable CloningReaction.Type type) {
        // The reaction starts from a GibsonOverhang built from this list, the isGeneric flag and
        // the current exonuclease; the overhang pairs and the type argument are not used.
        CloningReaction reaction = new GibsonReaction(new GibsonOverhang(this, isGeneric, exonuclease), null);
        // Circular lists get no end. For a linear list, the generic reaction takes the left end
        // and the other reaction takes the right end.
        if(!isCircular()) {
            reaction.setEnd(isGeneric ? getLeftEnd() : getRightEnd());
        }
        return reaction;
    }

    @Override
    protected RestrictionFilter createOverhangInfo(SequenceAnnotation annotation) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getDefaultOverhangs() {
        return new Pair<>(null, null);
    }

    @Override
    protected String getOperationTitle() {
        return GibsonOperation.getHomologyCloningName();
    }


    @Override
    public JMenuItem[] getMenuItems() {
        return new JMenuItem[] { createMenuItem() };
    }

    @Override
    protected String getPrefix() {
        return idPrefix;
    }

    @Override
    protected boolean isOverlapBased() {
        return true;
    }

    @Override
    protected boolean isRestrictionBased() {
        return false;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        // If a too-short warning is already present, no second one is produced.
        if (getCurrentWarnings().stream().anyMatch(warning -> ((CloningWarning) warning).groupLabel.equals(GroupLabels.TOO_SHORT))) {
            return Collections.emptyList();
        }
        // Stops at the first sequence shorter than twice minimumOverlap, so at most one warning is
        // returned. With minimumOverlap 20, a 35-base sequence fails because 35 < 40, while a
        // 40-base sequence passes.
        for (int i = 0; i < getSequenceCount(); i++) {
            if (getSequenceLength(i) < minimumOverlap * 2) {
                // With several sequences the text reads Sequence List "name" contains sequences
                // that are too short; with one it reads Sequence "name" is too short.
                boolean makePlural = getSequenceCount() > 1;
                String warningstr = String.format("Sequence%s \"%s\" %s too short for the specified Min Overhang Length. Sequences must " +
                                "be at least twice the Min Overhang Length.", (makePlural ? " List" : ""), getListName(), makePlural ? "contains sequences that are" : "is");
                return Collections.singletonList(new CloningWarning(GroupLabels.TOO_SHORT, warningstr, true));
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation info) {
        // Gibson lists never carry restriction information, so this path is unsupported.
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    @Override
    protected JLabel createLabel() {
        JLabel label = super.createLabel();
        // Replaces any border set by the superclass with 4 pixels of right padding.
        label.setBorder(new EmptyBorder(0, 0, 0, 4));
        return label;
    }

    protected GibsonSequenceWrapper getLengthOf(SequenceDocument sequence) {
        // Wraps the raw sequence in a new annotated document and passes every current list
        // setting, plus the primer and overlap settings, to the per-sequence wrapper.
        return new GibsonSequenceWrapper(DocumentUtilities.createAnnotatedPluginDocument(sequence), exonuclease, minimumOverlap, minimumTm, tmOptions, getPrimerSettings(), getOverlapSettings(), synthesizeSequences);
    }

    @Override
    protected void validateEnzymes(List enzymes) {
        // A null or empty enzyme list is accepted; any enzyme is rejected.
        if (enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException(GibsonOperation.getHomologyCloningName() + " doesn't use enzymes.");
        }
    }

    @Override
    protected CloningSequenceWrapper createWrapper(SequenceDocument sequenceDocument) {
        return getLengthOf(sequenceDocument);
    }

    /**
     * The setters only store the value and do not rerun initialize().
     */
    public void setMinimumTm(int minimumTm) {
        this.minimumTm = minimumTm;
    }

    public void setMinimumOverlap(int minimumOverlap) {
        this.minimumOverlap = minimumOverlap;
    }

    public void setSynthesizeSequences(boolean synthesizeSequences) {
        this.synthesizeSequences = synthesizeSequences;
    }

    public void setExonuclease(GibsonOptions.Exonuclease exonuclease) {
        this.exonuclease = exonuclease;
    }

    @Override
    public boolean isSynthesizeSequences() {
        return synthesizeSequences;
    }

    @Override
    public void onReactionAdded(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {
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
    protected CloningReaction.Type readReactionType(Element xml, boolean isLeft) {
        // Reads the type from the reactionLeft or reactionRight child written by
        // writeReactionElement. A missing child causes a NullPointerException, and an unknown type
        // name causes an IllegalArgumentException from valueOf.
        return CloningReaction.Type.valueOf(xml.getChild("reaction" + (isLeft ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element writeReactionElement(boolean isLeft) {
        Element helper = new Element("reaction" + (isLeft ? "Left" : "Right" ));
        // The matching end reaction must already exist, since its type name is read from it.
        helper.setAttribute("type", (isLeft ? leftReaction : rightReaction).getType().name());
        return helper;
    }

    @Override
    public Element toXML() {
        Element rootElement = super.toXML();
        // Stored in the enum's string form and read back with valueOf in the XML constructor.
        rootElement.setAttribute("exonuclease", "" + exonuclease);
        return rootElement;
    }

    public GibsonSequenceListWrapper(Element xml) throws XMLSerializationException {
        super(xml);
        // Only the exonuclease is restored here. minimumOverlap, minimumTm and synthesizeSequences
        // keep their defaults of 0, 0 and false unless set through the setters, and initialize()
        // again runs last.
        exonuclease = GibsonOptions.Exonuclease.valueOf(xml.getAttributeValue("exonuclease"));
        initialize();
    }

    private GibsonOptions.Exonuclease exonuclease;
    private boolean synthesizeSequences;
    /**
     * Minimum overlap length; any sequence shorter than twice this value triggers the too-short
     * warning.
     */
    private int minimumOverlap;
    private int minimumTm;
    /**
     * Returned by getPrefix.
     */
    private static final String idPrefix = "gab-";
}

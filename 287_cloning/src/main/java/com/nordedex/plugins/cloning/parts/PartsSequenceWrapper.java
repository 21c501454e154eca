/*
 * Wraps a single sequence for parts cloning, where parts are joined end to end with no enzymes,
 * overhangs, PCR or primers. Both sides use a Parts reaction with a PartsOverhang, and the flag
 * given to the constructor fixes whether it is an insert or a vector. Calls to perform PCR, create
 * primers, create restriction overhangs or apply a reaction throw. applyRange does nothing, and
 * getPrimerDesign returns null.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.PcrDesign;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionFilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JMenuItem;

import org.jdom.Element;

public class PartsSequenceWrapper extends CloningSequenceWrapper<CloningOverhang> {

    public PartsSequenceWrapper(AnnotatedPluginDocument document, boolean isVector) {
        super(document, Collections.emptyList());
        // isInsert returns the inverse of this flag.
        setVector(isVector);
    }

    @Override
    protected boolean performPcr(CloningSequenceWrapper left, CloningSequenceWrapper right, Map<String, SequenceAnnotationInterval> mutableMap) {
        throw new UnsupportedOperationException("Parts cloning does not need to perform a PCR. If this call is intentional however, make sure to implement it.");
    }

    @Override
    protected String getAnnotationName(String annotationName, SequenceAnnotation annotation) {
        // The annotationName passed in is ignored, and the annotation's own name is used instead.
        return annotation.getName();
    }

    @Override
    public SequenceDocument getSequenceDocument() throws DocumentOperationException {
        // Returns the stored sequenceDocument field directly, with no extraction step.
        return sequenceDocument;
    }

    @Override
    protected PcrDesign createPrimerDesign(CloningSequenceWrapper left, CloningSequenceWrapper right) {
        throw new UnsupportedOperationException("Parts cloning does not need to create Primers. If this call is intentional however, make sure to implement it.");
    }

    @Override
    protected PcrDesign getPrimerDesign(CloningSequenceWrapper left, CloningSequenceWrapper right) {
        // Returns null instead of throwing, unlike createPrimerDesign.
        return null;
    }


    @Override
    protected void validateEnzymes(List<RestrictionEnzyme> enzymes) {
        // Only null or an empty list is accepted; any enzyme at all makes this throw.
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    protected boolean isLinear() {
        return true;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        // This wrapper reports no warnings; the getWarnings of PartsSequenceListWrapper scans
        // member sequences.
        return Collections.emptyList();
    }

    @Override
    protected String getOperationName() {
        return PartsOperation.getOperationName();
    }

    /**
     * Keeps single-part IDs apart from the "pab-" IDs used for lists.
     */
    private static final String PART_PREFIX = "pc-";

    @Override
    protected String getIdPrefix() {
        return PART_PREFIX;
    }

    @Override
    protected CloningReaction createReaction(boolean isLeftOverhang, Pair<CloningOverhang, CloningOverhang> overhangPair, Pair<SequenceAnnotation, SequenceAnnotation> annotationPair, @Nullable CloningReaction.Type reactionType) {
        // The arguments are ignored; only the left flag reaches the PartsOverhang.
        return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, isLeftOverhang), null);
    }

    @Override
    protected RestrictionFilter createFilter(SequenceAnnotation annotation) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getOverhangPair() {
        return new Pair<>(null, null);
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation restrictionInformation) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    @Override
    public void applyRange(int[] range) {}

    @Override
    public void applyReaction(@Nullable SequenceAnnotation right, CloningReaction r) {
        throw new UnsupportedOperationException("This should never be called. If it is intentional, please implement this method.");
    }

    @Override
    public boolean isInsert() {
        return !vector;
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
    public JMenuItem[] getMenuItems() {
        // Returns null rather than an empty array.
        return null;
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

    @Override
    protected CloningReaction.Type readReactionType(Element element, boolean isLeft) {
        // Needs a reactionLeft or reactionRight child whose type attribute is exactly an enum
        // constant name.
        return CloningReaction.Type.valueOf(
            element.getChild("reaction" + (isLeft ? "Left" : "Right")).getAttributeValue("type")
        );
    }

    @Override
    protected Element createReactionElement(boolean isLeft) {
        Element reaction = new Element("reaction" + (isLeft ? "Left" : "Right"));
        // Reads from leftSide or rightSide, so both must be set before serialising.
        reaction.setAttribute("type", (isLeft ? leftSide : rightSide).getType().name());
        return reaction;
    }

    public PartsSequenceWrapper(org.jdom.Element element) throws XMLSerializationException {
        super(element);
        restoreParts();
    }
}

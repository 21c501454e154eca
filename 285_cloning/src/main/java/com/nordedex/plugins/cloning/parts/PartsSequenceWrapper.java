/*
 * Wraps one sequence for Parts Cloning, carrying the fragment intervals and index handed down by
 * PartsSequenceListWrapper. Its reactions are always of the Parts type with a PartsOverhang built
 * from the side alone. PCR, primer creation, restriction overhangs and applyReaction throw, while
 * overhang lists are empty and menus are null. getSequence returns the stored document directly
 * when the wrapper is not a fragment. Fragment state round-trips through a fragmentInfo XML
 * element in the same format the list wrapper uses.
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
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.AnnotationOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningAssembly;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JMenuItem;

import org.jdom.Element;

public class PartsSequenceWrapper extends CloningSequenceWrapper<CloningOverhang> {
    private static final String ID_PREFIX = "pc-";
    /**
     * The list object is received from the creating list wrapper without copying, so both wrappers
     * see the same boundaries.
     */
    List<Interval> intervals;
    /**
     * -1 means not a fragment, which also decides how getSequence behaves.
     */
    int fragmentIndex = -1;

    public PartsSequenceWrapper(AnnotatedPluginDocument pluginDocument, boolean setIsVector, List<Interval> fragmentIntervals, int fragmentIndex) {
        super(pluginDocument, Collections.<Pair<CloningOverhang, CloningOverhang>>emptyList());
        this.intervals = fragmentIntervals;
        this.fragmentIndex = fragmentIndex;
        // The vector flag is taken from the list wrapper's isVector when created through
        // createPartsWrapper.
        setVector(setIsVector);
    }


    @Override
    protected boolean performPcr(CloningSequenceWrapper left, CloningSequenceWrapper right, Map<String, SequenceAnnotationInterval> leftExtent) {
        throw new UnsupportedOperationException("Parts cloning does not need to perform a PCR. If this call is intentional however, make sure to implement it.");
    }

    @Override
    protected String getAnnotationLabel(String name, SequenceAnnotation annotation) {
        // Uses the annotation's own name and ignores the name argument.
        return annotation.getName();
    }

    @Override
    protected CloningAssembly createPrimers(CloningSequenceWrapper left, CloningSequenceWrapper right) {
        throw new UnsupportedOperationException("Parts cloning does not need to create Primers. If this call is intentional however, make sure to implement it.");
    }

    @Override
    protected CloningAssembly getPrimers(CloningSequenceWrapper leftSequence, CloningSequenceWrapper rightSequence) {
        // Returns null rather than throwing, unlike createPrimers.
        return null;
    }

    @Override
    protected void setEnzymes(List<RestrictionEnzyme> restrictionEnzymes) {
        if(restrictionEnzymes != null && !restrictionEnzymes.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    protected boolean supportsFragments() {
        return true;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        return Collections.emptyList();
    }


    @Override
    protected String getOperationTypeName() {
        return PartsOperation.getDisplayName();
    }

    @Override
    protected String getIdPrefix() {
        return ID_PREFIX;
    }

    @Override
    protected CloningReaction createReaction(boolean left, Pair<CloningOverhang, CloningOverhang> cloningOverhangCloningOverhangPair, Pair<SequenceAnnotation, SequenceAnnotation> sequenceAnnotationSequenceAnnotationPair, @Nullable CloningReaction.Type reactionType) {
        // The overhang pair, annotation pair and previous type are ignored. Unlike the list
        // wrapper, no cut position is derived from the intervals.
        return new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, left), null);
    }

    @Override
    public SequenceDocument getSequence() throws DocumentOperationException {
        // A wrapper that is not a fragment returns the stored document as is, skipping the base
        // getSequence; fragments go through the base.
        if(fragmentIndex == -1) {
            return sequenceDocument;
        }
        return super.getSequence();
    }

    @Override
    protected AnnotationOverhang getAnnotationOverhang(SequenceAnnotation annotation) {
        return null; //Parts Cloning doesn't do this
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getDefaultOverhangs() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    protected CloningOverhang createRestrictionOverhang(RestrictionInformation info) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    @Override
    public void setCutSites(int[] cutSites) { //Parts dont use this!

    }

    @Override
    public void applyReaction(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {
        throw new UnsupportedOperationException("This should never be called. If it is intentional, please implement this method.");
    }

    @Override
    public boolean canBeRemoved() {
       // Removable unless the inherited required flag is set.
       return !required;
    }

    //Overhangs always returned empty for parts assembly.
    @Override
    public List<CloningOverhang> getLeftOverhangs() {
        return Collections.emptyList();
    }

    //Overhangs always returned empty for parts assembly.
    @Override
    public List<CloningOverhang> getRightOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        return null;
    }

    @Override
    public Element toXML() {
        // Writes the same fragmentInfo format as PartsSequenceListWrapper.toXML, with the index
        // and space-joined intervals, so the XML constructor below can parse it.
        Element root = super.toXML();
        Element fragmentInfo = new Element("fragmentInfo");
        fragmentInfo.setAttribute("index", Integer.toString(fragmentIndex));
        fragmentInfo.setAttribute("intervals", intervals.stream().map(Interval::toString).collect(Collectors.joining(" ")));
        root.addContent(fragmentInfo);
        return root;
    }

    @Override
    protected Element createReactionElement(boolean left) {
        Element reactionElement = new Element("reaction" + (left ? "Left" : "Right"));
        reactionElement.setAttribute("type", (left ? leftReaction : rightReaction).getType().name());
        return reactionElement;
    }

    /**
     * Missing fragmentInfo restores a whole-sequence wrapper with empty intervals. updateFragments
     * runs after both fields are set so it sees the restored state.
     */
    public PartsSequenceWrapper(Element rootElement) throws XMLSerializationException {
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

    @Override
    protected CloningReaction.Type readReactionType(Element rootElement, boolean left) {
        // Reads the reaction type written by createReactionElement. An unknown name makes valueOf
        // throw.
        return CloningReaction.Type.valueOf(rootElement.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    public String getFragmentDisplayName() {
        // Appends a one-based fragment number, the same as the list wrapper.
        if(fragmentIndex != -1) {
            return super.getFragmentDisplayName() + " Fragment " + (fragmentIndex + 1);
        } else {
            return super.getFragmentDisplayName();
        }
    }

}

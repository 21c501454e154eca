package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.newgibson.GibsonOptions.Exonuclease;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningPrimerDesign;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionInformationFilter;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JMenuItem;

import org.jdom.Element;

/**
 * Wrapper for a sequence for Gibson Assembly
 **/
public class GibsonSequenceWrapper extends CloningSequenceWrapper<CloningOverhang> {
    /**
     * The exonuclease controls which end overhangs are trimmed and which are filled in.
     */
    private static final String labelPrefix = "ga-";
    private Exonuclease exonuclease;
    private SequenceAnnotation threePrimePrimer;
    private SequenceAnnotation fivePrimePrimer;
    /**
     * Number of bases removed from the start by trimOverhangs; used later to move originalInterval
     * back.
     */
    private int offset = 0;
    public static final String noExtensionWarning = "No Extension Needed";
    public static final String noPrimerWarning = "No Primer Created";
    public static final String existingOverhangWarning = "Exisiting Overhang Filled In";
    public static final String overhangRemovedWarning = "Overhang Bases Removed";
    public static final String primerSitesNotUniqueWarning = "Primers Binding Sites Not Unique";

    /**
     * @param document      the document to use
     * @param exonuclease   which exonuclease to use
     * @param primerMargin  the primer design margin
     * @param primerLength  the primer design length
     * @param tmOptions     options for tm calculation (if needed)
     * @param isVector      is a vector or not
     */
    public GibsonSequenceWrapper(AnnotatedPluginDocument document, Exonuclease exonuclease, int primerMargin, int primerLength, TmOptions tmOptions, boolean isVector) {
        super(document, Collections.<RestrictionEnzyme>emptyList());

        this.exonuclease = exonuclease;
        setPrimerDesignLength(primerLength);
        setPrimerDesignMargin(primerMargin);
        setTmOptions(tmOptions);
        // Must run before updateLabelText so primer extensions are found on the trimmed sequence.
        trimOverhangs(exonuclease.equals(GibsonOptions.Exonuclease.FivePrime), exonuclease.equals(GibsonOptions.Exonuclease.ThreePrime));
        updateLabelText();
        setVector(isVector);
    }

    /**
     * Removes overhang bases that suit the exonuclease and drops the other overhang annotations
     * at the sequence ends, which are then treated as filled in.
     * @param fivePrim     if we have exonuclease on 5' end
     * @param threePrime    if we have exonuclease on 3' end
     */
    private void trimOverhangs(boolean fivePrim, boolean threePrime) {
        // fixed decides whether the edited copy replaces the sequence; removed and filled decide
        // which warnings are shown.
        boolean fixed = false;
        boolean removed = false;
        boolean filled = false;
        int start = 0;
        // start and end bound the kept region as 0-based start and exclusive end; e.g. a forward
        // overhang over bases 1..4 with a 5' exonuclease gives start 4.
        int end = sequenceDocument.getSequenceLength();
        List<SequenceAnnotation> unwantedAnnotations = new ArrayList<>();
        List<SequenceAnnotation> overhangs =SequenceUtilities.getAnnotationsOfType(sequenceDocument, "overhang", true );
        for(SequenceAnnotation ann: overhangs) {
            // Only single-interval overhangs can be trimmed, so others stop the whole wrapper.
            if(ann.getNumberOfIntervals() != 1) {
                throw new IllegalStateException("The sequence " + sequenceDocument.getName() +
                        " has an overhang annotation with multiple intervals. Please adjust the overhang so that " +
                        "it only has one interval or remove the annotation.");
            } else if(ann.getInterval().getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                // Forward overhang at the left end: kept off the sequence with a 5' exonuclease,
                // otherwise its annotation is dropped and the end counts as filled in.
                if (ann.getInterval().getMinimumIndex() == 1) {
                    if(fivePrim) {
                        start = ann.getInterval().getTo();
                        fixed = true;
                    } else {
                        unwantedAnnotations.add(ann);
                        filled = true;
                    }

                } else if(ann.getInterval().getMaximumIndex() == sequenceDocument.getSequenceLength()) {
                    if(threePrime) {
                        end = ann.getInterval().getFrom() - 1;
                        fixed = true;
                    } else {
                        unwantedAnnotations.add(ann);
                        filled = true;
                    }
                }
            } else if(ann.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                if (ann.getInterval().getMinimumIndex() == 1) {
                    if(threePrime) {
                        start = ann.getInterval().getFrom();
                        fixed = true;
                    } else {
                        unwantedAnnotations.add(ann);
                        filled = true;
                    }
                }
                // Not an else-if, so a reverse overhang covering the whole sequence is checked at
                // both ends.
                if(ann.getInterval().getMaximumIndex() == sequenceDocument.getSequenceLength()) {
                    if(fivePrim) {
                        end = ann.getInterval().getTo() - 1;
                        fixed = true;
                    } else {
                        unwantedAnnotations.add(ann);
                        filled = true;
                    }
                }
            } else {
                throw new IllegalStateException("Invalid overhang on sequence " + sequenceDocument.getName() +
                        ". The overhang needs to be in either forward or reverse direction.");
            }
        }
        DefaultSequenceDocument newSeq = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
        if(unwantedAnnotations.size() > 0) {
            // Dropping an annotation always counts as filling, even if no flag was set in the
            // loop.
            filled = true;
            List<SequenceAnnotation> annotations = newSeq.getSequenceAnnotations();
            annotations.removeAll(unwantedAnnotations);
            newSeq.setAnnotations(annotations);
        }
        // The sequence is only cut when a trim moved an end; the name is restored because
        // extraction renames it.
        if(start > 0 || end < sequenceDocument.getSequenceLength()) {
            newSeq = SequenceExtractionUtilities.extractIntervals(newSeq, new Interval[] {
                    new Interval(start, end)
            });
            newSeq.setName(sequenceDocument.getName());
            removed = true;
            offset = start;
        }
        if(removed || filled) {
            fixed = true;
        }
        String unwantedOverhangs = "";
        if(removed) {
            // Only one end label is added, the 5' one taking precedence.
            if (fivePrim) unwantedOverhangs += "5' ";
            else if(threePrime) unwantedOverhangs += "3' ";
            addWarning(new CloningWarning(overhangRemovedWarning, getDisplayName() + " contains unsuitable "+unwantedOverhangs+"overhangs. The overhanging bases have " +
                    "been removed before running the reaction.", false));
        }

        if(filled) {
            unwantedOverhangs = "";
            // The filled-in ends are the opposite kind of those the exonuclease trims.
            if (fivePrim) unwantedOverhangs += "3' ";
            else if(threePrime) unwantedOverhangs += "5' ";
            addWarning(new CloningWarning(existingOverhangWarning, getDisplayName() + " contains unsuitable "+unwantedOverhangs+"overhangs. The missing bases have " +
                    "been filled up before running the reaction.", false));
        }
        // The edited copy is used only when something changed, so the wrapper stays on the
        // original document otherwise.
        if(fixed)
            this.sequenceDocument = (NucleotideSequenceDocument) newSeq;
    }

    @Override
    protected boolean extendSequence(CloningSequenceWrapper leftReaction, CloningSequenceWrapper rightReaction, Map<String, SequenceAnnotationInterval> annotationIntervalMap) throws DocumentOperationException{

        // Vectors are never extended here; they get primers designed and their overhangs moved to
        // the sequence ends instead.
        boolean extendedHybridated = isVector() ? false : super.extendSequence(leftReaction, rightReaction, annotationIntervalMap);
        if (extendedHybridated) {
            if (leftReaction == null) {
                addWarning(new CloningWarning(noExtensionWarning, "No flanking sequence on left", false));
            }
            if(rightReaction == null){
                addWarning(new CloningWarning(noExtensionWarning, "No flanking sequence on right", false));
            }
            // After a leading trim, originalInterval is moved by the trimmed bases so it still
            // matches the untrimmed document.
            if(offset > 0) {
                updateOverhangs();
            }
            return true;
        } else if (isVector()){
            // Coordinates are taken before designPrimers, which may change the sequence.
            int[] data = getStartEndCoordinates();
            designPrimers(leftReaction, rightReaction);
            shiftOverhangs(data);
            return false;
        }
        return false;
    }


    /**
     * Returns a short label for the primer
     *
     * @param primer                The current primer
     * @param connectingWrapper     wrapper we are joining with, or null if not joining
     * @param isForward             is current primer forward
     * @return short label for the primer
     */
    @Override
    public String getPrimerLabel(SequenceAnnotation primer, CloningSequenceWrapper connectingWrapper, boolean isForward) {
        // From is the 1-based start of the primer interval.
        String primerInfo = String.format("%s (%d %c)", this.getDisplayName(), primer.getInterval().getFrom(), isForward ? 'F' : 'R');
        if(connectingWrapper != null) {
            String connectingWrapper1 = connectingWrapper.getDisplayName();
            primerInfo += " - " + connectingWrapper1;
        }
        return primerInfo;
    }

    /**
     * Returns a description of the primer
     *
     * @param primer                The current primer
     * @param connectingWrapper     wrapper we are joining with, or null if not joining
     * @param isForward             is current primer forward
     * @return description of the primer
     */
    @Override
    public String getPrimerDescription(SequenceAnnotation primer, CloningSequenceWrapper connectingWrapper, boolean isForward) {
        String primerInfo = String.format("%s primer on %s", isForward ? "Forward" : "Reverse", this.getDisplayName());
        if(connectingWrapper != null) {
            // Forward primers extend to the 3' end of the neighbour, reverse ones to its 5' end.
            primerInfo += String.format(" with extension to %s %d' end", connectingWrapper.getDisplayName(), isForward ? 3 : 5);
        }
        return primerInfo;
    }

    /**
     * Overriden so the name appears the same as the primer
     */
    @Override
    protected String getAnnotationName(String userPrimerName, SequenceAnnotation primer){
        return primer.getName();
    }

    /**
     * Designs the primers, then warns if a primer's binding site is not unique
     */
    @Override
    protected void designPrimers(CloningSequenceWrapper leftWrapper, CloningSequenceWrapper rightWrapper) throws DocumentOperationException {
        super.designPrimers(leftWrapper, rightWrapper);
        if(!isVector()) {
            if (getForwardAnnotation() != null) {
                String binding = getForwardAnnotation().getQualifierValue("Sequence");
                String seq = SequenceUtilities.asDna(sequenceDocument.getCharSequence()).toString();
                // The search starts at the primer's 1-based start, which is one past its own
                // 0-based site, so any hit there is another binding site.
                int index = seq.indexOf(binding, getForwardAnnotation().getInterval().getFrom());
                if (index > 0) {
                    addWarning(new CloningWarning(primerSitesNotUniqueWarning, getForwardAnnotation().getName()+" can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>" +
                            "Primer binding site: " + binding + "<br>", false));
                }
            }
            if (getReverseAnnotation() != null) {
                String binding = SequenceUtilities.reverseComplement(getReverseAnnotation().getQualifierValue("Sequence")).toString();
                String seq = SequenceUtilities.asDna(sequenceDocument.getCharSequence()).toString();
                // The search starts from 0, so a hit before the primer's own site means a second
                // binding site.
                int index = seq.indexOf(binding);
                if (index < getReverseAnnotation().getInterval().getTo() - 1 ) {
                    addWarning(new CloningWarning(primerSitesNotUniqueWarning, getReverseAnnotation().getName() + " can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>" +
                            "Primer binding site: " + binding + "<br>", false));
                }
            }
        }
    }

    /**
     * Creates the primer extension design for this sequence
     */
    @Override
    protected CloningPrimerDesign createPrimerDesign(CloningSequenceWrapper left, CloningSequenceWrapper right) {
        return new GibsonPrimerExtensionOperation(left, this, right,
                primerDesignLength, primerDesignMargin, tmOptions);
    }

    private void updateOverhangs() {
        // Both ends are moved by the same offset, so the length is unchanged.
        originalInterval = new SequenceAnnotationInterval(originalInterval.getFrom() + offset, originalInterval.getTo() + offset);
    }

    /**
     * Extensions covering base 1 belong to the 5' (top) primer and those covering the last base to
     * the 3' primer; the asserts expect at most one of each.
     */
    private void updateLabelText() {
        threePrimePrimer = null;
        fivePrimePrimer = null;
        for(SequenceAnnotation ann: SequenceUtilities.getAnnotationsOfType(this.sequenceDocument, "Gibson Primer Extension", true)) {
            assert ann.getIntervals().size() == 1;
            SequenceAnnotationInterval interval = ann.getInterval();
            if(interval.contains(1)) {
                assert fivePrimePrimer == null;
                fivePrimePrimer = ann;
            } else if(interval.contains(sequenceDocument.getSequenceLength())) {
                assert threePrimePrimer == null;
                threePrimePrimer = ann;
            }
        }
    }

    @Override
    public SequenceAnnotation getPrimerExtension(boolean topPrimer) {
        return topPrimer ? fivePrimePrimer :
                threePrimePrimer;
    }

    @Override
    public CharSequence getPrimerExtensionSequence(boolean topPrimer) {
        SequenceAnnotation annotation = getPrimerExtension(topPrimer);
        if(annotation == null) {
            return "";
        }
        // Reads from the annotated document, not the possibly trimmed copy, so intervals must
        // match that document.
        SequenceDocument sequence = (SequenceDocument) annotatedDocument.getDocumentOrCrash();
        // With the last argument true the residues follow the interval direction, so reverse
        // intervals give the complement strand.
        return annotation.getInterval().getResidues(sequence.getCharSequence(), annotation.getInterval().getLength(), true);
    }

    @Override
    protected boolean canSkipDigestion() {
        return true;
    }

    /**
     * Overriden since Gibson has no enzymes
     */
    @Override
    protected void setEnzymes(List<RestrictionEnzyme> enzyme) {
        if(enzyme != null && !enzyme.isEmpty()) {
            throw new IllegalStateException("Gibson Assembly doesn't use enzymes.");
        }
    }

    @Override
    protected List<CloningWarning> getPrimerWarnings() {
        return Collections.emptyList();
    }

    @Override
    protected String getTypeName() {
        return GibsonOperation.getCloningName();
    }

    @Override
    protected String getQualifierPrefix() {
        return labelPrefix;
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
            boolean leftReaction, Pair<CloningOverhang, CloningOverhang> sequenceOverhangPair, Pair<SequenceAnnotation, SequenceAnnotation> pair, @Nullable CloningReaction.Type type) {
        CloningOverhang overhang = new GibsonOverhang(this, leftReaction, exonuclease);
        CloningReaction reaction = new CloningReaction(CloningReaction.Type.Gibson, overhang, null);
        if(!isVector()) {
            reaction.setPrimerToUse(leftReaction ? this.getReverseAnnotation() : this.getForwardAnnotation());
        }
        return reaction;
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation restrictionInformation) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    /**
     * The left overhang stays at 0; the right one is moved so its exclusive end equals the
     * sequence length, e.g. length 100 and end 90 give a shift of 10. The coords argument is not
     * read.
     */
    @Override
    public void shiftOverhangs(int[] coords) throws DocumentOperationException {
        GibsonOverhang leftOverhang = ((GibsonOverhang)getLeftReaction().getCurrentOverhang());
        getLeftReaction().setCurrentOverhang(GibsonOverhang.shiftOverhang(leftOverhang, 0));
        GibsonOverhang rightOverhang = ((GibsonOverhang)getRightReaction().getCurrentOverhang());
        Interval interval = rightOverhang.getInterval();
        int shift = getSequenceDocument().getSequenceLength() - interval.getMaxExclusive();
        getRightReaction().setCurrentOverhang(GibsonOverhang.shiftOverhang(rightOverhang, shift));
    }

    @Override
    public void applyAnnotation(@Nullable SequenceAnnotation selectedAnnotation, CloningReaction currentReaction) {

    }

    public void addOverhang(SequenceAnnotationInterval interval, CloningReaction reaction) {
        // The exonuclease label names the annotation, and the GibsonOverhang constructor orients
        // it for that exonuclease.
        reaction.setCurrentOverhang(new GibsonOverhang(this, new SequenceAnnotation(((Exonuclease)exonuclease).getLabel(), "overhang", interval), exonuclease));
    }

    @Override
    public boolean isEnabled() {
        return !disabled;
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
    public JMenuItem[] createMenuItems() { return null; }


    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Stored by name so the XML constructor can restore it with valueOf.
        element.setAttribute("exonuclease", exonuclease.name());
        return element;
    }

    @Override
    protected Element createReactionElement(boolean left) {
        Element reaction = new Element("reaction" + (left ? "Left" : "Right"));
        reaction.setAttribute("type", (left ? leftReaction : rightReaction).getType().name());
        return reaction;
    }

    @Override
    protected CloningReaction.Type getReactionType(Element element, boolean left) {
        return CloningReaction.Type.valueOf(element.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    public GibsonSequenceWrapper(Element element) throws XMLSerializationException {
        super(element);
        exonuclease = Exonuclease.valueOf(element.getAttributeValue("exonuclease"));
        // Reactions are rebuilt only after the exonuclease is restored, since they depend on it.
        resetReactions();
    }

}

package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningAssembly;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.PrimerBinding;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JMenuItem;

import org.jdom.Element;

/**
 * @see CloningSequenceWrapper
 */
public class GibsonSequenceWrapper extends CloningSequenceWrapper<CloningOverhang> {



    private static final String ID_PREFIX = "ga-";
    private SequenceAnnotation rightExtension;
    private SequenceAnnotation leftExtension;
    private int trimOffset = 0;
    private GibsonOptions.Exonuclease exonuclease;
    private boolean synthesize;
    private int minimumTm;
    private int minimumOverlap;

    private GibsonSequenceListWrapper listWrapper;



    public GibsonSequenceWrapper(AnnotatedPluginDocument document, GibsonOptions.Exonuclease exonuclease, int minimumOverlap,
                                 int minimumTm, TmOptions tmOptions, boolean isVector, boolean isBackboneFragment, boolean synthesize) {
        super(document, Collections.emptyList());
        this.exonuclease = exonuclease;
        this.synthesize = synthesize;
        this.minimumTm = minimumTm;
        this.minimumOverlap = minimumOverlap;
        this.tmOptions = tmOptions;


        trimOverhangs(exonuclease == GibsonOptions.Exonuclease.FivePrime, exonuclease == GibsonOptions.Exonuclease.ThreePrime);

        findPrimerExtensions();
        this.setVector(isVector);
        this.setBackboneFragment(isBackboneFragment);
    }

    @Override
    protected String getOverhangName(String base, SequenceAnnotation overhang) {
       return overhang.getName();
    }

    /**
     * Removes or drops existing "overhang" annotations that touch a sequence end so the
     * exonuclease model starts from blunt ends. An end overhang that the chosen exonuclease would
     * produce is trimmed off; any other end overhang has only its annotation removed and counts as
     * filled.
     */
    private void trimOverhangs(boolean fivePrime, boolean threePrime) {
        int trimStart = 0;
        int trimEnd = sequenceDocument.getSequenceLength();
        boolean trimmed = false;
        boolean filled = false;
        boolean modified = false;

        List<SequenceAnnotation> annotationsToRemove = new ArrayList<SequenceAnnotation>();

        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "overhang", true);
        for (SequenceAnnotation overhang : overhangs) {
            // Only single-interval overhangs are accepted, because the trim bounds come from one
            // from/to pair.
            if(overhang.getNumberOfIntervals() != 1) {
                throw new IllegalStateException("The sequence " + sequenceDocument.getName() + " has an overhang annotation with multiple intervals. " +
                        "Please adjust the overhang so that it only has one interval or remove the annotation.");
            }
            SequenceAnnotationInterval interval = overhang.getInterval();
            SequenceAnnotationInterval.Direction overhangDirection = interval.getDirection();
            // Positions are 1-based, so index 1 is the first base and the sequence length is the
            // last.
            boolean coversFivePrime = interval.getMinimumIndex() == 1;
            boolean coversThreePrime = interval.getMaximumIndex() == sequenceDocument.getSequenceLength();

            if (overhangDirection == SequenceAnnotationInterval.Direction.leftToRight) {
                if (coversFivePrime) {
                    if(fivePrime) {
                        // With a 5' exonuclease, a forward overhang at the start is cut: for an
                        // overhang spanning 1..4, trimStart becomes 4.
                        trimStart = interval.getTo();
                    } else {
                        annotationsToRemove.add(overhang);
                    }
                } else if (coversThreePrime) {
                    if (threePrime) {
                        // For a forward overhang at the end spanning 97..100, trimEnd becomes 96.
                        trimEnd = interval.getFrom() - 1;
                    } else {
                        annotationsToRemove.add(overhang);
                    }
                }
            } else if (overhangDirection == SequenceAnnotationInterval.Direction.rightToLeft) {
                // Unlike the forward branch, these are two separate ifs, so an overhang covering
                // the whole sequence is checked against both ends.
                if (coversFivePrime) {
                    if(threePrime) {
                         trimStart = interval.getFrom();
                    }else {
                        annotationsToRemove.add(overhang);
                    }

                }
                if (coversThreePrime) {
                    if(fivePrime) {
                        trimEnd = interval.getTo() - 1;
                    }else {
                        annotationsToRemove.add(overhang);
                    }

                }
            } else {
                throw new IllegalStateException("Invalid overhang on sequence " + sequenceDocument.getName() + ". The overhang needs to be in either forward or reverse direction.");
            }
        }

        // Work on an editable copy; sequenceDocument is only replaced at the end, and only if
        // something changed.
        DefaultSequenceDocument docToTrim = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);

        if(!annotationsToRemove.isEmpty()) {
            filled=true;
            modified = true;
            List<SequenceAnnotation> annotationsOnNewDoc = docToTrim.getSequenceAnnotations();
            annotationsOnNewDoc.removeAll(annotationsToRemove);
            docToTrim.setAnnotations(annotationsOnNewDoc);
        }

        // The trim bounds are passed to extractIntervals unchanged.
        if (trimStart > 0 || trimEnd < sequenceDocument.getSequenceLength()) {
            DefaultSequenceDocument trimmed2 = SequenceExtractionUtilities.extractIntervals(docToTrim, new Interval[]{new Interval(trimStart, trimEnd)});
            trimmed2.setName(sequenceDocument.getName());
            modified = true;
            docToTrim = trimmed2;
            // Remembered so that connectToNeighbours can move sequenceInterval back into the
            // coordinates of the untrimmed document.
            trimOffset = trimStart;
            trimmed=true;
        }

        if (trimmed) {
            // The reported end follows the exonuclease setting, not the end that was actually
            // trimmed.
            String excessCharactersHere = fivePrime ? "5' " : (threePrime ? "3' " : "");
            CloningWarning warning = new CloningWarning(GroupLabels.EXISTING_OVERHANG_CHEWED, getDisplayName() + " contains unsuitable " + excessCharactersHere + "overhangs. The overhanging bases have been removed before running the reaction.", false);
            addWarning(warning);
        }

        if (filled) {
            String excessCharactersHere = fivePrime ? "3' " : (threePrime ? "5' " : "");
            CloningWarning warning = new CloningWarning(GroupLabels.EXISTING_OVERHANG_FILLED, getDisplayName() + " contains unsuitable " + excessCharactersHere + "overhangs. The missing bases have been filled up before running the reaction.", false);
            addWarning(warning);
        }
        if(modified) {
            sequenceDocument = docToTrim;
        }
    }

    @Override
    protected boolean connectToNeighbours(CloningSequenceWrapper prevWrapper, CloningSequenceWrapper nextWrapper, Map<String, SequenceAnnotationInterval> featureMap) throws DocumentOperationException {
        // Fixed fragments never connect through the superclass; they only rebuild their assembly
        // and keep their overhang offsets.
        boolean success = !isFixedFragment() &&
                super.connectToNeighbours(prevWrapper, nextWrapper, featureMap);
        if (success) {
            if (prevWrapper == null) {
                CloningWarning warning = new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, "No flanking sequence on left", false);
                addWarning(warning);
            }
            if (nextWrapper == null) {
                CloningWarning warning = new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, "No flanking sequence on right", false);
                addWarning(warning);
            }
            // Only needed when bases were removed at the start; trimming at the end does not move
            // positions.
            if (trimOffset > 0) {
                //Because we trimmed the sequence, we need to fix up the interval to account for the difference
                shiftIntervalByOffset();
            }
        } else if(isFixedFragment()) {
            // Capture the offsets before buildAssembly, which may reset the overhangs, then put
            // them back afterwards.
            int[] annotationIntervalToKeepOverhangs = getOverhangOffsets();
            buildAssembly(prevWrapper, nextWrapper);
            applyOverhangOffsets(annotationIntervalToKeepOverhangs);
        }
        return success;
    }

    @Override
    protected CloningAssembly buildAssembly(CloningSequenceWrapper previousReaction, CloningSequenceWrapper nextReaction) throws DocumentOperationException {
        CloningAssembly result = super.buildAssembly(previousReaction, nextReaction);
        if (!isFixedFragment()) {
            if (getForwardPrimer() != null) {
                String sequence = getForwardPrimer().getQualifierValue("Sequence");
                // A match after the primer's own start, found when searching from that start,
                // means the forward primer binding site occurs more than once.
                if (SequenceUtilities.asDna(sequenceDocument.getCharSequence()).toString().indexOf(sequence, getForwardPrimer().getInterval().getFrom()) > 0) {
                    CloningWarning warning = new CloningWarning(GroupLabels.MULTIPLE_BINDING_SITES, getForwardPrimer().getName() + " can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: " + sequence + "<br>", false);
                    addWarning(warning);
                }
            }
            if (getReversePrimer() != null) {
                String rcSequence = SequenceUtilities.reverseComplement(getReversePrimer().getQualifierValue("Sequence")).toString();
                // The reverse primer is flagged when its reverse complement first occurs before
                // the primer's end minus 1, which includes the case where it is not found and
                // indexOf returns -1.
                if (SequenceUtilities.asDna(sequenceDocument.getCharSequence()).toString().indexOf(rcSequence) < getReversePrimer().getInterval().getTo() - 1) {
                    CloningWarning warning = new CloningWarning(GroupLabels.MULTIPLE_BINDING_SITES, getReversePrimer().getName() + " can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: " + rcSequence + "<br>", false);
                    addWarning(warning);
                }
            }
        }

        return result;
    }

    @Override
    protected CloningAssembly createAssembly(CloningSequenceWrapper leftSequence, CloningSequenceWrapper rightSequence) {
        return new GibsonCloningBuilder(leftSequence, this, rightSequence, minimumTm, minimumOverlap, synthesize, tmOptions);
    }

    private void shiftIntervalByOffset() {
        sequenceInterval = new SequenceAnnotationInterval(sequenceInterval.getFrom() + trimOffset, sequenceInterval.getTo() + trimOffset);
    }

    /**
     * Only extensions that touch base 1 or the last base are kept. One truncated annotation stops
     * the whole scan, so annotations after it are never examined.
     */
    private void findPrimerExtensions() {
        this.leftExtension = null;
        this.rightExtension = null;
        List<SequenceAnnotation> gibsonAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "Gibson Primer Extension", true);
        List<String> nameOfTersAnnotations = gibsonAnnotations.stream().filter(a -> a.getIntervals().size() > 1).map(SequenceAnnotation::getName).collect(Collectors.toList());

        if(!nameOfTersAnnotations.isEmpty()) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException("This document contains invalid gibson extension annotations. " +
                    "Each annotation must be continuous, multiple intervals are not allowed.\nThe annotations with multiple intervals are: " + "\n" + String.join("\n", nameOfTersAnnotations)));
        }

        for (SequenceAnnotation gibsonAnnotation : gibsonAnnotations) {
            if(gibsonAnnotation.getInterval().isTruncatedAtMinimumIndex() || gibsonAnnotation.getInterval().isTruncatedAtMaximumIndex()) {
                Logs.info("Ignoring truncated Gibson Primer Extension, its use is most likely accidental.");
                return;
            }
            if(gibsonAnnotation.getInterval().contains(1)) {
                // More than one extension on the same end is caught only when assertions are
                // enabled; otherwise the last one found wins.
                assert(leftExtension == null);
                leftExtension = gibsonAnnotation;
            } else if(gibsonAnnotation.getInterval().contains(sequenceDocument.getSequenceLength())) {
                assert(rightExtension == null);
                rightExtension = gibsonAnnotation;
            }
        }
    }

    @Override
    public SequenceAnnotation getPrimerExtension(boolean left) {
        return left ? leftExtension : rightExtension;
    }

    @Override
    public CharSequence getPrimerExtensionResidues(boolean left) {
        SequenceAnnotation primerExtensionAnnotation = getPrimerExtension(left);
        if(primerExtensionAnnotation == null) {
            return "";
        }
        // Residues are read from the original document rather than sequenceDocument, so the
        // positions must refer to the untrimmed sequence.
        SequenceDocument sequence = (SequenceDocument)annotatedDocument.getDocumentOrCrash();
        return primerExtensionAnnotation.getInterval().getResidues(com.nordedex.plugins.cloning.sharedCloning.CloningIntervalUtils.getSequenceCharacters(sequence), primerExtensionAnnotation.getInterval().getLength(), true, SequenceUtilities.isRna(sequence.getCharSequence()), false);
    }

    @Override
    protected void validateEnzymes(List<RestrictionEnzyme> enzymes) {
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException(GibsonOperation.getReactionName() + " doesn't use enzymes.");
        }
    }

    @Override
    protected boolean usesPrimers() {
        return true;
    }

    @Override
    protected List<CloningWarning> getAdditionalWarnings() {
        return Collections.emptyList();
    }

    @Override
    protected String getReactionName() {
        return GibsonOperation.getReactionName();
    }

    @Override
    protected String getIdPrefix() {
        return ID_PREFIX;
    }

    @Override
    protected CloningReaction createReaction(boolean left, Pair<CloningOverhang, CloningOverhang> reactionReader, Pair<SequenceAnnotation, SequenceAnnotation> primers, @Nullable CloningReaction.Type type) {
        // The left reaction uses the reverse primer and the right reaction uses the forward
        // primer.
        CloningReaction reaction = new GibsonReaction(new GibsonOverhang(this, left, exonuclease), null);
        if (!isFixedFragment()) {
            reaction.setPrimerToUse(left ? getReversePrimer() : getForwardPrimer());
        }
        return reaction;
    }

    @Override
    protected PrimerBinding getPrimerBinding(SequenceAnnotation primer) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getDefaultOverhangs() {
        return new Pair<CloningOverhang, CloningOverhang>((CloningOverhang)null, (CloningOverhang)null);
    }

    @Override
    public String getPrimerName(SequenceAnnotation primer, CloningSequenceWrapper product, boolean isForward) {
        String base = String.format("%s (%d %c)", getDisplayName(), primer.getInterval().getFrom(), isForward ? 'F' : 'R');
        if(product != null) {
            base += " - " + product.getDisplayName();
        }
        return base;
    }

    @Override
    public String getPrimerDescription(SequenceAnnotation primer, CloningSequenceWrapper product, boolean isForward) {
        String translate = String.format("%s primer on %s", isForward ? "Forward" : "Reverse", getDisplayName());
        if(product != null) {
            String extension = String.format(" with extension to %s %d' end", product.getDisplayName(), isForward ? 3 : 5);
            translate += extension;
        }

        return translate;
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation restrictionInfo) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    @Override
    public void applyOverhangOffsets(int[] interval) {
        // The left overhang offset is always reset to 0. The right offset is the distance from the
        // overhang's exclusive end to the sequence end: with a length of 100 and a max exclusive
        // of 95, the offset is 5. The argument is not used.
        GibsonOverhang overhang = (GibsonOverhang)this.getLeftReaction().getCurrentOverhang();
        this.getLeftReaction().setCurrentOverhang(GibsonOverhang.withOffset(overhang, 0));
        GibsonOverhang rightOverhang = (GibsonOverhang)this.getRightReaction().getCurrentOverhang();
        Interval overhangInterval = rightOverhang.getOverhangInterval();
        int newOffset = this.getCurrentSequence().getSequenceLength() - overhangInterval.getMaxExclusive();
        this.getRightReaction().setCurrentOverhang(GibsonOverhang.withOffset(rightOverhang, newOffset));
    }


    @Override
    public void applyPreviousPrimer(@Nullable SequenceAnnotation previousPrimer, CloningReaction reaction) {
    }

    public void addOverhang(SequenceAnnotationInterval interval, CloningReaction reaction) {

        reaction.setCurrentOverhang(new GibsonOverhang(this, new SequenceAnnotation(exonuclease.getLabel(), "overhang", new SequenceAnnotationInterval[]{interval}), exonuclease));
    }

    @Override
    public boolean isEnabled() {
        return !this.disabled;
    }

    public GibsonOptions.Exonuclease getExonuclease() {

        return exonuclease;
    }

    public void setExonuclease(GibsonOptions.Exonuclease exonuclease) {
        this.exonuclease = exonuclease;
    }

    public int getMinimumOverlap() {
        return minimumOverlap;
    }

    public void setMinimumOverlap(int minimumOverlap) {
        this.minimumOverlap = minimumOverlap;
    }

    public int getMinimumTm() {
        return minimumTm;
    }

    public void setMinimumTm(int minimumTm) {
        this.minimumTm = minimumTm;
    }

    public void setSynthesize(boolean synthesize) {
        this.synthesize = synthesize;
    }

    @Override
    public boolean shouldSynthesize() {
        return synthesize;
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
    public JMenuItem[] getContextMenuItems() {
        return null;
    }

    @Override
    protected Element saveReactionType(boolean leftEdge) {
        Element element = new Element("reaction" + (leftEdge ? "Left" : "Right"));
        element.setAttribute("type", (leftEdge ? leftReaction : rightReaction).getType().name());
        return element;
    }

    @Override
    protected CloningReaction.Type loadReactionType(Element settings, boolean left) {
        // Throws if the child element or its attribute is missing, or if the stored name is not a
        // Type constant.
        return CloningReaction.Type.valueOf(settings.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    public List<RestrictionEnzyme> getDigestEnzymes() throws DocumentOperationException {
        String xmlValue = (String)annotatedDocument.getFieldValue("digestedByEnzymes");
        if (xmlValue == null) {
            return Collections.emptyList();
        } else {
            List<String> enzymes = StringUtilities.stringToList(xmlValue);
            List<RestrictionEnzyme> restrictionEnzymes = new ArrayList<RestrictionEnzyme>();

            for(String name:enzymes) {
                RestrictionEnzyme enzymeByName = EnzymeSet.getEnzymeByName(name);
                if (enzymeByName == null) {
                    // Fails as a whole when any stored enzyme name no longer resolves, instead of
                    // returning a partial list.
                    throw new DocumentOperationException("The enzyme " + name + " is no longer available and cloning cannot proceed. Re-run with a different enzyme or ensure " + name + " is present.");
                }
                restrictionEnzymes.add(enzymeByName);
            }
            return restrictionEnzymes;
        }
    }

    @Override
    public URN getSourceUrn() {
        if(hasOwnSource()) {
            return getOwnSourceUrn();
        } else {
            // When the document has no source of its own, the source of its list is used, and null
            // is returned if no list wrapper has been set.
            return listWrapper != null ? listWrapper.getListSourceUrn() : null;
        }
    }

    public void setListWrapper(GibsonSequenceListWrapper listWrapper) {
        this.listWrapper = listWrapper;
    }
}

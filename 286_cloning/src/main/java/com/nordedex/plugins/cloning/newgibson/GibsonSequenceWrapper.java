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
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.CloningUtilities;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionInformationFilter;
import com.nordedex.plugins.cloning.sharedCloning.CloningAssembly;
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
 * Wraps one input sequence for a Gibson/homology assembly. Existing "overhang" annotations are
 * reconciled with the chosen exonuclease at construction, and "Gibson Primer Extension"
 * annotations touching either end are recorded for later primer design. No enzymes or restriction
 * overhangs are used.
 */
public class GibsonSequenceWrapper extends CloningSequenceWrapper<CloningOverhang> {
    private static final String idPrefix = "ga-";
    private SequenceAnnotation lastExtension;
    private SequenceAnnotation firstExtension;
    private int offset = 0;           // offset of trimming
    private GibsonOptions.Exonuclease exonuclease;
    private boolean synthesize;
    private int minimumTm;
    private int minimumOverlap;
    private GibsonSequenceListWrapper listWrapper;



    /**
     * The order in the body matters: trimOverhangs may replace the sequence and set offset, so
     * findExtensions runs afterwards to search the trimmed sequence.
     */
    public GibsonSequenceWrapper(AnnotatedPluginDocument aPluginDocument, GibsonOptions.Exonuclease exonuclease,int minimumOverlap, int minimumTm, TmOptions options, boolean isVector, boolean isBackboneFragment, boolean synthesize){
        super(aPluginDocument, Collections.<CloningOverhang>emptyList());
        this.exonuclease = exonuclease;
        // need to trim overhangs which are too long, as well as fill in any missing overhangs.
        this.synthesize = synthesize;

        this.minimumTm = minimumTm;
        this.minimumOverlap = minimumOverlap;
        this.tmOptions = options;

        // Only one of the two flags can be true, and for any other exonuclease value both are
        // false, so every end overhang is then treated as unsuitable and dropped.
        trimOverhangs(exonuclease== GibsonOptions.Exonuclease.FivePrime,exonuclease== GibsonOptions.Exonuclease.ThreePrime);
        findExtensions();
        setVector(isVector);
        setBackboneFragment(isBackboneFragment);


    }

    /**
     * An overhang touching an end is kept as a trim point when its strand matches the exonuclease,
     * otherwise its annotation is removed (reported as filled). Example: a forward overhang over
     * 1..4 with a 5' exonuclease gives trimFrom = 4, so bases 5..length remain and offset becomes
     * 4.
     */
    private void trimOverhangs(boolean fivePrime, boolean threePrime) {
        boolean foundPathological=false;
        boolean changed = false;
        boolean trimmed=false;

        boolean filled = false;
        int trimFrom = 0;
        // trimTo starts at the full length, so a trim only happens when some end overhang moved
        // either bound.
        int trimTo = sequence.getSequenceLength();
        List<SequenceAnnotation> pathological = new ArrayList<SequenceAnnotation>();

        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence,"overhang",true);
        for (SequenceAnnotation overhang : overhangs) {
            // One interval is required because the trim bounds come from a single from/to pair.
            if(overhang.getNumberOfIntervals() != 1) throw new IllegalStateException("The sequence " + sequence.getName() + " has an overhang annotation with multiple intervals. Please adjust the overhang so that it only has one interval or remove the annotation.");
            SequenceAnnotationInterval interval = overhang.getInterval();
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            // Indices are 1-based, so an overhang is at an end only if it starts at 1 or ends at
            // the sequence length. Overhangs in the interior are ignored.
            boolean fromOnEnd = interval.getMinimumIndex()==1;
            boolean toOnEnd = interval.getMaximumIndex() == sequence.getSequenceLength();
            if(direction == SequenceAnnotationInterval.Direction.leftToRight) {
                if(fromOnEnd) {
                    // left-most overhang
                    if(fivePrime) {
                        trimFrom = interval.getTo();
                    } else {
                        pathological.add(overhang);
                        foundPathological=true;
                    }
                    } else if (toOnEnd) {
                        // right-most overhang
                        if(threePrime) {
                            trimTo = interval.getFrom() - 1;
                        } else {
                        pathological.add(overhang);
                        foundPathological=true;
                    }
                }
            } else if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
                // Both checks run independently here, so a reverse overhang spanning the whole
                // sequence can set both bounds or be listed twice.
                if(fromOnEnd) {
                    // right overhang which is number one
                    if (threePrime) {
                        trimFrom = interval.getFrom();
                    } else {
                        pathological.add(overhang);
                        foundPathological=true;
                    }
                }
                if(toOnEnd) {
                    // left overhang which is the last index
                    if (fivePrime) {
                        trimTo = interval.getTo() - 1;
                    } else {
                        pathological.add(overhang);
                        foundPathological=true;
                    }
                }
            } else {
                throw new IllegalStateException("Invalid overhang on sequence " + sequence.getName() + ". The overhang needs to be in either forward or reverse direction.");
            }
        }
        // The copy is always made, but it replaces the sequence only when something changed.
        DefaultSequenceDocument newSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
        if(foundPathological) {
            changed = true;
            filled = true;
            List<SequenceAnnotation> annotationList = newSequence.getSequenceAnnotations();
            // Removal relies on the copy holding annotations equal to those read from the original
            // sequence.
            annotationList.removeAll(pathological);
            newSequence.setAnnotations(annotationList);
        }
        // Removal of the unsuitable annotations happens before extraction, so they are not carried
        // into the trimmed copy.
        if(trimFrom > 0 || trimTo < sequence.getSequenceLength()) {
            changed = true;
            trimmed = true;
            newSequence = SequenceExtractionUtilities.extractIntervals(newSequence, new Interval[]{new Interval(trimFrom, trimTo)});
            // Extraction would otherwise produce a different name, and later warnings and primer
            // names use this one.
            newSequence.setName(sequence.getName());
            // Kept so targetInterval can be moved back into the coordinates of the untrimmed
            // sequence in shiftInterval.
            offset=trimFrom;
        }
        if(trimmed) {
            // Trimmed bases match the exonuclease end, while filled ones are the opposite end,
            // hence the swapped labels in the next warning.
            String overhangWarning = fivePrime ? "5' " : threePrime ? "3' " : "";
            addWarning(new CloningWarning(GroupLabels.EXISTING_OVERHANG_CHEWED, getName() + " contains unsuitable " + overhangWarning + "overhangs. The overhanging bases have been removed before running the reaction.", false));
        } if(filled) {
            String overhangWarning = fivePrime ? "3' " : threePrime ? "5' " : "";
            addWarning(new CloningWarning(GroupLabels.EXISTING_OVERHANG_FILLED, getName() + " contains unsuitable " + overhangWarning + "overhangs. The missing bases have been filled up before running the reaction.", false));
        }
        if(changed) {
            sequence = newSequence;
        }
    }

    @Override
    protected boolean shouldUseExtension(CloningSequenceWrapper lastSeq, CloningSequenceWrapper theNextSeq, Map<String, SequenceAnnotationInterval> intervals)throws DocumentOperationException{
        // A fragment used as-is never gets primer extensions; instead it is assembled directly and
        // its overhangs are realigned afterwards.
        boolean useExtension = !isUsedAsIs() && super.shouldUseExtension(lastSeq, theNextSeq, intervals);
        if(useExtension) {
            if (lastSeq == null) {
                addWarning(new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, "No flanking sequence on left", false));
            }
            if (theNextSeq == null) {
                addWarning(new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, "No flanking sequence on right", false));
            }
            // targetInterval refers to the trimmed sequence and needs the trim offset added
            // whenever trimming removed leading bases.
            if(offset>0){
                shiftInterval();
            }
        } else{
            if(isUsedAsIs()){
                // The overhang numbers are captured before assemble changes the reactions, then
                // passed to updateOverhangs.
                int[] myInfo=getOverhangNumbers();
                assemble(lastSeq,theNextSeq);
                updateOverhangs(myInfo);}
        }
        return useExtension;
    }

    @Override
    protected String getAnnotationName(String type, SequenceAnnotation interval) {
        return interval.getName();
    }


    @Override
    protected CloningAssembly assemble(CloningSequenceWrapper lastSeq, CloningSequenceWrapper theNextSeq) throws DocumentOperationException {
        CloningAssembly assembly = super.assemble(lastSeq, theNextSeq);
        if(!isUsedAsIs() ){
            if(getForwardPrimer() !=null){
                String forwardBindingRegion = getForwardPrimer().getQualifierValue("Sequence");
                // The search starts at the primer's own start index, so any hit at an index
                // greater than 0 is reported as a possible second binding site.
                int plasmidBindingLocation= SequenceUtilities.asDna(sequence.getCharSequence()).toString().indexOf(forwardBindingRegion,getForwardPrimer().getInterval().getFrom());
                if(plasmidBindingLocation>0){
                    String overlapWarning = getForwardPrimer().getName() + " can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: "+forwardBindingRegion+"<br>";
                    addWarning(new CloningWarning(GroupLabels.MULTIPLE_BINDING_SITES, overlapWarning, false));
                }
            }
            if(getReversePrimer() !=null){
                String reverseBindingRegion = SequenceUtilities.reverseComplement(getReversePrimer().getQualifierValue("Sequence")).toString();
                int plasmidBindingLocation= SequenceUtilities.asDna(sequence.getCharSequence()).toString().indexOf(reverseBindingRegion);
                // The reverse-complemented binding region is searched from the start. A first hit
                // before the annotated end (minus one) is reported as a possible extra binding
                // site, and so is -1, meaning no hit.
                if(plasmidBindingLocation<getReversePrimer().getInterval().getTo()-1){
                    String overlapWarning = getReversePrimer().getName() + " can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: "+reverseBindingRegion+"<br>";
                    addWarning(new CloningWarning(GroupLabels.MULTIPLE_BINDING_SITES, overlapWarning, false));
                }
            }
        }

        return assembly;
    }

    @Override
    protected CloningAssembly createAssembly(CloningSequenceWrapper lastSeq, CloningSequenceWrapper theNextSeq){
        return new GibsonOverlapExtender(lastSeq,this, theNextSeq, minimumTm, minimumOverlap,synthesize,tmOptions);
    }

    private void shiftInterval(){
        // For example, with offset 4 a target 10..20 becomes 14..24.
        targetInterval = new SequenceAnnotationInterval(targetInterval.getFrom() + offset, targetInterval.getTo() + offset);

    }

    /**
     * Only extensions containing index 1 or the last index are kept. An extension containing both
     * is stored as the first one only, because of the continue.
     */
    private void findExtensions(){
         firstExtension = null;
         lastExtension = null;
        List<SequenceAnnotation> gibsonExtensions = SequenceUtilities.getAnnotationsOfType(sequence, "Gibson Primer Extension", true);
        List<String> multipleIntervalAnnotations = gibsonExtensions.stream()
                .filter(annotation -> annotation.getIntervals().size() > 1)
                .map(SequenceAnnotation::getName) // for creating a helpful error message
                        .collect(Collectors.toList());

        if (!multipleIntervalAnnotations.isEmpty()){
            throw new RuntimeDocumentOperationException(new DocumentOperationException("This document contains invalid gibson extension annotations. Each annotation must be continuous, multiple intervals are not allowed.\nThe annotations with multiple intervals are: \n" + String.join("\n",multipleIntervalAnnotations)));
        }

        for(SequenceAnnotation sa : gibsonExtensions){
            SequenceAnnotationInterval interval = sa.getInterval();
            // On the first truncated extension the whole scan stops, so any extensions not yet
            // visited are also left unset.
            if(interval.isTruncatedAtMinimumIndex()||interval.isTruncatedAtMaximumIndex()){
                Logs.info("Ignoring truncated Gibson Primer Extension, its use is most likely accidental.");
                return;

            }
            if(interval.contains(1)){
                // Only one extension is expected per end; this is checked only when assertions are
                // enabled.
                assert(firstExtension==null);
                firstExtension=sa;
                continue;
            }
            if (interval.contains(sequence.getSequenceLength())){
                assert(lastExtension==null);
                lastExtension=sa;
            }
        }
    }

    @Override
    public SequenceAnnotation getExtensionAnnotation(boolean isFirstIndex) {
        return isFirstIndex ? firstExtension : lastExtension;
    }

    @Override
    public CharSequence getExtensionResidues(boolean isFirstIndex) {
        SequenceAnnotation extensionAnnotation = getExtensionAnnotation(isFirstIndex);
        if (extensionAnnotation == null) {
            // An empty result means there is no extension on that end.
            return "";
        }

        // Residues are read from the document's stored sequence rather than the possibly trimmed
        // copy, so the annotation coordinates must match that stored sequence.
        SequenceDocument sequenceDocumentOrCrash = (SequenceDocument)document.getDocumentOrCrash();

        return extensionAnnotation.getInterval().getResidues(
            CloningUtilities.getSearchSequence(sequenceDocumentOrCrash), 
            extensionAnnotation.getInterval().getLength(),
            true, SequenceUtilities.isRna(sequenceDocumentOrCrash.getCharSequence()),
            false
        );
    }

    @Override
    protected void validateEnzymes(List<RestrictionEnzyme> digestionEnzymes) {
        // A null or empty enzyme list passes; any enzyme is rejected.
        if(digestionEnzymes != null && !digestionEnzymes.isEmpty())
            throw new IllegalStateException(GibsonOperation.getHomologyCloningLabel()+" doesn't use enzymes.");
    }

    @Override
    protected boolean isEnzymeFree() {
        return true;
    }

    @Override
    protected List<CloningWarning> getDefaultWarnings() {
        return Collections.emptyList();
    }

    @Override
    protected String getOperationName() {
        return GibsonOperation.getHomologyCloningLabel();
    }

    @Override
    protected String getIdPrefix() {
        return idPrefix;
    }


    @Override
    protected CloningReaction createReaction(boolean nextOverhangOnLeftSide, @SuppressWarnings("NullableProblems") Pair<CloningOverhang, CloningOverhang> overhangPair, Pair<SequenceAnnotation, SequenceAnnotation> usedIntervalPair, @Nullable CloningReaction.Type reactionType) {
        // The overhang side decides which primer goes with the reaction: an overhang on the left
        // side uses the reverse primer, otherwise the forward one.
        CloningReaction reaction = new GibsonReaction(new GibsonOverhang(this, nextOverhangOnLeftSide, exonuclease),null);
        if(!isUsedAsIs()){
            reaction.setPrimerToUse(nextOverhangOnLeftSide ? getReversePrimer() : getForwardPrimer());
        }
        return reaction;
    }

    @Override
    protected RestrictionInformationFilter createOverhangFor(SequenceAnnotation interval) {
        // Returns null because this assembly builds no overhangs from restriction data.
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> createEmptyOverhangPair() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    public String describePrimer(SequenceAnnotation toPair, CloningSequenceWrapper otherSide, boolean isForward) {
        // For example, "Insert (12 F) - Vector", where 12 is the 1-based start of the paired
        // annotation.
        String primerName = getName() + String.format(" (%d %c)", toPair.getInterval().getFrom(), isForward ? 'F' : 'R');
        if(otherSide != null) primerName += " - " + otherSide.getName();
        return primerName;
    }

    @Override
    public String describeExtensionPrimer(SequenceAnnotation toPair, CloningSequenceWrapper otherSide, boolean isForward) {
        String primerName = String.format("%s primer on %s", isForward ? "Forward" : "Reverse",getName());
        if(otherSide != null) {
            primerName += String.format(" with extension to %s %d' end", otherSide.getName(), isForward ? 3 : 5);
        }
        return primerName;
    }

    @Override
    protected CloningOverhang createOverhangFromRestriction(RestrictionInformation info) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    @Override
    public void updateOverhangs(int[] oldNumbers) {

        GibsonOverhang overhang = (GibsonOverhang)getLeftReaction().getCurrentOverhang();
        getLeftReaction().setCurrentOverhang(GibsonOverhang.shiftOverhang(overhang, 0));

        overhang = (GibsonOverhang)getRightReaction().getCurrentOverhang();
        Interval oldInterval = overhang.getOverhangInterval();
        //we have actually shifted the original sequence to start from the top of the wrapped insert
        int shiftBy = getSequenceDocument().getSequenceLength()-oldInterval.getMaxExclusive();
        getRightReaction().setCurrentOverhang(GibsonOverhang.shiftOverhang(overhang, shiftBy));
    }

    @Override
    public void attachReaction(@Nullable SequenceAnnotation toPair, CloningReaction reaction) {
    }

    public void addOverhang(SequenceAnnotationInterval interval, CloningReaction reaction) {
        // The overhang annotation is named after the exonuclease label and built from the single
        // given interval.
        reaction.setCurrentOverhang(new GibsonOverhang(
                this,
                new SequenceAnnotation(exonuclease.getLabel(), "overhang", new SequenceAnnotationInterval[]{interval}),
                exonuclease
        ));
    }


    @Override
    public boolean isLinear() {
        return !circular;
    }

    public GibsonOptions.Exonuclease getExonuclease(){return exonuclease;}
    public void setExonuclease(GibsonOptions.Exonuclease exo){
        exonuclease=exo;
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
    public boolean isSynthesize() {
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
    public JMenuItem[] getMenuItems() {
        return null;
    }

    @Override
    protected Element createReactionElement(boolean leftSide) {
        Element el = new Element("reaction" + (leftSide ? "Left" : "Right"));
        el.setAttribute("type", (leftSide ? leftReaction : rightReaction).getType().name());
        return el;
    }

    @Override
    protected CloningReaction.Type parseReactionType(Element wrapperEl, boolean left) {
        // This must match the element names and the "type" attribute written by
        // createReactionElement. A missing element or attribute makes it fail.
        return CloningReaction.Type.valueOf(wrapperEl.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    public List<RestrictionEnzyme> getDigestionEnzymes() throws DocumentOperationException {
        final String annotationName = "digestedByEnzymes";
        
        // The field holds a list of enzyme names. If the field is absent, the result is an empty
        // list, which validateEnzymes accepts.
        String namesString = (String)document.getFieldValue(annotationName);
        if(namesString == null) return Collections.emptyList();
        List<String> enzymeNames = StringUtilities.stringToList(namesString);
        List<RestrictionEnzyme> enzymes = new ArrayList<RestrictionEnzyme>();
        for(String name : enzymeNames) {
            RestrictionEnzyme enzyme = EnzymeSet.getEnzymeByName(name);
            // Resolution stops at the first unknown name, so a single missing enzyme aborts the
            // whole list.
            if(enzyme == null) throw new DocumentOperationException("The enzyme " + name + " is no longer available and cloning cannot proceed. Re-run with a different enzyme or ensure " + name + " is present.");
            enzymes.add(enzyme);
        }
        return enzymes;
    }

    @Override
    public URN getUrn() {
        // A wrapper without its own URN takes the one from its list wrapper, or null if it belongs
        // to no list.
        if(hasOwnUrn()) return getOwnUrn();
        return listWrapper != null ? listWrapper.getListUrn() : null;
    }

    public void setListWrapper(GibsonSequenceListWrapper listWrapper) {
        this.listWrapper = listWrapper;
    }
}

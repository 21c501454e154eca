/*
 * Wraps a nucleotide sequence, or a list of them, as one Golden Gate fragment cut by exactly one
 * restriction enzyme. It derives the left and right cloning reactions from cut-site overhangs,
 * from "overhang" annotations at the sequence ends, or from primer extension. It also works out
 * which members of a list are long enough, are acceptable sequences, and have reactions compatible
 * with the wrapper's own. Each list member is re-wrapped as a single-sequence wrapper that shares
 * this wrapper's enzyme and uuid. The wrapper writes its enzyme and reaction types to XML, and the
 * XML constructor reads them back.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionSiteUtils;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Every reaction built here passes enzymes.get(0) as its enzyme, so the enzyme list must hold one
 * enzyme whenever reactions or cut-site warnings are produced.
 */
public class GoldenGateSequenceWrapper extends CloningSequenceWrapper {

    public static final String NAME_PREFIX = "gg-";


    /**
     * Number of valid sequences in the wrapped document
     */
    private int validSequenceCount = 1;
    /**
     * Holds positions in the full sequence list, in ascending order, and is rebuilt on each call
     * to updateValidSequences. getCutSiteWarnings and getNumberOfSequences read it, so they
     * reflect the most recent update.
     */
    private final List<Integer> validIndices = new ArrayList<>();

    public GoldenGateSequenceWrapper(AnnotatedPluginDocument input, final RestrictionEnzyme enzyme) {
        super(input, Collections.singletonList(enzyme));
    }

    /**
     * For a single sequence, the wrapper is built from a copy of the current sequence. For a list,
     * it uses the member at sequenceInList, counted in the full list rather than in validIndices.
     * A blank name is replaced by the index as text, so member 3 becomes "3".
     */
    public GoldenGateSingleSequenceWrapper getSequenceWrapper(int sequenceInList) {
        if (!isSequenceList()) {
            SequenceDocument seq = SequenceUtilities.createSequenceCopy(sequence);
            AnnotatedPluginDocument annotSeq = DocumentUtilities.createAnnotatedPluginDocument(seq);
            annotSeq.setName(seq.getName());
            return new GoldenGateSingleSequenceWrapper(annotSeq, this, sequenceInList, uuid);
        }

        List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)document).getNucleotideSequences();
        NucleotideSequenceDocument seq = sequences.get(sequenceInList);
        String name = seq.getName();
        if(name.isBlank()) {
            name = sequenceInList + "";
        }

        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(seq);
        annotatedDoc.setName(name);
        return new GoldenGateSingleSequenceWrapper(annotatedDoc, this, sequenceInList, uuid);
    }

    /**
     * @return A list of all valid indices in the SequenceListDocument. If this is not a list then the list contains
     * 0 when the sequence is long enough.
     */
    public List<Integer> getValidIndices() { return validIndices;}

    @Override
    public int getNumberOfSequences() {
        if (!isSequenceList()) {
            return 1;
        }

        return validIndices.size();
    }

    /**
     * A sequence is rejected when it is null, when it is a summary document, when it is empty, or
     * when it is longer than the user preference. With the default limit of 100000, a length of
     * 100000 passes and 100001 fails.
     */
    public static boolean isValidSequence(SequenceDocument seq) {
        if(seq == null) {
            return false;
        }
        if(SummaryDocument.class.isAssignableFrom(seq.getClass())) {
            return false;
        }
        if(seq.getSequenceLength() == 0) {
            return false;
        }
        final int maxSequenceLength = UserEditablePreferences.getIntSettingIfNotPresent("Cloning.maximumAcceptedSequenceLength", 100000);
        return seq.getSequenceLength() <= maxSequenceLength;
    }

    /**
     *
     * @param enzymes should be either a list with a single enzyme, or an empty list.
     *
     * @throws IllegalStateException If enzymes has more than one element.
     */
    @Override
    protected void setEnzymes(List<RestrictionEnzyme> enzymes) {
        if (enzymes.size() > 1) {
            throw new IllegalStateException("GoldenGate operations should only ever allow 1 enzyme at a time.");
        }

        super.setEnzymes(enzymes);
    }

    @Override
    public void updateValidSequences() {
        validSequenceCount = 1; //Default value
        validIndices.clear();

        final int minimumLength = calculateMinimumLength();
        final int maxSequenceLength = UserEditablePreferences.getIntSettingIfNotPresent("Cloning.maximumAcceptedSequenceLength", 100000);

        int currentValidSequenceCount = 0;

        // A single sequence is checked only against the minimum length, and on success it is
        // recorded as index 0.
        if (!isSequenceList()) {
            if(((NucleotideSequenceDocument)document).getSequenceLength() >= minimumLength) {
                validIndices.add(0);
            }

            return;
        }

        List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)document).getNucleotideSequences();

        for (int i = 0; i < sequences.size(); i++) {
            NucleotideSequenceDocument seq = sequences.get(i);
            // The label pairs the quoted name with a 1-based position, so the first member named
            // abc becomes "abc"#1.
            String name = "\"" + seq.getName() + "\"#" + (i + 1);
            boolean isValid = true;

            // The checks run in order and only the first failing one adds a warning. A too-short
            // sequence is therefore never also reported as invalid, and the reaction comparison
            // runs only on sequences that pass both checks.
            if(seq.getSequenceLength() < minimumLength) {
                isValid = false;
                addWarning(new CloningWarning(
                        GroupLabels.TOO_SHORT,
                        name + " (" + seq.getSequenceLength() + " &lt; " + minimumLength + " shorter than calculated minimum)",
                        true));
            } else if(!isValidSequence(seq)) {
                isValid = false;
                addWarning(new CloningWarning(
                        GroupLabels.INVALID_SEQUENCE,
                        String.format("Sequence %s is not a valid type or longer than the maximum length of %d", name, maxSequenceLength),
                        true));
            } else {
                // A temporary single-sequence wrapper is created for the member so that its left
                // and right reactions can be compared with this wrapper's, side by side.
                GoldenGateSingleSequenceWrapper comparison = new GoldenGateSingleSequenceWrapper(DocumentUtilities.createAnnotatedPluginDocument(seq), this, i, uuid);
                isValid = areReactionsCompatible(this, comparison);
            }

            if(isValid) { //Keep the index of each valid sequence
                validIndices.add(i);
                currentValidSequenceCount++;
            }
        }

        validSequenceCount = currentValidSequenceCount;
    }

    /**
     * @return The minimum accepted size of a fragment which has used GoldenGate assembly.
     * Must always be greater than or equal to the sum of all the overhang lengths
     */
    private int calculateMinimumLength() {
        int length = 2; //Start with 2 bp

        CloningReaction[] reactions = new CloningReaction[] {getRightReaction(), getLeftReaction()};
        for (CloningReaction reaction : Arrays.asList(reactions)) {
            switch (reaction.getType()) {
                case Blunt:
                case NoExtension:
                case NoReaction:
                    //We don't add any more length for these reactions
                    break;
                case ExistingOverhang:
                case Modified:
                case Restriction:
                    CloningOverhang overhang = reaction.getOverhang();
                    // When an overhang-type reaction has no overhang, that side adds nothing and a
                    // message is logged instead of failing.
                    if(overhang != null) {
                        length += overhang.getLength();
                    } else {
                        Logs.info("No overhang available, one of the underlying Plugin documents was probably deleted.");
                    }
                    break;
                case PrimerExtension:
                    //Primer extensions add 20 bp
                    length += 20;
                    break;
                case Gibson:
                case Parts:
                    throw new IllegalStateException("Did not expect to encounter a " + reaction.getType().name() + " reaction");
                default:
                    throw new EnumConstantNotPresentException(CloningReaction.Type.class, reaction.getType().name());
            }
        }
        return length;
    }

    @Override
    protected void updateSequenceState() {
        // For a list, the first member stands in as the wrapper's sequence. The intervals are
        // 1-based and inclusive, covering the whole sequence from 1 to its length.
        if (isSequenceList()) {
            sequence = ((SequenceListDocument)document).getNucleotideSequences().get(0);
        }
        else {
            sequence = (SequenceDocument)document;
        }
        circular = sequence.isCircular();
        sequenceLength = sequence.getSequenceLength();
        sequenceInterval = new SequenceAnnotationInterval(1, sequence.getSequenceLength());
        documentInterval = new SequenceAnnotationInterval(1, sequence.getSequenceLength());
    }

    /**
     * Adds warnings for incompatible reactions.
     *
     * @return true if the two sequences can be joined, false otherwise
     */
    private boolean areReactionsCompatible(GoldenGateSequenceWrapper sequence, GoldenGateSequenceWrapper otherSequence) {
        CloningReaction left = sequence.getLeftReaction();
        CloningReaction left2 = otherSequence.getLeftReaction();
        CloningReaction right = sequence.getRightReaction();
        CloningReaction right2 = otherSequence.getRightReaction();
        boolean isCompatible = true;

        for (Pair<CloningReaction, CloningReaction> reactions : Arrays.asList(new Pair<>(left,left2), new Pair<>(right,right2))) {
            CloningReaction reaction1 = reactions.getItemA();
            CloningReaction reaction2 = reactions.getItemB();

            if(reaction1.getType() != reaction2.getType()) {
                addWarning(new CloningWarning(GroupLabels.DIFFERENT_REACTIONS,
                        String.format("Reaction '%s' (%s) was not the same type as '%s' (%s).",
                        (reaction1.getType()), sequence.sequence.getName(),
                        (reaction2.getType()), otherSequence.sequence.getName()),
                        true));
                isCompatible = false;
            }
            switch (reaction1.getType()) {
                case ExistingOverhang:
                case Modified:
                case Restriction:
                case Blunt:
                    isCompatible = overhangsMatch(
                        reaction1.getOverhang(),
                        sequence.getAnnotatedDocument().getName(),
                        reaction2.getOverhang(),
                        otherSequence.getAnnotatedDocument().getName()
                    );
                    break;

                case PrimerExtension:
                case NoExtension:
                case NoReaction:
                    //No extra checks needed
                    break;
                case Gibson:
                case Parts:
                    //Reaction types of Gibson or Parts operations are ignored
                    break;
                default:
                    throw new EnumConstantNotPresentException(CloningReaction.Type.class, left.getType().name());
            }
        }
        return isCompatible;
    }

    /**
     * When both overhangs are present, the result is true only if they match, and a
     * DIFFERENT_OVERHANGS warning is added otherwise. When both are null, they count as matching.
     * When only one is null, an OVERHANG_UNSPECIFIED warning names the sequence that lacks its
     * overhang.
     */
    private boolean overhangsMatch(CloningOverhang left, String leftSequenceName, CloningOverhang right, String rightSequenceName) {
        if(left != null && right != null) {
            if(left.matches(right)) {
                return true;
            } else {
                addWarning(new CloningWarning(GroupLabels.DIFFERENT_OVERHANGS,
                        String.format("'%s' (%s) does not match '%s' (%s).",
                        left.getOverhangName(), leftSequenceName,
                        right.getOverhangName(), rightSequenceName),
                        true));
            }
            return false;
        } else if(left == right) {
            return true;
        }
        addWarning(new CloningWarning(GroupLabels.OVERHANG_UNSPECIFIED, left == null ? leftSequenceName : rightSequenceName, true));
        return false;
    }

    public int getValidSequenceCount() {
        return validSequenceCount;
    }

    @Override
    protected boolean allowsCircular() {
        return false;
    }

    @Override
    protected List<CloningWarning> getCutSiteWarnings() {
        // Each valid list member is re-wrapped and checked separately. Its count is the number of
        // non-ignored cut-site overhangs plus each end reaction introduced by PCR that carries an
        // overhang. A count above 2 warns. For example, two cut sites plus one PCR site give 3,
        // and the warning mentions "one" site introduced via PCR. numFromPCR can be at most 2,
        // because there are only two reactions.
        List<CloningWarning> overallWarnings = new ArrayList<>();
        List<CloningSequenceWrapper> sequenceWrappers = validIndices.stream()
                .map(this::getSequenceWrapper)
                .collect(Collectors.toList());

        for (CloningSequenceWrapper sequence : sequenceWrappers) {
            int numCutSites = (int)sequence.getOverhangs().stream().filter(overhang -> !overhang.isIgnored()).count();
            int numFromPCR = 0;

            for (CloningReaction reaction : Arrays.asList(sequence.getLeftReaction(), sequence.getRightReaction())) {
                if(reaction.isIntroducedByPcr() && reaction.getOverhang() != null) {
                    numFromPCR++;
                }
            }

            numCutSites += numFromPCR;

            if(numCutSites > 2) {
                String warningString = "\"" + sequence.getAnnotatedDocument().getName() + "\" has more than 2 " +
                        sequence.getEnzymes().get(0).getName() + " cut sites";

                if(numFromPCR > 0) {
                    warningString += " (including " + (numFromPCR == 1 ? "one" : "two") + " cut sites introduced via PCR)";
                }

                overallWarnings.add(new CloningWarning(GroupLabels.ADDITIONAL_CUT_SITES, warningString, true));
            }
        }

        return overallWarnings;
    }

    @Override
    protected String getOperationName() {
        return GoldenGateOperation.getDisplayName();
    }

    @Override
    protected String getUrnPrefix() {
        return  NAME_PREFIX;
    }

    @Override
    protected CloningReaction createReaction(boolean side, Pair<CloningOverhang, CloningOverhang> orientedCloningOverhangs, Pair<SequenceAnnotation, SequenceAnnotation> annotationPair, @Nullable CloningReaction.Type typeToRequest) {
        Pair<GoldenGateOverhang, GoldenGateOverhang> goldenGateOverhangPair = findDirectedOverhangPair();

        // findFallbackOverhangPair never returns null, so the pair is always set after this.
        if(goldenGateOverhangPair == null) {
            goldenGateOverhangPair = findFallbackOverhangPair();
        }

        GoldenGateOverhang overhang = side ? goldenGateOverhangPair.getItemA() : goldenGateOverhangPair.getItemB();
        SequenceAnnotation annotForReaction = side ? annotationPair.getItemA() : annotationPair.getItemB();
        GoldenGateOverhang existingOverhang = (GoldenGateOverhang) (side ? orientedCloningOverhangs.getItemA() : orientedCloningOverhangs.getItemB());

        CloningReaction reaction;

        if(typeToRequest == CloningReaction.Type.Restriction || (typeToRequest == null && overhang != null)) {
            reaction = new CloningReaction(CloningReaction.Type.Restriction, overhang, enzymes.get(0));
        } else if(typeToRequest == CloningReaction.Type.ExistingOverhang || (typeToRequest == null && existingOverhang != null)) {
            GoldenGateOverhang overhangInReaction = (GoldenGateOverhang)(side ? orientedCloningOverhangs.getItemA() : orientedCloningOverhangs.getItemB());
            reaction = new CloningReaction(CloningReaction.Type.ExistingOverhang, overhangInReaction, enzymes.get(0));
        } else { //PCR Primer Extension
            reaction = new CloningReaction(CloningReaction.Type.PrimerExtension, null, enzymes.get(0));
            // The annotation and its derived overhang are attached only when primer extension was
            // explicitly requested or an annotation exists for this side.
            if (typeToRequest == CloningReaction.Type.PrimerExtension || annotForReaction != null) {
                reaction.setAnnotation(annotForReaction);
                setReactionOverhang(annotForReaction, reaction);
            }

        }
        return reaction;
    }

    @Override
    protected RestrictionFilter createDirectionFilter(final SequenceAnnotation annotation) {
        if(annotation == null) {
            return null;
        }
        return new RestrictionFilter() {
            @Override
            public boolean accepts(RestrictionInformation info) {
                CutPosition common = info.getCutPositions().get(0);
                GoldenGateOverhang.Direction direction = GoldenGateOverhang.findDirection(info, common);

                boolean annotationDirectedLeft = annotation.getInterval().getDirection().isDirectedLeft();
                boolean matchesAnnotation = direction != GoldenGateOverhang.Direction.UNDIRECTED &&
                    (direction == GoldenGateOverhang.Direction.RIGHT_TO_LEFT) == annotationDirectedLeft;

                return matchesAnnotation;
            }
        };
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> findOverhangs() {
        List<SequenceAnnotation> matchingAnnotations = SequenceUtilities.getAnnotationsOfType(sequence.getSequenceAnnotations(), "overhang");
        GoldenGateOverhang leftOverhang = null;
        GoldenGateOverhang rightOverhang = null;
        for(SequenceAnnotation annotation : matchingAnnotations) {
            if(annotation.getNumberOfIntervals() != 1) {
                continue;
            }
            SequenceAnnotationInterval interval = annotation.getInterval(0);
            if(interval.isTruncatedAtMaximumIndex() || interval.isTruncatedAtMinimumIndex()) {
                continue;
            }
            if(annotation.getInterval().getMinimumIndex() == 1) {
                leftOverhang = new GoldenGateOverhang(this, annotation, GoldenGateOverhang.Direction.LEFT_TO_RIGHT);
            }
            else if(annotation.getInterval().getMaximumIndex() == sequence.getSequenceLength()) {
                rightOverhang = new GoldenGateOverhang(this, annotation, GoldenGateOverhang.Direction.RIGHT_TO_LEFT);
            }
        }
        return new Pair<>(leftOverhang, rightOverhang);
    }

    /**
     * On a linear sequence, the search starts only from LEFT_TO_RIGHT overhangs and pairs each
     * with the first later overhang of a different direction. On a circular sequence, any overhang
     * can start the search. The LEFT_TO_RIGHT member is placed first when present. For example,
     * the linear list [R, L, R] yields (L, second R), and the circular list [R, L] yields (L, R).
     * When no such pair exists, the result is null.
     */
    private Pair<GoldenGateOverhang, GoldenGateOverhang> findDirectedOverhangPair() {
        List<GoldenGateOverhang> overhangs = this.overhangs;
        for(int i = 0; i < overhangs.size(); i++) {
            GoldenGateOverhang.Direction direction = overhangs.get(i).getDirection();
            if(sequence.isCircular() || direction == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                for(int j = i + 1; j < overhangs.size(); j++) {
                    if(direction != overhangs.get(j).getDirection()) {
                        if(overhangs.get(i).getDirection().equals(GoldenGateOverhang.Direction.LEFT_TO_RIGHT)) {
                            return new Pair<>(overhangs.get(i), overhangs.get(j));
                        } else {
                            return new Pair<>(overhangs.get(j), overhangs.get(i));
                        }
                    }
                }
            }
        }
        return null;
    }

    private Pair<GoldenGateOverhang, GoldenGateOverhang> findFallbackOverhangPair() {
        GoldenGateOverhang left = null;
        GoldenGateOverhang right = null;
        // This sorts the wrapper's own overhang list in place, in the overhangs' natural order, so
        // that scanning follows that order.
        Collections.sort(overhangs);
        for(GoldenGateOverhang overhang : overhangs) {
            if(overhang.isIgnored()) {
                continue;
            }
            // Each non-ignored LEFT_TO_RIGHT overhang restarts the pair. Any other direction
            // becomes the right overhang only if it is the first one after the latest left
            // overhang. For example, sorted [L1, R1, L2, R2, R3] yields (L2, R2), and [L1, R1, L2]
            // yields (L2, null). Either side may be null.
            if(overhang.getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                left = overhang;
                right = null;
                continue;
            }
            if(right == null) {
                right = overhang;
            }
        }
        return new Pair<>(left, right);
    }

    /**
     * Overhangs built from restriction information are created through this method, so a subclass
     * can override it to supply its own overhang type.
     */
    protected GoldenGateOverhang createGoldenGateOverhang(RestrictionInformation info) {
        return new GoldenGateOverhang(this, info);
    }

    @Override
    public void updateOverhangMatches(int[] matches) throws DocumentOperationException {
        List<GoldenGateOverhang> allOverhangs = overhangs;

        //Also include the overhangs from overhang annotations at the ends of the sequence
        Pair<CloningOverhang, CloningOverhang> goldenGateAnnotationOverhangs = findOverhangs();

        if(goldenGateAnnotationOverhangs.getItemA() != null) {
            allOverhangs.add((GoldenGateOverhang) goldenGateAnnotationOverhangs.getItemA());
        }

        if(goldenGateAnnotationOverhangs.getItemB() != null) {
            allOverhangs.add((GoldenGateOverhang) goldenGateAnnotationOverhangs.getItemB());
        }

        // Any overhang, from a cut site or an end annotation, whose name equals the current left
        // cloning overhang's name and that runs LEFT_TO_RIGHT is set on the left reaction and
        // flagged. The right side works the same way with RIGHT_TO_LEFT. When several overhangs
        // match, the last one in the list is kept.
        for(GoldenGateOverhang overhang : allOverhangs) {
            if(getLeftCloningOverhang() != null && overhang.getOverhangName().equals(getLeftCloningOverhang().getOverhangName())
                    && overhang.getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                leftReaction.setOverhang(overhang);
                leftReaction.setFlag(true);
            } else if(getRightCloningOverhang() != null && overhang.getOverhangName().equals(getRightCloningOverhang().getOverhangName())
                    && overhang.getDirection() == GoldenGateOverhang.Direction.RIGHT_TO_LEFT) {
                rightReaction.setOverhang(overhang);
                rightReaction.setFlag(true);
            }
        }
    }

    @Override
    public void setReactionOverhang(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {
        // A null result leaves the reaction's annotation overhang cleared. A non-null result is
        // re-created as a GoldenGateOverhang, so the Golden Gate direction checks in
        // overhangsCompatible can cast it.
        CloningOverhang overhangFromSegment = RestrictionSiteUtils.createCloningOverhang(annotation, this, createDirectionFilter(annotation));
        if(overhangFromSegment != null) {
            overhangFromSegment = new GoldenGateOverhang(overhangFromSegment);
        }
        reaction.setAnnotationOverhang(overhangFromSegment);
    }

    public CloningOverhang getLeftOverhang() {
        // This returns the matched overhang only when the left reaction matches in the forward
        // sense, and null for any other matchedness.
        return leftReaction.getMatchedness() == CloningOverhang.Matchedness.MATCHES_FORWARD ? leftReaction.getMatch() : null;
    }

    public CloningOverhang getRightOverhang() {
        return rightReaction.getMatchedness() == CloningOverhang.Matchedness.MATCHES_FORWARD ? rightReaction.getMatch() : null;
    }

    public void setLeftOverhang(CloningOverhang overhang) {
        leftReaction.setOverhang(overhang, false);
    }

    public void setRightOverhang(CloningOverhang overhang) {
        rightReaction.setOverhang(overhang, false);
    }

    @Override
    public void reverseComplement() {
        // The wrapper's current sequence and its document are both replaced by reverse
        // complements, and reversed is toggled. Calling this twice therefore restores the original
        // orientation flag.
        sequence = SequenceExtractionUtilities.reverseComplement(getAnnotatedDocument());
        if(isSequenceList()) {
            try {
                document = DefaultSequenceListDocument.createNewDocumentByTransformingSequences(
                        (SequenceListDocument)document,
                        SequenceDocument.Alphabet.NUCLEOTIDE,
                        new SequenceDocument.Transformer() {
                            @Override
                            public SequenceDocument transformSequence(SequenceDocument sequence) {
                                return SequenceExtractionUtilities.reverseComplement(sequence);
                            }
                        },
                        ProgressListener.EMPTY,
                        true);
            } catch (DocumentOperationException e) {
                e.printStackTrace();
            }
        }
        else {
            document = SequenceExtractionUtilities.reverseComplement((SequenceDocument)document);
        }
        reversed = !reversed;
    }

    protected void reverseComplementAndUpdate() {
        // After the document is reversed, the enzyme list is reapplied and the state refreshed, in
        // that order.
        reverseComplement();
        setEnzymes(enzymes);
        refreshState();
    }

    @Override
    public List<CloningOverhang> getAllOverhangs() {
        // The result starts with a copy of the non-ignored cut-site overhangs. Reaction overhangs
        // are then appended only when an equal overhang is not already in the list, so nothing is
        // listed twice.
        List<CloningOverhang> overhangs = new ArrayList<>(this.overhangs);
        overhangs.removeIf(CloningOverhang::isIgnored);

        for(CloningOverhang cloningOverhang : getReactionOverhangs()) {
            if(!overhangs.contains(cloningOverhang)) {
                overhangs.add(cloningOverhang);
            }
        }

        return overhangs;
    }

    @Override
    public List<CloningOverhang> getReactionOverhangs() {
        // Only reactions with an existing primer contribute, and only when they carry an overhang.
        // The left reaction is considered first, then the right.
        ArrayList<CloningOverhang> overhangs = new ArrayList<>();
        Stream.of(leftReaction, rightReaction)
                .filter(CloningReaction::hasExistingPrimer)
                .forEach(reaction -> {
                    CloningOverhang overhang = reaction.getOverhang();
                    if(overhang != null) {
                        overhangs.add(overhang);
                    }
                });

        return overhangs;
    }

    @Override
    protected boolean overhangsCompatible(CloningOverhang overhang1, CloningOverhang overhang2) {
        // Two overhangs are compatible only when they have the same Golden Gate direction and also
        // pass the shared check. Both arguments must be GoldenGateOverhang, or the cast throws.
        return (((GoldenGateOverhang)overhang1).getDirection().equals(((GoldenGateOverhang)overhang2).getDirection())
                && super.overhangsCompatible(overhang1, overhang2));
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();

        // Each enzyme is written as an "enzyme" element, with its name as an attribute and its
        // site name as the text. The XML constructor reads both back through
        // RestrictionEnzyme.getEnzyme.
        if (enzymes != null) {
            Element enzymesE = new Element("enzymes");
            for (RestrictionEnzyme e : enzymes) {
                Element enzymeE = new Element("enzyme");
                enzymeE.setAttribute("name", e.getName());
                enzymeE.setText(e.getSite().getName());
                enzymesE.addContent(enzymeE);
            }
            root.addContent(enzymesE);
        }

        return root;
    }

    @Override
    protected Element createReactionElement(boolean side) {
        // The element is named reactionLeft or reactionRight and records the reaction type. The
        // existingPrimer attribute is written only when a primer is present and flagged as
        // existing, and parseReactionType reads that attribute back.
        Element reactionElement = new Element("reaction" + (side ? "Left" : "Right"));
        CloningReaction reaction = side ? leftReaction : rightReaction;
        reactionElement.setAttribute("type", reaction.getType().name());
        if (reaction.getPrimer() != null && reaction.hasExistingPrimer()) {
            reactionElement.setAttribute("existingPrimer", "true");
        }
        return reactionElement;
    }

    public GoldenGateSequenceWrapper(Element element) throws XMLSerializationException {
        super(element);

        Element enzymesE = element.getChild("enzymes");
        // When there is no "enzymes" wrapper element, enzyme elements are read directly from the
        // root instead.
        if (enzymesE == null) {
            enzymesE = element;
        }
        try {
            for (Element e : (List<Element>)enzymesE.getChildren("enzyme")) {
                enzymes.add(RestrictionEnzyme.getEnzyme(e.getAttributeValue("name"), e.getText()));
            }
        } catch (DocumentOperationException e1) {
            throw new XMLSerializationException(e1);
        }

        // This re-applies the enzymes read from XML, and more than one enzyme makes setEnzymes
        // throw IllegalStateException.
        setEnzymes(enzymes);

        CloningReaction.Type leftType = parseReactionType(element, true);
        CloningReaction.Type rightType = parseReactionType(element, false);
        setReactionTypes(leftType, rightType);
    }

    @Override
    protected CloningReaction.Type parseReactionType(Element root, boolean left) {
        Element reactionE = root.getChild("reaction" + (left ? "Left" : "Right"));
        // Besides returning the type, this sets the existing-primer flag for the side as a side
        // effect. An unknown type name makes valueOf throw IllegalArgumentException.
        if("true".equals(reactionE.getAttributeValue("existingPrimer"))) {
            if(left) {
                leftExistingPrimer = true;
            } else rightExistingPrimer = true;
        }
        return CloningReaction.Type.valueOf(reactionE.getAttributeValue("type"));
    }

    @Override
    protected CloningOverhang createOverhangFromInfo(RestrictionInformation info) {
        return createGoldenGateOverhang(info);
    }
}

/*
 * Wraps one sequence document, or a list of them, as a Golden Gate cloning part cut by a single
 * Type IIS enzyme. It derives its left and right reactions from detected cut sites, "overhang"
 * annotations at the sequence ends and existing primers. splitByEnzyme turns a wrapper with two or
 * more detected sites into one wrapper per fragment, each identified by fragmentIndex and flagged
 * when it lies in an excised region. createReaction then picks each fragment's flanking overhang
 * pair by that index. For lists, updateValidIndices filters members by length, type and reaction
 * compatibility, and validIndices drives getSequenceCount, createSingleWrapper and
 * collectWarnings. Fragment state, the enzyme and the reaction types round-trip through toXML and
 * the Element constructor, which throws when a fragment's site count has changed.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.GMenuItem;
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
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.AbstractTagComponent;
import com.nordedex.options.IntRange;
import com.nordedex.options.TagOptions;
import com.nordedex.plugins.cloning.newgibson.swing.SpacerComponent;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteFinder;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.OverhangFinder;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionFilter;
import com.nordedex.plugins.cloning.sharedCloning.TagWithSpacersComponent;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class GoldenGateSequenceWrapper extends CloningSequenceWrapper {
    /**
     * Identifier prefix returned by getIdPrefix.
     */
    public static final String PREFIX = "gg-";
    /**
     * Number of list members that passed updateValidIndices; it stays 1 for a single sequence.
     */
    private int validSequenceCount = 1;
    /**
     * Positions in the sequence list that passed validation; getSequenceCount and collectWarnings
     * read it, so it is only current after updateValidIndices.
     */
    private final List<Integer> validIndices = new ArrayList<>();
    /**
     * Changes the minimum fragment length, whether primer annotations found at the ends are
     * attached to extension reactions, and which context menu items are offered.
     */
    private boolean synthesize;

    /**
     * Zero-based position of this fragment's left site in detectedOverhangs, or -1 for a wrapper
     * that was not produced by a split.
     */
    private int fragmentIndex;
    /**
     * Set by splitByEnzyme for fragments lying between a right-to-left site and the following
     * left-to-right site; copied into single wrappers and reported as a warning.
     */
    private boolean excised;
    // Mainly for validating.
    private int expectedFragmentCount;

    /**
     * Only the one given enzyme is stored, and refresh runs last so that it sees the synthesize
     * flag and the unset fragment state.
     */
    public GoldenGateSequenceWrapper(AnnotatedPluginDocument aDocument, RestrictionEnzyme enzyme, boolean synthesize) {
        super(aDocument, Collections.singletonList(enzyme));
        this.synthesize = synthesize;

        fragmentIndex = -1;
        excised = false;
        expectedFragmentCount = 0;

        refresh();
    }

    /**
     * Splits this wrapper into a new wrapper for each fragment. If there are fewer than two cut sites, or not every
     * sequence of a list is valid, a single wrapper is returned.
     *
     * @param enzyme The enzyme to use for the new wrappers.
     * @return the fragment wrappers.
     * @throws DocumentOperationException
     */
    public List<GoldenGateSequenceWrapper> splitByEnzyme(RestrictionEnzyme enzyme) throws DocumentOperationException {
        // Rejects more than one enzyme before any wrapper is built.
        checkSingleEnzyme(Collections.singletonList(enzyme));

        if (hasMultipleSequences()) {
            // Validation must run first so validSequenceCount reflects the current list; if any
            // member fails, the list is kept whole as one unsplit wrapper.
            updateValidIndices();
            if (validSequenceCount != getSequenceCount()) {
                GoldenGateSequenceWrapper wrapper = new GoldenGateSequenceWrapper(annotatedDocument, enzyme, synthesize);
                wrapper.setGenerated(true);
                wrapper.setDisplayIndex(Integer.valueOf(1));
                wrapper.setExpectedFragmentCount(1);
                wrapper.refresh();
                return Collections.singletonList(wrapper);

            }
        }
        // With zero or one site there is no stretch between two sites, so a single wrapper with
        // display index 1 and one expected fragment is returned.
        if (detectedOverhangs.size() < 2) {
            GoldenGateSequenceWrapper wrapper = new GoldenGateSequenceWrapper(annotatedDocument, enzyme, synthesize);
            wrapper.setGenerated(true);
            wrapper.setDisplayIndex(Integer.valueOf(1));
            wrapper.setExpectedFragmentCount(1);
            wrapper.refresh();
            return Collections.singletonList(wrapper);
        }
        List<GoldenGateSequenceWrapper> wrappers = new ArrayList<>();
        List<Pair> excisedRanges = new ArrayList<>(); // left inclusive right non-inclusive
        // One wrapper is created per detected site: fragment i runs from site i to site i+1, and
        // the last fragment wraps round to site 0, as createReaction reads it.
        for (int i = 0; i < detectedOverhangs.size(); i++) {
            GoldenGateSequenceWrapper newWrapper = new GoldenGateSequenceWrapper(annotatedDocument, enzyme, synthesize);
            newWrapper.setFragmentIndex(i);
            newWrapper.setGenerated(true);
            newWrapper.setDisplayIndex(Integer.valueOf(i + 1));
            newWrapper.setExpectedFragmentCount(detectedOverhangs.size());
            newWrapper.refresh();
            wrappers.add(newWrapper);
        }
        int excisedIndex = 0;
        // Holds the last index and serves as the wrap point for the circular iterator.
        int lastRightToLeftRegion = detectedOverhangs.size() - 1;
        boolean first = false;
        // Moves to the first right-to-left site, which opens the first excised range; if there is
        // none, the search stops at the last index.
        while (lastRightToLeftRegion != excisedIndex && detectedOverhangs.get(excisedIndex).getDirection() != GoldenGateOverhang.Direction.RIGHT_TO_LEFT) {
            excisedIndex++;
        }
        Iterator<Integer> iter = this.circularIndexIterator(lastRightToLeftRegion, excisedIndex);
        // Consumes the starting index so the loop visits every other site once, wrapping past the
        // last index. Example: with directions L,R,L,R the walk starts at 1 and visits 2, 3, 0.
        // Site 2 (L) records range (1,2), site 3 (R) opens a new range, and site 0 (L) records
        // (3,0).
        iter.next();
        while (iter.hasNext()) {
            int index = iter.next();
            GoldenGateOverhang.Direction direction = detectedOverhangs.get(index).getDirection();
            if (first && direction == GoldenGateOverhang.Direction.RIGHT_TO_LEFT) {
                // a region boundary after a left-to-right site closes the excised region, so a new one starts here
                excisedIndex = index;
                first = false;
            } else if (direction == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                // Records the range from the open right-to-left site up to this left-to-right
                // site; consecutive left-to-right sites each add a range with the same start.
                excisedRanges.add(new Pair(excisedIndex, index));
                first = true;
            }
        }

        // Marks every fragment from the range start up to, but not including, its end, wrapping if
        // needed; the ranges (1,2) and (3,0) above mark fragments 1 and 3 as excised.
        for (Pair excised : excisedRanges) {
            Iterator<Integer> ii = this.circularIndexIterator(lastRightToLeftRegion, (int) excised.getItemA());
            for (int index = ii.next(); index != (int) excised.getItemB(); index = ii.next()) {
                GoldenGateSequenceWrapper wrapper = wrappers.get(index);
                wrapper.markExcised();
            }
        }
        return wrappers;

    }

    // Walks the indices from first, wrapping to 0 after last; hasNext() is false until next() has been called once.
    private Iterator<Integer> circularIndexIterator(final int last, final int first) {
        // Example: with last 3 and first 1 the iterator yields 1, 2, 3, 0, after which hasNext is
        // false.
        return new Iterator<Integer>() {

            int next = first;
            @Override
            public boolean hasNext() {
                return next != first;
            }
            @Override
            public Integer next() {
                int result = next;
                next++;
                if (next > last) {
                    next = 0;
                }
                return result;
            }

        };
    }
    public void setFragmentIndex(int fragmentIndex) {
        this.fragmentIndex = fragmentIndex;
    }

    @Override
    protected boolean needsExtensionPrimer() {
        // Besides the inherited conditions, a right spacer needs an extension primer whenever a
        // primer is required.
        return super.needsExtensionPrimer()
                || hasRightSpacer() && isPrimerRequired();
    }
    @Override
    protected boolean canExtend() {
        // Only a backbone may be extended.
        return isBackbone();
    }

    void markExcised() {
        excised = true;
    }

    @Override
    protected String getReactionLabel() {
        // A backbone describes its end reactions as a digest or PCR when getDigestLabel finds a
        // known combination; otherwise the inherited label is used.
        if (isBackbone()) {

            String label = getDigestLabel();
            if (label != null) {
                return label;
            }
        }
        return super.getReactionLabel();
    }

    @Nullable
    private String getDigestLabel() {
        // A side counts as digested only with a Restriction reaction that has an enzyme, and as
        // PCR only with an Extension reaction that uses an existing primer.
        boolean aDigested = leftReaction.getType() == CloningReaction.Type.Restriction && leftReaction.getEnzyme() != null;
        boolean bDigested = rightReaction.getType() == CloningReaction.Type.Restriction && rightReaction.getEnzyme() != null;
        boolean aExt = leftReaction.getType() == CloningReaction.Type.Extension && leftReaction.hasExistingPrimer();
        boolean bExt = rightReaction.getType() == CloningReaction.Type.Extension && rightReaction.hasExistingPrimer();
        // Example: a left side cut by the enzyme and a right side extended from an existing primer
        // gives "Digested by <enzyme name> - PCR". Two digested sides, or any other mix, returns
        // null.
        if (aDigested && bExt) {
            return "Digested by " + leftReaction.getEnzyme().getName() + " - PCR";
        }
        if (bDigested && aExt) {
            return "Digested by " + rightReaction.getEnzyme().getName() + " - PCR";
        }
        if (aExt && bExt) {
            return  "PCR Product";
        }
        return null;
    }

    @Override
    protected CloningReaction createReaction(boolean isLeft, Pair overhangs, Pair annotations, @Nullable CloningReaction.Type type) {
        Pair<GoldenGateOverhang, GoldenGateOverhang> path;
        CloningReaction r;
        // A fragment takes its own site and the next one, wrapping from the last site to the
        // first, instead of searching for a pair.
        if (fragmentIndex != -1 && !detectedOverhangs.isEmpty()) {
            GoldenGateOverhang aOverhang = detectedOverhangs.get(fragmentIndex);

            GoldenGateOverhang bOverhang =  detectedOverhangs.get(fragmentIndex + 1 > detectedOverhangs.size() - 1 ? 0 : fragmentIndex + 1);
            // A right-to-left site whose cut ends before its recognition position is replaced by a
            // copy built with flag false. The left site gets the mirror treatment, with flag true,
            // when its cut starts after its recognition position.
            if (bOverhang.getDirection() == GoldenGateOverhang.Direction.RIGHT_TO_LEFT && bOverhang.getCutInterval().end < bOverhang.getRecognitionSite().getPosition()) {
                bOverhang = withDirection(false, bOverhang);
            }
            if (aOverhang.getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT && aOverhang.getCutInterval().start > aOverhang.getRecognitionSite().getPosition()) {
                aOverhang = withDirection(true, aOverhang);
            }
            path = new Pair<>(aOverhang, bOverhang);
        } else {
            // Non-fragments use the first pair of sites facing each other.
            path = findCrossingOverhangPair();
        }
        // When no facing pair exists, the fallback pair is used; either of its ends may be null.
        if (path == null) {
            path = findFallbackOverhangPair();
        }
        @Nullable
        GoldenGateOverhang overhang =  isLeft ? path.getItemA() : path.getItemB();
        @Nullable
        SequenceAnnotation foundAnnotation = isLeft ? (SequenceAnnotation)annotations.getItemA() : (SequenceAnnotation)annotations.getItemB();
        @Nullable
        GoldenGateOverhang existingOverhang = (GoldenGateOverhang)(isLeft ? overhangs.getItemA() : overhangs.getItemB());
        // An explicit type always wins. With no type requested, a site on this side gives
        // Restriction, otherwise an end overhang annotation gives ExistingOverhang, otherwise
        // Extension. An explicit Restriction is built even when the chosen overhang is null.
        if (type == CloningReaction.Type.Restriction || (type == null && overhang != null)) {
            r = new GoldenGateReaction(CloningReaction.Type.Restriction, overhang, restrictionEnzymes.get(0));
        } else if (type == CloningReaction.Type.ExistingOverhang || (type == null && existingOverhang != null)) {
            GoldenGateOverhang orientedExisting = isLeft ? (GoldenGateOverhang)overhangs.getItemA() : (GoldenGateOverhang)overhangs.getItemB();
            r = new GoldenGateReaction(CloningReaction.Type.ExistingOverhang, orientedExisting, restrictionEnzymes.get(0));
        } else {
            r = new GoldenGateReaction(CloningReaction.Type.Extension, null, restrictionEnzymes.get(0));
            // When not synthesizing, the primer annotation found on this side is attached, and
            // attachOverhang looks up its overhang inside that annotation.
            if (!synthesize  && (type == CloningReaction.Type.Extension || foundAnnotation != null)) {
                // they may be using an existing primer, lets add it
                r.setPrimerAnnotation(foundAnnotation);
                attachOverhang(foundAnnotation, r);
            }
        }
        return r;
    }

    /**
     * Builds a copy of the overhang, passing the given boolean to its copy constructor.
     */
    private GoldenGateOverhang withDirection(boolean direction, GoldenGateOverhang overhang) {
        return new GoldenGateOverhang(overhang, direction);
    }

    public GoldenGateSingleSequenceWrapper createSingleWrapper(int index) {
        GoldenGateSingleSequenceWrapper wrapper;
        // A single sequence is copied into a fresh document. A list member is put into a new
        // document without an explicit copy and is named by its list position when its name is
        // blank, for example "3".
        if (!hasMultipleSequences()) {
            SequenceDocument sequence = SequenceUtilities.createSequenceCopy(currentSequence);
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
            newDoc.setName(sequence.getName());
            wrapper = new GoldenGateSingleSequenceWrapper(newDoc, this, index, context);
        } else {
            NucleotideSequenceDocument sequence = ((SequenceListDocument)sequenceDocument).getNucleotideSequences().get(index);
            String name = sequence.getName();
            if (name.isBlank()) {
                name = "" + index;
            }
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
            newDoc.setName(name);
            wrapper =  new GoldenGateSingleSequenceWrapper(newDoc, this, index, context);
        }
        // The child inherits fragment position, excised state and fixed end overhangs; refresh
        // runs last so its reactions are rebuilt with them.
        wrapper.setFragmentIndex(fragmentIndex);
        if (excised) {
            wrapper.markExcised();
        }
        if (isSynthesizeAllowed()) {
            wrapper.setGenerated(true);
        }
        wrapper.setLeftOverhang(fixedLeftOverhang);
        wrapper.setRightOverhang(fixedRightOverhang);
        wrapper.refresh();
        return wrapper;
    }
    static boolean isInvalidSequence(SequenceDocument sequence) {
        // Null, summary documents, empty sequences and sequences longer than the
        // Cloning.maximumAcceptedSequenceLength preference (100000 if unset) are invalid; the
        // limit is inclusive, so exactly 100000 bases pass.
        return  sequence == null ||
                SummaryDocument.class.isAssignableFrom(sequence.getClass()) ||
                sequence.getSequenceLength() == 0 ||
                sequence.getSequenceLength() > UserEditablePreferences.getIntSettingIfNotPresent("Cloning.maximumAcceptedSequenceLength", 100000);
    }

    @Override
    protected void checkSingleEnzyme(List enzymes) {
        // Golden Gate allows at most one enzyme, and more than one throws before the inherited
        // checks run.
        if (enzymes.size() > 1) {
            throw new IllegalStateException("GoldenGate operations should only ever allow 1 enzyme at a time.");
        }
        super.checkSingleEnzyme(enzymes);
    }

    @Override
    public String getFragmentLabel() {
        // Fragments get a 1-based suffix; for example, fragment index 0 appends " Fragment 1".
        if (fragmentIndex != -1) {
            return super.getFragmentLabel() + " Fragment " + (fragmentIndex + 1);
        }
        return super.getFragmentLabel();
    }

    @Override
    public void updateValidIndices() {
        // Both outputs are rebuilt from scratch on each call; the count is reset to 1 and replaced
        // by the counted total only for lists.
        validSequenceCount = 1;
        validIndices.clear();
        int minimumLength = computeMinimumFragmentLength();
        int maximumLength = UserEditablePreferences.getIntSettingIfNotPresent("Cloning.maximumAcceptedSequenceLength", 100000);
        // A single sequence only has to reach the minimum length. No warning is raised, and
        // validSequenceCount stays 1 even when the sequence is too short.
        if(!hasMultipleSequences()) {
            NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)sequenceDocument;
            if (sequence.getSequenceLength() >= minimumLength) {
                validIndices.add(0);
            }
            return;
        }
        int vCount = 0;
        List<NucleotideSequenceDocument> docs = ((SequenceListDocument)sequenceDocument).getNucleotideSequences();
        for (int i = 0; i < docs.size(); i++) {
            NucleotideSequenceDocument doc = docs.get(i);
            // Names shown to users use 1-based positions, so the first member appears as "name"#1.
            String sequenceName = "\"" + doc.getName() + "\"#" + (i+1); // using i+1 for user facing stuff

            boolean valid;
            // Checks run in order: too short, then invalid type or too long, then reaction
            // compatibility, and the first failing check decides. For example, with a minimum of
            // 26, a 20-base member is rejected as too short.
            if (doc.getSequenceLength() < minimumLength) {
                addWarning(new CloningWarning(GroupLabels.TOO_SHORT, sequenceName + " (" + doc.getSequenceLength() +" &lt; " + minimumLength + " shorter than calculated minimum)", true));
                valid = false;
            } else if (isInvalidSequence(doc)) {
                addWarning(new CloningWarning(GroupLabels.INVALID_SEQUENCE, String.format("Sequence %s is not a valid type or longer than the maximum length of %d", sequenceName, maximumLength), true));
                valid = false;
            } else {
                // otherwise check if its compatible for the purposes of compatible reactions next
                GoldenGateSingleSequenceWrapper wrapper = new GoldenGateSingleSequenceWrapper(DocumentUtilities.createAnnotatedPluginDocument(doc), this, i, context);
                valid = reactionsCompatible(this, wrapper);
            }

            if (valid) {
                validIndices.add(i);
                vCount++;
            }
        }
        // For lists, validSequenceCount now equals validIndices.size().
        validSequenceCount = vCount;
    }

    /**
     * Starts at 2 bases and adds what each end's reaction needs: for Extension, the enzyme site
     * length when synthesizing or 20 otherwise; for overhang-based reactions, the overhang length.
     * Example: a Restriction with a 4-base overhang on the left and a non-synthesized Extension on
     * the right gives 2 + 4 + 20 = 26.
     */
    private int computeMinimumFragmentLength() {
        int length = 2;
        CloningReaction right = getRightReaction();
        CloningReaction left =  getLeftReaction();
        for(CloningReaction r : Arrays.asList(right, left)) {
            switch (r.getType()) {
                case Blunt:
                case NoReaction:
                case NoExtension:
                    // These reaction types add nothing to the minimum.
                    continue;
                case Extension:
                    length += isSynthesize() ? r.getEnzyme().getSite().getLength() : 20;
                    break;
                case Restriction:
                case ExistingOverhang:
                case Modified:
                    CloningOverhang overhang =  r.getOverhang();
                    if (overhang != null) {
                        length += overhang.getLength();
                    } else {
                        // A missing overhang adds nothing and is only logged rather than failing.
                        Logs.info("No overhang available, one of the underlying Plugin documents was probably deleted.");
                    }
                    break;
                case Parts:
                case Gibson:
                    // Gibson and Parts reactions are not expected in Golden Gate wrappers and
                    // throw at once.
                    throw new IllegalStateException("Did not expect to encounter a " + r.getType().name() + " reaction");
                default:
                    throw new EnumConstantNotPresentException(CloningReaction.Type.class, r.getType().name());
            }
        }
        return length;
    }

    @Override
    protected void loadSequence() {
        if (hasMultipleSequences()) {
            // only the first sequence of a list is loaded
            currentSequence = ((SequenceListDocument) sequenceDocument).getNucleotideSequences().get(0);
        } else {
            currentSequence = (SequenceDocument) sequenceDocument;
        }

        // Circularity, length and both intervals (1 to length, inclusive) come from the loaded
        // sequence, so for a list they describe the first member only.
        circular = currentSequence.isCircular();
        sequenceLength = currentSequence.getSequenceLength();
        fullInterval = new SequenceAnnotationInterval(1, currentSequence.getSequenceLength());
        selectionInterval = new SequenceAnnotationInterval(1, currentSequence.getSequenceLength());
    }

    /**
     * Compares left with left and right with right. A type mismatch warns and fails, but the
     * overhang check still runs on a's type, so one end can add two warnings. All warnings go to
     * the wrapper running the check.
     */
    private boolean reactionsCompatible(GoldenGateSequenceWrapper a, GoldenGateSequenceWrapper b) {
        CloningReaction aReactionA = a.getLeftReaction();
        CloningReaction bReactionA = b.getLeftReaction();
        CloningReaction aReactionB = a.getRightReaction();
        CloningReaction bReactionB = b.getRightReaction();
        boolean result = true;
        for (Pair reactionPairs : Arrays.asList(new Pair<>(aReactionA, bReactionA), new Pair<>(aReactionB, bReactionB))) {
            CloningReaction reactA = (CloningReaction) reactionPairs.getItemA();
            CloningReaction reactB = (CloningReaction) reactionPairs.getItemB();
            if (reactA.getType() != reactB.getType()) {
                addWarning(new CloningWarning(GroupLabels.DIFFERENT_REACTIONS,
                        String.format("Reaction '%s' (%s) was not the same type as '%s' (%s).", reactA.getType(), a.currentSequence.getName(),
                                reactB.getType(), b.currentSequence.getName()), true));
                result = false;
            }
            switch (reactA.getType()) {
                case ExistingOverhang:
                case Modified:
                case Restriction:
                case Blunt:
                    // Overhang-bearing types need matching overhangs, while Extension and the
                    // remaining types pass without a check.
                    result &= overhangsMatch(reactA.getOverhang(), a.getSequence().getName(), reactB.getOverhang(), b.getSequence().getName());
                    break;
                case Extension:
                case NoExtension:
                case NoReaction:
                case Gibson:
                case Parts:
                    break;
                default:
                    throw new EnumConstantNotPresentException(CloningReaction.Type.class, aReactionA.getType().name());
            }
        }
        return result;
    }
    private boolean overhangsMatch(CloningOverhang a, String aName, CloningOverhang b, String bName) {
        // Two missing overhangs count as a match. Exactly one missing gives an
        // unspecified-overhang warning that names the side whose overhang is null.
        if (a == null || b == null) {
            if (a == b) { // both null
                return true;
            }
            addWarning((new CloningWarning(GroupLabels.OVERHANG_UNSPECIFIED, a == null ? aName : bName, true)));
            return false;
        }
        // CloningOverhang.matches decides the mismatch, which is reported with both base strings.
        if (!a.matches(b)) {
            addWarning(new CloningWarning(GroupLabels.DIFFERENT_OVERHANGS,
                    String.format("'%s' (%s) does not match '%s' (%s).", a.getBases(), aName, b.getBases(), bName), true));
            return false;
        }
        return true;
    }

    public int getValidSequenceCount() {
        return validSequenceCount;
    }

    @Override
    protected boolean allowsEmptyFragment() {
        // Golden Gate wrappers never accept an empty fragment.
        return false;
    }
    @Override
    protected List<CloningWarning> collectWarnings() {
        List<CloningWarning> result = new ArrayList<>();
        // A single wrapper is built per valid list index, so members that failed validation are
        // not checked here.
        for (CloningSequenceWrapper wrapper : validIndices.stream().map(this::createSingleWrapper).toList()) {
            int indivCuts = 0;
            // Natural cut sites are counted only for unsplit wrappers; for a fragment, only sites
            // added by primers count.
            if (fragmentIndex == -1) {
                indivCuts = (int) wrapper.getCutOverhangs().stream().filter( o -> !o.isIgnored()).count();
            }
            int pcr = 0;
            // pcr counts ends whose reaction introduces a cut site and has an overhang, so it
            // ranges from 0 to 2.
            for(CloningReaction r : Arrays.asList(wrapper.getLeftReaction(), wrapper.getRightReaction())) {
                if (r.introducesCutSite() && r.getOverhang() != null) {
                    pcr ++;
                }
            }

            // More than two sites in total raises a warning. Example: two natural sites plus one
            // introduced by a primer gives 3, and the tooltip adds "(including one cut sites
            // introduced via PCR)".
            if (indivCuts + pcr > 2) {
                String toolTip = "\"" + wrapper.getSequence().getName() + "\" has more than 2 " + ((RestrictionEnzyme) wrapper.getEnzymeList().get(0)).getName() + " cut sites"
                        + (pcr > 0 ? " (including " + (pcr == 1 ? "one" : "two") + " cut sites introduced via PCR)" : "");
                result.add(new CloningWarning(GroupLabels.ADDITIONAL_CUT_SITES, toolTip, true));
            }
        }
        if (excised) {
            // In this method, only the excised warning is created with false; the others pass
            // true.
            result.add(new CloningWarning(GroupLabels.EXCISED_REGION,
                    "Fragment " +  getFragmentLabel() + " is excised by golden gate enzymes and might not appear in the final product", false));
        }
        CloningReaction left = this.getLeftReaction();
        CloningReaction right = this.getRightReaction();
        // An Extension end without a primer warns only when isPrimerRequired holds. && binds
        // tighter than ||, and the outer parentheses apply the check to either end.
        if ((left.getType() == CloningReaction.Type.Extension && left.getPrimer() == null ||
                right.getType() == CloningReaction.Type.Extension && right.getPrimer() == null) && isPrimerRequired()) {
            result.add(new CloningWarning(GroupLabels.NO_PRIMER_DETECTED, getFragmentLabel() + " requires at least two matching cut sites or one cut site with an existing primer.", true));
        }
        return result;
    }

    @Override
    protected String getOperationName() {
        return GoldenGateOperation.getDefaultOperationName();
    }

    @Override
    protected String getIdPrefix() {
        return PREFIX;
    }

    @Override
    protected RestrictionFilter createAnnotationFilter(SequenceAnnotation anno) {
        // No annotation gives a null filter.
        if (anno == null) return null;
        return new RestrictionFilter() {
            @Override
            public boolean accept(RestrictionInformation forwardResult) {
                // The site's direction comes from its first cut position, and undirected sites are
                // rejected. A left-pointing annotation accepts only right-to-left sites; any other
                // annotation accepts only left-to-right ones.
                GoldenGateOverhang.Direction dir = GoldenGateOverhang.directionOf(forwardResult, (CutPosition)forwardResult.getCutPositions().get(0));
                boolean leftOriented = anno.getInterval().getDirection().isDirectedLeft();
                return dir != GoldenGateOverhang.Direction.UNDIRECTED && (leftOriented == (dir == GoldenGateOverhang.Direction.RIGHT_TO_LEFT));
            }
        };
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> findEndOverhangs() {
        // Only "overhang" annotations with a single untruncated interval are used: one starting at
        // base 1 becomes the left end, and one ending at the last base becomes the right end. A
        // later match replaces an earlier one, and an annotation covering the whole sequence
        // counts as left only.
        List<SequenceAnnotation> annotations =   SequenceUtilities.getAnnotationsOfType(currentSequence.getSequenceAnnotations(), "overhang");
        GoldenGateOverhang left = null;
        GoldenGateOverhang right = null;
        for (SequenceAnnotation overhang:annotations) {
            if (overhang.getNumberOfIntervals() == 1 && !overhang.getInterval(0).isTruncatedAtMaximumIndex() && !overhang.getInterval(0).isTruncatedAtMinimumIndex()) {
                if (overhang.getInterval().getMinimumIndex() == 1) {
                    left = new GoldenGateOverhang(this, overhang, GoldenGateOverhang.Direction.LEFT_TO_RIGHT);
                } else if (overhang.getInterval().getMaximumIndex() == currentSequence.getSequenceLength()) {
                    right = new GoldenGateOverhang(this, overhang, GoldenGateOverhang.Direction.RIGHT_TO_LEFT);
                }
            }
        }
        return new Pair<>(left, right);
    }

    private Pair<GoldenGateOverhang, GoldenGateOverhang> findCrossingOverhangPair() {
        // Works on detectedOverhangs in their current order, which findFallbackOverhangPair may
        // already have sorted.
        List<GoldenGateOverhang> overhangs = detectedOverhangs;
        GoldenGateOverhang right = null;
        GoldenGateOverhang left = null;
        for (int i=0; i<overhangs.size(); i++) {
            GoldenGateOverhang.Direction iDirection = overhangs.get(i).getDirection();
            // On a linear sequence only a left-to-right site can open a pair; on a circular one
            // any site can, and it pairs with the first later site of a different direction.
            // Example: with linear directions R,L,L,R, index 0 is skipped and index 1 pairs with
            // index 3.
            if (currentSequence.isCircular() || iDirection == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                for (int j = i+1; j<overhangs.size(); j++) {
                    if (iDirection != (overhangs.get(j).getDirection())) {
                        // The pair is oriented so that a left-to-right site is the left end.
                        if (overhangs.get(i).getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                            left = overhangs.get(i);
                            right = overhangs.get(j);
                        } else {
                            left = overhangs.get(j);
                            right = overhangs.get(i);
                        }
                        return new Pair<>(left, right);
                    }
                }
            }
        }
        // When there is no facing pair, including when the list is empty, the method returns null.
        return null;
    }

    private Pair<GoldenGateOverhang, GoldenGateOverhang> findFallbackOverhangPair() {
        GoldenGateOverhang right = null;
        GoldenGateOverhang left = null;
        // Sorts the shared detectedOverhangs list in place by the overhangs' natural order, and
        // later index-based lookups see that order.
        Collections.sort(this.detectedOverhangs);
        for (GoldenGateOverhang i : detectedOverhangs) {
            if (i.isIgnored()) {
                continue;
            }
            // Each left-to-right site restarts the pair and the first other site after it closes
            // it, so the result is the last left-to-right site with its following site. For
            // example, L1,R1,L2,R2 gives (L2,R2) and L,R,R gives (L, first R). Either end may be
            // null.
            if (i.getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                left = i;
                right = null;
            } else if (right == null) {
                right = i;
            }
        }
        return new Pair<>(left, right);
    }

    protected GoldenGateOverhang createOverhang(RestrictionInformation info) {
        return new GoldenGateOverhang(this, info);
    }

    @Override
    public void assignOverhangs(int[] overhangLengths) throws DocumentOperationException {
        // adds the overhangs at the sequence ends
        List<GoldenGateOverhang> overhangs = detectedOverhangs;
        // Overhang annotations at the sequence ends are appended to detectedOverhangs itself, so
        // later searches and getAllOverhangs include them.
        Pair<CloningOverhang, CloningOverhang> ends = findEndOverhangs();
        if (ends.getItemA() != null) {
            overhangs.add((GoldenGateOverhang) ends.getItemA());
        }
        if (ends.getItemB() != null) {
            overhangs.add((GoldenGateOverhang) ends.getItemB());
        }
        // set good reactions
        for (GoldenGateOverhang overhang : overhangs) {
            // An overhang counts only when both its bases and its direction fit the expected side;
            // when several fit, the last one in the list is kept.
            if (getExpectedLeftOverhang() != null && overhang.getBases().equals(getExpectedLeftOverhang().getBases()) && overhang.getDirection() == GoldenGateOverhang.Direction.LEFT_TO_RIGHT) {
                leftReaction.setOverhang(overhang);
                leftReaction.setMatchesExpected(true);
            } else if (getExpectedRightOverhang() != null && overhang.getBases().equals(getExpectedRightOverhang().getBases()) && overhang.getDirection() == GoldenGateOverhang.Direction.RIGHT_TO_LEFT) {
                rightReaction.setOverhang(overhang);
                rightReaction.setMatchesExpected(true);
            }
        }
    }

    @Override
    public void attachOverhang(@Nullable SequenceAnnotation anno, CloningReaction reaction) {
        // The overhang is searched within the primer annotation, limited by createAnnotationFilter
        // to sites facing the annotation's orientation. A found overhang is copied as a
        // GoldenGateOverhang, and null is stored when none is found.
        CloningOverhang previous = OverhangFinder.findOverhang(anno, this, createAnnotationFilter(anno));
        if (previous != null) {
            previous = new GoldenGateOverhang(previous);
        }
        reaction.setPrimerOverhang(previous);
    }

    public CloningOverhang getLeftMatchedOverhang() {
        // Only a forward match is returned; any other matchedness gives null.
        if (leftReaction.getMatchedness() == CloningOverhang.Matchedness.MATCHES_FORWARD) {
            return leftReaction.getMatchedOverhang();
        }
        return null;
    }

    public CloningOverhang getRightMatchedOverhang() {
        if (rightReaction.getMatchedness() == CloningOverhang.Matchedness.MATCHES_FORWARD) {
            return rightReaction.getMatchedOverhang();
        }
        return null;
    }

    public void setLeftOverhang(CloningOverhang leftOverhang) {
        leftReaction.setFixedOverhang(leftOverhang, false);
    }

    public void setRightOverhang(CloningOverhang rightOverhang) {
        rightReaction.setFixedOverhang(rightOverhang, false);
    }

    @Override
    public void reverseComplement() {
        // Both the displayed sequence and the underlying document are reversed; for a list, every
        // member is transformed into a new list document.
        currentSequence = SequenceExtractionUtilities.reverseComplement(getSequence());
        if (hasMultipleSequences()) {
            try {
                sequenceDocument = DefaultSequenceListDocument.createNewDocumentByTransformingSequences((SequenceListDocument) sequenceDocument, SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                    public SequenceDocument transformSequence(SequenceDocument sequenceDocument) {
                        return SequenceExtractionUtilities.reverseComplement(sequenceDocument);
                    }
                }, ProgressListener.EMPTY, true);
            } catch (DocumentOperationException e) {
                // A failed transformation is logged, and the list document stays as it was.
                Logs.info("Could not reverse complement sequence" + StringUtilities.formatStackTrace(e));
            }
        } else {
            sequenceDocument = SequenceExtractionUtilities.reverseComplement((SequenceDocument) sequenceDocument);
        }
        // The flag toggles, so two calls restore the original orientation state.
        reverseComplemented = !reverseComplemented;
    }

    @Override
    public JMenuItem[] getContextMenuItems() {
        // Wrappers where synthesis is allowed show no menu at all.
        if (isSynthesizeAllowed()) return null;

        // A limited menu offers only the synthesis item when synthesizing, and otherwise the
        // inherited items unchanged.
        if (limitedMenu) {
            return isSynthesize() ? new JMenuItem[]{createSynthesisMenuItem()} : super.getContextMenuItems();
        } else {
            List<JMenuItem> items = new ArrayList<>();
            boolean leftSequence = hasLeftOverhangSequence();
            boolean rightSequence = hasRightOverhangSequence();
            if (isSynthesize()) {
                items.add(createSynthesisMenuItem());
                // Spacer items are offered only for ends without a fixed overhang.
                if (fixedLeftOverhang == null) {
                    items.add(createSpacerMenuItem(true, leftSequence));
                }
                if (fixedRightOverhang == null) {
                    items.add(createSpacerMenuItem(false, rightSequence));
                }
            } else {
                JMenuItem[] superItems = super.getContextMenuItems();
                // Inherited items up to and including Reverse Complement come first, then the
                // spacer items, then the remaining inherited items.
                int index = findReverseComplementIndex(superItems);
                int superIndex = 0;
                while (superIndex <= index) {
                    items.add(superItems[superIndex++]);
                }
                if (fixedLeftOverhang == null) {
                    items.add(createSpacerMenuItem(true, leftSequence));
                }
                if (fixedRightOverhang == null) {
                    items.add(createSpacerMenuItem(false, rightSequence));
                }
                while (superIndex < superItems.length) {
                    items.add(superItems[superIndex++]);
                }
            }

            return items.toArray(new JMenuItem[0]);
        }
    }

    /**
     * True when the left reaction's overhang has a recognition site, in which case the left spacer
     * item is disabled.
     */
    private boolean hasLeftOverhangSequence() {
        CloningOverhang leftOverhang = leftReaction.getOverhang();
        return leftOverhang != null && leftOverhang.getRecognitionSite() != null;
    }

    private boolean hasRightOverhangSequence() {
        CloningOverhang rightOverhang = rightReaction.getOverhang();
        return rightOverhang != null && rightOverhang.getRecognitionSite() != null;
    }

    private int findReverseComplementIndex(JMenuItem[] menuItems) {
        // With no items it returns 0. With no Reverse Complement item it returns the last index,
        // so spacer items go after every inherited item.
        if (menuItems == null || menuItems.length == 0) return 0;
        for (int i = 0; i < menuItems.length; i++){
            JMenuItem menuItem = menuItems[i];
            if(menuItem != null && "Reverse Complement".equals(menuItem.getText())) {
                return i;
            }
        }
        return menuItems.length - 1;
    }

    /**
     * Reverses first, then rechecks the enzyme list, then refreshes so that detection and
     * reactions are rebuilt on the reversed sequence.
     */
    protected void reverseAndRefresh() {
        reverseComplement();
        checkSingleEnzyme(restrictionEnzymes);
        refresh();
    }

    @Override
    public List<CloningOverhang> getAllOverhangs() {
        // Ignored detected sites are dropped, then existing-primer overhangs are added unless an
        // equal one is already present.
        List<CloningOverhang> overhangs = new ArrayList<>(detectedOverhangs);
        overhangs.removeIf(CloningOverhang::isIgnored);
        for (CloningOverhang existingOverhang : this.getExistingOverhangs()) {
            if (!overhangs.contains(existingOverhang)) {
                overhangs.add(existingOverhang);
            }
        }
        return overhangs;
    }

    @Override
    public List<CloningOverhang> getExistingOverhangs() {
        List<CloningOverhang> existingOverhangs = new ArrayList<>();
        // Only reactions with an existing primer and a non-null overhang contribute, left before
        // right.
        Stream.of(leftReaction, rightReaction)
                .filter(CloningReaction::hasExistingPrimer)
                .forEach(r -> {
                    CloningOverhang overhang = r.getOverhang();
                    if (overhang != null) {
                        existingOverhangs.add(overhang);
                    }
                });
        return existingOverhangs;
    }

    @Override
    protected boolean overhangsCompatible(CloningOverhang a, CloningOverhang b) {
        // Overhangs must face the same way as well as pass the inherited compatibility check.
        return (((GoldenGateOverhang)a).getDirection() == ((GoldenGateOverhang)b).getDirection()) && super.overhangsCompatible(a, b);
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
	    // Each enzyme is stored by name with its definition text, which the Element constructor
	    // reads back through RestrictionEnzyme.fromDefinition.
	    if (restrictionEnzymes != null) {
	        Element enzymes = new Element("enzymes");
            for (RestrictionEnzyme enzyme : restrictionEnzymes) {
                Element enzymeElement = new Element("enzyme");
                enzymeElement.setAttribute("name", enzyme.getName());
                enzymeElement.setText(enzyme.getDefinition().toText());
                enzymes.addContent(enzymeElement);
            }
            root.addContent(enzymes);
        }

	    // Fragment state is written so the Element constructor can restore it and compare the
	    // expected fragment count with the sites detected on reload.
	    Element fragmentInfo = new Element("fragmentInfo");
	    fragmentInfo.setAttribute("index", Integer.toString(fragmentIndex));
	    fragmentInfo.setAttribute("excised", Boolean.toString(excised));
	    fragmentInfo.setAttribute("numberOfExpectedFragments", Integer.toString(expectedFragmentCount));
	    root.addContent(fragmentInfo);

        writeCommonElements(root);

        return root;
    }

    @Override
    protected Element createReactionElement(boolean isA) {
        // Produces reactionLeft or reactionRight. Only the type and the existing-primer mark are
        // stored, and readReactionType reads them back.
        Element reactionElement = new Element("reaction" + (isA? "Left" : "Right"));

        CloningReaction r = isA ? leftReaction : rightReaction;
        reactionElement.setAttribute("type", r.getType().name());
        // The mark is written only when a primer is present and it is an existing one; otherwise
        // the attribute is left out.
        if (r.getPrimer() != null && r.hasExistingPrimer()) {
            reactionElement.setAttribute("existingPrimer", "true");
        }
        return reactionElement;
    }

    public GoldenGateSequenceWrapper(Element rootElement) throws XMLSerializationException {
        super(rootElement);
        readCommonElements(rootElement);

        Element enzymes = rootElement.getChild("enzymes");
        if (enzymes == null) {
            enzymes = rootElement;  // older format: enzyme elements directly under the root
        }

        try {
            // Each enzyme element is rebuilt from its name attribute and definition text, and a
            // parse failure becomes an XMLSerializationException.
            for (Element enzymeElement : (List<Element>)enzymes.getChildren("enzyme")) {
                this.restrictionEnzymes.add(RestrictionEnzyme.fromDefinition(enzymeElement.getAttributeValue("name"), enzymeElement.getText()));
            }
        } catch (DocumentOperationException dce) {
            throw new XMLSerializationException(dce);
        }
        checkSingleEnzyme(this.restrictionEnzymes);
        // Without fragmentInfo, the wrapper is restored as unsplit with default values.
        if (rootElement.getChild("fragmentInfo") != null) {
            fragmentIndex = Integer.parseInt(rootElement.getChild("fragmentInfo").getAttributeValue("index"));
            excised = Boolean.parseBoolean(rootElement.getChild("fragmentInfo").getAttributeValue("excised"));
            expectedFragmentCount = Integer.parseInt(rootElement.getChild("fragmentInfo").getAttributeValue("numberOfExpectedFragments"));
        } else {
            fragmentIndex = -1;
            excised = false;
            expectedFragmentCount = 0;
        }

        // A fragment whose stored count no longer equals the sites now detected cannot be
        // restored; for example, expecting 4 with 3 detected throws. The check is skipped when
        // there is no document.
        if (fragmentIndex != -1 && expectedFragmentCount != detectedOverhangs.size() && annotatedDocument != null) {
            throw new CantRerunException("Cut sites for this operation have changed.");
        }
        // reads in reactions
        createReactions(readReactionType(rootElement, true), readReactionType(rootElement, false));
    }

    @Override
    protected CloningReaction.Type readReactionType(Element rootElement, boolean forLeft) {
        Element reactionElement = rootElement.getChild("reaction" + (forLeft ? "Left" : "Right"));
        // The existing-primer flags are set as a side effect while the type is read.
        if ("true".equals(reactionElement.getAttributeValue("existingPrimer"))) {
            if (forLeft) {
                leftExistingPrimer = true;
            } else {
                rightExistingPrimer = true;
            }
        }
        // The stored name PrimerExtension is mapped to Extension by rewriting the attribute in the
        // element before valueOf.
        if (reactionElement.getAttributeValue("type") != null && reactionElement.getAttributeValue("type").equals("PrimerExtension")) {
            reactionElement.setAttribute("type", CloningReaction.Type.Extension.name());
        }

        // The element and its type attribute must be present and must name a CloningReaction.Type
        // constant, or this throws.
        return CloningReaction.Type.valueOf(reactionElement.getAttributeValue("type"));
    }

    @Override
    public int getSequenceCount() {
        // For lists, this is the validated member count, so it depends on updateValidIndices
        // having run.
        if (!hasMultipleSequences()) {
            return 1;
        }
        return validIndices.size();
    }

    @Override
    public boolean isSynthesize() {
        return synthesize;
    }

    public void setSynthesize(boolean synthesize) {
        // Listeners are notified only when the value actually changes.
        if (this.synthesize != synthesize) {
            this.synthesize = synthesize;
            fireChanged();
        }
    }
    private void setExpectedFragmentCount(int count) {
        this.expectedFragmentCount = count;
    }

    public int getExpectedFragmentCount() {
        // The assertion restricts these getters to test runs when assertions are enabled; with
        // assertions off, they simply return the field.
        assert TestGeneious.isRunningTest();
        return expectedFragmentCount;
    }

    public boolean isExcised() {
        assert TestGeneious.isRunningTest();
        return excised;
    }

    public int getFragmentIndex() {
        assert TestGeneious.isRunningTest();
        return fragmentIndex;
    }


    @Override
    public AbstractTagComponent<? extends CloningTag> createTagComponent(TagOptions options) {
        return new TagWithSpacersComponent<>(this, options);
    }

    private JMenuItem createSpacerMenuItem(boolean left, boolean forwardSpacerAdded) {
        String title = left ? "Add Upstream Bases / Spacer" : "Add Downstream Bases / Spacer";
        // When triggered, the action calls addSpacer with options built for this end.
        JMenuItem menuItem = new GMenuItem(new AbstractAction(title) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addSpacer(left, createExtensionOptions(left));
            }
        });
        // The item is disabled when the caller reports that this end already carries an overhang
        // with a recognition site.
        menuItem.setEnabled(!forwardSpacerAdded);
        return menuItem;
    }

    @Override
    protected ExtensionOptions createExtensionOptions(boolean left) {
        String grey = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
        String explainHtmlTemplate = "<html><font color='%s'>%s -</font></html>";
        String descriptionTemplate = "<html><font color='%s'> - %s </font></html>";
        String explainText;
        String description;

        // The left label shows the overhang bases, or "????" when there is none, coloured by
        // forward match, followed by the document name in the text colour. The right label puts
        // the document name first and the coloured overhang name after it.
        if (left) {
            String color = leftReaction.getMatchedness() == CloningOverhang.Matchedness.MATCHES_FORWARD ? CloningReaction.State.OK.getColorAsHtml() : CloningReaction.State.FAIL.getColorAsHtml();
            CloningOverhang overhang = leftReaction.getOverhang();
            String overhangName = overhang != null ? overhang.getBases() : "????";
            explainText = String.format(explainHtmlTemplate, color, overhangName);
            description = String.format(descriptionTemplate, grey, annotatedDocument.getName());
        } else {
            String color = rightReaction.getMatchedness() == CloningOverhang.Matchedness.MATCHES_FORWARD ? CloningReaction.State.OK.getColorAsHtml() : CloningReaction.State.FAIL.getColorAsHtml();
            String overhangName = "Overhang";
            // The detected overhang's name replaces "Overhang" only when there is no matched
            // overhang or the matched one belongs to a backbone.
            if (rightReaction.getMatchedOverhang() == null || rightReaction.getMatchedOverhang().getWrapper().isBackbone()) {
                CloningOverhang detected = rightReaction.getOverhang();
                if (detected != null) {
                    overhangName = detected.getName();
                }
            }
            explainText = String.format(explainHtmlTemplate, grey, annotatedDocument.getName());
            description = String.format(descriptionTemplate, color, overhangName);
        }

        // Spacers are limited to 10000 bases and are validated against the wrapper's enzymes by
        // checkSpacerForSites.
        return new ExtensionOptions.Builder()
                .componentClass(SpacerComponent.class)
                .spacerOnly()
                .maxLength(10000)
                .title(explainText)
                .description(description)
                .enzymes(getEnzymes())
                .validator(this::checkSpacerForSites)
                .build();
    }

    /**
     * Returns null when the spacer is acceptable or no enzymes are available; otherwise it returns
     * the error message as soon as any enzyme's pattern is found in the spacer.
     */
    private String checkSpacerForSites(CharSequence spacer) {
        List<RestrictionEnzyme> enzymes  = getEnzymes();
        if (enzymes == null || enzymes.isEmpty()) {
            return null;
        }
        IntRange options = new IntRange(1, Integer.MAX_VALUE);
        for (RestrictionEnzyme enzyme : enzymes) {
            List<?> infos = RestrictionSiteFinder.findSites(enzyme.getPattern(), spacer, false, options);
            if (infos != null && !infos.isEmpty()) {
                return "Spacer contains a recognition site for the selected Type IIS enzyme. Final construct will be cut.";
            }
        }
        return null;
    }

    private List<RestrictionEnzyme> getEnzymes() {
        try {
            // Any checked load failure or runtime exception is logged and turned into null, which
            // checkSpacerForSites treats as no enzymes.
            return loadEnzymes();
        } catch (DocumentOperationException | RuntimeException ex) {
            Logs.warning("Error while getting enzymes", StringUtilities.formatStackTrace(ex));
            return null;
        }
    }

    @Override
    protected CloningOverhang toOverhang(RestrictionInformation restrictionInformation) {
        // Detected restriction results become GoldenGateOverhang objects through createOverhang.
        return createOverhang(restrictionInformation);
    }
}

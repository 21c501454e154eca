package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Abstract base class for cloning methods which handle multiple sequences
 */

public abstract class AbstractCloningProduct<CSW extends CloningSequenceWrapper> {
    protected final ArrayList<CSW> wrappers = new ArrayList<CSW>();
    protected boolean circular;
    private List<RestrictionEnzyme> restrictionEnzymes = null;

    /**
     * Rebuilds the product from the tags. Returns early, with nothing computed, when a wrapper
     * carries a "Deleted" warning or there are no non-placeholder tags.
     */
    public void assemble(List<CloningTag> tags, List<RestrictionEnzyme> enzymes, EnzymeSet enzymeSet,
                         boolean dirtyAll, boolean optionsChanged, boolean circular, CloningOptions options)
    {
        this.circular = circular;

        // load wrappers
        loadWrappers(tags);

        // stop if a sequence has been deleted
        if (getDeletedWarning() != null) {
            return;
        }

        if (wrappers.size() == 0) {
            return;
        }

        // reset and apply any new options
        resetReactions();
        if (options.applyCircularDefault()) {
            applyOptions(options);
        }

        // set the enzymes and clear the reactions -- IMPORTANT!
        if (enzymes != null && !enzymes.equals(restrictionEnzymes)) {
            dirtyAll = true;
            restrictionEnzymes = enzymes;
        }

        if (dirtyAll) {
            for (CloningSequenceWrapper w : wrappers) {
                w.setEnzymes(enzymes);
                w.setEnzymeSet(enzymeSet);
                w.resetReactions();
            }
        }

        // these steps take some vector information and prepare it for the assembly
        if (optionsChanged) {
            prepareWrappers();
        }

        // do the computation
        computeProducts();

        finalizeProduct();

        // warnings will now depend on the ordering -- make sure all the tags know about that
        updateEnds();
    }

    protected abstract void applyOptions(CloningOptions options);

    private void updateEnds() {
        for (int i = 0; i < wrappers.size(); i++) {
            final CloningSequenceWrapper wrapper = wrappers.get(i);
            // In a circular product no wrapper is an end, so every wrapper gets both inner flags.
            boolean left = !circular && i == 0;
            boolean right = !circular && i == wrappers.size()-1;
            wrapper.setEnds(left, !left, !right);
        }
    }

    protected void resetReactions() {
        for (int i = 0; i < wrappers.size(); i++) {
            CloningSequenceWrapper w = wrappers.get(i);
            // Only reactions that need a new primer overhang are cleared. The outer reaction of
            // the first and last wrapper is marked unused; every other one is marked used.
            final List<CloningReaction> reactionsToUpdate = Arrays.asList(w.getLeftReaction(), w.getRightReaction());
            for (CloningReaction r : reactionsToUpdate) {
                if (!r.requiresNewPrimerOverhang()) continue;
                r.setCurrentOverhang(null);
                // && binds tighter than ||, so this reads as (first wrapper and left reaction) or
                // (last wrapper and right reaction). With one wrapper both of its reactions take
                // this branch.
                if (i == 0 && r == w.getLeftReaction() || i == wrappers.size() - 1 && r == w.getRightReaction()) {
                    r.setPartnerOverhang(null, true);
                    r.setReactionIsUsed(false);
                    continue;
                } else {
                    r.setPartnerOverhang(null, false);
                    r.setReactionIsUsed(true);
                }
            }
        }
    }

    /*
     * Derived classes should handle any preparation that needs to be done on the wrappers at this stage.
     */
    abstract protected void prepareWrappers();

    /*
     * derived classes should do whatever computation is needed here
     */
    abstract protected void computeProducts();

    /*
     * collects the warnings from all the wrappers and the overhangs, puts circularity and deletion warnings
     * at the top, then tidies up and returns them
     */
    public List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = new ArrayList<CloningWarning>();

        for (CloningSequenceWrapper w : wrappers) {
            warnings.addAll(w.getWarnings());
        }

        // add any warnings involving overhangs
        warnings.addAll(getOverhangWarnings());

        boolean canCircularize = canCircularize();
        // A warning is added whenever the requested circularity disagrees with what the overhangs
        // allow, in either direction, and is always a failure.
        if (circular != canCircularize) {
            warnings.add(0,
                    new CloningWarning("Circular product", "Product will " + (canCircularize ? "" : "not ") + "circularize", true));
        }
        final CloningWarning deletedWarning = getDeletedWarning();
        if (deletedWarning != null) {
            warnings.add(0, deletedWarning);
        }
        // the failure warnings are inserted first and the other warnings underneath them
        return filterWarnings(warnings);
    }

    /**
     * Failures are deduplicated and placed before the other warnings, so the failure warnings put
     * at index 0 above stay at the top.
     */
    private List<CloningWarning> filterWarnings(List<CloningWarning> warnings) {
        List<CloningWarning> filteredWarnings = new ArrayList<CloningWarning>();
        addUniqueWarnings(filteredWarnings, warnings.stream().filter(w -> w.failure).collect(Collectors.toList()));
        addUniqueWarnings(filteredWarnings, warnings.stream().filter(w -> !w.failure).collect(Collectors.toList()));
        return filteredWarnings;
    }

    // adds the unique copies of each warning that is not already present or redundant
    private void addUniqueWarnings(List<CloningWarning> filteredWarnings, List<CloningWarning> warnings) {
        for (CloningWarning w : warnings) {
            if (filteredWarnings.contains(w) || w.isRedundantIn(filteredWarnings)) continue;
            final List<CloningWarning> uniqueCopies = w.getUniqueCopies(warnings);
            filteredWarnings.addAll(uniqueCopies);
        }
    }

    /**
     * A selected first sequence is taken as able to close the ring on its own. Otherwise the outer
     * overhangs of the first and last wrappers must both be set and match forward.
     */
    public boolean canCircularize() {
        if (getFirstSequence() != null) {
            return true;
        }
        if (wrappers.size() == 0) {
            return false;
        } else {
            final CloningOverhang leftOverhang = wrappers.get(0).getLeftReaction().getCurrentOverhang();
            final CloningOverhang rightOverhang = wrappers.get(wrappers.size() - 1).getRightReaction().getCurrentOverhang();
            if (leftOverhang == null || rightOverhang == null) {
                return false;
            }
            CloningOverhang.Matchedness matchedness = leftOverhang.checkMatchedness(rightOverhang);
            return matchedness == CloningOverhang.Matchedness.MATCHES_FORWARD;
        }
    }

    public List<CloningWarning> getOverhangWarnings() {
        List<CloningWarning> warnings = new ArrayList<CloningWarning>();
        List<CloningOverhang> allOverhangs = new ArrayList<>();
        List<CloningReaction> reactions = new ArrayList<>();

        // Only right overhangs and right reactions are collected, so each junction is counted
        // once.
        for (CloningSequenceWrapper wrapper : getWrappers()) {
            allOverhangs.addAll(wrapper.getRightOverhangs());
            reactions.add(wrapper.getRightReaction());
        }

        addRepeatedOverhangWarnings(warnings, allOverhangs);
        addSimilarOverhangWarnings(warnings, reactions);

        return warnings;
    }

    /**
     * Groups each overhang with the later compatible ones, skipping the partner it is meant to
     * join. An overhang already placed in a group is never a key or member again, so each overhang
     * appears in at most one group.
     */
    private Map<CloningOverhang, List<CloningOverhang>> groupDuplicateOverhangs(List<CloningOverhang> overhangs) {
        Map<CloningOverhang, List<CloningOverhang>> compatibleOverhangs = new HashMap<>();
        Set<CloningOverhang> checkedOverhangs = new HashSet<>();

        for (CloningOverhang key : overhangs) {
            if (checkedOverhangs.contains(key)) continue;
            for(CloningOverhang oh : overhangs) {
                if (checkedOverhangs.contains(oh)) continue;
                if (key != oh && key.isCompatibleWith(oh) && !isLinkedPair(key, oh)) {
                    if (compatibleOverhangs.containsKey(key)) {
                        compatibleOverhangs.get(key).add(oh);
                    } else {
                        compatibleOverhangs.put(key, new ArrayList<>(Arrays.asList(oh)));
                    }
                    checkedOverhangs.add(key);
                    checkedOverhangs.add(oh);
                }
            }
        }

        return compatibleOverhangs;
    }

    private void addRepeatedOverhangWarnings(List<CloningWarning> warnings, List<CloningOverhang> overhangs) {
        Map<CloningOverhang, List<CloningOverhang>> duplicates = groupDuplicateOverhangs(overhangs);

        duplicates.forEach((key, value) -> {
            CloningWarning warning = null;

            String name = key.getSequence();
            String overhangName;
            if (name.equals("blunt")) {
                overhangName = "Blunt end";
            } else {
                overhangName = "Overhang " + name;
            }

            // More than one member means the overhang appears at least three times in all, the key
            // included.
            if (value.size() > 1) {
                // if there are multiple other overhangs then either they are all on the same sequence
                // or they are on multiple sequences

                // need to get all the unique sequence wrappers
                Set<CloningSequenceWrapper> seqs = new HashSet<>();
                seqs.add(key.getSequenceWrapper());
                value.forEach(ovhng -> seqs.add(ovhng.getSequenceWrapper()));

                // all seqs the same
                if (seqs.size() == 1) {
                    warning = new CloningWarning("Repeated overhang",
                            String.format("%s appears more than twice on sequence \"%s\"",
                                    overhangName,
                                    key.getSequenceWrapper().getName2()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false);
                // multiple seqs
                } else {
                    warning = new CloningWarning("Repeated overhang",
                            overhangName + " appears more than twice over multiple sequences",
                            CloningWarning.Category.MULTIPRODUCT,
                            false);
                }
            } else {
                CloningSequenceWrapper secondWrapper = value.get(0).getSequenceWrapper();

                // is one of the overhangs on the same sequence
                if (key.getSequenceWrapper() == secondWrapper) {
                    CloningWarning w = new CloningWarning("Repeated overhang",
                            String.format("%s appears twice on sequence \"%s\"",
                                    overhangName,
                                    key.getSequenceWrapper().getName2()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false,
                            secondWrapper, secondWrapper,
                            key, key);
                    // this ensures that only one warning will be generated even if there are multiple overhangs on the same sequence
                    if (w.getUniqueCopies(warnings).isEmpty()) {
                        warning = w;
                    }
                // if not then they're just on different sequences
                } else {
                    warning = new CloningWarning("Repeated overhang",
                            String.format(overhangName + " appears on sequences \"%s\" and \"%s\"",
                                    key.getSequenceWrapper().getName2(),
                                    secondWrapper.getName2()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false);
                }
            }
            // Relies on CloningWarning.equals, so identical messages for different groups are
            // added once.
            if (warning != null && !warnings.contains(warning)) {
                warnings.add(warning);
            }
        });
    }

    /**
     * Compares every pair of current right overhangs once (j starts after i); overhangs not set
     * yet are skipped.
     */
    private void addSimilarOverhangWarnings(List<CloningWarning> warnings, List<CloningReaction> reactions) {
        for (int i = 0; i < reactions.size(); i++) {
            CloningOverhang outerOverhang = reactions.get(i).getCurrentOverhang();
            if (outerOverhang != null) {
                for (int j = i + 1; j < reactions.size(); j++) {
                    CloningOverhang otherOverhang = reactions.get(j).getCurrentOverhang();
                    if (otherOverhang != null) {
                        if (areSimilar(outerOverhang, otherOverhang)) {
                            warnings.add(new CloningWarning("Similar Overhangs",
                                    String.format("Overhang %s on sequence \"%s\" is similar to overhang %s on sequence \"%s\", sequences might not ligate as expected.",
                                            outerOverhang.getSequence(),
                                            outerOverhang.getSequenceWrapper().getName2(),
                                            otherOverhang.getSequence(),
                                            otherOverhang.getSequenceWrapper().getName2()),
                                    CloningWarning.Category.MULTIPRODUCT,
                                    false));
                        }
                    }
                }
            }
        }
    }

    private boolean areSimilar(CloningOverhang left, CloningOverhang right) {
        if (left == null || right == null || left.isBlunt() || right.isBlunt()) {
            return false;
        }
        // Equal lengths are required because the similarity is taken over the first sequence's
        // columns only, from 0 to length − 1.
        if (left.getLength() != right.getLength()) {
            return false;
        }
        // With the default threshold of 100 no pair can exceed it, so similar overhangs are never
        // reported unless the preference is lowered. The comparison is strict: a threshold of 80
        // needs over 80% similarity.
        int percentageThreshold = UserEditablePreferences.getIntSettingIfNotPresent(
                "Cloning.acceptedCloningOverhangSimilarityPercentage",
                100);
        double similarity = similarity(left, right) * 100;
        return similarity > percentageThreshold;
    }

    private double similarity(CloningOverhang left, CloningOverhang right) {
        SequenceCharSequence charSeq1 = SequenceCharSequence.valueOf(left.getSequence());
        SequenceCharSequence charSeq2 = SequenceCharSequence.valueOf(right.getSequence());
        return SequenceAlignmentStatistics.getSimilarity(
                new CharSequence[] {charSeq1, charSeq2},
                SequenceType.NUCLEOTIDE,
                0,
                charSeq1.length() - 1,
                ProgressListener.EMPTY,
                false);
    }

    /**
     * True when oh is the partner overhang set on whichever reaction of key's wrapper currently
     * holds key, so the intended junction is not reported as a repeat.
     */
    private boolean isLinkedPair(CloningOverhang key, CloningOverhang oh) {
        CloningOverhang partnerOverhang;
        CloningReaction leftReaction = key.getSequenceWrapper().getLeftReaction();
        CloningReaction rightReaction = key.getSequenceWrapper().getRightReaction();
        if (leftReaction.getCurrentOverhang() == key) {
            partnerOverhang = leftReaction.getPartnerOverhang();
            return partnerOverhang == oh;
        } else if (rightReaction.getCurrentOverhang() == key) {
            partnerOverhang = rightReaction.getPartnerOverhang();
            return partnerOverhang == oh;
        } else {
            return false;
        }
    }

    private void loadWrappers(List<CloningTag> tags) {
        wrappers.clear();

        for (CloningTag active : tags) {
            if (active.isPlaceholder()) continue;
            // Any non-placeholder tag must be a CloningSequenceWrapper; the cast to CSW is
            // unchecked.
            CloningSequenceWrapper w = (CloningSequenceWrapper)active;
            w.prepareForAssembly();
            wrappers.add((CSW)w);
        }
    }

    private CloningWarning getDeletedWarning() {
        for (CSW w : wrappers) {
            for (CloningWarning warning : w.getWarnings()) {
                if (warning.label.equals("Deleted")) {
                    return warning;
                }
            }
        }
        return null;
    }

    /*
     * this method should be overridden with whatever single-sequence operations are required
     */
    protected void processDocument(SequenceDocument doc, AnnotatedPluginDocument apDoc, List<CloningSequenceWrapper> wrappers) throws DocumentOperationException {}


    /*
     * derived classes can do things like deal with any group options here
     */
    protected void runOperation(DocumentOperation.OperationCallback callback, ProgressListener progress) throws DocumentOperationException {}

    abstract protected void finalizeProduct();

    public List<CSW> getWrappers() { return wrappers; }

    public CSW getFirstSequence() {
        if (wrappers.size() > 0) {
            CloningSequenceWrapper w = wrappers.get(0);
            if (w.isSelected()) return (CSW)w;
        }
        return null;
    }

    /**
     * Removes the first sequence only when it is selected; removing null leaves the list
     * unchanged.
     */
    public List<CloningTag> getOtherTags() {
        final List<CloningTag> list = new ArrayList<>(wrappers);
        list.remove(getFirstSequence());
        return list;
    }

}

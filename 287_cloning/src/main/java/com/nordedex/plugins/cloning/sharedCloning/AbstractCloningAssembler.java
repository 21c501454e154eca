/*
 * Runs a cloning reaction over an ordered list of tags and collects the warnings it produces.
 * recalculate rebuilds the shared sequenceWrappers list from the non-placeholder tags. It then
 * clears the resettable end reactions, applies subclass options and refreshes the wrappers when
 * the enzymes change. Next it calls the subclass hooks computeReactions (optional),
 * computeProducts and computeSummary in that order, and finishes by setting end flags. getWarnings
 * reads that same list afterwards: it merges per-wrapper warnings with checks for repeated and
 * similar overhangs and a circularity mismatch, then orders and deduplicates them. The two seen
 * sets record primer segment text through addSeenSequence and addSeenOverhang.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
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
 * Performs a reaction on a list of cloning tags
 */
public abstract class AbstractCloningAssembler<CSW extends CloningSequenceWrapper> {

    /**
     * Order follows the tag order: index 0 is treated as the start of the product and the last
     * index as its end. setSequences empties and refills the list on every recalculate.
     */
    public final ArrayList<CSW> sequenceWrappers = new ArrayList<CSW>();
    /**
     * The circularity the caller asked for in the last recalculate. getWarnings compares it with
     * the circularity the end overhangs actually give.
     */
    protected boolean circular;
    /**
     * The last enzyme list passed in. It stays null until a non-null list arrives and is compared
     * with equals to detect a change.
     */
    private List<RestrictionEnzyme> restrictionEnzymes = null;
    /**
     * Holds segment text as strings, so identical sequences from different segments count once.
     */
    protected final HashSet<String> seenSequences = new HashSet<String>();
    protected final HashSet<String> seenOverhangs = new HashSet<String>();

    /**
     * updateWrappers is forced true when a new enzyme list differs from the stored one.
     * resetReactions only decides whether computeReactions runs. An early return leaves earlier
     * products and summary untouched.
     */
    public void recalculate(
            final List<CloningTag> tags,
            final List<RestrictionEnzyme> enzymes,
            final EnzymeSet enzymeSet,
            boolean updateWrappers,
            boolean resetReactions,
            boolean circular,
            CloningOptions options) {
        this.circular = circular;
        //Get the sequence wrappers from the tags
        setSequences(tags);
        // Must follow setSequences because it reads warnings from the freshly reset wrappers; with
        // a deleted document, nothing else is recomputed.
        if(getDeletedDocumentWarning() != null) return;
        if(sequenceWrappers.size() == 0) return;

        // Clears overhangs before options and reaction setup so subclasses always start from empty
        // resettable reactions.
        resetReactions();

        if(options != null) applyOptions(options);

        //If we have a new set of enzymes, update SequenceWrappers
        if(enzymes != null && !enzymes.equals(this.restrictionEnzymes)) {
            updateWrappers = true;
            // Stored only for a non-null list, so passing null keeps the previous list and does
            // not by itself trigger a refresh.
            this.restrictionEnzymes = enzymes;
        }

        //Update sequences
        if(updateWrappers) {
            // Each wrapper receives the enzymes and enzyme set given to this call, and refresh()
            // then recomputes from them.
            for(CloningSequenceWrapper wrapper : sequenceWrappers) {
                wrapper.setEnzymes(enzymes);
                wrapper.setEnzymeSet(enzymeSet);
                wrapper.refresh();
            }
        }

        //Set up the reactions
        if(resetReactions) {
            // When false, computeProducts works on reactions as resetReactions() left them plus
            // whatever earlier setup remains on non-resettable reactions.
            computeReactions();
        }

        //Create the products for each sequence
        computeProducts();

        //Calculate some things to help users
        computeSummary();

        //Update whether ends are compatible
        updateEndFlags();
    }

    /**
     * Called only with non-null options, after reactions are reset and before wrappers are
     * refreshed.
     */
    public abstract void applyOptions(CloningOptions options);

    /**
     * Marks which ends of each sequence are the outer ends of a linear product
     */
    protected void updateEndFlags() {
        // Passes firstEnd and the negations of firstEnd and lastEnd. Example: three linear
        // wrappers give index 0 (true, false, true), index 1 (false, true, true) and index 2
        // (false, true, false). A single linear wrapper gets (true, false, false), and a circular
        // list gives (false, true, true) everywhere.
        for(int i = 0; i < sequenceWrappers.size(); i++) {
            final CloningSequenceWrapper sequence = sequenceWrappers.get(i);
            final boolean firstEnd = !circular && i == 0;
            final boolean overlappingKnowledge = !firstEnd;
            final boolean lastEnd = !circular && i == sequenceWrappers.size() - 1;
            final boolean overlappingKnowledgeEnd = !lastEnd;
            sequence.setEndFlags(firstEnd, overlappingKnowledge, overlappingKnowledgeEnd);
        }
    }

    /**
     * Clears the overhang of each resettable reaction. Reactions at the outer ends of the list are marked as unused.
     */
    protected void resetReactions() {
        // Only resettable reactions are touched. The start reaction of index 0 and the end
        // reaction of the last index are marked unused with a true partner flag; every other
        // resettable reaction is marked used. With one wrapper, both of its reactions are outer
        // ends.
        for(int i = 0; i < sequenceWrappers.size(); i++) {
            CloningSequenceWrapper wrapper = sequenceWrappers.get(i);
            for(CloningReaction r : Arrays.asList(wrapper.getStartReaction(), wrapper.getEndReaction())) {
                if(r.isResettable()) {
                    r.setOverhang((CloningOverhang)null);
                    if((i == 0 && r == wrapper.getStartReaction()) || (i == sequenceWrappers.size() -1 && r == wrapper.getEndReaction())) {
                        r.setPartner(null, true);
                        r.setUsed(false);
                    }else {
                        r.setPartner(null, false);
                        r.setUsed(true);
                    }

                }
            }
        }
    }

    /**
     * Hook run only when recalculate is asked to reset reactions, before computeProducts.
     */
    protected abstract void computeReactions();

    protected abstract void computeProducts();
    /**
     * Returns descriptions of things that have gone wrong in all the reactions
     */
    public List<CloningWarning> getWarnings() {
        // Build order is wrapper warnings, then overhang warnings, then a circularity warning
        // inserted at the front. A deleted-document warning is inserted in front of that, so it
        // ends up first before deduplication reorders by selection.
        List<CloningWarning> warnings = new ArrayList<>();
        for(CloningSequenceWrapper wrapper : sequenceWrappers) {
            warnings.addAll(wrapper.getWarnings());
        }
        warnings.addAll(getSequenceWarnings());

        boolean isCircular = isCircular();
        // Example: the caller requests circular but the end overhangs do not match forward, so
        // isCircular() is false and the message reads "Product will not circularize".
        if(circular != isCircular) {
            warnings.add(0, new CloningWarning(
                    GroupLabels.CIRCULAR_PRODUCT,
                    "Product will " + (isCircular ? "" : "not ") + "circularize",
                    true
            ));
        }

        CloningWarning deletedDocumentWarning = getDeletedDocumentWarning();
        if(deletedDocumentWarning != null) {
            warnings.add(0, deletedDocumentWarning);
        }

        return deduplicateWarnings(warnings);
    }


    /**
     * Two passes keep list order within each group: warnings relating to the selection come first,
     * then the rest.
     */
    private List<CloningWarning> deduplicateWarnings(List<CloningWarning> warnings) {
        List<CloningWarning> dedupedWarnings = new ArrayList<CloningWarning>();
        // ensure warnings related to a selected sequence are displayed first
        addWarnings(dedupedWarnings, warnings.stream().filter(w -> w.relatesToSelection).collect(Collectors.toList()));
        addWarnings(dedupedWarnings, warnings.stream().filter(w -> !w.relatesToSelection).collect(Collectors.toList()));
        return dedupedWarnings;
    }

    private void addWarnings(List<CloningWarning> dedupedWarnings, List<CloningWarning> warnings) {
        for (CloningWarning warning : warnings) {
            // A warning already kept, or similar to any kept warning, is skipped. Otherwise
            // findSimilar over the current pass's list adds the whole group at once, so matches
            // from the other pass are not pulled in.
            if (!dedupedWarnings.contains(warning) && !warning.isSimilarToAny(dedupedWarnings)) {
                dedupedWarnings.addAll(warning.findSimilar(warnings));
            }
        }
    }

    /**
     * Whether the result will be circular
     */
    public boolean isCircular() {
        // A selected first wrapper forces true. An empty list is false. Otherwise the first
        // wrapper's start overhang must match the last wrapper's end overhang forward.
        CloningSequenceWrapper selectedSequence = getSelectedSequence();
        if(selectedSequence != null) return true;
        if(sequenceWrappers.size() == 0) return false;
        return isCircular(
                sequenceWrappers.get(0).getStartReaction().getOverhang(),
                sequenceWrappers.get(sequenceWrappers.size() - 1).getEndReaction().getOverhang()
        );
    }

    /**
     * Return warnings about repeated or similar overhangs
     *
     * @return an empty list if there are no warnings
     */
    public List<CloningWarning> getSequenceWarnings() {
        // Every overhang of every wrapper feeds the repeat check, but only end reactions feed the
        // similarity check. Repeated-overhang warnings are added before similarity warnings.
        List<CloningWarning> sequenceWarnings = new ArrayList<CloningWarning>();
        List<CloningOverhang> self = new ArrayList<CloningOverhang>();
        List<CloningReaction> overhangReactions = new ArrayList<CloningReaction>();

        for(CloningSequenceWrapper wrapper : getSequenceWrappers()) {
            self.addAll(wrapper.getOverhangs());
            overhangReactions.add(wrapper.getEndReaction());
        }

        addRepeatedOverhangWarnings(sequenceWarnings, self);
        addSimilarOverhangWarnings(sequenceWarnings, overhangReactions);

        return sequenceWarnings;
    }

    /**
     * Maps overhangs to a list of other overhangs that are very similar to the key
     * @param overhangs the list of overhangs to check
     * @return a map with keys the overhangs and values a list of other overhangs that overhang is similar to
     */
    private Map<CloningOverhang, List<CloningOverhang>> groupDuplicateOverhangs(List<CloningOverhang> overhangs) {
        // The first overhang in list order that finds a duplicate becomes the key and collects all
        // later duplicates. Both sides go into found, so each overhang lands in at most one group.
        // Example: A, B and C all duplicates gives A → [B, C], and B and C are skipped as keys.
        // Self-matches are excluded by identity, and so are an overhang and the complement held on
        // the same reaction. HashMap iteration order decides the order in which groups are later
        // visited.
        Map<CloningOverhang, List<CloningOverhang>> duplicates = new HashMap<CloningOverhang, List<CloningOverhang>>();
        Set<CloningOverhang> found = new HashSet<CloningOverhang>();
        for (CloningOverhang o1 : overhangs) {
            if(found.contains(o1)) continue;
            for (CloningOverhang o2 : overhangs) {
                if(found.contains(o2) || o1 == o2) continue;
                if(o1.isDuplicateOf(o2) && !isPairedOverhang(o1, o2)) {
                    if(duplicates.containsKey(o1)) {
                        duplicates.get(o1).add(o2);
                    } else {
                        duplicates.put(o1, new ArrayList<CloningOverhang>(Arrays.asList(o2)));
                    }
                    found.add(o1);
                    found.add(o2);
                }
            }
        }
        return duplicates;
    }

    private void addRepeatedOverhangWarnings(List<CloningWarning> sequenceWarnings, List<CloningOverhang> overhangs) {
        // Group size picks the wording: two or more duplicates besides the key mean "more than
        // twice", and exactly one means "twice".
        groupDuplicateOverhangs(overhangs).forEach((key, list) -> {
            CloningWarning warning = null;
            String keyOverhang = key.getBases();
            // The literal bases text "blunt" is shown as "Blunt end"; anything else is shown as
            // "Overhang " plus the bases.
            String overhang = keyOverhang.equals("blunt") ? "Blunt end" : "Overhang " + keyOverhang;
            if (list.size() > 1) {
                Set<CloningSequenceWrapper> allSequences = new HashSet<CloningSequenceWrapper>();
                allSequences.add(key.getSequenceWrapper());
                list.forEach(o -> allSequences.add(o.getSequenceWrapper()));
                // A set size of one means the key and all its duplicates belong to the same
                // wrapper.
                if (allSequences.size() == 1) {
                    warning = new CloningWarning(
                            GroupLabels.REPEATED_OVERHANG,
                            String.format("%s appears more than twice on sequence \"%s\"", overhang, key.getSequenceWrapper().getSequenceName()),
                            CloningWarning.Category.MULTIPRODUCT, false);
                } else {
                    warning = new CloningWarning(
                            GroupLabels.REPEATED_OVERHANG,
                            overhang +" appears more than twice over multiple sequences", CloningWarning.Category.MULTIPRODUCT, false);
                }
            } else {
                CloningOverhang v1 = key;
                CloningOverhang v2 = list.get(0);
                CloningSequenceWrapper s2 = v2.getSequenceWrapper();

                if (v1.getSequenceWrapper() == s2) {
                    // The only variant that passes wrappers and overhangs to the warning. It is
                    // dropped when findSimilar already finds a similar warning among those
                    // collected so far.
                    CloningWarning warn = new CloningWarning(
                            GroupLabels.REPEATED_OVERHANG,
                            String.format("%s appears twice on sequence \"%s\"", overhang, v1.getSequenceWrapper().getSequenceName()),
                            CloningWarning.Category.MULTIPRODUCT, false,
                            s2, s2, v1, v1);
                    // Don't add this warning if there are similar warnings already in the list
                    if (warn.findSimilar(sequenceWarnings).isEmpty()) {
                        warning = warn;
                    }
                } else {
                    warning = new CloningWarning(GroupLabels.REPEATED_OVERHANG,
                            String.format(overhang + " appears on sequences \"%s\" and \"%s\"", v1.getSequenceWrapper().getSequenceName(), s2.getSequenceName()),
                            CloningWarning.Category.MULTIPRODUCT, false);
                }
            }
            // Uses equals, so a warning equal to one already present is not added twice.
            if (warning != null && !sequenceWarnings.contains(warning)) {
                sequenceWarnings.add(warning);
            }
        });
    }

    private void addSimilarOverhangWarnings(List<CloningWarning> sequenceWarnings, List<CloningReaction> overhangReactions) {
        // Visits each unordered pair i < j once and skips reactions with no overhang. Example:
        // three reactions check (0,1), (0,2) and (1,2), giving up to three warnings.
        for (int i = 0; i < overhangReactions.size(); i++) {
            CloningOverhang o1 = overhangReactions.get(i).getOverhang();
            if (o1 == null) continue;
            for (int j = i + 1; j < overhangReactions.size(); j++) {
                CloningOverhang o2 = overhangReactions.get(j).getOverhang();
                if (o2 == null) continue;

                if (areSimilar(o1, o2)) {
                    sequenceWarnings.add(new CloningWarning(
                            GroupLabels.SIMILAR_OVERHANGS,
                            String.format("Overhang '%1$s' in %2$s is similar to overhang '%3$s' in %4$s, sequences might not ligate as expected.", o1.getBases(), o1.getSequenceWrapper().getSequenceName(), o2.getBases(), o2.getSequenceWrapper().getSequenceName()),
                            CloningWarning.Category.MULTIPRODUCT, false));
                }
            }
        }
    }

    private boolean areSimilar(CloningOverhang o1, CloningOverhang o2) {
        // Blunt ends and overhangs of different lengths are never compared. This also guarantees
        // that similarity() aligns two sequences of equal length.
        if (o1 == null || o2 == null || o1.isBlunt() || o2.isBlunt() || (o1.getLength() != o2.getLength())) {
            return false;
        }

        // The preference is read with 100 as the fallback. The similarity is scaled by 100 and
        // must be strictly greater than the setting. Example: similarity 0.75 gives 75, which
        // warns with a setting of 70 but not 75.
        int percentSimilarity = UserEditablePreferences.getIntSettingIfNotPresent("Cloning.acceptedCloningOverhangSimilarityPercentage", 100);
        return similarity(o1, o2) * 100 > percentSimilarity;
    }

    /**
     * Compares the bases of both overhangs as nucleotides over columns 0 to length-1 of the first
     * sequence. Equal lengths are ensured by areSimilar.
     */
    private double similarity(CloningOverhang o1, CloningOverhang o2) {

        SequenceCharSequence seq1 = SequenceCharSequence.valueOf(o1.getBases());
        SequenceCharSequence seq2 = SequenceCharSequence.valueOf(o2.getBases());


        // the alignment similarity
        return SequenceAlignmentStatistics.getSimilarity(new CharSequence[]{seq1, seq2}, SequenceType.NUCLEOTIDE, 0, seq1.length()-1, ProgressListener.EMPTY, false);
    }

    /**
     * Finds which reaction on o1's wrapper owns o1 by identity, and is true only if o2 is that
     * reaction's complementary overhang. An o1 on neither reaction gives false.
     */
    private boolean isPairedOverhang(CloningOverhang o1, CloningOverhang o2) {
        CloningReaction fReaction = o1.getSequenceWrapper().getStartReaction();
        CloningReaction tReaction = o1.getSequenceWrapper().getEndReaction();

        if (fReaction.getOverhang() == o1) {
            return fReaction.getComplementaryOverhang() == o2;
        } else if (tReaction.getOverhang() == o1) {
            return tReaction.getComplementaryOverhang() == o2;
        }

        return false;
    }

    /**
     * Gets the wrappers containing relevant information for making the cloning reaction
     *
     * @param tags Tags in the appropriate order
     */
    private void setSequences(List<CloningTag> tags) {
        sequenceWrappers.clear();
        for(CloningTag t : tags) {
            // Placeholders never become wrappers. Any other tag must be a CloningSequenceWrapper,
            // or the cast throws ClassCastException.
            if(t.isPlaceholder()) continue;
            CloningSequenceWrapper wrapper = (CloningSequenceWrapper)t;
            // Each wrapper is reset as it is added, so state from the previous recalculate does
            // not carry over.
            wrapper.reset();
            sequenceWrappers.add((CSW) wrapper);
        }
    }

    /**
     * Returns the first DELETED_DOCUMENT warning in wrapper order, or null.
     */
    private CloningWarning getDeletedDocumentWarning() {
        for(CloningSequenceWrapper wrapper : sequenceWrappers) {
            for(CloningWarning warning : wrapper.getWarnings()) {
                if(warning.label.equals(GroupLabels.DELETED_DOCUMENT)) return warning;
            }
        }
        return null;
    }

    protected abstract void computeSummary();

    private boolean isCircular(CloningOverhang firstOverhang, CloningOverhang lastOverhang) {
        // Both end overhangs must exist before matchedness is checked.
        boolean result = firstOverhang != null && lastOverhang != null;
        return result && firstOverhang.getMatchedness(lastOverhang) == CloningOverhang.Matchedness.MATCHES_FORWARD;
    }

    /**
     * Returns the live list, so callers' changes affect the assembler.
     */
    public List<CSW> getSequenceWrappers() {
        return sequenceWrappers;
    }

    /**
     * Selection is checked only at index 0; a selected wrapper at any other index gives null.
     */
    public CSW getSelectedSequence() {
        if(sequenceWrappers.size() > 0) {
            CloningSequenceWrapper first = sequenceWrappers.get(0);
            if(first.isSelected()) return (CSW) first;
        }
        return null;
    }

    /**
     * Returns all tags besides the one that is selected
     * @return A list of tags that are not selected
     */
    public List<CloningTag> getOtherTags() {
        // Works on a copy. With nothing selected, remove(null) finds no null element and leaves
        // the copy unchanged.
        List<CloningTag> result = new ArrayList<CloningTag>(sequenceWrappers);
        result.remove(getSelectedSequence());
        return result;
    }


    /**
     * True the first time a segment's text is seen, false for repeats.
     */
    public boolean addSeenSequence(CloningSequenceWrapper.PrimerSegment newSegment) {
        return seenSequences.add(String.valueOf(newSegment.sequence.getCharSequence()));
    }

    public boolean addSeenOverhang(CloningSequenceWrapper.PrimerSegment newOverhang) {
        return seenOverhangs.add(String.valueOf(newOverhang.sequence.getCharSequence()));
    }
}

/*
 * Runs a cloning assembly over a set of sequence wrappers. process rebuilds the shared wrappers
 * list and primaryWrapper from its arguments, then stops if any wrapper carries a "Deleted"
 * warning or none remain. Otherwise it resets end reactions, optionally applies options and
 * recomputes overhangs, runs the subclass hooks adjustEnds, buildProduct and finishOperation in
 * that order, and sets end flags. getWarnings later reads the same state: it merges per-wrapper
 * warnings with product checks for repeated and similar overhangs, adds circularity and deletion
 * notices, and orders failures first with duplicates dropped.
 */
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
import com.nordedex.options.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Subclasses supply the option, end-adjustment, product and finishing steps; each tag passed to
 * process is cast to CSW.
 */
public abstract class CloningOperation2<CSW extends CloningSequenceWrapper> {

    /**
     * Order matters: the primary wrapper, when given, sits at index 0, and the first and last
     * entries are the outer ends for resetReactions, updateSequenceFlags and isCircular.
     */
    protected final ArrayList<CSW> wrappers = new ArrayList<>();
    protected CSW primaryWrapper;
    /**
     * Holds the requested topology from the order argument; getWarnings compares it with what the
     * overhangs actually produce.
     */
    protected boolean circular;

    public void process(
            @Nullable CloningSequenceWrapper primary,
            List<Tag> others,
            List<RestrictionEnzyme> enzymes,
            EnzymeSet enzymeSet,
            boolean updateOverhangs,
            boolean updateDependencies,
            boolean order,
            CloningOptions options) {

        this.circular = order;

        setSequences(primary, others);
        // Returning here skips resetReactions, so a wrapper list containing a deleted sequence
        // keeps its old reactions, and getWarnings reports the deletion first.
        if(findDeletedWarning() != null) return;
        if(wrappers.size() == 0) return;

        // Must run before overhangs are recomputed and ends adjusted, so partners and overhangs
        // from an earlier process call do not leak into this one.
        resetReactions();

        if(options.shouldApplyOptions()) {
            applyOptions(options);
        }
        if(updateOverhangs) {
            //noinspection WhileLoopReplaceableByForEach
            for (Iterator<CSW> iterator = wrappers.iterator(); iterator.hasNext(); ) {
                CSW wrapper = iterator.next();
                // Enzymes and the enzyme set are assigned to each wrapper immediately before its
                // updateOverhangs call.
                wrapper.setEnzymes(enzymes);
                wrapper.setEnzymeSet(enzymeSet);
                wrapper.updateOverhangs();
            }
        }
        if (updateDependencies) {
            adjustEnds();
        }

        buildProduct();
        finishOperation();

        // Runs last, after the product is built, so flags reflect the final wrapper order.
        updateSequenceFlags();
    }

    protected abstract void applyOptions(CloningOptions options);

    /**
     * With three wrappers in a linear run, setEndFlags gets (true,false,true), (false,true,true)
     * and (false,true,false); in a circular run every wrapper gets (false,true,true).
     */
    private void updateSequenceFlags() {
        for (int i = 0; i < wrappers.size(); i++) {
            CSW wrapper = wrappers.get(i);
            boolean left = !circular && i == 0;
            boolean right = !circular && i == wrappers.size() - 1;

            wrapper.setEndFlags(left, !left, !right);
        }
    }

    /**
     * Only resettable reactions are touched. The left end of the first wrapper and the right end
     * of the last are marked as unjoined, non-ligatable ends, whatever the circular setting; with
     * a single wrapper both of its ends count as outer.
     */
    protected void resetReactions() {
        for (int i = 0; i < wrappers.size(); i++) {
            CSW wrapper = wrappers.get(i);
            
            for(CloningReaction reaction : Arrays.asList(wrapper.getLeftReaction(), wrapper.getRightReaction())) {
                if(reaction.isResettable()) {
                    reaction.setOverhang((CloningOverhang) null);
                    // The outer ends of the first and last sequence are treated as ends, the rest are joined
                    if( (i == 0 && reaction == wrapper.getLeftReaction() || (i == wrappers.size() - 1 && reaction == wrapper.getRightReaction()) ) ) {
                        reaction.setPartner(null, true);
                        reaction.setLigatable(false);
                    } else {
                        reaction.setPartner(null, false);
                        reaction.setLigatable(true);
                    }

                }
            }

        }
    }
        
    protected abstract void adjustEnds();
    
    protected abstract void buildProduct();

    /**
     * Builds the list in arrival order, then filterWarnings regroups it.
     */
    public List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = new ArrayList<>();

        for (CloningSequenceWrapper wrapper : wrappers) {
            warnings.addAll(wrapper.getWarnings());
        }
        warnings.addAll(getProductWarnings());

        boolean productCircular = isCircular();

        // For example, a circular run whose outer overhangs do not match forward gets "Product
        // will not circularize" at the front.
        if(circular != productCircular) {
            warnings.add(0, new CloningWarning(
                    "Circular product",
                    "Product will " + (productCircular ? "" : "not ") + "circularize",
                    true
            ));
        }

        CloningWarning deletedWarning = findDeletedWarning();
        // Inserted at index 0 after the circularity warning, so it ends up ahead of it.
        if(deletedWarning != null) warnings.add(0, deletedWarning);

        return filterWarnings(warnings);
    }

    /**
     * Two passes keep failures ahead of non-failures while preserving the relative order within
     * each group.
     */
    private List<CloningWarning> filterWarnings(List<CloningWarning> warnings) {
        ArrayList<CloningWarning> filteredWarnings = new ArrayList<>();


        addWarnings(filteredWarnings, warnings.stream().filter((w) -> w.failure).collect(Collectors.toList()));

        addWarnings(filteredWarnings, warnings.stream().filter((w) -> !w.failure).collect(Collectors.toList()));

        return filteredWarnings;
    }

    private void addWarnings(List<CloningWarning> filteredWarnings, List<CloningWarning> warnings) {
        for (CloningWarning warning : warnings) {
            // A warning is kept only if it is neither equal to nor a duplicate of one already
            // kept; what is added is whatever distinctWarnings returns for it against its own
            // failure or non-failure batch.
            if(!filteredWarnings.contains(warning) && !warning.isDuplicateIn(filteredWarnings)) {
                filteredWarnings.addAll(warning.distinctWarnings(warnings));
            }
        }
    }

    /**
     * Any primary wrapper makes this true regardless of overhangs. Otherwise an empty list is
     * linear, and a non-empty one is circular only when both outer overhangs exist and the first
     * matches the last forward.
     */
    public boolean isCircular() {
        if(primaryWrapper != null) return true;
        if(wrappers.size() == 0) return false;

        CloningOverhang first = wrappers.get(0).getLeftReaction().getOverhang();
        CloningOverhang last = wrappers.get(wrappers.size() - 1).getRightReaction().getOverhang();
        boolean canLigate = first != null && last != null;

        //noinspection SimplifiableIfStatement
        if(!canLigate) return false;

        return first.getMatchedness(last) == CloningOverhang.Matchedness.MATCHES_FORWARD;
    }

    /**
     * Every overhang of every wrapper feeds the repeated-overhang check, but only right reactions
     * feed the similarity check, so each wrapper contributes one junction to it.
     */
    public List<CloningWarning> getProductWarnings() {
        List<CloningWarning> warnings = new ArrayList<>();

        List<CloningOverhang> overhangs = new ArrayList<>();
        List<CloningReaction> reactions = new ArrayList<>();

        for (CloningSequenceWrapper wrapper : getWrappers()) {
            overhangs.addAll(wrapper.getOverhangs());
            reactions.add(wrapper.getRightReaction());
        }

        addRepeatedOverhangWarnings(warnings, overhangs);
        addSimilarOverhangWarnings(warnings, reactions);


        return warnings;
    }

    /**
     * Greedy grouping in list order: the first overhang that matches another becomes the key, and
     * every later matching overhang not yet grouped joins its list. Each overhang lands in at most
     * one group. For example, with A, B and C all matching and none linked, the result is A mapped
     * to [B, C]. Pairs already joined as reaction partners are excluded, and comparison is by
     * identity.
     */
    private Map<CloningOverhang, List<CloningOverhang>> findOverhangGroups(List<CloningOverhang> overhangs) {
        Map<CloningOverhang, List<CloningOverhang>> groups = new HashMap<>();

        Set<CloningOverhang> grouped = new HashSet<CloningOverhang>();

        for (CloningOverhang overhang : overhangs) {
            if(grouped.contains(overhang)) continue;

            for (CloningOverhang other : overhangs) {
                if(grouped.contains(other)) continue;

                if(overhang != other && overhang.matches(other) && !isLinkedTo(overhang, other)) {
                    if(groups.containsKey(overhang)) {
                        groups.get(overhang).add(other);
                    }
                    else {
                        groups.put(overhang, new ArrayList<>(Arrays.asList(other)));
                    }
                    grouped.add(overhang);
                    grouped.add(other);
                }
            }
        }

        return  groups;
    }

    private void addRepeatedOverhangWarnings(List<CloningWarning> warnings, List<CloningOverhang> overhangs) {
        findOverhangGroups(overhangs).forEach((overhang, duplicates) -> {

            CloningWarning repeatedOverhang = null;

            String overhangString = overhang.getOverhangString();
            String desc;
            // The overhang string "blunt" is reported as a blunt end rather than as an overhang
            // sequence.
            if (overhangString.equals("blunt")) {
                desc = "Blunt end";
            } else {
                desc = "Overhang " + overhangString;
            }

            // Two or more duplicates mean at least three occurrences, worded by whether they all
            // sit on one wrapper.
            if(duplicates.size() > 1 ) {
                Set<CloningSequenceWrapper> wrappersSet = new HashSet<>();
                wrappersSet.add(overhang.getWrapper());
                duplicates.forEach((o) -> wrappersSet.add(o.getWrapper()));

                if(wrappersSet.size() == 1) { // The overhang appears more than twice on a single sequence
                    repeatedOverhang = new CloningWarning(
                            "Repeated overhang",
                            String.format("%s appears more than twice on sequence \"%s\"", desc, overhang.getWrapper().getName()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false
                    );
                }
                else {// The overhang appears more than twice over several sequences
                    repeatedOverhang = new CloningWarning(
                            "Repeated overhang",
                            desc + " appears more than twice over multiple sequences",
                            CloningWarning.Category.MULTIPRODUCT,
                            false
                    );
                }
            }
            else {
                CloningSequenceWrapper otherWrapper = duplicates.get(0).getWrapper();

                if(overhang.getWrapper() == otherWrapper) { // The overhang appears twice on a single sequence
                    repeatedOverhang = new CloningWarning(
                            "Repeated overhang",
                            String.format("%s appears twice on sequence \"%s\"", desc, overhang.getWrapper().getName()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false,
                            otherWrapper,
                            otherWrapper,
                            overhang,
                            overhang
                    );

                    // The same-sequence pair warning is dropped when distinctWarnings finds
                    // anything for it among the warnings gathered so far.
                    if(!repeatedOverhang.distinctWarnings(warnings).isEmpty()) {
                        repeatedOverhang = null;
                    }
                }
                else { // The overhang appears once on each of two different sequences
                    repeatedOverhang = new CloningWarning(
                            "Repeated overhang",
                            String.format(desc + " appears on sequences \"%s\" and \"%s\"", overhang.getWrapper().getName(), otherWrapper.getName()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false
                    );
                }
            }

            // contains relies on CloningWarning equality, so an equal warning from another group
            // is not added twice.
            if(repeatedOverhang != null && !warnings.contains(repeatedOverhang)) {
                warnings.add(repeatedOverhang);
            }
        });
    }
    
    /**
     * Compares each pair i<j once, so n non-null overhangs can yield up to n(n-1)/2 warnings.
     * Duplicates are left for filterWarnings to remove.
     */
    private void addSimilarOverhangWarnings(List<CloningWarning> warnings, List<CloningReaction> reactions) {
        // Add warnings for any similar overhangs
        for (int i = 0; i < reactions.size(); i++) {
            CloningOverhang o1 = reactions.get(i).getOverhang();
            if(o1 == null) continue;

            for (int j = i + 1; j < reactions.size(); j++) {
                CloningOverhang o2 = reactions.get(j).getOverhang();
                if(o2 == null) continue;

                if(areSimilar(o1, o2)) {
                    warnings.add(new CloningWarning(
                            "Similar Overhangs",
                            String.format(
                                    "Overhang %s on sequence \"%s\" is similar to overhang %s on sequence \"%s\", sequences might not ligate as expected.", 
                                    o1.getOverhangString(), o1.getWrapper().getName(), o2.getOverhangString(), o2.getWrapper().getName()),
                            CloningWarning.Category.MULTIPRODUCT,
                            false
                    ));
                }
            }
        }
    }
    
    /**
     * Blunt ends, or overhangs of different type, are never similar. Similarity covers positions 0
     * to the length of o1 minus one and must strictly exceed the preference percentage. For
     * example, a threshold of 75 and a similarity of 0.8 give 80 > 75, so the pair is flagged.
     * With the default of 100, a pair is flagged only if similarity times 100 exceeds 100.
     */
    private boolean areSimilar(CloningOverhang o1, CloningOverhang o2) {
        if(o1 == null || o2 == null || o1.isBlunt() || o2.isBlunt()) return false;
        if(o1.getType() != o2.getType()) return false;
        int percentageOverhangSimilarity = UserEditablePreferences.getIntSettingIfNotPresent("Cloning.acceptedCloningOverhangSimilarityPercentage", 100);

        SequenceCharSequence o1Seq = SequenceCharSequence.valueOf(o1.getOverhangString());
        SequenceCharSequence o2Seq = SequenceCharSequence.valueOf(o2.getOverhangString());

        double similarity = SequenceAlignmentStatistics.getSimilarity(new CharSequence[]{o1Seq, o2Seq}, SequenceType.NUCLEOTIDE, 0, o1Seq.length() -1, ProgressListener.EMPTY, false);

        return similarity * 100 > percentageOverhangSimilarity;
    }

    /**
     * One-directional check: finds which reaction of the owning wrapper holds overhang and asks
     * whether other is that reaction's partner. If neither reaction holds it, the two are treated
     * as unlinked.
     */
    private boolean isLinkedTo(CloningOverhang overhang, CloningOverhang other) {
        CloningReaction r1 = overhang.getWrapper().getLeftReaction();
        CloningReaction r2 = overhang.getWrapper().getRightReaction();
    
        if(r1.getOverhang() == overhang) return r1.getPartnerOverhang() == other;
        if(r2.getOverhang() == overhang) return r2.getPartnerOverhang() == other;
        
        return false;
    }
    
    /**
     * update runs on every tag before its ignored state is read, so ignored tags are refreshed but
     * left out. The list is cleared first, so repeated calls never accumulate wrappers.
     */
    private void setSequences(@Nullable CloningSequenceWrapper primary, List<Tag> products) {
        wrappers.clear();

        if(primary != null) {
            wrappers.add((CSW) primary);
            primaryWrapper = (CSW) primary;
        }
        else {
            primaryWrapper = null;
        }

        for (Tag product : products) {
            CSW wrapper = (CSW) product;
            wrapper.update();
            if(!wrapper.isIgnored()) {
                wrappers.add((CSW) wrapper);
            }
        }
    }

    /**
     * Returns the first "Deleted" warning in wrapper order, or null if there is none.
     */
    private CloningWarning findDeletedWarning() {
        for (CloningSequenceWrapper wrapper : wrappers) {
            for (CloningWarning warning : wrapper.getWarnings()) {
                if(warning.label.equals("Deleted")) {
                    return warning;
                }
            }
        }
        return null;
    }


    /**
     * Default no-op; subclasses may override.
     */
    protected void processDocument(
            SequenceDocument doc, AnnotatedPluginDocument dw, List<CloningSequenceWrapper> wrappers) throws DocumentOperationException { }
    
    protected void runOperation(DocumentOperation.OperationCallback callback, ProgressListener progress) throws DocumentOperationException { }

    protected abstract void finishOperation();

    /**
     * Returns the live list, so callers that modify it change this operation's state.
     */
    public List<CSW> getWrappers() {
        return wrappers;
    }

    public CloningSequenceWrapper getPrimaryWrapper() {
        return primaryWrapper;
    }

    /**
     * Works on a copy, so removing the primary does not alter wrappers.
     */
    public List<Tag> getOtherTags() {
        //noinspection unchecked
        List<Tag> tags = new ArrayList<>(wrappers);
        tags.remove(primaryWrapper);
        return tags;
    }


}

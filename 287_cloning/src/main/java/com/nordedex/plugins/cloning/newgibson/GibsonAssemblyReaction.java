package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.plugins.cloning.sharedCloning.AbstractCloningAssembler;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;

import java.util.List;

/**
 * Assembles Gibson fragments in list order. When the assembly is circular, the last fragment joins
 * the first.
 */
public class GibsonAssemblyReaction extends AbstractCloningAssembler<GibsonSequenceListWrapper> {

    @Override
    public void applyOptions(CloningOptions cloningOptions) {
        GibsonOptions options = (GibsonOptions) cloningOptions;
        // Every wrapper is reset before the new options are applied, and overhangs are resolved
        // only after all wrappers are updated.
        for(CloningSequenceWrapper wrapper : sequenceWrappers) {
            wrapper.reset();
            GibsonSequenceListWrapper gibsonSeqWrapper = (GibsonSequenceListWrapper)wrapper;
            gibsonSeqWrapper.setOverlapLength(options.getOverlapLength());
            gibsonSeqWrapper.setAnnealingTemperature(options.getAnnealingTemperature());
            gibsonSeqWrapper.setExonuclease(options.getExonuclease());
            gibsonSeqWrapper.setSynthesizeSequences(options.getSynthesizeSequences());
            wrapper.setTmOptions(cloningOptions.getTmOptions());
        }
        resolveOverhangs();
    }

    @Override
    protected void computeReactions() {
    }

    @Override
    protected void computeProducts() {
    }

    @Override
    protected void resetReactions() {
    }

    @Override
    protected void computeSummary() {
        for(int wIndex = 0; wIndex < sequenceWrappers.size(); wIndex++) {
            CloningSequenceWrapper leftWrapper = sequenceWrappers.get(wIndex);
            CloningSequenceWrapper rightWrapper = sequenceWrappers.get((wIndex + 1) % sequenceWrappers.size());
            // In an open assembly, the wrap-around pair from last to first is not a junction. Its
            // partner overhangs are cleared instead of linked.
            boolean lastInOpenCircularAssembly = !circular && wIndex == sequenceWrappers.size() - 1;
            CloningReaction leftRightReaction = leftWrapper.getEndReaction();
            CloningReaction rightLeftReaction = rightWrapper.getStartReaction();

            if(!lastInOpenCircularAssembly) {
                leftRightReaction.setPartnerOverhang(rightLeftReaction.getOverhang(), false);
                rightLeftReaction.setPartnerOverhang(leftRightReaction.getOverhang(), false);
            } else {
                resetOverhangs(rightWrapper, leftWrapper);
            }
        }
    }

    private void resetOverhangs(CloningSequenceWrapper backboneWrapper, CloningSequenceWrapper inserWrapper) {
        backboneWrapper.getStartReaction().setPartnerOverhang(null, true);
        backboneWrapper.getStartReaction().setCompatible(false);
        inserWrapper.getEndReaction().setPartnerOverhang(null, true);
        inserWrapper.getEndReaction().setCompatible(false);
    }

    @Override
    public List<CloningWarning> getWarnings() {
        List<CloningWarning> warnings = super.getWarnings();

        //identical sequences warnings
        for(int i = 0; i < sequenceWrappers.size(); i++) {
            // With exactly two sequences, the pair at i = 1 has no partner left, because j starts
            // at 2.
            boolean isTwoSequenceAssembly =  i == 1 && sequenceWrappers.size() == 2;
            GibsonSequenceListWrapper currentWrapper = ((GibsonSequenceListWrapper) sequenceWrappers.get(i));
            for(int j = i+1; j < sequenceWrappers.size(); j++) {
                GibsonSequenceListWrapper comparisonWrapper = (GibsonSequenceListWrapper) sequenceWrappers.get(j % sequenceWrappers.size());
                boolean isOpenAssembly = !circular && i == sequenceWrappers.size() - 1;
                if(!isTwoSequenceAssembly && !isOpenAssembly && haveIdenticalSequences(currentWrapper, comparisonWrapper)) {
                    warnings.add(new CloningWarning(
                            GroupLabels.IDENTICAL_SEQUENCES,
                            "Trying to assemble 2 identical sequences (\"" + currentWrapper.getName() + "\" and \"" + comparisonWrapper.getName() + "\")",
                            true
                    ));
                }
            }
        }

        // Backbone-adjacency checks need at least two fragments. The closing last-to-first pair is
        // checked only when the assembly is circular.
        if(sequenceWrappers.size() < 2) return warnings;
        if(circular) {  //if circular, check cyclical connection between last and first seq, otherwise not
            checkBackbones(sequenceWrappers.get(sequenceWrappers.size() - 1), sequenceWrappers.get(0), warnings);
        }
        for(int i=1; i < sequenceWrappers.size(); i++) {
            checkBackbones(sequenceWrappers.get(i-1), sequenceWrappers.get(i), warnings);
        }

        return warnings;
    }

    private void checkBackbones(GibsonSequenceListWrapper leftSeq, GibsonSequenceListWrapper rightSeq, List<CloningWarning> warnings) {
        if(leftSeq.isBackbone() && rightSeq.isBackbone()) {
            warnings.add(new CloningWarning(
                    GroupLabels.BACKBONE_LIGATION_WITHOUT_INSERT,
                    "Both " + leftSeq.getName() + " and " + rightSeq.getName() + " are backbones but have no insert between them.",
                    true
            ));
        }
    }

    @Override
    public boolean isCircular() {
        // Any selected sequence forces the assembly to count as circular.
        if(getSelectedSequence() != null) return true;
        if(sequenceWrappers.size() == 0) return false;

        CloningReaction first = sequenceWrappers.get(0).getStartReaction();
        CloningReaction last = sequenceWrappers.get(sequenceWrappers.size()-1).getEndReaction();

        if(!first.isEnabled() || !last.isEnabled()) return false;

        CloningOverhang firstsOverhang = first.getOverhang();
        CloningOverhang lastsOverhang = last.getOverhang();
        // The assembly is circular only if both terminal reactions are enabled and the first
        // overhang matches the last one in the forward direction.
        return firstsOverhang != null && lastsOverhang != null && firstsOverhang.getMatchedness(lastsOverhang) == CloningOverhang.Matchedness.MATCHES_FORWARD;
    }


    private static boolean haveIdenticalSequences(GibsonSequenceListWrapper wrapper1, GibsonSequenceListWrapper wrapper2) {
        // Wrappers count as identical if any one of their sequences matches any one of the
        // other's, ignoring case.
        for(int i = 0; i < wrapper1.getSequenceCount(); i++) {
            for(int j = 0; j < wrapper2.getSequenceCount(); j++) {
                if(wrapper1.getSequence(i).getSequenceString().equalsIgnoreCase(wrapper2.getSequence(j).getSequenceString())) return true;
            }
        }
        return false;
    }

}

package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.InsertDigester;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions.VectorCutSiteOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Vector options: polylinker region, enzyme choice and the resulting cut sites, which are
 * recomputed whenever an input changes.
 */
public class VectorFragmentOptions extends Options {

    private final VectorCutSiteOptions vectorCutSiteOptions;
    private final SimpleListener changeListener;
    private NucleotideSequenceDocument insertFragment;
    private final EnzymesToUseOptions enzymesToUseOptions;
    /**
     * Shared with the cut-site options so that recomputation can see whether the panel is showing.
     */
    private AtomicBoolean isShowing = new AtomicBoolean(true);

    @SuppressWarnings({"AnonymousInnerClassMayBeStatic"})
    VectorFragmentOptions(final SequenceSelection selection, NucleotideSequenceDocument insertFragment, final NucleotideSequenceDocument vector, Set<RestrictionEnzyme> enzymesFromInsert) throws DocumentOperationException {
        this.insertFragment = insertFragment;

        final PolylinkerRegionOptions polylinkerOptions = new PolylinkerRegionOptions(selection, vector);
        addChildOptions("polylinkerRegion", "", "", polylinkerOptions);
        enzymesToUseOptions = new EnzymesToUseOptions(enzymesFromInsert, null, null);

        addChildOptions("enzymesToUse", "", "", enzymesToUseOptions);

        vectorCutSiteOptions = new VectorCutSiteOptions();
        addChildOptions("vectorCutSites", "", "", vectorCutSiteOptions);

        this.changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Reads this.insertFragment at call time, so setInsertFragment changes take effect
                // on the next recompute.
                vectorCutSiteOptions.setCutSites(vector, VectorFragmentOptions.this.insertFragment, polylinkerOptions.getRegions(), enzymesToUseOptions.getEnzymeSet(), enzymesToUseOptions.fromInsert(), isShowing);
            }
        };
        // Computed once up front so that cut sites exist before any listener fires.
        changeListener.objectChanged();
        enzymesToUseOptions.addChangeListener(changeListener);
        polylinkerOptions.addChangeListener(changeListener);

    }

    @Override
    public void setVisible(boolean isShowing) {
        super.setVisible(isShowing);
        this.isShowing.set(isShowing);
    }

    public void setInsertFragment(NucleotideSequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        changeListener.objectChanged();
    }

    public String getLabel() {
        return "Vector";
    }

    public InsertDigester.DigestResult getVectorFragments(NucleotideSequenceDocument vector) throws DocumentOperationException {
        List<SequenceAnnotation> cutSites = vectorCutSiteOptions.getCutSiteAnnotations();
        // No selected cut site means no digest; null is returned rather than the uncut vector.
        if(cutSites.isEmpty()) {
            return null;
        }
        List<RestrictionSite> informationsToCutWith = getInformationsToCutWith(cutSites);
        InsertDigester.DigestResult result = InsertDigester.splitAlongFragments(vector, informationsToCutWith);
        return result;
    }

    private List<RestrictionSite> getInformationsToCutWith(List<SequenceAnnotation> cutSites) throws DocumentOperationException {
        List<RestrictionSite> result = new ArrayList<RestrictionSite>();
        for (SequenceAnnotation cutSite : cutSites) {
            // An annotation with several intervals yields one restriction site per interval.
            for (int i = 0; i < cutSite.getIntervals().size(); ++i) {
                result.add(new RestrictionSite(cutSite, i));
            }
        }
        return result;
    }

    void enableAnnosOption(boolean isEnabled) {
        enzymesToUseOptions.enableAnnosOption(isEnabled);
    }
}

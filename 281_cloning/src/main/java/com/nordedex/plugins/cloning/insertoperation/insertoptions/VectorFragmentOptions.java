/*
 * Options for choosing where the vector is cut: a polylinker region, the enzymes to use, and the
 * cut sites that result. One listener recomputes the cut sites from the vector, the current insert
 * fragment, the selected region and the enzyme settings. It runs once during construction and
 * again on region, enzyme or insert changes. buildProduct turns the selected cut sites into a
 * vector ligation product, or rethrows the last recomputation error.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.A;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.LigationFactory;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions.VectorCutSiteOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

public class VectorFragmentOptions extends Options {

    private final VectorCutSiteOptions cutSiteOptions;
    private final SimpleListener changeListener;
    private SequenceDocument insertFragment;
    private final EnzymesToUseOptions enzymesOptions;
    /**
     * The same object is handed to the cut site options on each update, so later setVisible calls
     * change the value they hold.
     */
    private AtomicBoolean visibleFlag = new AtomicBoolean(true);
    /**
     * Holds the failure from the latest recomputation, or null after a successful one.
     */
    private DocumentOperationException error;

    VectorFragmentOptions(
            SequenceSelection sequenceSelection,
            SequenceDocument insertFragment, final A<SequenceDocument> vector,
            Set<RestrictionEnzyme> enzymesCuttingInsert
    ) throws DocumentOperationException {
        this.insertFragment = insertFragment;
        final PolylinkerRegionOptions polylinkerRegion = new PolylinkerRegionOptions(sequenceSelection, vector.a);
        addChildOptions("polylinkerRegion", "", "", polylinkerRegion);
        this.enzymesOptions = new EnzymesToUseOptions(enzymesCuttingInsert);
        addChildOptions("enzymesToUse", "", "", enzymesOptions);
        this.cutSiteOptions = new VectorCutSiteOptions();
        addChildOptions("vectorCutSites", "", "", cutSiteOptions);
        changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DocumentOperationException exception = null;
                try {
                    // The field is read through VectorFragmentOptions.this, so a fragment given
                    // later through setInsertFragment is used instead of the constructor argument.
                    cutSiteOptions.updateCutSites(vector, VectorFragmentOptions.this.insertFragment,
                            polylinkerRegion.getSelectedRegion(),
                            enzymesOptions.getEnzymeSet(), enzymesOptions.getEnzymeFilter(), visibleFlag
                    );
                } catch (DocumentOperationException e) {
                    exception = e;
                }
                // Assigned on every run, so a successful run clears an earlier error.
                VectorFragmentOptions.this.error = exception;
            }
        };
        // Run now so cut sites exist before any child option fires a change.
        changeListener.objectChanged();
        enzymesOptions.addChangeListener(changeListener);
        polylinkerRegion.addChangeListener(changeListener);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The flag is updated after the parent's own visibility change.
        visibleFlag.set(visible);
    }

    public void setInsertFragment(SequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        changeListener.objectChanged();
    }

    public String getLabel() {
        return "Vector";
    }
    /**
     * A stored error is thrown before the selection is read. An empty selection returns null,
     * which the insert options report as no compatible cut sites.
     */
    public LigationFactory.LigationProduct buildProduct(A<SequenceDocument> vector) throws DocumentOperationException {
        if(error != null) {
            throw error;
        }
        List<SequenceAnnotation> cutSites = cutSiteOptions.getSelectedCutSites();
        if(cutSites.isEmpty()) {
            return null;
        }
        return LigationFactory.createVectorProduct(vector, toRestrictionInfo(cutSites));
    }

    private List<RestrictionInformation> toRestrictionInfo(List<SequenceAnnotation> restrictions) throws DocumentOperationException {
        List<RestrictionInformation> infos = new ArrayList<RestrictionInformation>();
        for (SequenceAnnotation restriction : restrictions) {
            // One entry per interval. Example: annotations with one and two intervals give three
            // entries, in annotation order and then interval order.
            for(int i = 0; i < restriction.getIntervals().size(); i++) {
                infos.add(new RestrictionInformation(restriction, i));
            }
        }
        return infos;
    }

    void setEnzymesEnabled(boolean enabled) {
        enzymesOptions.setEnzymesEnabled(enabled);
    }

    public List<SequenceAnnotation> getCutSites() throws DocumentOperationException {
        return cutSiteOptions.getSelectedCutSites();
    }

    public boolean isCutSitesValid() {
        return cutSiteOptions.hasValidCutSites();
    }

    public void refreshCutSites() {
        cutSiteOptions.refreshCutSites();
    }

    public EnzymeSet getEnzymes() {
        return enzymesOptions.getEnzymeSet();
    }

    public String getEnzymeSummary() {
        return enzymesOptions.getEnzymeSummary();
    }
}

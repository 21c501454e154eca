/*
 * Groups three child options (polylinker region, enzymes to use and vector cut sites) and keeps a
 * cut-site search in step with them. A single listener restarts the search whenever the region,
 * the enzyme choice or the insert fragment changes, and records any failure. getCutProduct
 * rethrows that failure first, then turns the cut sites selected in the search into vector
 * fragments. An AtomicBoolean shared with every search carries the panel's visibility.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.x;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions.VectorCutSiteOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

/**
* UI for choosing which cut sites to keep on the vector fragment.
*/
public class VectorFragmentOptions extends Options {
    private final VectorCutSiteOptions cutSiteOptions;
    private final SimpleListener changeListener;
    private NucleotideSequenceDocument insertFragment;
    private final EnzymesToUseOptions enzymesToUse;
    /**
     * The same instance is passed to every startSearch call and updated by setVisible, so a search
     * that holds it can read the current visibility.
     */
    private AtomicBoolean visibleFlag = new AtomicBoolean(true);
    /**
     * Set on each listener run: null after a successful start, otherwise the exception.
     * getCutProduct throws it.
     */
    private DocumentOperationException lastError;

    VectorFragmentOptions(SequenceSelection sequenceSelection,
                          NucleotideSequenceDocument insertFragment,
                          final x<NucleotideSequenceDocument> vector,
                          Set<RestrictionEnzyme> enzymesCuttingInsert) throws DocumentOperationException {
        this.insertFragment = insertFragment;
        final PolylinkerRegionOptions polylinkerOptions = new PolylinkerRegionOptions(sequenceSelection, vector.a);
        addChildOptions("polylinkerRegion", "", "", polylinkerOptions);

        enzymesToUse = new EnzymesToUseOptions(enzymesCuttingInsert);
        addChildOptions("enzymesToUse", "", "", enzymesToUse);

        cutSiteOptions = new VectorCutSiteOptions();
        addChildOptions("vectorCutSites", "", "", cutSiteOptions);

        changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // This local shadows the field. The field is assigned only after the try, so a
                // successful restart clears an earlier error.
                DocumentOperationException lastError = null;
                try {
                    // The insert is read through the outer instance rather than the constructor
                    // parameter, so the value set by setInsertFragment is used.
                    cutSiteOptions.startSearch(vector, VectorFragmentOptions.this.insertFragment,
                            polylinkerOptions.getSelectedRange(),
                            enzymesToUse.getEnzymeSet(),
                            enzymesToUse.isEnzymeSetDisabled(),
                            visibleFlag);
                } catch (DocumentOperationException e) {
                    lastError = e;
                }
                VectorFragmentOptions.this.lastError = lastError;

            }
        };
        // Runs once right away so a search has started and lastError is set before any child
        // change fires. After that, only the enzyme and region options trigger it.
        changeListener.objectChanged();

        enzymesToUse.addChangeListener(changeListener);
        polylinkerOptions.addChangeListener(changeListener);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        visibleFlag.set(visible);
    }

    public void setInsertFragment(NucleotideSequenceDocument orientedInsert) {
        insertFragment = orientedInsert;
        // Replacing the insert restarts the search with the new fragment.
        changeListener.objectChanged();
    }

    public String getTitle() {
        return "Vector";
    }

    public InsertFragmenter.FragmentSet getCutProduct(x<NucleotideSequenceDocument> vector) throws DocumentOperationException {
        // A failed search start comes back here as an exception instead of a product.
        if(lastError != null) {
            throw lastError;
        }

        List<SequenceAnnotation> selectedAnnotations = cutSiteOptions.getSelectedAnnotations();
        // Null means no cut site is selected; getPreviewProduct passes this on, and
        // verifyOptionsAreValid turns it into its message.
        if(selectedAnnotations.isEmpty()) {
            return null;
        }
        return InsertFragmenter.buildFragmentsFromCuts(vector, toRestrictionInfos(selectedAnnotations));
    }

    private List<RestrictionInformation> toRestrictionInfos(List<SequenceAnnotation> annotations) throws DocumentOperationException {
        List<RestrictionInformation> infos = new ArrayList<RestrictionInformation>();
        for (SequenceAnnotation annotation : annotations) {
            // One RestrictionInformation is made per interval, with that interval's index, so an
            // annotation with two intervals yields two entries.
            for(int i=0; i<annotation.getIntervals().size(); i++) {
                infos.add(new RestrictionInformation(annotation, i));
            }
        }
        return infos;
    }

    /**
     * @see com.nordedex.plugins.cloning.insertoperation.insertoptions.EnzymesToUseOptions#setEnzymeSelectionEnabled(boolean)
     */
    void setEnzymesEnabled(boolean enabled) {
        enzymesToUse.setEnzymeSelectionEnabled(enabled);
    }

    public List<SequenceAnnotation> getCutSites() throws DocumentOperationException {
        return cutSiteOptions.getSelectedAnnotations();
    }

    public boolean hasCutSites() {
        return cutSiteOptions.isReady();
    }

    public void refreshCutSites() {
        cutSiteOptions.waitForSearch();
    }

    public EnzymeSet getEnzymeSet() {
        return enzymesToUse.getEnzymeSet();
    }

    public String getEnzymeSummary() {
        return enzymesToUse.getEnzymeSetName();
    }
}

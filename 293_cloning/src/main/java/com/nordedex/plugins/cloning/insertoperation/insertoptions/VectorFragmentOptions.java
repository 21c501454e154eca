/*
 * Groups the vector-side options (a polylinker region, the enzymes to use and the resulting vector
 * cut sites) and ligates the vector at those sites on request. One listener restarts the cut site
 * compatibility check from the current region, enzymes, enzyme enabled state, comparison document
 * and visibility flag. It runs once at construction and again whenever the region, the enzymes or
 * the comparison document change. computeLigation reads whatever cut sites the cut site options
 * currently hold.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.common.sequenceconcatenation.y;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.FragmentInserter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions.VectorCutSiteOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

public class VectorFragmentOptions extends Options {
    private final EnzymesToUseOptions enzymesToUse;
    private final VectorCutSiteOptions cutSiteOptions;
    private final SimpleListener listener;
    /**
     * The document the cut site check compares against; it starts as the constructor's
     * insertDocument and is replaced through setVectorDocument.
     */
    private NucleotideSequenceDocument vectorDocument;
    // Mirrors the visibility of these options; handed to the cut site check
    private AtomicBoolean visible = new AtomicBoolean(true);

    VectorFragmentOptions(SequenceSelection selection, NucleotideSequenceDocument insertDocument, final y<NucleotideSequenceDocument> vectorInput, Set<m> cloningEnzymes) throws DocumentOperationException {
        this.vectorDocument = insertDocument;
        // The region options work on the vector's own sequence, not on the comparison document.
        final PolylinkerRegionOptions polylinkerOptions = new PolylinkerRegionOptions(selection, (NucleotideSequenceDocument) vectorInput.a_3);
        addChildOptions("polylinkerRegion", "", "", polylinkerOptions);
        enzymesToUse = new EnzymesToUseOptions(cloningEnzymes);
        addChildOptions("enzymesToUse", "", "", enzymesToUse);
        cutSiteOptions = new VectorCutSiteOptions();
        addChildOptions("vectorCutSites", "", "", cutSiteOptions);

        this.listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                cutSiteOptions.startCompatibilityCheck(vectorInput, vectorDocument, polylinkerOptions.getPolylinkerRegion(), enzymesToUse.getEnzymes(), enzymesToUse.isEnabled(), visible);
            }
        };
        // Run once by hand so a check starts before any child option changes.
        listener.objectChanged();

        enzymesToUse.addChangeListener(listener);
        polylinkerOptions.addChangeListener(listener);
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        // Updates the shared flag as well as the base visibility; the same AtomicBoolean instance
        // goes to every check, so later calls are visible through it.
        visible.set(isVisible);
    }

    public void setVectorDocument(NucleotideSequenceDocument vectorDocument) {
        this.vectorDocument = vectorDocument;
        // Changing the comparison document restarts the check right away.
        listener.objectChanged();
    }

    public String getTitle() {
        return "Vector";
    }

    public FragmentInserter.InsertionResult computeLigation(y<NucleotideSequenceDocument> input) throws DocumentOperationException {
        List<SequenceAnnotation> cutSites = cutSiteOptions.getCutSites();
        // No cut sites means no ligation; the calling options turn this null into a validation
        // message.
        if(cutSites.isEmpty()) {
            return null;
        }

        return FragmentInserter.insertAtSites(input, createCutSites(cutSites));
    }

    // One cut site for every interval of every annotation
    private List<CutSite> createCutSites(List<SequenceAnnotation> cutSites) throws DocumentOperationException {
        List<CutSite> cut = new ArrayList<CutSite>();
        for (SequenceAnnotation site : cutSites) {
            for (int i = 0; i < site.getIntervals().size(); i++) {
                // Example: annotations with one and two intervals yield three cut sites, with
                // interval indexes 0, 0 and 1.
                cut.add(new CutSite(site, i));
            }
        }
        return cut;
    }

    void setEnzymesEnabled(boolean enabled) {
        enzymesToUse.setEnabled(enabled);
    }

    public List<SequenceAnnotation> getCutSiteAnnotations() throws DocumentOperationException {
        return cutSiteOptions.getCutSites();
    }

    public boolean hasCutSites() {
        // Delegates to the cut site options' isReady rather than checking the cut site list.
        return cutSiteOptions.isReady();
    }
}

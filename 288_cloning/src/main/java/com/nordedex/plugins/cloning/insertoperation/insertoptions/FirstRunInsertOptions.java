package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.x;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteChecker;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.InsertFragmentOptions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

/**
 * The options which will be shown when you run the Insert Operations plugin for the first time. It contains options
 * for both the insert and vector.
 */
public class FirstRunInsertOptions extends InsertOptions {
    private final AnnotatedPluginDocument insertDocument;
    private final AnnotatedPluginDocument vectorDocument;
    private final VectorFragmentOptions vectorOptions;
    private final InsertFragmentOptions insertOptions;
    private final InsertFragmenter.FragmentSet ligation;
    private final BooleanOption doNotDiscardOption;
    private final CutSitePictureOption cutSitePicture;

    @Override
    public String verifyOptionsAreValid() {
        // Blocks until any cut site search in progress has finished, so the preview below sees the
        // finished selection rather than a partial one.
        vectorOptions.refreshCutSites(); // Wait for any search in progress
        try {
            InsertFragmenter.FragmentSet product = getPreviewProduct();
            // A null preview product means no cut sites are selected on the vector. That case is
            // reported as a validation message, not as an exception.
            return product != null ? null : "No compatible cut sites chosen for vector";
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
    }

    public FirstRunInsertOptions(SequenceSelection vectorSequenceSelection,
                                 AnnotatedPluginDocument insert,
                                 AnnotatedPluginDocument vector) throws DocumentOperationException {
        insertDocument = insert;
        vectorDocument = vector;
        x<NucleotideSequenceDocument> inputInsert = toConcatenationInput(insert);
        // The fragments are built once from the insert here. Both getProduct and the insert
        // options reuse this set later, so it is never rebuilt.
        ligation = InsertFragmenter.buildFragments(inputInsert);
        insertOptions = new InsertFragmentOptions(inputInsert, ligation.vectorDocument);
        addChildOptions("insert", insertOptions.getLabel(), "", insertOptions);
        // Enzymes that cut the insert are passed to the vector options, which can then take them
        // into account when offering enzymes for the vector.
        Set<RestrictionEnzyme> enzymesCuttingInsert = findCuttingEnzymes(inputInsert.a);

        vectorOptions = new VectorFragmentOptions(vectorSequenceSelection,
                                      ligation.vectorDocument,
                                      toConcatenationInput(vector),
                                      enzymesCuttingInsert);
        // The vector options must exist before the cut site picture and listeners below are set
        // up, because those listeners read from them.
        addChildOptions("vector", vectorOptions.getTitle(), "", vectorOptions);
        cutSitePicture = new CutSitePictureOption("ligation", "", false, ligation.vectorDocument);
        Options options = new Options(FirstRunInsertOptions.class);
        options.addCustomOption(cutSitePicture);
        addChildOptions("product", "Product", "", options);
        doNotDiscardOption = addBooleanOption("doNotDiscard",
                "Keep fragments which are not part of the product", false);

        // Listeners are attached only after every child option is built. An early change event
        // would otherwise reach fields that are still null.
        listenToInsertChanges();
        // This draws the picture once immediately, then keeps it in step with later vector
        // changes.
        updateCutSitePicture(cutSitePicture);
    }

    private static x<NucleotideSequenceDocument> toConcatenationInput(AnnotatedPluginDocument input)
            throws DocumentOperationException {
        return new x<NucleotideSequenceDocument>(
                (NucleotideSequenceDocument) input.getDocument(), input.getURN());
    }

    /**
     * Listen to the insert document so that when changed we can update the options UI and the list of enzymes in
     * the vector options.
     */
    private void listenToInsertChanges() {
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                NucleotideSequenceDocument orientedInsert = insertOptions.getOrientedInsert();
                vectorOptions.setInsertFragment(orientedInsert);
                // Once the insert has been modified, enzyme selection on the vector is disabled.
                vectorOptions.setEnzymesEnabled(!insertOptions.isModified());
                cutSitePicture.setInsertFragment(orientedInsert);
            }
        };
        insertOptions.addListener(listener);
    }

    /**
     * Update the picture of the ligation on this option panel as changes are made to the vector.
     *
     * @see com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption option which actually draws the picture.
     */
    private void updateCutSitePicture(CutSitePictureOption option) {
        SimpleListener listener = createCutSiteListener(option);
        // This fires once by hand so the picture reflects the current vector before any change
        // event arrives.
        listener.objectChanged();
        vectorOptions.addChangeListener(listener);
    }

    /**
     * Create a listener which updates the given "cut site picture" {@code option} when it changes.
     * It will grab the vector product by cutting its sites.
     *
     * @param option The cut site picture to update
     * @return The listener
     */
    private SimpleListener createCutSiteListener(final CutSitePictureOption option) {
        return new SimpleListener() {
            @Override
            public void objectChanged() {
                InsertFragmenter.FragmentSet cutProduct = findVectorProduct();
                option.setVectorFragment(cutProduct == null ? null : cutProduct.vectorDocument);
            }
        };
    }

    private InsertFragmenter.FragmentSet findVectorProduct() {
        try {
            // Failures are swallowed here so the picture listener never throws. A null result
            // clears the vector fragment in the picture.
            return vectorOptions.getCutProduct(toConcatenationInput(vectorDocument));
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    public static Set<RestrictionEnzyme> findCuttingEnzymes(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        return new RestrictionSiteChecker(sequence).getEnzymes();
    }

    @Override
    public InsertFragmenter.FragmentSet getProduct() throws DocumentOperationException {
        // The leftover insert fragments are carried into the product only when the user chose to
        // keep them. Otherwise the product gets an empty list.
        List<x<NucleotideSequenceDocument>> orphans =
                doNotDiscardOption.getValue() ? ligation.insertDocuments : Collections.<x<NucleotideSequenceDocument>>emptyList();
        return new InsertFragmenter.FragmentSet(ligation.urn, insertDocument.getName(),
                insertOptions.getResultDocument(), orphans);
    }

    @Override
    public InsertFragmenter.FragmentSet getPreviewProduct() throws DocumentOperationException {
        InsertFragmenter.FragmentSet cutProduct = vectorOptions.getCutProduct(toConcatenationInput(vectorDocument));
        if (cutProduct == null) {
            return null;
        }
        // When keeping fragments, the cut product is returned unchanged along with all its other
        // fragments.
        if(doNotDiscardOption.getValue()) {
            return cutProduct;
        }
        // Not keeping the other fragments, so the product carries none
        return new InsertFragmenter.FragmentSet(cutProduct.urn, vectorDocument.getName(), cutProduct.vectorDocument,
                Collections.<x<NucleotideSequenceDocument>>emptyList());
    }

    @Override
    public SequenceAnnotationInterval.Direction getInsertDirection() {
        return insertOptions.getDirection();
    }

    public List<SequenceAnnotation> getVectorAnnotations() throws DocumentOperationException {
        return vectorOptions.getCutSites();
    }

    /**
     * If true, the product will contain fragments not used in the ligation.
     * @return true if we are keeping all fragments in the product
     */
    public boolean isDoNotDiscard() {
        return doNotDiscardOption.getValue();
    }

    /**
     * Get the overhang end of an insert
     *
     * @param left gets the left end
     * If this is not a left end then it is the right.
     * @return the end of the insert
     */
    public OverhangEnd getInsertEnds(boolean left) {
        return insertOptions.getOverhangEnd(left);
    }

    public AnnotatedPluginDocument getInsertDocument() {
        return insertDocument;
    }

    public AnnotatedPluginDocument getVectorDocument() {
        return vectorDocument;
    }

    public VectorFragmentOptions getVectorOptions() {
        return vectorOptions;
    }

    public InsertFragmentOptions getInsertOptions() {
        return insertOptions;
    }

    public void setDoNotDiscard(boolean keepNonLigatedFragments) {
        doNotDiscardOption.setValue(keepNonLigatedFragments);
    }
}

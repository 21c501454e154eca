/*
 * Options for a first insert run: an insert child, a vector child, a product child holding the
 * ligation picture, and a flag for keeping unused fragments. Two listeners keep these in step.
 * Insert changes push the oriented insert to the vector options and to the picture, and allow
 * enzyme choice only while the insert is unmodified. Vector changes rebuild the vector product and
 * show its sequence in the picture. createProduct and getVectorProduct read the current choices to
 * produce the ligation products.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.A;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.LigationFactory;
import com.nordedex.plugins.cloning.insertoperation.RestrictionAnalyzer;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.InsertFragmentOptions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

public class FirstRunInsertOptions extends InsertOptions {

    private final AnnotatedPluginDocument insertDocument;
    private final AnnotatedPluginDocument vectorDocument;

    private final VectorFragmentOptions vectorOptions;
    private final InsertFragmentOptions insertOptions;
    private final LigationFactory.LigationProduct insertSetup;
    private final BooleanOption doNotDiscardOption;

    private final CutSitePictureOption ligationOption;

    @Override
    public String verifyOptionsAreValid() {
        vectorOptions.refreshCutSites();
        LigationFactory.LigationProduct vectorProduct;
        try {
            vectorProduct = getVectorProduct();
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
        return vectorProduct != null ? null : "No compatible cut sites chosen for vector";
    }

    public FirstRunInsertOptions(
            SequenceSelection vectorSequenceSelection, AnnotatedPluginDocument insert, AnnotatedPluginDocument vector
    ) throws DocumentOperationException {
        this.insertDocument = insert;
        this.vectorDocument = vector;
        A insertData = toSequenceData(insert);
        // insertSetup is built first because the insert options, the vector options and the
        // ligation picture all start from its sequence.
        this.insertSetup = LigationFactory.createInsertProduct(insertData);
        insertOptions = new InsertFragmentOptions(insertData, insertSetup.sequence);
        addChildOptions("insert", insertOptions.getInsertName(), "", insertOptions);
        // Enzymes cutting the insert are found here, before the vector options that receive them
        // are built.
        Set<RestrictionEnzyme> enzymesCuttingInsert = findEnzymes(insertData.a);
        vectorOptions = new VectorFragmentOptions(vectorSequenceSelection, insertSetup.sequence, toSequenceData(vector), enzymesCuttingInsert);
        addChildOptions("vector", vectorOptions.getLabel(), "", vectorOptions);
        this.ligationOption = new CutSitePictureOption("ligation", "", false, insertSetup.sequence);
        Options options = new Options(FirstRunInsertOptions.class);
        options.addCustomOption(ligationOption);
        addChildOptions("product", "Product", "", options);
        // Defaults to false, so unused fragments are dropped unless the user chooses otherwise.
        doNotDiscardOption = addBooleanOption("doNotDiscard", "Keep fragments which are not part of the product", false);
        // Both listeners need ligationOption, which is created above; the insert listener is
        // registered first.
        listenToInsertChanges();
        bindLigationOption(ligationOption);
    }

    private static A<SequenceDocument> toSequenceData(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Built from the document's contents, cast to DefaultSequenceDocument, together with its
        // URN; other document types fail the cast.
        return new A((DefaultSequenceDocument) document.getDocument(), document.getURN());
    }

    private void listenToInsertChanges() {
        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                SequenceDocument orientedInsert = insertOptions.getOrientedInsert();
                vectorOptions.setInsertFragment(orientedInsert);
                // Enzyme choice in the vector options is turned off once the insert has been
                // modified.
                vectorOptions.setEnzymesEnabled(!insertOptions.isModified());
                ligationOption.setInsertFragment(orientedInsert);
            }
        };
        insertOptions.listenToChanges(simpleListener);
    }

    private void bindLigationOption(CutSitePictureOption ligation) {
        SimpleListener simpleListener = createLigationListener(ligation);
        // Fired once now so the picture shows the initial cut site selection before any change
        // event arrives.
        simpleListener.objectChanged();
        vectorOptions.addChangeListener(simpleListener);
    }

    private SimpleListener createLigationListener(final CutSitePictureOption ligation) {
        return new SimpleListener() {
            @Override
            public void objectChanged() {
                LigationFactory.LigationProduct product = computeVectorProduct();
                ligation.setVectorFragment(product == null ? null : product.sequence);
            }
        };
    }

    private LigationFactory.LigationProduct computeVectorProduct() {
        try {
            // Any failure yields null, and the picture then shows no vector fragment.
            return vectorOptions.buildProduct(toSequenceData(vectorDocument));
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    public static Set<RestrictionEnzyme> findEnzymes(SequenceDocument insertSequence) throws DocumentOperationException {
        return new RestrictionAnalyzer(insertSequence).getCuttingEnzymes();
    }

    @Override
    public LigationFactory.LigationProduct createProduct() throws DocumentOperationException {
        LigationFactory.LigationProduct product;
        // Uses the insert document from the insert options rather than insertSetup.sequence, so
        // edits made there reach the product. The setup's unused fragments are kept only when the
        // keep option is on.
        product = new LigationFactory.LigationProduct(insertSetup.sourceUrn, insertDocument.getName(),
                insertOptions.getInsertDocument(),
                (Boolean) doNotDiscardOption.getValue() ? insertSetup.unusedFragments : Collections.emptyList());
        return product;
    }

    @Override
    public LigationFactory.LigationProduct getVectorProduct() throws DocumentOperationException {
        // Errors recorded by the vector options are thrown here, and null means no cut site is
        // selected.
        LigationFactory.LigationProduct vectorSetup = vectorOptions.buildProduct(toSequenceData(vectorDocument));
        if (vectorSetup == null) {
            return null;
        }

        if ((Boolean) doNotDiscardOption.getValue()) {
            return vectorSetup;
        } else {
            // When discarding, the product is rebuilt under the vector document's name with no
            // unused fragments; when keeping, the built product is returned unchanged.
            return new LigationFactory.LigationProduct(vectorSetup.sourceUrn, vectorDocument.getName(),
                    vectorSetup.sequence, Collections.emptyList());
        }
    }

    @Override
    public SequenceAnnotationInterval.Direction getDirection() {
        return insertOptions.getDirection();
    }

	public List<SequenceAnnotation> getVectorCutSites() throws DocumentOperationException {
        return vectorOptions.getCutSites();
    }

    public boolean isDoNotDiscard() {
        return (Boolean) doNotDiscardOption.getValue();
    }

    public OverhangEnd getInsertFragments(boolean fivePrimeEnd) {
        return insertOptions.getOverhangEnd(fivePrimeEnd);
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

    /**
     * Sets the keep-fragments option directly to the argument.
     */
    public void setDoNotDiscard(boolean discardWasSelected) {
        doNotDiscardOption.setValue(discardWasSelected);
    }
}

/*
 * Builds the option tree for a first insertion run: an insert panel, a vector panel, a product
 * picture and a keep-fragments flag, and turns them into a ligation result. The constructor
 * ligates the insert once to get a starting document, finds enzymes in the insert, and feeds both
 * into the vector options. Listeners then chain the parts: an insert change pushes its document
 * and linearity into the vector options, and any vector change ligates the vector document again
 * and redraws the picture. getProduct and verifyOptionsAreValid ligate again from the current
 * vector cut sites on each call, so they follow the latest choices.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.common.sequenceconcatenation.y;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.CutSiteFinder;
import com.nordedex.plugins.cloning.insertoperation.FragmentInserter;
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
    private final FragmentInserter.InsertionResult ligationResult;
    private final BooleanOption keepNonProductOption;
    private final CutSitePictureOption cutSitePicture;

    /**
     * Returns null when a product can be built, otherwise a message: the exception text when
     * ligation throws, or a fixed message when getProduct gives null because no vector cut sites
     * are chosen.
     */
    public String verifyOptionsAreValid() {
        FragmentInserter.InsertionResult ligationProduct;
        try {
            ligationProduct = getProduct();
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
        if(ligationProduct != null) {
            return null;
        }
        return "No compatible cut sites chosen for vector";
    }

    /**
     * Order matters: the insert is ligated first because its result document seeds both the vector
     * options and the picture, and the vector options need the enzymes found in the insert.
     * Listeners are attached last, once every child option they touch exists.
     */
    public FirstRunInsertOptions(SequenceSelection vectorSelection, AnnotatedPluginDocument insertDocument, final AnnotatedPluginDocument vectorDocument) throws DocumentOperationException {
        this.insertDocument = insertDocument;
        this.vectorDocument = vectorDocument;

        y<NucleotideSequenceDocument> insertDocumentWrapped = wrapDocument(insertDocument);

        ligationResult = FragmentInserter.insertIntoSequence(insertDocumentWrapped);
        this.insertOptions = new InsertFragmentOptions(insertDocumentWrapped, ligationResult.document);
        addChildOptions("insert", insertOptions.getTitle(), "", insertOptions);

        // Enzymes are found in the wrapped insert's sequence and handed to the vector panel's
        // enzyme options.
        Set<m> enzymes = findEnzymes((NucleotideSequenceDocument)insertDocumentWrapped.a_3);
        this.vectorOptions = new VectorFragmentOptions(vectorSelection, ligationResult.document, wrapDocument(vectorDocument), enzymes);
        addChildOptions("vector", vectorOptions.getTitle(), "", vectorOptions);

        cutSitePicture = new CutSitePictureOption("ligation", "", false, ligationResult.document);

        Options productOptions = new Options(FirstRunInsertOptions.class);
        productOptions.addCustomOption(cutSitePicture);
        addChildOptions("product", "Product", "", productOptions);

        // Defaults to false, so both product methods drop leftover fragments unless the user ticks
        // it.
        keepNonProductOption = addBooleanOption("doNotDiscard", "Keep fragments which are not part of the product", false);

        listenToInsertOptions();
        bindCutSitePicture(cutSitePicture);
    }

    private static y<NucleotideSequenceDocument> wrapDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Casts the document's content to a nucleotide sequence, so a non-nucleotide document
        // fails here with a ClassCastException; the document's URN is passed along with it.
        return new y<NucleotideSequenceDocument>((NucleotideSequenceDocument)document.getDocument(), document.getURN());
    }

    // Keeps the vector options and the product picture in step with the chosen insert
    private void listenToInsertOptions() {
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                NucleotideSequenceDocument insertDocument = insertOptions.getDocument();
                vectorOptions.setVectorDocument(insertDocument);
                // Enzyme choice is enabled only when the insert is not linear.
                vectorOptions.setEnzymesEnabled(!insertOptions.isLinear());
                cutSitePicture.refresh(insertDocument);
            }
        };
        insertOptions.addListener(listener);
    }

    private void bindCutSitePicture(CutSitePictureOption option) {
        SimpleListener listener = createCutSiteListener(option);
        // Fired once by hand so the picture shows a result before the user changes anything; after
        // that, changes to the vector options trigger it.
        listener.objectChanged();
        vectorOptions.addChangeListener(listener);
    }

    private SimpleListener createCutSiteListener(final CutSitePictureOption option) {
        return new SimpleListener() {
            @Override
            public void objectChanged() {
                FragmentInserter.InsertionResult result = computeVectorLigation();
                // A failed or empty ligation clears the picture by passing null.
                option.setResult(result == null ? null : result.document);
            }
        };
    }

    private FragmentInserter.InsertionResult computeVectorLigation() {
        FragmentInserter.InsertionResult ligationProduct;
        try {
           // Any DocumentOperationException is swallowed and reported as null, the same as having
           // no cut sites.
           ligationProduct = vectorOptions.computeLigation(wrapDocument(vectorDocument));
        } catch (DocumentOperationException e) {
            ligationProduct = null;
        }
        return ligationProduct;
    }


    public static Set<m> findEnzymes(NucleotideSequenceDocument insertDocument) throws DocumentOperationException {
        CutSiteFinder finder = new CutSiteFinder(insertDocument);
        return finder.findSites();
    }

    @Override
    public FragmentInserter.InsertionResult buildProduct() throws DocumentOperationException {
        NucleotideSequenceDocument insertDocument = insertOptions.getInsertedDocument();
        return new FragmentInserter.InsertionResult(ligationResult.urn, insertDocument,
                keepNonProductOption.getValue() ? ligationResult.fragments : Collections.emptyList());
    }

    @Override
    public FragmentInserter.InsertionResult getProduct() throws DocumentOperationException {
        FragmentInserter.InsertionResult ligation = vectorOptions.computeLigation(wrapDocument(vectorDocument));
        if(ligation == null) {
            return null;
        }
        FragmentInserter.InsertionResult ret;
        if(keepNonProductOption.getValue()) {
            ret = ligation;
        } else {
            ret = new FragmentInserter.InsertionResult(ligation.urn, ligation.document, Collections.emptyList());
        }
        return ret;
    }

    @Override
    public SequenceAnnotationInterval.Direction getDirection() {
        return insertOptions.getDirection();
    }

    public List<SequenceAnnotation> getVectorAnnotations() throws DocumentOperationException {
        return vectorOptions.getCutSiteAnnotations();
    }

    public boolean isKeepNonProduct() {
        return keepNonProductOption.getValue();
    }

    public void setKeepNonProduct(boolean keepNonProduct) {
        keepNonProductOption.setValue(keepNonProduct);
    }

    public InsertFragment getFragment(boolean polylinnkerInserted) {
        return insertOptions.createFragment(polylinnkerInserted);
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
}

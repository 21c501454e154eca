package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.insertoperation.InsertDigester;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteCheck;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.InsertFragmentOptions;

import java.util.Collections;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

/**
 * Options for inserting a linear fragment into a vector: insert fragment, vector cut sites,
 * ligation preview and keep-fragments choice.
 */
public class InsertOptions extends Options {

    private final NucleotideSequenceDocument insert;
    private final NucleotideSequenceDocument vector;
    private final VectorFragmentOptions vectorFragmentOptions;
    private final InsertFragmentOptions insertFragmentOptions;
    private final BooleanOption doNotDiscard;
    private final CutSitePictureOption cutSitePictureOption;

    @Override
    public String verifyOptionsAreValid() {
        InsertDigester.DigestResult vectorResult;
        try {
            vectorResult = getVectorFragments();
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
        if (vectorResult == null) {
            return "No compatible cut sites chosen for vector";
        }
        return null;
    }

    public InsertOptions(SequenceSelection selection, NucleotideSequenceDocument insert, final NucleotideSequenceDocument vector) throws DocumentOperationException {
        super(InsertOptions.class);
        this.insert = insert;
        this.vector = vector;
        // Only the digested insert body feeds the child options; the other insert fragments are
        // not used here.
        NucleotideSequenceDocument insertVector = InsertDigester.digestForInsert(insert).vector;

        insertFragmentOptions = new InsertFragmentOptions(insert, insertVector);
        addChildOptions("insert",  insertFragmentOptions.getLabel(), "", insertFragmentOptions);

        // The vector options are limited to enzymes that cut the insert.
        Set<RestrictionEnzyme> enzymes = getEnzymesCuttingInsert(insert);

        vectorFragmentOptions = new VectorFragmentOptions(selection, insertVector, vector, enzymes);
        addChildOptions("vector", vectorFragmentOptions.getLabel(), "", vectorFragmentOptions);


        cutSitePictureOption = new CutSitePictureOption("ligation", "", false, insertVector);
        Options previewOptions = new Options(InsertOptions.class);
        previewOptions.addCustomOption(cutSitePictureOption);
        addChildOptions("product", "Product", "", previewOptions);
        this.doNotDiscard = addBooleanOption("doNotDiscard", "Keep fragments which are not part of the product", false);

        // Listeners are added after every child exists, because they update the vector options and
        // the preview.
        addInsertFragmentOptionsListener();
        addVectorFragmentOptionsListener(cutSitePictureOption);
    }

    private void addInsertFragmentOptionsListener() {
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                NucleotideSequenceDocument insertWithOverhang = insertFragmentOptions.getInsertFragmentToShow();
                vectorFragmentOptions.setInsertFragment(insertWithOverhang);
                // Enzyme choice by annotation is enabled only while the insert overhangs are
                // unmodified.
                vectorFragmentOptions.enableAnnosOption(!insertFragmentOptions.overhangsModified());
                cutSitePictureOption.setInsertFragment(insertWithOverhang);
            }
        };
        insertFragmentOptions.addChangeListener(listener);
    }

    private void addVectorFragmentOptionsListener(final CutSitePictureOption cutSitePictureOption) {
        SimpleListener listener = getVectorFragmentOptionsListener(cutSitePictureOption);
        // Run once right away so the preview shows the initial vector digest before any change.
        listener.objectChanged();
        vectorFragmentOptions.addChangeListener(listener);
    }

    private SimpleListener getVectorFragmentOptionsListener(final CutSitePictureOption cutSitePictureOption) {
        return new SimpleListener() {
            @Override
            public void objectChanged() {
                InsertDigester.DigestResult result = tryToGetVectorFragments();
                cutSitePictureOption.setVectorFragment(result == null ? null : result.vector);
            }
        };
    }

    private InsertDigester.DigestResult tryToGetVectorFragments() {
        try {
            return vectorFragmentOptions.getVectorFragments(vector);
        } catch (DocumentOperationException e) {
            // A failed digest is shown as no vector fragment, which blanks the preview.
            return null;
        }
    }

    public static Set<RestrictionEnzyme> getEnzymesCuttingInsert(NucleotideSequenceDocument insert) throws DocumentOperationException {
        RestrictionSiteCheck check = new RestrictionSiteCheck(insert);
        return check.getEnzymes();
    }

    public InsertDigester.DigestResult getInsertFragments() throws DocumentOperationException {
        InsertDigester.DigestResult vectorResult = InsertDigester.digestForInsert(insert);
        // Unless keep-fragments is set, the leftover fragments are replaced with an empty list and
        // only the main fragment is kept.
        if ((Boolean)doNotDiscard.getValue()) {
            return vectorResult;
        }
        return new InsertDigester.DigestResult(vectorResult.vector, Collections.<NucleotideSequenceDocument>emptyList());
    }

    public InsertDigester.DigestResult getVectorFragments() throws DocumentOperationException {
        // Null when no cut sites are selected; passed on unchanged, so callers must handle null.
        InsertDigester.DigestResult vectorResult = vectorFragmentOptions.getVectorFragments(vector);
        if (vectorResult == null) {
            return null;
        }
        if ((Boolean)doNotDiscard.getValue()) {
            return vectorResult;
        }
        return new InsertDigester.DigestResult(vectorResult.vector, Collections.<NucleotideSequenceDocument>emptyList());
    }

    public SequenceAnnotationInterval.Direction getDirection() {
        return insertFragmentOptions.getDirection();
    }
}

package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ProductBuilder {

    private final GatewayComponent component;
    private final Site vectorSite;
    private final Site insertSite;
    private final AnnotatedPluginDocument[] documents;

    ProductBuilder(GatewayComponent component, Site vectorSite, Site insertSite, AnnotatedPluginDocument[] documents) {
        this.component = component;
        this.vectorSite = vectorSite;
        this.insertSite = insertSite;
        this.documents = documents;
    }

    /**
     * The vector comes first in the concatenation, so insert coordinates follow the vector length;
     * the true flag requests a circular product.
     */
    AnnotatedPluginDocument createProduct(Options reactionOptions) throws DocumentOperationException {
        GatewayReactionOptions options = ((GatewayReactionOptions)reactionOptions);
        AnnotatedPluginDocument vector = options.getVectorFragment();
        AnnotatedPluginDocument insert = options.getInsertFragment();
        SequenceDocument concatenation =
                SequenceConcatenationUtilities.concatenateSequences(new AnnotatedPluginDocument[]{vector, insert}, true, 0);

        AnnotatedPluginDocument newDocument =
                DocumentUtilities.createAnnotatedPluginDocument(buildAnnotations(concatenation));
        nameAndDescribe(newDocument, options);
        return newDocument;
    }

    private void nameAndDescribe(AnnotatedPluginDocument newDocument, GatewayReactionOptions options)
            throws DocumentOperationException {
        String baseName = buildName(options);
        newDocument.setName(DocumentUtilities.getUniqueNameForDocument(baseName));
        newDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD,
                "" + component + " created from "
                        + documents[0].getName()+" and "+documents[1].getName());
    }

    /**
     * Strips the PCR-product suffix and anything after " -", so a name from an earlier product is
     * not nested again.
     */
    private String buildName(GatewayReactionOptions options) throws DocumentOperationException {
        String insertName = options.getInsertName();
        if(insertName.contains(" PCR product with attB sites")) {
            insertName = insertName.substring(0, insertName.indexOf(" PCR product with attB sites"));
        }
        if(insertName.contains(" -")) {
            insertName = insertName.substring(0, insertName.indexOf(" -"));
        }
        return insertName +" - "+options.getVectorName()+" "+component.nameFirstCap();
    }

    /**
     * Joins each vector and insert site pair into one standard site, then drops the concatenation
     * and ligation markers the join left behind.
     */
    private DefaultNucleotideSequence buildAnnotations(SequenceDocument concatenation) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(concatenation.getSequenceAnnotations());

        // The length passed is of the whole product, not of the vector alone.
        standardiseSite(annotations, 1, concatenation.getSequenceLength());
        standardiseSite(annotations, 2, concatenation.getSequenceLength());
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "Concatenated sequence"));

        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "ligation"));

        DefaultNucleotideSequence copy = copySequence(concatenation);
        copy.setAnnotations(annotations);
        return copy;
    }

    DefaultNucleotideSequence copySequence(SequenceDocument document) throws DocumentOperationException {
        DefaultNucleotideSequence copyDoc = new DefaultNucleotideSequence(document.getName(), document.getDescription(),
                document.getSequenceString(), document.getCreationDate());
        copyDoc.setCircular(document.isCircular());
        return copyDoc;
    }

    /**
     * Expects one annotation of each site type at this end; get(0) throws if there are none.
     */
    private void standardiseSite(List<SequenceAnnotation> allAnnotations, int whichEnd, int vectorLength) {
        SequenceAnnotation vectorAnnotation = findSiteAnnotation(allAnnotations, vectorSite, whichEnd);
        SequenceAnnotation insertAnnotation = findSiteAnnotation(allAnnotations, insertSite, whichEnd);
        List<SequenceAnnotationInterval> newIntervals =
                mergeIntervals(vectorAnnotation, insertAnnotation, vectorLength);
        assert newIntervals.size() == 1;
        SequenceAnnotationInterval mergedInterval = newIntervals.get(0);

        // Both source annotations go before the merged standard one is added, so each end holds a
        // single site annotation.
        allAnnotations.removeAll(Arrays.asList(vectorAnnotation, insertAnnotation));
        SequenceAnnotation standardAnnotation = component.site.getStandardAnnotation(whichEnd, mergedInterval);
        standardAnnotation.addQualifier("annotation group", component.site.toString());
        allAnnotations.add(standardAnnotation);
    }

    private List<SequenceAnnotationInterval> mergeIntervals(SequenceAnnotation vectorAnnotation,
                                                            SequenceAnnotation insertAnnotation, int vectorLength) {
        SequenceAnnotationInterval vectorInterval = singleInterval(vectorAnnotation);
        SequenceAnnotationInterval insertInterval = singleInterval(insertAnnotation);
        // When one site ends just before the other begins across the origin, shifting that one by
        // the length lets the two merge into one interval.
        if(vectorInterval.getMaximumIndex() == insertInterval.getMinimumIndex()+vectorLength-1) {
            insertInterval = new SequenceAnnotation(insertAnnotation, vectorLength).getIntervals().get(0);
        } else if(insertInterval.getMaximumIndex() == vectorInterval.getMinimumIndex()+vectorLength-1) {
            vectorInterval = new SequenceAnnotation(vectorAnnotation, vectorLength).getIntervals().get(0);
        }
        return SequenceAnnotationInterval.merge(Arrays.asList(vectorInterval, insertInterval), false);
    }

    private static SequenceAnnotation findSiteAnnotation(List<SequenceAnnotation> allAnnotations, Site vectorSite,
                                                         int region) {
        // A dummy interval is used only to learn the annotation type for this site and end.
        SequenceAnnotation blankAnnotation =
                vectorSite.getStandardAnnotation(region, new SequenceAnnotationInterval(1, 1));
        return SequenceUtilities.getAnnotationsOfType(allAnnotations, blankAnnotation.getType()).get(0);
    }

    private static SequenceAnnotationInterval singleInterval(SequenceAnnotation annotation) {
        assert annotation.getIntervals().size() == 1;
        return annotation.getIntervals().get(0);
    }

}

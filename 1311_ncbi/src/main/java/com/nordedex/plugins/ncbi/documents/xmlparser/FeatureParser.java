/*
 * Builds one sequence annotation from each element named prefix plus "Feature", then hands a copy
 * of the collected annotations to AnnotationHelper for processing. A single
 * FeatureAnnotationBuilder is created on the first feature and reused for every later one.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import com.nordedex.fileimportexport.genbank.FeatureAnnotationBuilder;
import com.nordedex.fileimportexport.genbank.GenBankApplicationSource;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.importexport.helpers.AnnotationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jdom.Element;

class FeatureParser extends ElementParser {

    private final List<SequenceAnnotation> annotations;
    /**
     * Survives reset, so the number and name taken from the suppliers when the first feature is
     * parsed apply to every later feature.
     */
    private FeatureAnnotationBuilder annotationBuilder = null;
    private final Supplier<Integer> numberSupplier;
    private final Supplier<String> nameSupplier;

    FeatureParser(String prefix, Supplier<Integer> numberSupplier, Supplier<String> nameSupplier) {
        super(prefix, "Feature");
        this.numberSupplier = numberSupplier;
        this.nameSupplier = nameSupplier;
        annotations = new NullIgnoringList();
    }

    @Override
    protected boolean matchesName(String uri, String tagName) {
        // Unlike the base class, no "Seq_" is inserted: prefix "INSD" matches "INSDFeature".
        return uri.equals(prefix + tagName);
    }

    @Override
    void parseElement(Element element) {
        if(annotationBuilder == null) {
            annotationBuilder = new FeatureAnnotationBuilder(numberSupplier.get(), prefix, nameSupplier.get());
        }
        annotations.add(annotationBuilder.buildAnnotation(element));
    }

    List<SequenceAnnotation> buildAnnotations(GenBankApplicationSource annotationGenerator) {
        // Processing works on a copy, so the parser's own list keeps its contents whatever
        // processAnnotations does to the list passed in.
        ArrayList<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>(annotations);
        AnnotationHelper.processAnnotations(annotationGenerator, sequenceAnnotations);
        return sequenceAnnotations;
    }

    @Override
    void reset() {
        annotations.clear();
    }
}

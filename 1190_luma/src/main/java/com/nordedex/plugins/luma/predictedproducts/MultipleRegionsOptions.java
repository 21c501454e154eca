/*
 * Base for product specifications that hold a user-extendable list of product rows. Each row is a
 * ContainerOptions wrapping one predictor built by the subclass's factory. buildResult runs every
 * row against every sequence and records, per document, one RegionResult per row in row order. It
 * then wraps these together with the row count in a MultiRegionResult.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.util.RegionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

abstract class MultipleRegionsOptions<O extends Options & ProductPredictor> extends ProductSpecifierOptions {
    private static final String productsName = "products";

    /**
     * Registers the rows under "products", with the prototype row built once from the annotation
     * names and types.
     */
    protected MultipleRegionsOptions(Class<?> clss, List<String> annotationNames, List<String> annotationTypes, BiFunction<List<String>, List<String>, O> productOptionsFactory) {
        super(clss);
        addMultipleOptions(productsName, new ContainerOptions<>(annotationNames, annotationTypes, productOptionsFactory), false);
    }

    protected MultipleRegionsOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    @Nonnull
    private List<Options> getProductOptions() {
        return getMultipleOptions(productsName).getValues();
    }

    public MultiRegionResult buildResult(List<AnnotatedPluginDocument> sequences, @Nullable GeneticCode cdsTable) throws DocumentOperationException {
        // Since extractRegions adds exactly one entry per row, each document's list is this long.
        int count = getProductOptions().size();

        Map<AnnotatedPluginDocument, List<RegionResult<String, ? extends PredictedProduct>>> results = new LinkedHashMap<>();

        for (AnnotatedPluginDocument fasta : sequences) {
            // The selection-wide cdsTable is passed together with the document's own genetic code,
            // and each predictor receives both.
            List<RegionResult<String, ? extends PredictedProduct>> regions = extractRegions((SequenceDocument) fasta.getDocument(), cdsTable, LumaUtilities.getGeneticCode(fasta));
            results.put(fasta, regions);
        }
        return new MultiRegionResult(results, count);
    }

    private List<RegionResult<String, ? extends PredictedProduct>> extractRegions(SequenceDocument sequence, @Nullable GeneticCode cdsTable, @Nullable GeneticCode documentTable) {
        List<RegionResult<String, ? extends PredictedProduct>> results = new ArrayList<>();
        for (Options option : getProductOptions()) {
            ContainerOptions<?> c = (ContainerOptions<?>) option;
            // A failure comes back as a RegionResult rather than an exception, so one failing row
            // does not stop the other rows or documents.
            RegionResult<String, ? extends PredictedProduct> result = ((ProductPredictor) c.getProductOption()).predict(sequence, cdsTable, documentTable);
            results.add(result);
        }
        return results;
    }

    @Override
    public ProductSpecifier createSpecifier(List<AnnotatedPluginDocument> documents, @Nullable GeneticCode cdsTable) throws DocumentOperationException {
        return buildResult(documents, cdsTable);
    }

    /**
     * Wraps a single predictor as the child option "product", so that each row of the multiple
     * options has the same shape.
     */
    public static class ContainerOptions<T extends Options> extends Options {
        public static final String productName = "product";

        public ContainerOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        public ContainerOptions(List<String> annotationNames, List<String> annotationTypes, BiFunction<List<String>, List<String>, T> productOptionsFactory) {
            super(ContainerOptions.class);
            addChildOptions(productName, "Product", null, productOptionsFactory.apply(annotationNames, annotationTypes));
        }

        public T getProductOption() {
            // Unchecked cast; it relies on the child having been created by the factory passed to
            // the constructor.
            return (T) getChildOptions().get(productName);
        }
    }

}

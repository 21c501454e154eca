/*
 * Keeps a user-editable list of product rows in one multiple-options group under the "products"
 * key, where each row is a ContainerOptions wrapping a product options object that a factory
 * builds from annotation names and types. getResults goes through the given documents in order and
 * treats each one as a sequence. For each document, every row's product options computes an
 * interval. The outcomes are collected per document as Either values, each holding a failure
 * reason or an extracted region, in row order. The per-document lists and the row count are then
 * passed to MultipleRegionsResults.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

/**
 * Supports specifying sub-sequences using one Options.MultipleOptions field group
 * which will contain a field of Options type {@link O}
 */
@SuppressWarnings("unused")
abstract class MultipleRegionsOptions<O extends Options & ComputeInterval>
        extends ProductSpecifierOptions
{
    /**
     * Key under which the row group is registered in the constructor and read back in
     * getProductMultipleOptions, so both places must use the same value.
     */
    private static final String OPTION_NAME_MULTIPLE_PRODUCTS = "products";

    @SuppressWarnings("unchecked")
    protected MultipleRegionsOptions(
            @Nonnull Class<?> optionsClass,
            List<String> annotationNames, List<String> annotationTypes,
            @Nonnull BiFunction<List<String>, List<String>, O> productOptionsFactory
    )
    {
        super(optionsClass);
        // Registers the group with a single prototype row, and the factory is invoked once inside
        // ContainerOptions to build that row's product options.
        addMultipleOptions(
                OPTION_NAME_MULTIPLE_PRODUCTS,
                new ContainerOptions<>(annotationNames, annotationTypes, productOptionsFactory),
                false
        );
    }

    /**
     * Adds no product group itself, so getProductMultipleOptions depends on the superclass having
     * rebuilt a "products" group from the element.
     */
    protected MultipleRegionsOptions(@Nonnull Element element) throws XMLSerializationException {
        super(element);
    }

    /**
     * This is the current user settings for a list of products that may or may not be able to be attempted
     * successfully on the current sequence.
     */
    @Nonnull
    private List<Options> getProductMultipleOptions() {
        // Each value is one row and is expected to be a ContainerOptions, because
        // getProductIntervals casts every row to that type.
        return getMultipleOptions(OPTION_NAME_MULTIPLE_PRODUCTS).getValues();
    }

    /**
     * We attempt to apply every product's {@link ComputeInterval} to yield failure
     * or an extracted region that presumably exists within the given sequence.
     */
    @Override
    public MultipleRegionsResults getResults(
            List<AnnotatedPluginDocument> sequenceDocuments,
            @Nullable GeneticCode overrideGeneticCode
    ) throws DocumentOperationException
    {
        // Read once up front so MultipleRegionsResults can iterate product indices, and every
        // per-document list has exactly this many entries if the rows do not change during the
        // call.
        final int numProducts = getProductMultipleOptions().size();

        // LinkedHashMap keeps documents in input order, which is the order errors reports them in;
        // a document given twice keeps only its last list.
        final Map<AnnotatedPluginDocument, List<Either<String, ? extends ExtractedRegion>>> regions = new LinkedHashMap<>();

        for (final AnnotatedPluginDocument doc : sequenceDocuments) {
            // A document that does not wrap a SequenceDocument fails here with ClassCastException,
            // before any product is computed for it.
            final SequenceDocument sequence = (SequenceDocument) doc.getDocument();

            // Both the caller's override and the document's own default genetic code are handed
            // on, leaving the choice between them to each product's computeInterval.
            regions.put(
                doc,
                getProductIntervals(sequence, overrideGeneticCode, LumaUtils.defaultGeneticCode(doc))
            );
        }

        return new MultipleRegionsResults(regions, numProducts);
    }

    /**
     * Entry i belongs to row i, which errors reports as "Product #(i+1)"; with no rows the list is
     * empty.
     */
    private List<Either<String, ? extends ExtractedRegion>> getProductIntervals(
            SequenceDocument sequence,
            @Nullable GeneticCode overrideGeneticCode,
            @Nullable GeneticCode defaultGeneticCode
    ) {
        final List<Either<String, ? extends ExtractedRegion>> result = new ArrayList<>();

        for (Options row : getProductMultipleOptions()) {
            // The cast lets computeInterval be called through the ComputeInterval bound on O.
            @SuppressWarnings("unchecked") final var productOptions =
                    (O) ((ContainerOptions<O>) row).getProductOptions();

            // A failure reason is the String side of the Either; a successful region is the other
            // side.
            final Either<String, ? extends ExtractedRegion> productIntervals =
                    productOptions.computeInterval(sequence, overrideGeneticCode, defaultGeneticCode);

            result.add(productIntervals);
        }

        return result;
    }

    /**
     * Wraps a single product's options as a child option so it can serve as one row of the products list.
     */
    public static class ContainerOptions<T extends Options> extends Options {
        /**
         * Child key used both when adding the product options and when reading them back in
         * getProductOptions.
         */
        public static final String PRODUCT_CONTAINER_OPTIONS = "product";

        public ContainerOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        @SuppressWarnings("unchecked")
        public ContainerOptions(
                List<String> annotationNames, List<String> annotationTypes,
                BiFunction<List<String>, List<String>, T> productOptionsFactory
        ) {
            super(ContainerOptions.class);

            // Called once per container, so each row holds its own product options object.
            final T productOptions =
                    productOptionsFactory.apply(annotationNames, annotationTypes);
            addChildOptions(
                PRODUCT_CONTAINER_OPTIONS,
                "Product",
                null,
                productOptions
            );
        }

        @SuppressWarnings("unchecked")
        public T getProductOptions() {
            return (T) getChildOptions().get(PRODUCT_CONTAINER_OPTIONS);
        }
    }

}

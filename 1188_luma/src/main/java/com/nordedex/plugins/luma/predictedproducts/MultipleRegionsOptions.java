/*
 * Holds an editable list of products. Each product is a ContainerOptions that wraps one product
 * options object, built by a factory from annotation names and types. predictProducts walks the
 * documents in order and asks every product, in list order, for its result, so each document gets
 * one result per product. The per-document lists and the product count go together into
 * ProductPredictionResults, which predict also returns through the ProductPredictor type.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.util.ProductResult;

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
 * Options that predict several products, each from its own product options.
 *
 * @param <O> the product options type
 */
abstract class MultipleRegionsOptions<O extends Options & ProductSpecifier> extends ProductSpecifierOptions {

    private static final String productsKey = "products";

    protected MultipleRegionsOptions(Class<?> optionsClass,
            List<String> annotationNames,
            List<String> annotationTypes,
            BiFunction<List<String>, List<String>, O> productOptionsFactory) {
        super(optionsClass);
        // The ContainerOptions given here is the template for entries in the product list, so
        // entries read back from the list are ContainerOptions; predictForDocument casts on that
        // basis.
        addMultipleOptions(productsKey, new ContainerOptions<>(annotationNames, annotationTypes, productOptionsFactory), false);
    }

    protected MultipleRegionsOptions(Element element) throws XMLSerializationException {
        super(element);
    }

    @Nonnull
    private List<Options> getProducts() {
        return getMultipleOptions(productsKey).getValues();
    }

    public ProductPredictionResults predictProducts(List<AnnotatedPluginDocument> documents, @Nullable GeneticCode geneticCode) throws DocumentOperationException {
        int numProducts = getProducts().size();
        // LinkedHashMap keeps the documents in the order they were passed in, so the results line
        // up with the input list.
        Map<AnnotatedPluginDocument, List<ProductResult<String, ? extends ProductSource>>> resultMap = new LinkedHashMap<>();
        for (AnnotatedPluginDocument doc : documents) {
            resultMap.put(
                    doc,
                    predictForDocument((SequenceDocument)doc.getDocument(), geneticCode, LumaUtils.getOriginalGeneticCode(doc))
            );
        }
        return new ProductPredictionResults(resultMap, numProducts);
    }

    private List<ProductResult<String, ? extends ProductSource>> predictForDocument(
            SequenceDocument document, @Nullable GeneticCode geneticCode, @Nullable GeneticCode originalGeneticCode) {
        List<ProductResult<String, ? extends ProductSource>> diseases = new ArrayList<>();
        // Products are asked in list order, so entry i of the returned list is the result of
        // product i. Example: two products and three documents give three lists of two results
        // each.
        for (Options product : getProducts()) {
            ContainerOptions<?> container = (ContainerOptions<?>) product;
            // The cast relies on the factory producing options that also implement
            // ProductSpecifier, as the O bound of the outer class requires.
            ProductSpecifier species = (ProductSpecifier) container.getProduct();
            ProductResult<String, ? extends ProductSource> result =
                    species.predictProduct(document, geneticCode, originalGeneticCode);
            diseases.add(result);
        }
        return diseases;
    }

    @Override
    public ProductPredictor predict(List<AnnotatedPluginDocument> annotatedDocument, @Nullable GeneticCode geneticCode) throws DocumentOperationException {
        return predictProducts(annotatedDocument, geneticCode);
    }

    public static class ContainerOptions<T extends Options> extends Options {

        public static final String productKey = "product";

        public ContainerOptions(Element element) throws XMLSerializationException {
            super(element);
        }

        public ContainerOptions(
                List<String> annotationNames,
                List<String> annotationTypes,
                BiFunction<List<String>, List<String>, T> productOptionsFactory) {
            super(ContainerOptions.class);
            // The child options are built once, from the factory, at construction; getProduct
            // later looks them up by the same key.
            addChildOptions(productKey, "Product", null, productOptionsFactory.apply(annotationNames, annotationTypes));
        }

        public T getProduct() {
            // Unchecked cast: whatever child sits under productKey is returned typed as T.
            return (T)getChildOptions().get(productKey);
        }
    }
}

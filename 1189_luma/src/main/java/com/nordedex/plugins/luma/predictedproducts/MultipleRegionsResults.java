package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.luma.util.Either;
import com.nordedex.plugins.luma.util.Failure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Supports extracting {@link ExtractedRegion}s
 */
public final class MultipleRegionsResults implements ExtractedRegions {
    public final Map<AnnotatedPluginDocument, List<Either<String, ? extends ExtractedRegion>>> regions;
    private final int numProducts;

    /**
     * @param regions For each product column attempted,
     *                either the reason it failed or the {@link ExtractedRegion} (on success)
     */
    public MultipleRegionsResults(
            Map<AnnotatedPluginDocument, List<Either<String, ? extends ExtractedRegion>>> regions,
            int numProducts
    ) {
        this.regions = regions;
        this.numProducts = numProducts;
    }

    /**
     * Reports the failure reasons of every document, grouped under the number of the product that failed.
     * Successes are omitted from the report; returns null when nothing failed.
     */
    @Override
    @Nullable
    public String errors(boolean isHtml) {
        List<String> blocks = new ArrayList<>();
        String lineSeparator = isHtml ? "<br>" : "\n";

        // The outer loop runs over products so the report groups failures by product rather than
        // by document.
        for (int productIdx = 0; productIdx < numProducts; ++productIdx) {
            List<String> failuresForProduct = new ArrayList<>();

            for (var documentRegionsEntry : regions.entrySet()) {
                final List<Either<String, ? extends ExtractedRegion>> results = documentRegionsEntry.getValue();

                // Guards against a document whose list is shorter than numProducts; the missing
                // entry is skipped instead of throwing.
                if (productIdx >= results.size()) continue;

                // Only Failure values are reported; successes add nothing.
                if (results.get(productIdx) instanceof Failure(String reason)) {
                    failuresForProduct.add("%s: %s".formatted(documentRegionsEntry.getKey().getName(), reason));
                }
            }

            if (!failuresForProduct.isEmpty()) {
                blocks.add(
                        "Product #%d%s%s"
                        .formatted(productIdx + 1, lineSeparator, String.join(lineSeparator, failuresForProduct))
                );
            }
        }

        // Blocks are separated by a blank line, i.e. two separators, such as "<br><br>" in HTML
        // mode.
        return blocks.isEmpty() ?
                null :
                String.join(lineSeparator + lineSeparator, blocks);
    }

    @Override
    public List<? extends ExtractedRegion> getRegions(AnnotatedPluginDocument document) {
        // Throws a NullPointerException for a document that was not in the input. Failures are
        // dropped, so the returned list may be shorter than the number of products and its indices
        // need not match product indices.
        return regions.get(document).stream()
                .map(Either::toOptional)
                .flatMap(Optional::stream)
                .toList();
    }
}

package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents the results of an extraction of potentially multiple sequence documents into potentially
 * multiple predicted products.
 */
public interface ExtractedRegions {
    /**
     * Returns a combined string describing all errors arising from extracting predicted products across all result
     * sequence documents, or null if there are no such errors.
     * @param isHtml true if it should be rendered in HTML (e.g. for a {@link com.nordedex.geneious.publicapi.components.Dialogs} otherwise false.
     */
    @Nullable String errors(boolean isHtml);

    /**
     *
     * @param document a result sequence document
     * @return the successful regions extracted for {@param document}. Guaranteed to be in the same order as the regions were
     * returned in the original sequence(s).
     */
    List<? extends ExtractedRegion> getRegions(AnnotatedPluginDocument document);
}

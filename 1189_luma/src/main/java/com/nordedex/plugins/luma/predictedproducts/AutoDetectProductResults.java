/*
 * Holds, per document, the successes and failure messages from auto-detecting product annotations,
 * and turns them into regions to annotate and a grouped error report. errors sorts documents into
 * three groups: those with no results, those where every result failed, and those where only some
 * failed. getRegions yields only the usable regions for one document.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.luma.util.Either;
import com.nordedex.plugins.luma.util.Failure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class AutoDetectProductResults implements ExtractedRegions {
    /**
     * The insertion order of this map is the order in which documents appear in the error report.
     */
    public final Map<AnnotatedPluginDocument, List<Either<String, WholeAnnotationRegion>>> regions;

    public AutoDetectProductResults(Map<AnnotatedPluginDocument, List<Either<String, WholeAnnotationRegion>>> regions) {
        this.regions = regions;
    }

    @Override
    public @Nullable String errors(boolean isHtml) {
        String newLine = isHtml ? "<br>" : "\n";

        List<String> noMatchingCds = new ArrayList<>();
        List<Map.Entry<AnnotatedPluginDocument, List<String>>> allFailed = new ArrayList<>();
        List<Map.Entry<AnnotatedPluginDocument, List<String>>> someFailed = new ArrayList<>();

        for (Map.Entry<AnnotatedPluginDocument, List<Either<String, WholeAnnotationRegion>>> entry : regions.entrySet()) {
            AnnotatedPluginDocument document = entry.getKey();
            List<Either<String, WholeAnnotationRegion>> results = entry.getValue();
            // An empty list means no annotation matched at all, which is reported separately from
            // failures.
            if(results.isEmpty()) {
                noMatchingCds.add(document.getName());
                continue;
            }
            List<String> failures = failureMessages(results);
            // Documents whose results all succeeded are left out of the report.
            if(failures.isEmpty()) {
                continue;
            }
            // Example: three results with three failures go to allFailed; three results with one
            // failure go to someFailed.
            if(failures.size() == results.size()) {
                allFailed.add(Map.entry(document, failures));
            } else {
                someFailed.add(Map.entry(document, failures));
            }
        }
        List<String> sections = new ArrayList<>();
        if(!noMatchingCds.isEmpty()) {
            sections.add("No matching CDS annotations were found for the following documents: " + String.join(", ", noMatchingCds));
        }
        if(!allFailed.isEmpty()) {
            sections.add(documentErrorBlocks("The following documents had problems with all CDS annotations:", allFailed, newLine));
        }
        if(!someFailed.isEmpty()) {
            sections.add(documentErrorBlocks("The following documents had one or more CDS annotations with problems:", someFailed, newLine));
        }
        // Returns null when no section was added; otherwise the sections are separated by a blank
        // line, made of two <br> or two newlines.
        return sections.isEmpty() ? null : String.join(newLine + newLine, sections);
    }

    private static String documentErrorBlocks(String heading, List<Map.Entry<AnnotatedPluginDocument, List<String>>> documents, String newline) {
        // Each block is the document name followed by one failure message per line, and blocks are
        // separated by a blank line.
        String blocks = documents.stream()
                .map(entry -> entry.getKey().getName() + newline + String.join(newline, entry.getValue()))
                .collect(Collectors.joining(newline + newline));
        return heading + newline + blocks;
    }

    private static List<String> failureMessages(List<Either<String, WholeAnnotationRegion>> results) {
        List<String> messages = new ArrayList<>();
        for (Either<String, WholeAnnotationRegion> result : results) {
            // The record pattern collects only the failure messages and skips the successful
            // entries.
            if(result instanceof Failure(String error)) {
                messages.add(error);
            }
        }
        return messages;
    }

    @Override
    public List<? extends ExtractedRegion> getRegions(AnnotatedPluginDocument document) {
        // Each result is turned into an Optional and flattened, so only results that hold a value
        // remain, in their original order.
        return regions.get(document).stream().map(Either::toOptional).flatMap(Optional::stream).toList();
    }
}

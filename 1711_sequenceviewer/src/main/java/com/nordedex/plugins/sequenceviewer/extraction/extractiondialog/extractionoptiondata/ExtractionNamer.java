/*
 * Produces names for an extraction from its option data. Subclasses implement createName; this
 * base class calls it once at construction to fix the display name. It calls it again on every
 * getDocumentName request, with the document flag set. It also provides a shared rule for naming
 * from an annotation or selection, and a document lookup built on the viewer context.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;

import java.util.regex.Pattern;

public abstract class ExtractionNamer<T extends ExtractionOptionData> {

    private final T data;
    private String extractionName;

    public ExtractionNamer(T data) throws DocumentOperationException {
        this.data = data;
        // Computed during construction, so the data passed in must already be fully initialised;
        // the name is not recomputed afterwards.
        extractionName = createName(data, false);
    }

    public String getExtractionName() {
        return extractionName;
    }

    public String getDocumentName() throws DocumentOperationException {
        // Not cached: each call rebuilds the name with forDocument true and may throw.
        return createName(data, true);
    }

    protected abstract String createName(T data, boolean forDocument) throws DocumentOperationException ;

    /**
     * Matches names made only of digits and commas followed by a space and F or R, for example
     * "1,234 F"; primer annotations with such names get the generic naming path.
     */
    public static final Pattern SEQUENCE_NAME_PATTERN = Pattern.compile("[0-9,]+ [FR]");
    /**
     * Common name for an extraction.
     * @param selection The annotation or selected region to extract.
     * @param extractType How the extraction is done (forward complement, reverse complement, translation, etc)
     * @param fallbackName A name to use if one isn't present in the annotation.
     * @return A suitable name for the extraction.
     */
    public static String buildExtractionName(SequenceAnnotation selection, ExtractType extractType, String fallbackName) {
        String name;
        boolean translate = extractType == ExtractType.translate;
        String productOrName = ExtractionUtils.getNameOrProduct(selection, translate);
        // Non-primer selections, and primers whose name fits the pattern, use the standard name
        // builder. Other primers are named after the annotation itself.
        if (selection == null || !selection.isPrimer() || SEQUENCE_NAME_PATTERN.matcher(productOrName).matches()) {
            name = SequenceExtractionUtilities.getExtractionName(extractType.getExtractedSequenceName(),
                    productOrName,
                    fallbackName, extractType == ExtractType.translate);

            if (extractType == ExtractType.reverseComplement) {
                // The generic builder does not add the reverse-complement suffix here, so it is
                // appended only for that type.
                name += ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
            }

        }
        else {
            boolean isReversed = extractType == ExtractType.reverseComplement;
            if (translate) {
                name = selection.getName() + " translation";
            }
            else if (isReversed && (selection.getNumberOfIntervals() > 0 && selection.getInterval(0).getDirection().isDirectedRight())) {
                name = selection.getName() + " (reversed)";
            } else {
                name = selection.getName();
            }
        }
        return name;
    }

    static ExtractionUtils.DocumentLookup createSource(final SequenceViewerContext manager) {
        return new ExtractionUtils.DocumentLookup() {
            @Override
            public boolean isSingleSource() {
                // Counts as a single source in alignment, assembly or single-sequence views.
                return manager.isAlignmentView(false) || manager.isAssemblyView() || manager.isSingleSequenceView();
            }

            @Override
            public AnnotatedPluginDocument getDocument(int index) {
                // Index -1 stands for no particular sequence and falls back to the first source
                // document.
                if (index == -1) {
                    return manager.getSourceDocument(0, false, true);
                } else {
                    return manager.getSourceDocument(index, false, true);
                }
            }
        };
    }

}

/*
 * Serves as the base for the name holders of extraction option data and holds the static naming
 * helpers they share. Each subclass supplies generateName. The constructor calls it once with
 * asHistory false and caches the result for getName, while regenerateName recomputes with
 * asHistory true and leaves the cache as it was. Because generateName runs inside this
 * constructor, a subclass and its option data must have every field the name depends on set before
 * the namer is built.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractionUtils;

import java.util.regex.Pattern;

/**
 * Name part of extraction option data.
 */
public abstract class ExtractionNamer<T extends ExtractionOptionData> {

    private final T sourceData;
    private String name;

    public ExtractionNamer(T sourceData) throws DocumentOperationException {
        this.sourceData = sourceData;
        this.name = generateName(sourceData, false);
    }
    public String getName(){
        return name;
    }

    public String regenerateName() throws DocumentOperationException {
        return generateName(this.sourceData, true);
    }

    protected abstract String generateName(T extractionOptionData, boolean asHistory) throws DocumentOperationException;


    /**
     * Display names such as "12 F" or "1,234 R" match this pattern; primers named this way are
     * named like any other annotation rather than by their own name.
     */
    public static final Pattern PRIMER_NAME_PATTERN = Pattern.compile("[0-9,]+ [FR]");

    /**
     * Named primers keep their own name, with " translation" added for a translate and "
     * (reversed)" for a reverse complement whose first interval points right; a primer with no
     * intervals or a left-pointing one keeps its bare name. Everything else goes through
     * getExtractionName, and reverse complements get the reverseComplement suffix added on top.
     */
    public static String nameFor(SequenceAnnotation annotation, ExtractType extractType, String nameSource) {
        boolean translateName = extractType == ExtractType.translate;
        String displayName = SequenceExtractionUtils.getDisplayName(annotation, translateName);
        if (annotation != null && annotation.isPrimer() && !PRIMER_NAME_PATTERN.matcher(displayName).matches()) {
            boolean reverseComplement = extractType == ExtractType.reverseComplement;
            if (translateName) {
                return annotation.getName() + " translation";
            } else {
                if (reverseComplement) {
                    if (annotation.getNumberOfIntervals() > 0 && annotation.getInterval(0).getDirection().isDirectedRight()) {
                        return annotation.getName() + " (reversed)";
                    }
                }

                return annotation.getName();
            }

        } else {
            String name = SequenceExtractionUtilities.getExtractionName(extractType.getExtractedSequenceName(), displayName, nameSource, extractType == ExtractType.translate);

            if (extractType == ExtractType.reverseComplement) {
                name += ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
            }            
            return name;
        }
    }

    static SequenceExtractionUtils.DocumentLookup createNameSource(final SequenceViewerContext context) {
        return new SequenceExtractionUtils.DocumentLookup() {
            @Override
            public boolean isSingleResult() {
                return context.isAlignmentView(false) || context.isAssemblyView() || context.isMultipleSequenceView();
            }

            @Override
            public AnnotatedPluginDocument getDocument(int index) {
                // Index -1 is looked up as document 0.
                if (index == -1) {
                    return context.getSequenceDocument(0, false, true);
                } else {
                    return context.getSequenceDocument(index, false, true);
                }

            }
        };
    }
}

/*
 * Presents one annotation, out of several selected for extraction, as a read-only set of
 * extraction options. Its name, frame option, name builder and result store come from the
 * annotation's option data, most other settings pass straight through to the wrapped delegate, and
 * several flags are fixed to false. The reverse complement is derived first: extracting an
 * annotation whose intervals all run right to left forces SelectionExtracted. getExtractType then
 * reads that value to report reverseComplement instead of extract. The setters and forIndex throw,
 * so callers may only read these options.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractedNameGenerator;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.List;

import jebl.evolution.sequences.GeneticCode;

public class MultipleAnnotationExtractionOptions implements ExtractionOptions {
    private final ExtractionOptions delegate;
    private final AnnotationExtractionOptionData annotationInfo;
    private ExtractType extractType;

    public MultipleAnnotationExtractionOptions(ExtractionOptions delegate, AnnotationExtractionOptionData annotationInfo, ExtractType extractType) {
        this.delegate = delegate;
        this.annotationInfo = annotationInfo;
        this.extractType = extractType;
    }

    @Override
    public ConcatenationMethod getConcatenationMethod() {
        return delegate.getConcatenationMethod();
    }

    @Override
    public boolean isSelectionOnly() {
        return delegate.isSelectionOnly();
    }

    @Override
    public String getName() {
        return annotationInfo.getNameBuilder().buildName();
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        return annotationInfo.getFrameOption();
    }

    @Override
    public void setFrameOption(TranslationOptions.FrameOptionValue frameOption) {
        // The frame option comes from the annotation data and cannot be changed per annotation, so
        // callers must not call this.
        throw new UnsupportedOperationException("No 6-frame translation for multiple annotations");
    }

    @Override
    public boolean isReversed() {
        return delegate.isReversed();
    }

    @Override
    public GeneticCode getGeneticCode() {
        return delegate.getGeneticCode();
    }

    @Override
    public boolean isIncludingAnnotations() {
        // Annotations are never carried into the extracted result for a per-annotation extraction.
        return false;
    }

    @Override
    public ReverseComplement getReverseComplement() {
        // Forcing happens only for plain extraction. For example, an annotation whose every
        // interval is right-to-left gives SelectionExtracted, while a mix of directions falls back
        // to the delegate's setting.
        if(extractType == ExtractType.extract && ExtractionUtils.allRightToLeft(annotationInfo.getAnnotation().getIntervals())) {
            return ReverseComplement.SelectionExtracted;
        }
        return delegate.getReverseComplement();
    }

    @Override
    public void setSelectionOnly(boolean selectionOnly) {
        // Selection-only is read from the delegate and cannot be changed for a single annotation.
        throw new UnsupportedOperationException("No 6-frame translation for multiple annotations");
    }

    @Override
    public ExtractionNameBuilder getOptionData() {
        return annotationInfo.getNameBuilder();
    }

    @Override
    public boolean isCircular() {
        return delegate.isCircular();
    }

    @Override
    public boolean isSingleSequence() {
        return false;
    }

    @Override
    public boolean isLinked() {
        return false;
    }

    @Override
    public ExtractedNameGenerator getSourceFactory() {
        return annotationInfo.getResultStore();
    }

    @Override
    public boolean isAligned() {
        return false;
    }

    @Override
    public ExtractionOptions forIndex(int index) {
        // This object already is the options for one index, so asking it for another index is not
        // supported.
        throw new UnsupportedOperationException("This is already the internal one!");
    }

    @Override
    public ExtractType getExtractType() {
        // switch between extract and reverse complement depending on the reverse complement setting
        if(extractType == ExtractType.extract) {
            // For example, a right-to-left annotation gives SelectionExtracted, which is not None,
            // so reverseComplement is reported. A delegate setting of None keeps extract. Any
            // other extract type is returned unchanged below.
            return getReverseComplement() == ReverseComplement.None ? ExtractType.extract : ExtractType.reverseComplement;
        }
        return extractType;
    }

    @Override
    public SequenceExtractionUtilities.ExtractionOptions buildExtractionOptions(ExtractionOptions options, String name, List<SequenceAnnotationInterval> intervals, boolean annotations) {
        return delegate.buildExtractionOptions(options, name, intervals, annotations);
    }

    @Override
    public boolean isTranslated() {
        return delegate.isTranslated();
    }
}

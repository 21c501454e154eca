/*
 * Creates and holds the row renderers for one sequence document: a forward sequence row, an
 * optional complement row, and an optional translation row that both sequence rows consult for
 * grouping. Every renderer stays null until createRenderers runs, so the getters and has-checks
 * reflect only the latest call.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Bundles the translation and the forward and reverse sequence renderers as a group for consistent settings & accessors.
 */
class ViewerSet {

    /**
     * Null unless translation is shown.
     */
    private TranslationRenderer translator;
    private SequenceRenderer forwardRenderer;
    /**
     * Built only when both translation and complement are shown.
     */
    private SequenceRenderer reverseRenderer;

    private final PatentFormatOptions options;
    private final SequenceDocument document;


    ViewerSet(PatentFormatOptions options, SequenceDocument document) {
        this.options = options;
        this.document = document;
        this.forwardRenderer = null;
        this.reverseRenderer = null;
        this.translator = null;
    }

    public List<RowRenderer> createRenderers() {
        forwardRenderer = new SequenceRenderer(document, options, false);
        // The complement row appears only alongside a translation; with translation off it stays
        // null even if complement is requested.
        reverseRenderer = !options.isShowTranslation() || !options.isShowComplement() ? null : new SequenceRenderer(document, options, true);
        if (options.isShowTranslation()) {
            // The cast requires a nucleotide document whenever translation is on, and the
            // translator sizes itself from the forward row's total width.
            translator = new TranslationRenderer((NucleotideSequenceDocument) document, forwardRenderer, forwardRenderer.getTotalLength(), options);
            // Linking makes each sequence renderer take its group size and offset from the
            // translator on every appended symbol.
            forwardRenderer.setTranslator(translator);
            if (reverseRenderer != null) {
                reverseRenderer.setTranslator(translator);
            }
        }
        //Translation row first, then the forward and reverse sequence rows
        return Stream.of(translator, forwardRenderer, reverseRenderer).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public TranslationRenderer getTranslator() {
        return translator;
    }

    public SequenceRenderer getForwardRenderer() {
        return forwardRenderer;
    }

    public SequenceRenderer getReverseRenderer() {
        return reverseRenderer;
    }

    public boolean hasTranslator() {
        return translator != null;
    }

    public boolean hasReverseRenderer() {
        return reverseRenderer != null;
    }
}

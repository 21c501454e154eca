/*
 * Registers a menu action that finds low quality or ambiguous ends of nucleotide sequences and
 * returns the trimmed regions as annotation results. getOptions builds a TrimOptions for the
 * selection, and both generation paths cast the options back to that type. generate hands the
 * whole selection to d at once, while the per-sequence generator calls TrimOptions.trim for one
 * sequence at a time. When vector trimming is on, getSingleSequenceGenerator returns null, so no
 * per-sequence generator is offered.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.be;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Add a trim region annotation for low quality/ambiguous regions
 */
public class TrimAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Fixed at construction and passed unchanged to both d and d.a.
     */
    final boolean enabled;

    /**
     * Create new annotation generator
     */
    public TrimAnnotationGenerator(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Trim Ends...", (String)null, IconUtilities.getIcons("trim16.png", "trim24.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.01)
                .setInPopupMenu(true)
                .setProOnly(true);
        actionOptions.setInMainToolbar(false, 0.22);
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify low quality ends.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one nucleotide sequence upward; Integer.MAX_VALUE serves as the open upper
        // limit.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on options having been built by getOptions below; any other Options type
        // throws ClassCastException.
        TrimOptions o = (TrimOptions) options;
        return new d(o, progressListener, annotatedDocuments, enabled).a();
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.TrimAnnotationGenerator";
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // The two results are passed in this order as hasQual and showRemoveExisting of
        // TrimOptions.
        com.nordedex.plugins.alignment.assembly.c helper = new com.nordedex.plugins.alignment.assembly.c(annotatedDocuments);
        return new TrimOptions(helper.a(), helper.c());
    }

    @Override
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options options) {
        final TrimOptions trimOptions = (TrimOptions) options;
        // Vector trimming goes through the batch trimmer that only startBatch creates, so no
        // per-sequence path is offered while it is on.
        if (trimOptions.isVectorTrimEnabled()) {
            return null;
        }
        return new SingleSequenceResultGenerator() {
            @Override
            public AnnotationGeneratorResult generate(final PluginDocument sequence, SelectionRange selectionRange, final ProgressListener progressListener) throws DocumentOperationException {
                if (!(sequence instanceof NucleotideSequenceDocument)) {
                    // A non-nucleotide document gets an empty result rather than an error.
                    return new AnnotationGeneratorResult(); // Trimming is only supported on nucleotide sequences
                }
                final NucleotideSequenceDocument s = (NucleotideSequenceDocument)sequence;

                return d.a(TrimAnnotationGenerator.this.enabled, trimOptions, s, null,
                        new be<g>() {
                            public g a() {
                                try {
                                    // Index -1 is passed because trim uses the index only for
                                    // vector trimming, which the check above excludes. a()
                                    // declares no checked exceptions, so
                                    // DocumentOperationException has to be wrapped in a
                                    // RuntimeException.
                                    return trimOptions.trim(s, -1, progressListener);
                                } catch (DocumentOperationException e)  {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
            }
        };
    }
}

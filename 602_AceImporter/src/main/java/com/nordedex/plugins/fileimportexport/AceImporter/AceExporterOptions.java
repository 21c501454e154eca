/*
 * Export options with a single child group of consensus settings, in which low-coverage or
 * low-quality positions are always rendered as gaps. The constructor that takes documents builds
 * consensus options from the documents being exported, while the no-argument one uses defaults;
 * apart from that, only the help text differs. getConsensusOptions returns the same instance that
 * is registered as the child, so edits made in the options panel show through it.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

public class AceExporterOptions extends Options {

    private ConsensusOptions consensusOptions;

    public AceExporterOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        this(true, withGapLowCoverage(new ConsensusOptions(false, documents)));
    }

    public AceExporterOptions() {
        this(false, withGapLowCoverage(ConsensusOptions.createDefault()));
    }

    /**
     * Changes the options and returns them so the call can sit inside this(...), which must come
     * first in a constructor.
     */
    private static ConsensusOptions withGapLowCoverage(ConsensusOptions options) {
        options.setLowCoverageOrQualityCharacter(ConsensusParameters.LowCoverageOrQualityCharacter.Gap);
        return options;
    }

    private AceExporterOptions(boolean documentsSpecified, ConsensusOptions consensusOptions) {
        this.consensusOptions = consensusOptions;
        addChildOptions("consensus", "Consensus Sequence Options", "The ACE file format requires a consensus sequence. Specify options for generating it" + (documentsSpecified ? "" : " if not already present"), consensusOptions);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }
}

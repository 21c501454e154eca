/*
 * Export options holding only a ConsensusOptions child group built from the documents being
 * exported, because an ACE file must carry a consensus; the exporter reads the settings back
 * through getConsensusOptions.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

public class AceExporterOptions extends Options {
    private ConsensusOptions consensusOptions;

    public AceExporterOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        consensusOptions = new ConsensusOptions(false, documents);
        addChildOptions("consensus", "Consensus Sequence Options",
                "The ACE file format requires a consensus sequence. Specify options for generating it", consensusOptions);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }
}

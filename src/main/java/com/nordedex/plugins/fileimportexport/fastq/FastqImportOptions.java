/*
 * Combines the pairing options and, when present, the quality-encoding options into one options
 * panel as named child options, with the pairing options flagged as part of a FASTQ import.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.geneious.publicapi.plugin.Options;

public class FastqImportOptions extends Options {
    public final QualityOptions qualityOptions;
    public final SetPairedReadOptionsDuringImport pairingOptions;

    public FastqImportOptions(QualityOptions qualityOptions, SetPairedReadOptionsDuringImport pairingOptions) {
        this.qualityOptions = qualityOptions;
        this.pairingOptions = pairingOptions;
        pairingOptions.setFastqImport(true);
        addChildOptions("pairingOptions", "", "", pairingOptions);
        // Quality options are null when the first file holds no record with a non-empty sequence,
        // so only pairing options appear.
        if (qualityOptions != null) {
            addChildOptions("qualityOptions", "", "", qualityOptions);
        }
    }

    public String getOptionsHelp() {
        return SetPairedReadOptionsDuringImport.getHelp(true);
    }
}

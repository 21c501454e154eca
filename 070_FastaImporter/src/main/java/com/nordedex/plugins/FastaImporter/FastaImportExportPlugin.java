/*
 * Registers a plugin that gives the host application FASTA readers and writers. It reports its
 * name, description, version and supported API range, then returns five importers and two
 * exporters. The importers are a FASTA importer with no fixed alphabet, one fixed to nucleotides,
 * one fixed to proteins, one for ".exdna" files, and a flat-file importer. The two FASTA exporters
 * differ only by a boolean flag.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;

public class FastaImportExportPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "FASTA Importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    @Override
    public String getVersion() {
    	return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
		return new DocumentFileImporter[] {
				new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
				new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
				new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
				new FastaImporter(null, "EnzymeX", new String[] {".exdna"}) {
					@Override
					public AutoDetectStatus tentativeAutoDetect(File gFile, String startString) {
						// Returning REJECT_FILE whatever the file or its opening text keeps this
						// importer out of content-based auto-detection.
						return AutoDetectStatus.REJECT_FILE;
					}
				}, new FlatFileImporter()
		};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }
}

/*
 * Builds ReadDocumentImporter instances that share the record processor, read-group map, settings,
 * error flag and plugin context captured at construction. createImporter uses default import
 * options, and the caller picks pairing and sample spacing. createNamedImporter uses named options
 * and passes zero spacing.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.PluginContext;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Map;

import jebl.util.CompositeProgressListener;

/**
 * Encapsulates logic for creating ReadDocumentImporters
 */
public class SamDocumentFactory {
    private final SamRecordProcessor config;
    /**
     * Stored as passed in, not copied, so each importer created here is handed the same map
     * reference.
     */
    private Map<String, ReadGroupInfo> sequencesByName;
    private SamImportSettings settings;
    private boolean ignoreErrors;
    private PluginContext plugin;

    SamDocumentFactory(SamRecordProcessor maker, Map<String, ReadGroupInfo> sequencesByName,
                       SamImportSettings settings, boolean ignoreErrors, PluginContext plugin) {
        this.config = maker;
        this.sequencesByName = sequencesByName;
        this.settings = settings;
        this.ignoreErrors = ignoreErrors;
        this.plugin = plugin;
    }

    ReadDocumentImporter createImporter(AlignmentCollector alignmentCollector, boolean pairs,
                                        Map<String, Integer> namesOfImportedReads,
                                        CompositeProgressListener mainProgressListener,
                                        int sampleSpacing) throws DocumentImportException {
        // Pairing and sample spacing come straight from the caller.
        return new ReadDocumentImporter(config, sequencesByName, alignmentCollector, settings, ignoreErrors,
                new ImportOptions.Default(), plugin,
                pairs, namesOfImportedReads,
                mainProgressListener, sampleSpacing);
    }

    ReadDocumentImporter createNamedImporter(String name, AlignmentCollector alignmentCollector,
                                             Map<String, Integer> namesOfImportedReads,
                                             CompositeProgressListener mainProgressListener)
            throws DocumentImportException {
        // Pairing is derived from the name: only a name equal to the paired-reads constant yields
        // a paired importer, and sample spacing is fixed at 0.
        return new ReadDocumentImporter(config, sequencesByName, alignmentCollector, settings, ignoreErrors,
                new ImportOptions.Named(name), plugin,
                ReadImporter.PAIRED_READS_NAME.equals(name), namesOfImportedReads, mainProgressListener, 0);
    }

}

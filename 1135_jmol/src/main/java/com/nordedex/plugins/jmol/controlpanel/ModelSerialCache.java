/*
 * Scans each molecular structure document once for its MODEL records and keeps their serial
 * numbers in a static map keyed by the document. ModelLineCollector is a DocumentScanner that
 * declares MODEL as its only record prefix and gets each such line through scanLine. There it
 * parses the serial from characters 11 to 14 and appends it to a list. The list is cached only
 * when the scan reports success.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.controlpanel.pdblineparser.ModelSerialParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the model serial numbers of each molecular structure document.
 */
class ModelSerialCache {
    /**
     * Nothing here removes entries, so each scanned document stays cached as long as the class.
     * Lookups depend on the document's equals and hashCode.
     */
    private static final Map<MolecularStructureDocument, List<Integer>> cache = new HashMap<MolecularStructureDocument, List<Integer>>();

    static List<Integer> getModelSerials(MolecularStructureDocument document) {
        if (cache.containsKey(document))
            return cache.get(document);
        ModelLineCollector modelLineCollector = new ModelLineCollector(document);
        // A failed scan returns an empty immutable list and caches nothing, so the next call scans
        // the document again.
        if(!modelLineCollector.scanDocument()) {
            return Collections.emptyList();
        }
        List<Integer> serials = modelLineCollector.getSerials();
        cache.put(document, serials);
        return serials;
    }

    private static class ModelLineCollector extends DocumentScanner {
        ModelLineCollector(MolecularStructureDocument document) {
            super(document);
        }

        private final List<Integer> serials = new ArrayList<Integer>();

        @Override
        protected List<String> getRecordPrefixes() {
            return Collections.singletonList("MODEL");
        }

        @Override
        protected boolean scanLine(String line, BufferedReader reader) throws IOException {
            // Serials are added in reading order. A serial field that isn't an integer throws
            // IllegalArgumentException out of the scan.
            serials.add(ModelSerialParser.parseModelSerial(line));
            return true;
        }

        List<Integer> getSerials() {
            return serials;
        }
    }
}

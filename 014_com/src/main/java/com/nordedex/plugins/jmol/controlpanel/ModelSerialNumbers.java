package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ModelSerialParser;

/**
 * Finds and caches PDB MODEL serial numbers for a {@link com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument}.
 * A successful call to {@link #getModelSerialNumbers(MolecularStructureDocument)} will scan the document and cache the results internally
 * so the next call will return a cached version immediately.
 */
class ModelSerialNumbers {
    /**
     * Keyed by the document object and never cleared, so every document scanned stays held here.
     */
    private static final Map<MolecularStructureDocument, List<Integer>> cache =
            new HashMap<MolecularStructureDocument, List<Integer>>();

    /**
     * Checks cache for serial numbers and otherwise scans the document.
     *
     * @param document document to look for serial numbers
     * @return list of serial numbers, or an empty list if the document could not be scanned
     */
    static List<Integer> getModelSerialNumbers(MolecularStructureDocument document) {
        if(cache.containsKey(document)) {
            return cache.get(document);
        }

        ModelSerialScanner scanner = new ModelSerialScanner(document);
        // Only successful scans are cached; a failed one returns an empty list and is scanned
        // again next call.
        if(scanner.scan()) {
            List<Integer> serialNumbers = scanner.getSerialNumbers();
            cache.put(document, serialNumbers);
            return serialNumbers;
        }
        return Collections.emptyList();
    }

    private static class ModelSerialScanner extends DocumentScanner {
        ModelSerialScanner(MolecularStructureDocument document) {
            super(document);
        }

        private final List<Integer> serialNumbers = new ArrayList<Integer>();

        @Override
        protected List<String> getKeywords() {
            return Collections.singletonList("MODEL");
        }

        @Override
        protected boolean processLine(String line, BufferedReader reader) throws IOException {
            // Each MODEL line adds one number in file order; a parse failure as
            // IllegalArgumentException makes scan return false.
            serialNumbers.add(ModelSerialParser.parse(line));
            return true;
        }

        List<Integer> getSerialNumbers() {
            return serialNumbers;
        }
    }
}

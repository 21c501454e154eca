/*
 * Finds the serial number of each MODEL record in a structure's text and remembers the result per
 * document. The first request scans the structure with a StructureScanner subclass and caches the
 * list; later requests for the same document return the cached list. A structure that fails to
 * parse yields an empty list and is not cached.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.controlpanel.parsing.ModelSerialUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ModelNumbers {
    /**
     * Keyed by document equality and never cleared; the cached value is the scanner's own list.
     */
    private static final Map<MolecularStructureDocument, List<Integer>> cache =
            new HashMap<MolecularStructureDocument, List<Integer>>();

    static List<Integer> getModelNumbers(MolecularStructureDocument structure) {
        if(cache.containsKey(structure)) {
            return cache.get(structure);
        }
        ModelNumberScanner scanner = new ModelNumberScanner(structure);
        // An unparseable structure is not cached, so it is scanned again on every call, and the
        // list returned for it is immutable.
        if(!scanner.isParseable()) {
            return Collections.emptyList();
        }
        List<Integer> result = scanner.getModelNumbers();
        cache.put(structure, result);
        return result;
    }

    private static class ModelNumberScanner extends StructureScanner {

        ModelNumberScanner(MolecularStructureDocument document) {
            super(document);
        }

        /**
         * Initialised before the constructor body runs; scanning only starts later, in
         * isParseable, so the list already exists when handleLine adds to it.
         */
        private final List<Integer> modelNumbers = new ArrayList<Integer>();

        @Override
        protected List<String> getKeywords() {
            return Collections.singletonList("MODEL");
        }

        @Override
        protected boolean handleLine(String line, BufferedReader reader) throws IOException {
            // Each MODEL line adds one entry in file order, duplicates included, and returning
            // true keeps the scan going to the end.
            modelNumbers.add(ModelSerialUtils.parseSerial(line));
            return true;
        }

        List<Integer> getModelNumbers() {
            return modelNumbers;
        }
    }
}

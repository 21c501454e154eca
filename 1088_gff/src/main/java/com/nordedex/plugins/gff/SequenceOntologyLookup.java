/*
 * Maps Sequence Ontology ids with the SO: prefix to their names by reading the bundled sofa.obo
 * resource, which is split into blank-line separated blocks of id: and name: lines. One shared
 * instance holds the open reader and a cache of every id-name pair read so far, and findName is
 * synchronized so concurrent callers take turns on that state.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.BufferedLineReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

class SequenceOntologyLookup {
    private BufferedReader reader;
    private final Map<String, String> termNames = new HashMap<String, String>();

    private SequenceOntologyLookup() {}

    private static final SequenceOntologyLookup instance = new SequenceOntologyLookup();

    static String lookup(String soTerm) throws IOException {
        return instance.findName(soTerm);
    }

    /**
     * Ids without the SO: prefix return null without touching the file. The reader stays open
     * between calls, so each search resumes where the last one stopped; names passed over earlier
     * are answered from the cache, and once the file is exhausted unknown ids return null.
     */
    private synchronized String findName(String soTerm) throws IOException {
        if(!soTerm.startsWith("SO:")) {
            return null;
        }
        if(termNames.containsKey(soTerm)) {
            return termNames.get(soTerm);
        }
        if(reader == null) {
            reader = new BufferedLineReader(new InputStreamReader(SequenceOntologyLookup.class.getResourceAsStream("sofa.obo")));
        }

        // skip the first block
        readNextTerm(reader);

        String term;
        while((term = readNextTerm(reader)) != null) {
            if(soTerm.equals(term)) {
                return termNames.get(soTerm);
            }
        }
        return null;
    }

    private static final String ID_PREFIX = "id: ";
    private static final String NAME_PREFIX = "name: ";


    private String readNextTerm(BufferedReader reader) throws IOException {
        String line;
        String soTerm = null;
        String name = null;
        // A block ends at a blank line or at end of file, and lines after the name are only
        // consumed. Returns the block's id, or null for a block without one, which ends the search
        // loop.
        while(!"".equals((line = reader.readLine()))) {
            if(line == null) {break;}
            if(name != null) continue;   // we already know the full term
            if(line.startsWith(ID_PREFIX)) {
                soTerm = line.substring(ID_PREFIX.length());
            }
            else if(line.startsWith(NAME_PREFIX)) {
                name = line.substring(NAME_PREFIX.length());
                termNames.put(soTerm, name);
            }
        }
        return soTerm;
    }


}

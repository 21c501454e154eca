package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.LineReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Lazily reads the bundled sofa.obo and caches id-to-name pairs; the file is read forward only
 * once across all calls.
 */
class SequenceOntology {
    private final static SequenceOntology INSTANCE = new SequenceOntology();

    private SequenceOntology() {
    }

    private BufferedReader reader;
    private final Map<String, String> idToName = new HashMap<String, String>();

    private static final String ID_PREFIX = "id: ";
    private static final String NAME_PREFIX = "name: ";


    static String lookup(String sofaId) throws IOException {
        return INSTANCE.findName(sofaId);
    }

    private synchronized String findName(String sofaId) throws IOException {
        // Ids without the SO: prefix are never looked up.
        if(!sofaId.startsWith("SO:")) {
            return null;
        }
        if(idToName.containsKey(sofaId)) {
            return idToName.get(sofaId);
        }
        if (reader == null) {
            reader = new LineReader(new InputStreamReader(SequenceOntology.class.getResourceAsStream("sofa.obo")));
            // skip the file header
            readNextTerm(reader);
        }
        String nextId;
        while((nextId = readNextTerm(reader)) != null) {
            if(sofaId.equals(nextId)) {
                // Ids read earlier while scanning for other ids are already in the map, so the
                // single forward pass is enough.
                return idToName.get(sofaId);
            }
        }
        return null;//We got to the end of the file without finding an id
    }

    private String readNextTerm(BufferedReader reader) throws IOException {
        String line;
        String sofaId = null;
        String name = null;
        // A blank line or the end of file closes a term; only the first name found in a term is
        // kept.
        while(!"".equals(line = reader.readLine()) && line != null) {
            if(name != null) {
                //We already have an id and a name.  We have to keep reading because of the format of the file.  but we are done.
                continue;
            }
            if(line.startsWith(ID_PREFIX)) {
                sofaId = line.substring(ID_PREFIX.length());
            } else if(line.startsWith(NAME_PREFIX)) {
                name = line.substring(NAME_PREFIX.length());
                // If a name comes before any id, the name is stored under a null key.
                idToName.put(sofaId, name);
            }
        }
        return sofaId;
    }


}

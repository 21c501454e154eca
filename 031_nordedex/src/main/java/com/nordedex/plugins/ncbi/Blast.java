/*
 * Abstract base for one BLAST implementation. It holds a public name, a descriptive name and a
 * description, and declares search, which takes sequences, directories, an output file name and a
 * progress callback, returns a boolean, and may throw DocumentRetrieverException.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;

import java.util.List;

public abstract class Blast {
    public String name;
    
    public abstract String getDescriptiveName();
    public abstract String getDescription();

    public abstract boolean search(String alignDir, List sequences, String outputFileName, String executableDir, RetrieveCallback progress) throws DocumentRetrieverException;
}

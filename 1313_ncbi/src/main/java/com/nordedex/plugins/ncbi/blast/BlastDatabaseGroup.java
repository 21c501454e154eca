/*
 * Declares a named, described group of BLAST databases whose list implementations expose, replace
 * wholesale via setDatabases, or refresh.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;

import java.util.List;

/**
 * A named grouping of {@link com.nordedex.plugins.ncbi.blast.BlastDatabase}s.
 */
public interface BlastDatabaseGroup {
    public void refresh();
    public List<BlastDatabase> getDatabases();
    public String getName();
    public String getDescription();
    public void setDatabases(List<BlastDatabase> databases);
}

/*
 * Declares a source that hands out a list of Pfam references.
 */
package com.nordedex.plugins.pfam.referenceviewer;

import com.nordedex.plugins.pfam.PfamReference;

import java.util.List;

public interface ReferenceProvider {
    public List<PfamReference> getReferences();
}

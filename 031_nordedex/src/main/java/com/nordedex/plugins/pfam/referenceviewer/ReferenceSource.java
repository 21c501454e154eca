/*
 * Supplies a list of PfamReference objects on request.
 */
package com.nordedex.plugins.pfam.referenceviewer;

import com.nordedex.plugins.pfam.PfamReference;

import java.util.List;

public interface ReferenceSource {
    List<PfamReference> getReferences();
}

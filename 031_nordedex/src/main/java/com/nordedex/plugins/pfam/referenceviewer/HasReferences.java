package com.nordedex.plugins.pfam.referenceviewer;

import java.util.List;

/**
 * This interface allows documents to indicate that they have Pfam references. These documents will be viewable in a
 * {@link ReferenceViewerFactory}.
 */
public interface HasReferences {
    /**
     * Elements are cast to PfamReference by ReferenceViewerPanel, so every entry must be one; an
     * empty list is shown as a "no references" message.
     */
    public List /*<PfamReference>*/ getReferences();
}

/*
 * Report document for parts cloning results that stores the result wrapper lists, whether a
 * backbone was used, the creation time and the fixed name "Parts". The empty constructor is kept
 * for serialization and leaves these fields unset.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.Date;
import java.util.List;

/**
 * Reports results for Parts cloning
 */
public class PartsReportDocument extends CloningReportDocument {
    public PartsReportDocument() {
        // For serialization
    }

    /**
     * The list is stored as given, and hasVector becomes the report's backbone flag.
     */
    public PartsReportDocument(List<CloningSequenceListWrapper<? extends CloningSequenceWrapper<? extends CloningOverhang>>> wrappers, boolean hasVector) {
        this.hasBackbone = hasVector;
        this.wrappers = wrappers;
        this.creationDate = new Date();
        this.documentName = "Parts";
    }
}

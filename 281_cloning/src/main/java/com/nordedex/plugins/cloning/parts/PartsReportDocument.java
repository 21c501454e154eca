/*
 * Report document for parts cloning. The content constructor stores the product sequence lists and
 * the vector flag, stamps the current date and sets the report type to "Parts"; the no-argument
 * constructor leaves these fields unset.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReportDocument;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.Date;
import java.util.List;

public class PartsReportDocument extends CloningReportDocument {

    public PartsReportDocument(){}

    public PartsReportDocument(List<CloningSequenceListWrapper<? extends CloningSequenceWrapper<? extends CloningOverhang>>> content, boolean hasVector){
        this.hasVector = hasVector;
        sequenceLists = content;
        date = new Date();
        reportType = "Parts";
    }

}

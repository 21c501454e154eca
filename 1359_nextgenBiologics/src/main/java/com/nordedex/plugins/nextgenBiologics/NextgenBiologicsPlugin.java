/*
 * Declares a plugin that names itself and offers four document operations and one sequence
 * annotation generator, each only under set runtime conditions. Both getters build a list, add
 * entries only when their condition holds, and convert it to an array, so callers get an empty
 * array rather than null when the condition fails.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.List;

public class NextgenBiologicsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "NextgenBiologics";
    }

    public String getDescription() {
        return "Experimental operations for biologics on nextgen sequencing data";
    }

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        // Operations are offered while tests run, when F.b() is true, or in headless mode; in any
        // other case none are returned.
        if(TestGeneious.isRunningTest() || F.b() || Geneious.isHeadless()) {
            ops.add(new NextgenBiologicsAnnotator());
            ops.add(new NextgenBiologicsDatabaseCreator());
            ops.add(new NextgenBiologicsDatabaseCreator2());
            ops.add(new NextgenBiologicsComparison());
        }
        // An array sized exactly to the list is filled in place and returned.
        return ops.toArray(new DocumentOperation[ops.size()]);
    }


    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        // The MixcrAnnotator generator is left out whenever a test is running, even if F.b() is
        // true or the run is headless.
        if(!TestGeneious.isRunningTest() && (F.b() || Geneious.isHeadless()) ) {
            list.add(new MixcrAnnotator());
        }
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }
    
}

/*
 * Provides the menu action that adds new primers to one or more selected target sequences. The
 * action's label, help text, popup order and unique id are fixed here. The options dialog is built
 * from AddPrimersOptions, while the generation work itself is left to the
 * TestingAnnotationGenerator base class.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.AddPrimersOptions;
import com.nordedex.plugins.primerDesign.SelectionSummary;

/**
 * Generates new primers from menu action
 *
 */
public class AddPrimersAnnotationGenerator extends TestingAnnotationGenerator
{
    /**
     * Unlike the other testing generators, this one offers no constructor taking a
     * FailureNotifier.
     */
    public AddPrimersAnnotationGenerator(GeneiousActionOptions rootAction)
    {
        super(rootAction);
    }

    @Override
    public double getPopupOrder()
    {
        return 0.1;
    }

    public String getHelp()
    {
        return "Select one or more target sequences to add primers.";
    }

    @Override
    public String getMenuLabel()
    {
        return "Add Primers to Sequence...";
    }

    @Override
    String getMenuDescription()
    {
        return "Add new primers to selected sequences";
    }

    @Override
    public String getUniqueId()
    {
        return "AddPrimersAnnotationGenerator";
    }


    /**
     * Builds options from the selected documents and the selection summary. getGeneralOptions
     * below builds the same options type with no documents or selection.
     */
    @Override
    protected Options createOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionSummary selection) throws DocumentOperationException {
        return new AddPrimersOptions(selectedDocuments, selection);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new AddPrimersOptions();
    }

}

/*
 * Adds a Tools submenu action that, for one selected Pfam sequence document, searches swisspfam.gz
 * for proteins sharing its domain architecture. getOptions asks whether to match the whole
 * architecture exactly or any protein containing it as a contiguous run of domains, and
 * performOperation turns the document's domain accessions, in stored order, into a
 * DomainArchitectureQuery carrying that choice. The references found by PfamRetrieval are returned
 * as they come.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.DomainArchitectureQuery;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class FindSimilarPfamSequencesOperation extends DocumentOperation{
    private final GeneiousActionOptions actionOptions;

    public FindSimilarPfamSequencesOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        NordedexActionOptions options = new NordedexActionOptions("Find Similar Sequences", "Find other protein sequences with the same sequence of domains", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.9);
        GeneiousActionOptions submenuOptions = GeneiousActionOptions.createSubmenuActionOptions(actionOptions, options);
        return submenuOptions;
    }

    public String getHelp() {
        // No help text is supplied for this operation.
        return null;
    }

    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        Options options = new Options(FindSimilarPfamSequencesOperation.class);
        Options.OptionValue exact = new Options.OptionValue("exact", "Proteins with exactly the same domain architecture as this one");
        Options.OptionValue subsequence = new Options.OptionValue("subsequence", "Any protein whose domain architecture includes this sequence of domains");
        options.addLabel("Which sequences do you want to match?");
        // The radio option's key "match" is read back in performOperation, and exact is the
        // default choice.
        options.addRadioOption("match", "", new Options.OptionValue[] {exact, subsequence}, exact, Options.Alignment.VERTICAL_ALIGN);
        return options;
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedPluginDocument, ProgressListener progressListener, Options options) throws DocumentOperationException {
        PfamSequenceDocument doc = (PfamSequenceDocument)annotatedPluginDocument[0].getDocument();


        List<String> domains = new ArrayList<String>();
        // Accessions are copied as stored, version suffix included; SwisspfamFile strips versions
        // on both the query and the file side before comparing.
        for(int i=0; i<doc.getDomainEntries().size(); i++) {
            domains.add(((PfamDomainEntry)doc.getDomainEntries().get(i)).getPfamAccession());
        }

        // The chosen value is compared by name, so the option names here must stay in step with
        // this check; any choice other than "exact" selects subsequence matching.
        String optionSelection = ((Options.OptionValue)options.getValue("match")).getName();

        DomainArchitectureQuery query = new DomainArchitectureQuery(domains, optionSelection.equals("exact"));
        PfamRetrieval pfamRetrieval = new PfamRetrieval(query, "swisspfam.gz", progressListener);
        pfamRetrieval.run();
        return pfamRetrieval.getReferences();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one PfamSequenceDocument must be selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PfamSequenceDocument.class, 1, 1)
        };
    }
}

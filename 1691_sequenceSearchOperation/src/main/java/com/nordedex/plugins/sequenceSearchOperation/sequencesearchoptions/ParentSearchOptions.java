/*
 * Assembles the BLAST location pages for the sequence search operation, each added as a child
 * option and switched by a button chooser added last. The two NCBI pages appear only when both the
 * web services flag and the BLAST flag are on, while the Custom Blast page is always added.
 * Installed services whose parent is a SequenceDatabaseSuperService are then scanned, and each one
 * not identified as NCBI or Custom BLAST gets its own page; a service whose page fails to build is
 * logged and left out.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.FeatureFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This is the parent search options class that will be used by the sequence search operation.
 * It contains the child options for NCBI via Geneious, NCBI via the website, Custom Blast (local databases)
 * and any other sequence database services.
 * When the NCBI features are disabled, the NCBI via Geneious and NCBI via Website options are left out.
 */


public class ParentSearchOptions extends Options {

    /**
     * The last SequenceSearchOptions argument is false for the NCBI via Geneious page and true for
     * the Custom Blast page; the website page takes only the documents and the selection.
     */
    public ParentSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, final SequenceSelection sequenceSelection, String superServiceUniqueIdToLimitTo, boolean isGeneralOptions) throws DocumentOperationException {

        // Both flags must be enabled; if either is off, neither NCBI page is built.
        if (FeatureFlags.isEnabled("enable-ncbi-webservices") && FeatureFlags.isEnabled("enable-ncbi-blast")) {
            SequenceSearchOptions geneiousOptions = new SequenceSearchOptions(selectedDocuments, sequenceSelection, superServiceUniqueIdToLimitTo, isGeneralOptions, false);
            geneiousOptions.setIcons(StandardIcons.nucleotideSearch.getIcons());
            addChildOptions("sequenceSearchGeneious", "NCBI via Geneious", "BLAST search against sequences stored in various online databases at NCBI", geneiousOptions);

            SearchViaWebsiteOptions webOptions = new SearchViaWebsiteOptions(selectedDocuments, sequenceSelection);
            webOptions.setIcons(StandardIcons.nucleotideSearch.getIcons());
            addChildOptions("sequenceSearchWebsite", "NCBI via Website", "BLAST search directly on the NCBI website", webOptions);

        }

        SequenceSearchOptions customBlastOptions = new SequenceSearchOptions(selectedDocuments, sequenceSelection, superServiceUniqueIdToLimitTo, isGeneralOptions, true);
        customBlastOptions.setIcons(StandardIcons.nucleotideSearch.getIcons());


        addChildOptions("sequenceSearchCustom", "Custom Blast", "BLAST search against local databases", customBlastOptions);

        addNonNcbiServices(selectedDocuments, sequenceSelection, isGeneralOptions);

        addChildOptionsPageChooser("chooser", "<html><b>BLAST Location:</b></html>", new ArrayList(), PageChooserType.BUTTONS, false);
    }

    private void addNonNcbiServices(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection sequenceSelection, boolean isGeneralOptions) {
        // Keeps only services whose parent service is a SequenceDatabaseSuperService, collected
        // into a new list for the loop below.
        List<GeneiousService> geneiousServices = PluginUtilities.getGeneiousServices()
                .stream()
                .filter(service -> service.getParentService() instanceof SequenceDatabaseSuperService)
                .collect(Collectors.toList());

        for (GeneiousService geneiousService : geneiousServices) {
            String uniqueId = geneiousService.getParentService().getUniqueID();
            String name = geneiousService.getParentService().getName();
            // Skips parents that already have their own page above, matched by id.
            if (isNcbiService(geneiousService)) continue;

            Logs.info(String.format("Adding non-NCBI service to blast location. Name= %s, Id= %s, ParentServiceName= %s, ParentServiceId= %s",
                    geneiousService.getName(), geneiousService.getUniqueID(), name, uniqueId));

            addServiceOption(geneiousService, selectedDocuments, sequenceSelection, isGeneralOptions, name, uniqueId);
        }
    }

    private boolean isNcbiService(GeneiousService geneiousService) {
        String uniqueId = geneiousService.getParentService().getUniqueID();
        // The match ignores case, so a parent id of "ncbi_blast" or "CUSTOM BLAST" counts as NCBI
        // and any other id does not.
        return uniqueId.equalsIgnoreCase("NCBI_BLAST") || uniqueId.equalsIgnoreCase("Custom BLAST");
    }

    /**
     * The page key joins the service's id with its parent's id, so "svcA" and "dbX" give
     * "svcAdbX", while the label and the description come from the parent. The parent id is passed
     * where the other pages pass superServiceUniqueIdToLimitTo. Checked and runtime exceptions are
     * both caught, so one failing service is logged and the other pages still load.
     */
    private void addServiceOption(GeneiousService geneiousService, List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection sequenceSelection, boolean isGeneralOptions, String name, String uniqueID) {
        try {
            SequenceSearchOptions options = new SequenceSearchOptions(selectedDocuments, sequenceSelection, uniqueID, isGeneralOptions, false);
            options.setIcons(StandardIcons.nucleotideSearch.getIcons());
            addChildOptions(geneiousService.getUniqueID() + uniqueID, name, geneiousService.getParentService().getDescription(), options);
        } catch (DocumentOperationException | RuntimeException e) {
            Logs.info("Error adding sequence search service " + geneiousService.getName() + " to the BLAST options.\n" + e.getMessage());
        }
    }
}

/*
 * Adds Pfam domain annotations to one selected protein sequence. generateAnnotations reads the
 * protein's Swiss-Prot accession and queries Pfam for it through PfamSequenceQuery and
 * PfamRetrieval. It then takes the annotations of the first document returned, minus any the
 * protein already carries. The selection signature limits the action to exactly one amino acid
 * document, which is why only the first input is read. getActionOptions places the action in a
 * submenu under the options the plugin supplies.
 */
package com.nordedex.plugins.pfam;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.PfamSequenceQuery;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class DomainAnnotationGenerator extends SequenceAnnotationGenerator
{
    private final GeneiousActionOptions parentOptions;

    public DomainAnnotationGenerator(GeneiousActionOptions parentOptions)
    {
        this.parentOptions = parentOptions;
    }

     public GeneiousActionOptions getActionOptions() {
        // The action is built as a submenu entry of parentOptions, which PfamPlugin also hands to
        // its document operations, so the two share one parent menu entry.
        return GeneiousActionOptions.createSubmenuActionOptions(parentOptions,
                new NordedexActionOptions("Annotate Domains", "Annotate sequence to show Pfam domains", null,
                GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, true, false, null, true, 0.5));
    }

    public String getHelp()
    {
        return null;
    }

    /**
     * Every path returns a list holding exactly one inner list, matching the single input
     * document. An empty inner list adds no domains, whether the accession was missing or Pfam
     * returned nothing.
     */
    public List generateAnnotations(AnnotatedPluginDocument[] aDocuments, SelectionRange aSelectionRange, ProgressListener aProgressListener, Options aOptions) throws DocumentOperationException {
        AminoAcidSequenceDocument protein = (AminoAcidSequenceDocument)aDocuments[0].getDocument();
        List<SequenceAnnotation> oldAnnotations = protein.getSequenceAnnotations();
        List<List<SequenceAnnotation>> newAnnotations = new ArrayList<List<SequenceAnnotation>>();
        // Only documents carrying a SwissProtAccession field can be looked up; any other protein
        // gets the dialog below instead of a query.
        String accession = (String)protein.getFieldValue("SwissProtAccession");
        if(accession == null)
        {
            Dialogs.showMessageDialog(GuiUtils.getMainFrame(), "Pfam sequences can only be created from Swiss-Prot and TrEMBL documents", "Cannot Create Pfam Sequence", 1);
            newAnnotations.add(new ArrayList<SequenceAnnotation>());
        }
        else
        {
            // The query takes a map from accession to document; here it holds a single entry keyed
            // by the accession read above.
            Map<String, AminoAcidSequenceDocument> queryMap = new HashMap<String, AminoAcidSequenceDocument>();
            queryMap.put(accession, protein);
            PfamSequenceQuery query = new PfamSequenceQuery(queryMap, PfamSequenceQuery.Field.ACCESSION);
            PfamRetrieval retrieval = new PfamRetrieval(query, "swisspfam.gz", aProgressListener);
            // run() is called directly, so the retrieval completes on this thread before its
            // references are read below.
            retrieval.run();
            if (!retrieval.getReferences().isEmpty())
            {
                SequenceDocument pfamSequence = (SequenceDocument)((AnnotatedPluginDocument)retrieval.getReferences().get(0)).getDocument();
                List<SequenceAnnotation> domains = pfamSequence.getSequenceAnnotations();
                // Annotations equal to ones already on the protein are dropped, so running the
                // generator again does not add the same domains twice.
                domains.removeAll(oldAnnotations);
                newAnnotations.add(domains);
            }
            else
            {
                newAnnotations.add(new ArrayList<SequenceAnnotation>());
            }
        }

        return newAnnotations;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, 1)
        };

    }
}

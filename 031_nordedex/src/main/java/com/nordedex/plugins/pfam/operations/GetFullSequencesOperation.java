/*
 * Offers a Tools submenu action that fetches the full protein sequences behind a Pfam alignment,
 * starting from one domain document or from one or more alignment sequence documents. getOptions
 * always offers a choice between UniProt and Pfam sequences. For a domain document, it also adds a
 * selection list of the distinct sequence-name prefixes. performOperation builds its accession
 * list from that selection or from the selected documents' accessions. It then either queries the
 * EMBL_UniProt database service once per accession, collecting the results through a wrapping
 * callback, or runs one name query against swisspfam.gz.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback.Action;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.PfamSequenceQuery;
import com.nordedex.plugins.pfam.utilities.OperationQuery;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;
import com.nordedex.plugins.pfam.utilities.StoringCallback;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

public class GetFullSequencesOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public GetFullSequencesOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new NordedexActionOptions("Get Full Sequences", "Retrieve the full uniprot sequences from which the alignment in this domain were built", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.53));
    }

    public String getHelp() {
        return null;
    }

    /**
     * A domain document must be selected on its own, while alignment sequence documents may be
     * selected in any number from one upward.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PfamDomainDocument.class, 1, 1),
                new DocumentSelectionSignature(PfamAlignmentSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        Options ret = new Options(getClass());
        Options.OptionValue uniProt = new Options.OptionValue("uniProt", "UniProt sequence (no domain information)");
        Options.OptionValue pfamSeq = new Options.OptionValue("pfamSeq", "Pfam sequence (slow) ");
        ret.addLabel("What type of sequence do you want to get?");
        // performOperation tells the two choices apart by the value name, so the name uniProt must
        // stay in step with the check there.
        ret.addRadioOption("type", "", new Options.OptionValue[] {uniProt, pfamSeq}, uniProt, Options.Alignment.VERTICAL_ALIGN);
        if(documents[0].getDocument() instanceof PfamDomainDocument) {
            List<SequenceDocument> sequences = (List<SequenceDocument>) (List) ((PfamDomainDocument) documents[0].getDocument()).getSequences();
            List<String> names = new ArrayList<String>();
            for(SequenceDocument sequence : sequences) {
                String name = sequence.getName();
                // Only the text before the first space is kept, so a name "P1 domain" gives "P1";
                // the same prefix coming from several sequences is listed once.
                name = name.substring(0, name.indexOf(" "));
                if(!names.contains(name)) {
                    names.add(name);
                }
            }
            // These names become the BitSetOption items, so bit i of the stored BitSet refers to
            // the i-th distinct name.
            List<String> accessions = new ArrayList<String>();
            accessions.addAll(names);
            ret.addLabel("Select the sequences to retrieve: ");
            ret.addCustomOption(new BitSetOption("sequences", accessions));
        }
        return ret;
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        boolean uniProt = ((Options.OptionValue)o.getValue("type")).getName().equals("uniProt");
        List<String> accessions = new ArrayList<String>();
        BitSet sequences = (BitSet) o.getValue("sequences");
        if(annotatedDocuments[0].getDocument() instanceof PfamDomainDocument) {
            // This branch relies on the sequences selection, which getOptions adds only when the
            // first document is a domain document.
            for(int i=0; i<sequences.size(); i++) {
                if(sequences.get(i)) {
                    // The item is read from the option at index 3 in the option list, so
                    // reordering the options added in getOptions would change which option is
                    // read.
                    accessions.add(((BitSetOption)o.getOptions().get(3)).getItem(i));
                }
            }
        } else {
            // Without a domain document, every selected document is an alignment sequence, and all
            // of their accessions are used with no selection step.
            for(AnnotatedPluginDocument sequence : annotatedDocuments) {
                accessions.add(((PfamAlignmentSequenceDocument)sequence.getDocument()).getAccession());
            }
        }
        if(uniProt) {
            final StoringCallback callback = new StoringCallback();
            DocumentField entryName = DocumentField.createStringField("EntryName", "Entry Name", "enm");
            // count and status are atomics because the anonymous callback cannot assign to
            // captured locals. count drives progress as count divided by the number of accessions,
            // e.g. the third document of four sets 0.75.
            final AtomicInteger count = new AtomicInteger(0);
            final AtomicBoolean status = new AtomicBoolean(false);
            // callback2 forwards each add and property call to the StoringCallback that gathers
            // the results and adds only the progress update; setFinalStatus just sets status.
            RetrieveCallback callback2 = new RetrieveCallback() {
                @Override
                @SuppressWarnings({"deprecation"})
                public Action add(PluginDocument pluginDocument, Map fieldValues) {
                    count.set(count.get() + 1);
                    progressListener.setProgress((double)count.get() / accessions.size());
                    return callback.add(pluginDocument, fieldValues);
                }

                public Action add(AnnotatedPluginDocument annotatedDocument, Map fieldValues) {
                    count.set(count.get() + 1);
                    progressListener.setProgress((double)count.get() / accessions.size());
                    return callback.add(annotatedDocument, fieldValues);
                }

                public void setPropertyFields(List fieldValues, DocumentField fieldToGroupBy) {
                    callback.setPropertyFields(fieldValues, fieldToGroupBy);
                }

                public void setFinalStatus(String result, boolean success) {
                    status.set(true);
                }
            };

            progressListener.setProgress(0.0);
            // Each accession becomes its own exact-match query on the EntryName field, sent to the
            // service looked up by the name EMBL_UniProt.
            for(Object accession : accessions) {
                OperationQuery query = new OperationQuery(new Object[]{accession}, entryName, Condition.EQUAL);
                // A retrieval failure ends the loop at that accession and is rethrown as a
                // DocumentOperationException carrying only its message.
                try {
                    ((DatabaseService) PluginUtilities.getGeneiousService("EMBL_UniProt")).retrieve(query, callback2, new URN[0]);
                } catch(DocumentRetrieverException e) {
                    throw new DocumentOperationException(e.getMessage());
                }
            }
            return callback.getDocuments();

        } else {
            // Each name is stored as a key with a null value, so the HashMap holds one entry per
            // name, and the query matches those keys on the NAME field.
            Map<String, List<String>> criteria = new HashMap<String, List<String>>();
            for(String sequence : accessions) {
                criteria.put(sequence, null);
            }
            PfamSequenceQuery query = new PfamSequenceQuery(criteria, PfamSequenceQuery.Field.NAME);
            // All names go into a single retrieval over swisspfam.gz, the choice the options label
            // as slow.
            PfamRetrieval retrieval = new PfamRetrieval(query, "swisspfam.gz", progressListener);
            retrieval.run();
            return retrieval.getReferences();
        }
    }
}

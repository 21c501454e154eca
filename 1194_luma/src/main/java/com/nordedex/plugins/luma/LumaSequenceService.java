/*
 * Search source that looks up sequencing result sets by name on a remote SQL endpoint. It returns
 * each set's sequences for one chosen antibody region as a sequence list document. retrieve builds
 * a SQL query from the search text and the region combobox option, pages through the results with
 * SqlQueryFetcher, and hands each page to addSequencesToCallback. That method turns each region's
 * stored JSON into sequence documents through convertSequenceJson, which writes the JSON to a
 * temporary file and runs the JSON importer over it. Network and server-status failures reach the
 * host as a DatabaseServiceException flagged as server-unavailable.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.jsonimportexport.JsonSequenceAndAnnotationsImporter;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequencingResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * geneious service for retrieving sequence from luma
 */
public class LumaSequenceService extends DatabaseService {

    /**
     * Only used to make getUniqueID distinct per instance; the value is not interpreted here.
     */
    private final String dataSourceId;
    private final String name;


    public LumaSequenceService(String dataSourceId, String name) {
        this.dataSourceId = dataSourceId;
        this.name = name;
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advanced) {
        // Advanced searches fall back to the base class options; basic searches get only the
        // region combobox, which defaults to its first entry, VDJC.
        if (advanced) {
            return super.getExtendedSearchOptions(true);
        }
        List<ExtendedSearchOption> options = new ArrayList<>();
        String[] regionNames = {"VDJC", "VDJ", "VJC", "VJ","Linker", "CDR1", "CDR2", "CDR3", "FR1", "FR2", "FR3", "FR4"};
        options.add(new ComboboxSearchOption(REGION_NAME_OPTION, regionNames, regionNames[0], "Region"));
        return options.toArray(new ExtendedSearchOption[0]);
    }
    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public String getUniqueID() {
        return getClass().getName() + ":" + dataSourceId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "Search from Luma";
    }

    public String getHelp() {
        return "You can enter the text to search";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }


    public void retrieve(Query query, RetrieveCallback callback, URN[] existingUrns) throws DatabaseServiceException {
        // Both values are read before the try, so an unsupported query type or a missing region
        // fails with its own exception instead of being wrapped as a retrieval failure.
        String queryText = getQueryText(query);

        String regionName=getRegionName(query);

        try {
            // Number of rows per page passed to fetchPages; each page's rows reach the callback
            // through the handler below.
            int pageSize = 5;

            // Joins each result set to the regions whose id appears in its JSON array column
            // region_ids. It keeps sets whose name contains the search text and regions with the
            // chosen name, then groups so each set yields one row with its matching regions
            // collected into regionList. For example, searching abc with region CDR3 returns one
            // row per set whose name contains abc, holding only that set's CDR3 regions.
            String sql = "select " +
                    "   sr.set_id as setId," +
                    "   sr.set_name as setName," +
                    "  collect_list(" +
                    "    named_struct('regionId',r.id, 'regionName',r.region_name,'sequenceJson',r.sequence_json)" +
                    "  ) as regionList " +
                    " from " +
                    "    Sequencing_Results sr " +
                    " join " +
                    "   Regions r " +
                    " on " +
                    "   array_contains(from_json(sr.region_ids,'array<string>'), r.id) " +
                    " where " +
                    "    sr.set_name like '%"+escapeSqlLiteral(queryText)+"%'" +
                    "    and" +
                    "     r.region_name='"+escapeSqlLiteral(regionName)+"'" +
                    "  group by " +
                    "   sr.set_id, sr.set_name";
            SqlQueryFetcher<SequencingResults> fetcher = new SqlQueryFetcher<>(sql, SequencingResults.class);
            // Cancelling the search in the host cancels the fetcher, and the isCancelled check
            // below stops pages that arrive afterwards from adding documents.
            callback.addSearchCancelledListener(fetcher::cancel);
            fetcher.fetchPages(pageSize, result -> {
                try{
                    if (!fetcher.isCancelled()) {
                        addSequencesToCallback(result, callback, regionName);
                    }
                }catch (Exception e){
                    // Rethrown unchecked so the failure leaves the page handler instead of being
                    // swallowed.
                    throw new IllegalStateException(e);
                }
            });

        }
        catch (Exception e) {
            Logs.warning("Failed to execute query: " + e.getMessage());
            // Counts as server unavailable when the direct cause is an unknown host, a refused
            // connection or a timeout, or when the exception itself is a
            // LumaAPIServerStatusException. Because && binds before ||, a status exception
            // qualifies even when it has no cause.
            boolean serverUnavailable = e.getCause() != null &&
                    (e.getCause() instanceof UnknownHostException ||
                            e.getCause() instanceof ConnectException ||
                            e.getCause() instanceof SocketTimeoutException) ||
                    e instanceof LumaAPIServerStatusException;
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", serverUnavailable);
        }
    }

    // escapes backslashes and single quotes so the value stays inside the SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void addSequencesToCallback(SqlQueryResult<SequencingResults> sqlResult, RetrieveCallback callback,
                                        String regionName) {
        if(sqlResult.getData().isEmpty()){
            return;
        }
        /*
        for each set, create a SequenceListDocument with its own child sequence document.
         */
        for (SequencingResults results : sqlResult.getData()) {
            String setId = results.setId;
            String setName = results.setName;
            List<Regions> regionList = results.regionList;

            // Sets with no matching regions are skipped, so no empty list document is added.
            if(regionList==null|| regionList.isEmpty()){
                continue;
            }
            // One list per set holds the sequences from all of that set's regions, and any
            // sequence that is not an amino acid sequence is cast to a nucleotide sequence.
            DefaultSequenceListDocument sequenceList=new DefaultSequenceListDocument();
            for(Regions region : regionList){
                String regionId=region.regionId;
                //need to convert the regionList to a list of sequence documents.
                //these sequence documents will be augmented with custom note
                List<SequenceDocument> sequences=convertSequenceJson(region.sequenceJson, regionId, setName);
                for(SequenceDocument sequence : sequences){
                    if(sequence instanceof AminoAcidSequenceDocument){
                        sequenceList.addAminoAcidSequence((AminoAcidSequenceDocument)sequence);
                    }else{
                        sequenceList.addNucleotideSequence((NucleotideSequenceDocument)sequence);
                    }
                }
            }
            AnnotatedPluginDocument sequenceListDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceList);
            // Named after the set and the region, so a set S1 searched with region CDR3 becomes S1
            // - CDR3.
            sequenceListDoc.setName(setName+" - "+regionName);
            callback.add(sequenceListDoc, Collections.emptyMap());
        }
    }

    @Override
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {

    }

    private List<SequenceDocument> convertSequenceJson(String sequenceJson,String regionId, String setId) {
        try {
            // Null, blank input and the literal text null all yield an empty list, which the
            // caller treats as a region with no sequences.
            if(sequenceJson==null|| sequenceJson.isBlank()||sequenceJson.trim().equalsIgnoreCase("null")){
                return Collections.emptyList();
            }
            //make it a json array
            if(sequenceJson.startsWith("{")) {
                sequenceJson = "[" + sequenceJson + "]";
            }
            // The importer reads from a file, so the JSON is first written to a temporary .json
            // file.
            File tempFile = FileUtilities.createTempFile("",".json",true);
            FileUtilities.writeTextToFile(tempFile, sequenceJson);
            final JsonSequenceAndAnnotationsImporter importer = new JsonSequenceAndAnnotationsImporter();

            // Filled by the import callback below. Both addDocument overloads tag the document
            // with the region and set note and then store an editable copy, logging and dropping
            // any document that cannot be copied.
            ArrayList<SequenceDocument> documents = new ArrayList<>();
            importer.importDocuments(tempFile, new DocumentFileImporter.ImportCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(document);
                    LumaDocumentNotes.setSequenceIdNote(annotatedDoc, regionId, setId);
                    try {
                        //keep an editable copy of the sequence
                        SequenceDocument sequenceDocument =
                                SequenceUtilities.createSequenceCopyEditable((SequenceDocument)annotatedDoc.getDocument());
                        documents.add(sequenceDocument);
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error creating sequence copy: " + e.getMessage());
                    }
                    // The copies collected in documents are the result, so nothing is handed back
                    // to the importer.
                    return null;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    LumaDocumentNotes.setSequenceIdNote(document, regionId, setId);
                    try {
                        SequenceDocument sequenceDocument =
                                SequenceUtilities.createSequenceCopyEditable((SequenceDocument)document.getDocument());
                        documents.add(sequenceDocument);
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error creating sequence copy: " + e.getMessage());
                    }
                    return null;
                }
            }, ProgressListener.EMPTY);
            return documents;
        } catch (Exception e) {
            Logs.warning("Error converting sequence json to document: " + e.getMessage()+", the sequence json is:"+sequenceJson);
            // Any failure, including a failed import, is logged with the raw JSON and rethrown
            // unchecked, which ends processing of the current page.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Basic queries give their search text and advanced term queries give their first value. The
     * result is trimmed and then matched as a substring of the set name.
     */
    private String getQueryText(Query query) {
        final String queryText;
        if (query instanceof BasicSearchQuery) {
            queryText = ((BasicSearchQuery) query).getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            queryText = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        return queryText.trim();
    }
    /**
     * Reads the region combobox value; a null or blank value fails with a DatabaseServiceException
     * flagged as not a server outage.
     */
    private String getRegionName(Query query) throws DatabaseServiceException {
        String regionName = (String) query.getExtendedOptionValue(REGION_NAME_OPTION);

        if(regionName==null || regionName.trim().isEmpty()){
            throw new DatabaseServiceException("Invalid Luma query, Error: No regionName specified.",false);
        }
        return regionName;
    }
    private static final String REGION_NAME_OPTION = "regionName";
}

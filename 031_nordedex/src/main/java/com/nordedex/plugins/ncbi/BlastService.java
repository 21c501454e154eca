/*
 * Runs a BLAST search for one program against a list of databases and turns the hits in the result
 * XML into documents, either as lightweight summary documents or as full GenBank records fetched
 * by GI. retrieve(Query, ...) strips the query text, may read a leading flank length, asks the
 * user to confirm a query that looks like the wrong sequence type, then calls the subclass's Blast
 * and parses its results with the subclass's retriever. retrieve(localDocs, ...) later turns
 * summary documents into full records through createRetriever. The two paths share flankLength: it
 * starts at -1, meaning no flanking window, and is set only when a query starts with a number and
 * a space.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.JDomRetriever.AbstractJDomRetriever;
import com.nordedex.geneious.plugins.JDomRetriever.JDomRetrieverSaxHandler.ElementHandler;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback.Action;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Common base for BLAST database services.
 *
 */

public abstract class BlastService extends DatabaseService {

    private ArrayList childServices = null;

    /**
     * Decides the service name, the icon, which sequence type confirmQuery expects and whether hit
     * sequences are built as protein.
     */
    public BlastProgram program;

    /**
     * Holds BlastDatabase entries; the first one becomes the default choice in the database combo
     * box, so the list must not be empty when search options are built.
     */
    public List databases;

    /**
     * The space is included so that sequences typed in spaced blocks still count as nucleotide;
     * both cases of A, G, C, T and U are accepted.
     */
    private final String nucleotideChars = "AGCTUagctu ";

    /**
     * Bases to add on each side of a hit when fetching full records; -1 turns flanking off, and
     * any value of 0 or more makes createRetriever compute a window.
     */
    private int flankLength = -1;

    /**
     * When true each hit is reported at once as a BlastSummaryDocument; when false the hit GIs are
     * collected and their full GenBank records are fetched after parsing.
     */
    public boolean useSummaryDocuments = true;

    public abstract String getHelp();
    @Override
    public abstract String getUniqueID();
    /**
     * Supplies the search engine for a query; retrieve calls search on it first and only then
     * reads getResults and getErrorMessage from it.
     */
    public abstract Blast getBlast();
    public abstract AbstractJDomRetriever getRetriever();


    public BlastService(BlastProgram program, List databases) {
        this.program = program;
        this.databases = databases;
    }

    /**
     * Reports each non-null entry of childServices to the listener; when the list is null nothing
     * is reported.
     */
    public void initialize(GeneiousServiceListener listener) {
        // Initialize the database service...
        if (childServices != null) {
            for (Iterator it = childServices.iterator(); it.hasNext();) {
                DatabaseService ds = (DatabaseService)it.next();
                if(ds != null)
                    listener.childServiceAdded(ds);
            }
        }
    }

    public String getName() {
        return program.name;
    }

    public String getDescription() {
        return program.getDescriptiveName();
    }

    /**
     * The icon follows the database type, not the query type, so blastx and blastp share the
     * protein icon.
     */
    public Icons getIcons() {
        if (program.isProteinDatabase)
            return GuiUtils.getIcons("database16_protein.png");
        else
            return GuiUtils.getIcons("database16_nucleotide.png");

    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }


    /**
     * Tries to guess if the sequence is contains nucleotides only or if its likely to be amino acids.
     */
    private boolean isNucleotideSequence(String sequence) {
        // Returns true only when every character is in nucleotideChars, so an empty string counts
        // as nucleotide; for example "ACGT ggc" passes, while "ACGN" fails because N is not in the
        // set.
        char[] bases = sequence.toCharArray();

        for (char base : bases) {
            if (nucleotideChars.indexOf(base) < 0) {
                // char is not a valid DNA char.
                return false;
            }
        }

        return true;
    }

    private boolean isProteinLike(String sequence) {
        int nonDnaCharCount = 0;
        // Integer division gives the threshold: for a 20-character query it is 5, and the fifth
        // character outside nucleotideChars returns true. Under 4 characters the threshold is 0,
        // so a single non-nucleotide character is enough, while a string made only of nucleotide
        // characters, or an empty one, always returns false.
        int threshold = sequence.length() / 4;
        char[] bases = sequence.toCharArray();

        for (char base : bases) {

            if (nucleotideChars.indexOf(base) < 0) {
                // char is not a valid DNA char.
                nonDnaCharCount ++;

                if (nonDnaCharCount >= threshold) {
                    // At least a quarter of the characters are not DNA characters.  This is probably an amino acid query.
                    return true;
                }
            }
        }

        return false;
    }

    private boolean containsDigits(String sequence) {
        String digitChars = "0123456789";
        char[] chars = sequence.toCharArray();

        for (char c : chars) {
            if (digitChars.indexOf(c) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false only when a warning was raised and the user did not accept it. A query that
     * contains any digit skips all checks. A protein query is flagged only when it has at least 4
     * characters and all of them are nucleotide characters. A nucleotide query is flagged by the
     * quarter rule in isProteinLike.
     */
    public boolean confirmQuery(String query, boolean isProteinQuery) {

        Logs.log(program.name);
        
        String warningMessage = null;

        if (!containsDigits(query)) {
            if (isProteinQuery) {
                if(query.length() >= 4 && isNucleotideSequence(query)) {
                    warningMessage = "You are performing a protein query, but the query you entered looks like a " +
                            "nucleotide query. Are sure you wish to continue? NCBI may generate an internal server error" +
                            " if you do.";
                }
            } else {
                if (isProteinLike(query)) {
                    warningMessage = "You are performing a nucleotide query, but the query you entered looks like a " +
                            "protein query. Are sure you wish to continue? NCBI may generate an internal server error" +
                            " if you do.";
                }
            }

            if (warningMessage != null) {
                try {
                    final String message = warningMessage;
                    // A one-element array lets the Runnable pass the user's choice back, because
                    // an anonymous class can only read final locals.
                    final boolean[] shouldCancel = new boolean[]{false};

                    // invokeAndWait blocks the calling thread until the dialog is closed, so this
                    // method must run on a worker thread; Swing rejects invokeAndWait from the
                    // event dispatch thread.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            Object result = Dialogs.showDialog(new Dialogs.DialogOptions(GuiUtils.getMainFrame(), Dialogs.OK_CANCEL, "Query problem", 3), message);

                            if (result.equals(Dialogs.CANCEL)) {
                                shouldCancel[0] = true;
                            }
                        }
                    });

                    if(!shouldCancel[0]) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    return false;
                } catch (InvocationTargetException e) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds a combo box from each database's fullName, in list order, with the first name
     * selected. The label is shown only in advanced mode, and only advanced mode adds the
     * program-specific options. retrieve later reads the chosen value under the key
     * "blastDatabase" and maps it back with getDatabaseByName. An empty database list makes the
     * [0] access throw.
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean showAdvancedOptions) {
        List extendedOptionNames = new ArrayList();
        for(Iterator it = databases.iterator(); it.hasNext();) {
            BlastDatabase db = (BlastDatabase)it.next();
            extendedOptionNames.add(db.fullName);
        }

        String[] extendedOptionNameArray = (String[])extendedOptionNames.toArray(new String[0]);

        List extendedOptions = new ArrayList();

        ComboboxSearchOption blastDatabaseOption = new ComboboxSearchOption("blastDatabase",
                                         extendedOptionNameArray,
                                         extendedOptionNameArray[0],
                                         showAdvancedOptions ? "Database:" : null);
        extendedOptions.add(blastDatabaseOption);

        if (showAdvancedOptions) {
            extendedOptions.addAll(BlastExtendedOptions.getSearchOptions(program));
        }

        return (ExtendedSearchOption[])extendedOptions.toArray(new ExtendedSearchOption[0]);
    }



    public DocumentField getDefaultSortingField() {
        return BlastSummaryDocument.evalueField;
    }

    /**
     * The document in doc must hold an AbstractGenbankDocument. Only summary documents in l are
     * tested; the GI taken from each Hit_id is compared with the GenBank GI, and the first match's
     * index is returned, or -1 when none matches.
     */
    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] l) {
        AbstractGenbankDocument genbankDoc = (AbstractGenbankDocument)doc.getDocument();
        for (int i = 0; i < l.length; i++) {
            PluginDocument testDoc = l[i].getDocument();
            if (testDoc instanceof BlastSummaryDocument) {
                BlastSummaryDocument blastSummaryDoc = (BlastSummaryDocument)testDoc;
                String gid = BlastSummaryDocument.getGID(blastSummaryDoc.getId());

                if (genbankDoc.getGID().equals(gid)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sets the E value and range columns before any document is added, then fetches full records
     * for the summary documents among localDocs.
     */
    @Override
    public RetrieveStatus retrieve(AnnotatedPluginDocument[] localDocs, RetrieveCallback callback, URN[] urnsToSkip) throws DocumentRetrieverException {
        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        JDomDocumentRetriever retriever = createRetriever(localDocs);

        return retriever.retrieve(callback, urnsToSkip);
    }

    /**
     * Matches only the element part of each URN, which for hits is the GI that
     * BlastSummaryDocument.getURN puts there.
     */
    public boolean containsUrnElement(URN[] urns, String element) {
        for (URN urn : urns) {
            if (urn.element.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first database whose fullName matches, or null; the argument must not be null,
     * because equals is called on it.
     */
    public BlastDatabase getDatabaseByName(String databaseFullName) {

        for (Iterator i = databases.iterator(); i.hasNext();) {
            BlastDatabase db = (BlastDatabase)i.next();
            if (databaseFullName.equals(db.fullName)) {
                return db;
            }
        }
        return null;
    }

    /**
     * Collects the GI of each summary document, in input order, into gids, and maps each GI to its
     * document; other document types are skipped. When flanking is on, startPositions,
     * stopPositions and reversed are filled in step with gids, so one index addresses all four
     * lists. A GI listed twice keeps the later document in the map.
     */
    private JDomDocumentRetriever createRetriever(AnnotatedPluginDocument[] docs) {
        final List gids = new ArrayList();
        final HashMap documentsByGid = new HashMap();
        List startPositions = new ArrayList();
        List stopPositions = new ArrayList();
        final List reversed = new ArrayList();

        for (AnnotatedPluginDocument aDoc : docs) {
            PluginDocument pluginDocument = aDoc.getDocument();
            if (pluginDocument instanceof BlastSummaryDocument) {
                BlastSummaryDocument blastSummaryDocument = (BlastSummaryDocument) pluginDocument;
                if (flankLength >= 0) {
                    int start = blastSummaryDocument.getStart();
                    int stop = blastSummaryDocument.getStop();

                    // The window always runs from low to high and only the start is clamped.
                    // Example: hit-from 500, hit-to 200, flank 50 gives start 150, stop 550 and
                    // reversed true; hit-from 20 with flank 50 gives start 1.
                    int newStart = Math.max(1, Math.min(start, stop) - flankLength);
                    int newStop = Math.max(start, stop) + flankLength;
                    
                    startPositions.add(Integer.valueOf(newStart));
                    stopPositions.add(Integer.valueOf(newStop));
                    // Keeps the direction of a hit whose hit-from is above hit-to, which the
                    // ascending window above no longer shows.
                    reversed.add(start > stop);
                }
                String localGid = BlastSummaryDocument.getGID(blastSummaryDocument.getId());
                gids.add(localGid);
                documentsByGid.put(localGid, blastSummaryDocument);
            }
        }

        final List finalReversed = reversed;
        JDomDocumentRetriever retriever = new JDomDocumentRetriever(null, "nucleotide", "gbc", "INSDSet", "INSDSeq", false, false, false) {
            @Override
            public PluginDocument createDocument(Element docElement, DelayedDocumentListener callback) {
                // The record is parsed once as nucleotide only to read its GI; the document
                // returned is built to match the database type.
                boolean isNucleotide = !program.isProteinDatabase;
                AbstractGenbankDocument doc = new NucleotideGenbankDocument(docElement, -1);
                String gid = doc.getGID();

                BlastSummaryDocument blastSummaryDocument = (BlastSummaryDocument)documentsByGid.get(gid);
                // indexOf gives the first position of the GI, which addresses the per-hit lists;
                // finalReversed is empty when flanking was off, so reversed stays false then.
                int index = gids.indexOf(gid);

                boolean reversed = false;
                if (finalReversed.size() > 0) {
                    reversed = (Boolean)finalReversed.get(index);
                }

                SequenceAnnotation blastAnnotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                // The BLAST Hit annotation uses the hit's own hit-from and hit-to values, not the
                // flanked window. The fetched record's GI is expected to be one of the requested
                // GIs.
                blastAnnotation.getIntervals().add(new SequenceAnnotationInterval(blastSummaryDocument.getStart(), blastSummaryDocument.getStop()));

                AbstractGenbankDocument seqDoc;
                if (isNucleotide) {
                    seqDoc = new NucleotideGenbankDocument(docElement, blastAnnotation);
                } else {
                    seqDoc = new AminoAcidGenbankDocument(docElement, blastAnnotation);
                }
                if (reversed) {
                    seqDoc.setMatchedInReverse(true);
                }
                return seqDoc;
            }

            @Override
            public Map getDocumentAttributes(PluginDocument pluginDocument) {
                AbstractGenbankDocument genbankDocument = (AbstractGenbankDocument) pluginDocument;
                String gid = genbankDocument.getGID();

                BlastSummaryDocument blastSummaryDocument = (BlastSummaryDocument)documentsByGid.get(gid);
                if(blastSummaryDocument == null) {
                    return null;
                }

                Map attributes = new HashMap();

                attributes.put(BlastSummaryDocument.evalueField.getCode(), blastSummaryDocument.getEValue());
                attributes.put(BlastSummaryDocument.rangeField.getCode(), blastSummaryDocument.getRange());

                return attributes;
            }
        };

        // Records are requested in gids order; the window lists are passed only when flanking is
        // on, in the same order.
        retriever.setPendingIds(gids);

        if (flankLength >= 0) {
            retriever.setIndexLists(startPositions, stopPositions);
        }

        return retriever;
    }

    /**
     * Used by both retrieve paths for setPropertyFields; the order is E value, then hit range.
     */
    public List getSearchResultFields() {
        ArrayList fields = new ArrayList();
        fields.add(BlastSummaryDocument.evalueField);
        fields.add(BlastSummaryDocument.rangeField);
        return fields;
    }

    @Override
    public RetrieveStatus retrieve(Query query,
                                   final RetrieveCallback callback,
                                   final URN[] urnsToSkip) throws DocumentRetrieverException {
        final BlastProgram program = this.program;
        final String programName = program.name;

        boolean isAdvancedQuery = false;

        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        
        String queryStr;
        // Basic query text is trimmed; an advanced term uses its first value untrimmed; every
        // other query type throws before any search.
        if (query instanceof BasicSearchQuery) {
            BasicSearchQuery basicSearchQuery = (BasicSearchQuery)query;
            queryStr = basicSearchQuery.getSearchText().trim();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            // Simple advanced queries are treated as basic searches using the first value.
            AdvancedSearchQueryTerm advancedQueryTerm = (AdvancedSearchQueryTerm)query;
            isAdvancedQuery = true;
            queryStr = (String)advancedQueryTerm.getValues()[0];
        } else {
            throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
        }

        // Drops every '-', so a gapped sequence copied from an alignment can be searched, for
        // example "AC-GT" becomes "ACGT".
        StringBuilder queryBuilder = new StringBuilder();
        for (char c : queryStr.toCharArray()) {
            if (c != '-') {
                queryBuilder.append(c);
            }
        }
        queryStr = queryBuilder.toString();

        // a leading number followed by a space gives the flanking length
        int firstSpace = queryStr.indexOf(" ");
        if (firstSpace >= 0 && firstSpace < queryStr.length()) {
            try {
                flankLength = Integer.parseInt(queryStr.substring(0, firstSpace));
                queryStr = queryStr.substring(firstSpace).trim();
            } catch (Exception e) {
            }
        }

        // Runs before any network call, so declining the warning costs no search.
        if(!confirmQuery(queryStr, program.isProteinQuery)) {
            return RetrieveStatus.ABORTED;
        }

        final Blast blast = getBlast();

        final List parameters = BlastExtendedOptions.getParameters(query, program, isAdvancedQuery);
        // Maps the full name chosen in the combo box to the short name sent with the search; the
        // same short name is stored in each summary document.
        final String databaseName = getDatabaseByName((String)query.getExtendedOptionValue("blastDatabase")).shortName;

        // The callback is handed to the search so it can report status; a false result ends the
        // retrieval as aborted, with nothing parsed.
        if(!blast.search(queryStr, parameters, databaseName, programName, callback)) {
            return RetrieveStatus.ABORTED;
        }

        List<String> elementPaths = new ArrayList();
        final List gidsToFetch = new ArrayList();
        final Map elementsByGid = new HashMap();
        // Each Hit element at this path is handed to the handler as it is read, one hit at a time.
        elementPaths.add("BlastOutput/BlastOutput_iterations/Iteration/Iteration_hits/Hit");

        ElementHandler xmlHandler = new ElementHandler() {
            // Set once the callback answers ABORT; parsing still runs to the end of the stream,
            // but later hits are ignored.
            private boolean stopped = false;

            public void handleElement(Element currentElement) {
                if(stopped) {
                    return;
                }
                if(useSummaryDocuments) {

                    // The map is created before the E value is parsed, so an unparsable Hsp_evalue
                    // leaves an empty map rather than null.
                    Map attributes = null;

                    try {
                        attributes = new HashMap();
                        Element workingElement = currentElement.getChild("Hit_hsps");
                        Element firstHsp = workingElement.getChild("Hsp");
                        // Only the first HSP of the hit supplies the E value.
                        EValue eValue = new EValue(Double.parseDouble(firstHsp.getChildText("Hsp_evalue")));
                        attributes.put("evalue", eValue);
                    } catch (NumberFormatException e) {
                    }

                    BlastSummaryDocument doc = new BlastSummaryDocument(currentElement, program.resultIsProtein, databaseName);
                    Action action = callback.add(doc, attributes);
                    if(action == Action.ABORT) {
                        stopped = true;
                    }

                } else {
                    // In full-record mode the GI comes from Hit_id, and hits whose GI appears as a
                    // URN element in urnsToSkip are not fetched again.
                    String elementValue = BlastSummaryDocument.getGID(currentElement.getChild("Hit_id").getText());
                    if(!containsUrnElement(urnsToSkip, elementValue)) {
                        gidsToFetch.add(elementValue);
                        elementsByGid.put(elementValue, currentElement);
                    }
                }
            }
        };

        try {
            getRetriever().parse(blast.getResults(), elementPaths, xmlHandler, new RangeProgressListener() {
                public void setProgress(long bytesRead, long length) {
                    // Reports bytes read against the total length; the listener never asks parsing
                    // to cancel.
                    callback.setStatus("", -1, false, 0, bytesRead, length);
                }

                public boolean isCanceled() {
                    return false;
                }

                public void finished() {
                }
            });
            if(!useSummaryDocuments) {
                // Fetches from the protein or nucleotide database according to the program, and
                // builds records with no BLAST Hit annotation and no flanking window.
                JDomDocumentRetriever retriever = new JDomDocumentRetriever(null, (program.isProteinDatabase ? "protein" : "nucleotide"), "gbc", "INSDSet", "INSDSeq", false, false, false) {
                    @Override
                    public PluginDocument createDocument(Element docElement, DelayedDocumentListener callback) {
                        AbstractGenbankDocument doc = new NucleotideGenbankDocument(docElement, -1);
                        String gid = doc.getGID();
                        if(program.isProteinDatabase) {
                            return new AminoAcidGenbankDocument(docElement, null);
                        } else {
                            return new NucleotideGenbankDocument(docElement, null);
                        }
                    }
                };
                // The fetch runs only when at least one GI was collected.
                if(gidsToFetch.size() > 0) {
                    retriever.setPendingIds(gidsToFetch);
                    retriever.retrieve(callback, new URN[0]);
                }
            }
        } catch (IOException e) {
            // The Blast's own error message is shown instead of the raw IO message.
            throw new DocumentRetrieverException(e, blast.getErrorMessage(), true);
        } catch (JDOMException e) {
            e.printStackTrace();
            Logs.log("jdom exception");
            throw new DocumentRetrieverException(e, "Failed to parse xml, please check your input is correctly formatted and try again", false);
        } catch (IllegalArgumentException e) {
            throw new DocumentRetrieverException(e, e.getMessage(), false);
        }

        return RetrieveStatus.SUCCESS;
    }
}

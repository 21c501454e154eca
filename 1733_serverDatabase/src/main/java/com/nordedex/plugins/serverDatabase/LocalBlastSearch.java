/*
 * Runs a BLAST-style similarity search over documents added with addDocument. applyQuery must run
 * first: it sets the alphabet and query sequence from the query's searchType option. search then
 * aligns the query against each document's sequence, sorts the hits, attaches an E value and
 * passes each hit to the callback. buildSearchQuery gives the type query for selecting candidate
 * documents of the matching sequence kind.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import unnamed.BlastWordTable;

/**
 * Runs a simple BLAST-like similarity search over the documents added to it.
 */
final class LocalBlastSearch {
    
    /**
     * The field code, searchEValue, is the key under which each hit's E value is put in the
     * property map passed to the callback.
     */
    public final static DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
    
    private RetrieveCallback callback;
    
    private String searchText = null;
    
    // The alphabet will be null if we're doing a text search
    private SequenceDocument.Alphabet alphabet = null;
    
    boolean hasSearchText = false;    
    
    private List<AnnotatedPluginDocument> documents;
    
    public LocalBlastSearch(RetrieveCallback callback) {
        this.callback = callback;       
        this.documents = new ArrayList<AnnotatedPluginDocument>();
    }
    
    protected void applyQuery(Query query) {
              
        if (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search")) {
            // "Nucleotide Similarity Search" selects nucleotides and any other non-text value
            // selects protein; a missing value or "Text Search" leaves all state untouched. A
            // similarity search requires a BasicSearchQuery, because of the cast below.
            this.alphabet =  (query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search")) ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            this.searchText = ((BasicSearchQuery)query).getSearchText();
            hasSearchText = true;
        }
        
    }
    
    /**
     * Returns true as soon as the callback's setStatus or add returns true, and false after every
     * hit has been passed on. Every added document must be a SequenceDocument, and search text
     * must have been set by applyQuery.
     */
    protected boolean search(WritableDatabaseService.SearchResultPropertiesAdjuster customProperyAdjuster) throws DocumentOperationException {
                      
        String querySeq = searchText;
        boolean searchingNucleotide = alphabet==SequenceDocument.Alphabet.NUCLEOTIDE;        
                       
        int lengthResidues = Math.max(querySeq.length(),1); // so as not to divide by zero
        
        BlastWordTable blastDB;
        Scores s;
        float cutoff;
        if(searchingNucleotide) {
            // Nucleotide words are up to 11 long. The cutoff for word size w of 3 or more is
            // 5*(w-1)+4: w = 11 gives 54, w = 4 gives 19. Shorter words give 5*w, so w = 2 gives
            // 10.
            int wordSize = Math.min(lengthResidues,11);
            blastDB = BlastWordTable.forNucleotides(wordSize);
            int matchBonus = 5;
            int mismatchPenalty = -4;
            s = new NucleotideScores(matchBonus, mismatchPenalty);
            cutoff = wordSize >=3 ? matchBonus*(wordSize-1)-mismatchPenalty : matchBonus*wordSize;
        } else {
            // Protein words are up to 3 long. Since wordSize is always 1 to 3, one of the three
            // overrides below always replaces the wordSize*5 default, giving 3, 6 or 15.
            int wordSize = Math.min(lengthResidues,3);
            blastDB = BlastWordTable.forProteins(wordSize);
            s = ScoresFactory.generateScores("Blosum62");
            cutoff = wordSize*5;
            
            if(wordSize == 1) {
                cutoff = 3;
            }
            if(wordSize == 2) {
                cutoff = 6;
            }
            if(wordSize == 3) {
                cutoff = 15;
            }
        }
        
        unnamed.BlastAligner blast = new unnamed.BlastAligner(blastDB,s, querySeq, cutoff);
        
        int totalDocs = documents.size();
        
        List<unnamed.BlastAligner.Hit> scoreList = new ArrayList<unnamed.BlastAligner.Hit>();
        long currentDBSize = 0;
        
        // Blast each doc, adding it to the list of scores
        for(int i = 0; i < totalDocs; i++) {
            // For example, at i = 5 of 20 documents the status shows 25%.
            String status = "Blasting " + totalDocs + " documents "+(int)((i*100.0)/totalDocs)+"%";
            if(callback.setStatus(status, -1, false, -1,-1,-1)) {
                return true;
            }
            
            SequenceDocument doc = (SequenceDocument)documents.get(i).getDocumentOrNull();
            // Documents whose content cannot be loaded are skipped and add nothing to the database
            // size used for E values.
            if (doc == null){
                continue;
            }
            String sequenceString = doc.getSequenceString();
            currentDBSize += sequenceString.length(); // add the size of this doc to our db length
            unnamed.BlastAligner.Hit score = blast.align(sequenceString);
            if(score != null) {
                scoreList.add(score);
                // Stores the position in documents so a hit can be mapped back to its document
                // after sorting.
                score.documentIndex = i;
            }
        }
        if(callback.setStatus("Sorting "+scoreList.size()+" results", -1, false, -1,-1,-1)) {
            return true;
        }
        
        //sort the result list and add to callback
        Collections.sort(scoreList);        
        for(unnamed.BlastAligner.Hit s2 : scoreList) {
            
            AnnotatedPluginDocument doc = documents.get(s2.documentIndex);
            
            // currentDBSize is the sequence length summed over all loaded documents, so every hit
            // is scored against the same total.
            double eScore = computeEValue(s2.rawScore, searchText.length(), currentDBSize);
            
            EValue eVal = new EValue(eScore, 2);
            Map<String, Object> propertyMap = new HashMap<String, Object>();
            propertyMap.put(eValueField.getCode(), eVal);
            
            customProperyAdjuster.adjustProperties(doc, propertyMap);
            if(callback.add(doc, propertyMap)) {
                return true;
            }
        }
        
        return false;
        
    }
    
    private double computeEValue(double rawSearchScore, 
                                int queryLen, 
                                long databaseSize) {
                
        // E = queryLen * databaseSize * e^(-score). For example, a 20-residue query, 1000 residues
        // of database and a raw score of 10 give 20000 * e^-10, about 0.91.
        return 1.0*queryLen*databaseSize*Math.exp(-1.0*rawSearchScore);
                
    }
    
    public void addDocument(AnnotatedPluginDocument doc) {
        documents.add(doc);
    }    
        
    /**
     * Carries over only the includeSubfolders option. When no alphabet was set, as in a text
     * search, the type searched for is amino acid sequence.
     */
    public Query buildSearchQuery(Query query) {
                                     
        // Do we include subfolders?
        Map<String, Object> extendedOptions = new HashMap<String, Object>();
        extendedOptions.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));        
        
        String searchFor = this.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";
        Query typeQuery = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{searchFor}, extendedOptions);

        return typeQuery;
    }
}

/*
 * Searches remote BLAST for sequences of a fixed set of taxa, starting from a protein alignment
 * and an optional nucleotide alignment. searchTaxa runs up to three passes (blastp against nr,
 * tblastn and blastn against refseq_genomic) and drops the taxa found after each pass, stopping
 * early once none remain. For each pass, findOrthologs sends every alignment sequence through
 * runBlastSearch, which fetches hit summaries until one exceeds the e-value cutoff and then
 * downloads the full records. Hits are assigned to taxa by substring match on their names, and a
 * taxon with several candidates keeps the one closest to the alignment. A shared ResultInformation
 * carries progress counters that reportStatus logs at most every ten seconds unless forced.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.Align;
import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.MultipleAligner;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.Blosum45;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.distances.HKYDistanceMatrix;
import jebl.evolution.distances.JukesCantorDistanceMatrix;
import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A DocumentOperation listed under the Tools menu as "Taxa Search"; its static methods are also
 * driven from main without the plugin framework.
 */
public class TaxaSearchOperation extends DocumentOperation {

    public static int maxResults = 1000;
    /**
     * Default cutoff passed into searchTaxa by both performOperation and main; runBlastSearch
     * stops reading summaries at the first one whose e-value is above it.
     */
    public static double evalueCutoff = 0.001;

    /**
     * Collects getName() of each document into a set, so duplicate names collapse. searchTaxa
     * removes these names from its remaining taxa, so only a taxon equal to a whole document name
     * is removed there.
     */
    public static Set getDocumentNames(Set<SequenceDocument> docs)
    {
        Set ret = new HashSet();
        for(SequenceDocument doc : docs)
            ret.add(doc.getName());
        return ret;
    }


    /**
     * @param evalueCutoff cutoff for blast hits
     * @param taxa         the taxa we are looking for
     * @param proteinSequences  a multiple alignment of proteins
     * @param nucleotideSequences
     *                     a multiple alignment of nucleotides, may be null to skip the nucleotide genome search
     * @return the ortholog sequence documents found
     */
    private static List searchTaxa(ResultInformation resultInformation, double evalueCutoff, Set taxa,
                                   Alignment proteinSequences,
                                   Alignment nucleotideSequences,
                                   boolean doProteinSearch,
                                   boolean doTranslatedSearch,
                                   boolean doNucleotideGenomeSearch,
                                   ProgressListener listener) {
        // ret accumulates hits from every pass, in pass order.
        List ret = new ArrayList();
        // Works on a copy, so removing found taxa never changes the caller's set; taxaTotal is the
        // count of distinct taxa.
        Set taxaToFind = new HashSet(taxa);
        resultInformation.taxaTotal = taxaToFind.size();

        // First pass: protein queries against nr, with distance-based choice of one hit per taxon.
        if(doProteinSearch) {
            Logs.a("searching for " + taxaToFind.size() + " taxa");
            Set proteinResults = findOrthologs(resultInformation, evalueCutoff, proteinSequences, taxaToFind, true, BlastProgram.blastp, NCBIBlastServices.nr, listener, true);
            ret.addAll(proteinResults);
            // Removal is by exact name equality, while findOrthologs matches taxa by substring, so
            // a taxon can have hits and still stay in taxaToFind.
            taxaToFind.removeAll(getDocumentNames(proteinResults));
            Logs.a("after blastp, taxa size =" + taxaToFind.size() + " of " + taxa.size());
            // Returning as soon as nothing is left skips the later, broader passes.
            if(taxaToFind.size()==0)
                return ret;
        }

        if(doTranslatedSearch) {
            // Second pass: protein queries against genomic DNA. computeDistances is false, so a
            // taxon with several candidates contributes all of them.
            Set proteinAgainstDNAResults = findOrthologs(resultInformation, evalueCutoff, proteinSequences, taxaToFind, true, BlastProgram.tblastn, NCBIBlastServices.refseq_genomic, listener, false);
            ret.addAll(proteinAgainstDNAResults);
            taxaToFind.removeAll(getDocumentNames(proteinAgainstDNAResults));
            Logs.a("after tblastn, taxa size =" + taxaToFind.size() + " of " + taxa.size());
            if(taxaToFind.size()==0)
                return ret;
        }

        // Third pass needs the nucleotide alignment; performOperation leaves it null when only one
        // document is selected, which skips this pass.
        if(doNucleotideGenomeSearch && nucleotideSequences!=null) {
            Set nucleotideGenomeResults = findOrthologs(resultInformation, evalueCutoff, nucleotideSequences, taxaToFind, true, BlastProgram.blastn, NCBIBlastServices.refseq_genomic, listener, true);
            ret.addAll(nucleotideGenomeResults);
            // removed any taxa that we found from our taxa list
            taxaToFind.removeAll(getDocumentNames(nucleotideGenomeResults));
            Logs.a("after blastn genome, taxa size =" + taxaToFind.size() + " of " + taxa.size());
            if(taxaToFind.size()==0)
                return ret;
        }

        // Reached only when some taxa are still missing after every enabled pass; they are logged,
        // and the hits found so far are still returned.
        if(taxaToFind.size() > 0) {
            Logs.a("We have failed in your task! Taxa not found:");
            for(String t : (Set<String>) taxaToFind)
                Logs.a("  "+t);
            Logs.a(taxaToFind.size() + " taxa not found");
        }
        return ret;
    }


    /**
     * holds progress counters for the search
     */
    private static abstract class ResultInformation {
        /**
         * if the last update was greater than reportIntervalSeconds then we report
         * return true if we did report
         */
        public abstract boolean reportStatus(boolean force);

        /**
         * taxaTotal is set by searchTaxa; taxaFound counts taxa with at least one candidate in the
         * current findOrthologs pass. The blast document counters are reset at the start of each
         * runBlastSearch call, while the error and zero-length counters accumulate over the whole
         * run.
         */
        public int  taxaTotal=0;
        public int taxaFound=0;
        public String programName;
        public int sequenceCount;
        public int sequenceNumber;
        public int blastSummaryDocuments=0, blastFullDocuments=0;
        public int blastFullTotal=0;
        public int summaryErrors=0, documentErrors=0, zeroLengthDocuments=0;

    }

    /**
     * docs[0] must be the protein alignment and the optional docs[1] the nucleotide one; both are
     * cast to SequenceAlignmentDocument, which the selection signature guarantees.
     */
    public List performOperation(AnnotatedPluginDocument[] docs,
                                 ProgressListener progressListener, Options options)
            throws DocumentOperationException {

        Alignment proteinSequences = ((SequenceAlignmentDocument) docs[0].getDocument()).asJeblAlignment(true);

        Alignment nucleotideSequences = null;
        if (docs.length > 1) {
            nucleotideSequences = ((SequenceAlignmentDocument) docs[1].getDocument()).asJeblAlignment(true);
        }

        // The taxa come from TaxaNames.readTaxaIds, not from the options.
        Set taxaToFind = TaxaNames.readTaxaIds();

        // Throttled reporter. lastReport starts at 0, so the first call always logs. After a log
        // at time t, unforced calls before t + 10000 ms return false; a forced call always logs
        // and restarts the interval.
        ResultInformation resultInformation = new ResultInformation() {
            private long lastReport = 0;
            private long reportIntervalSeconds = 10; // 10 seconds

            /**
             * if the last update was greater than reportIntervalSeconds then we report
             * return true if we did report
             */
            public boolean reportStatus(boolean force)
            {
                long now = System.currentTimeMillis();
                if(now <= lastReport + 1000*reportIntervalSeconds && !force) {
                    return false; // haven't been long enough
                }
                lastReport = now;
                String status = "status: taxa found="+taxaFound + "/" + taxaTotal +" program ="+programName +" sequence number ="+ sequenceNumber+"/"+sequenceCount;
                status += " blast summary document ="+blastSummaryDocuments;
                status += " blast full document ="+ blastFullDocuments +"/"+blastFullTotal;
                status += " summary errors = "+summaryErrors+".";
                status += " document errors ="+ documentErrors+ " zero length documents ="+zeroLengthDocuments;

                Logs.a(status);
                return true;
            }
        };

        // All three search passes are enabled here.
        List newOrthologSequences = searchTaxa(resultInformation, evalueCutoff, taxaToFind,
                proteinSequences, nucleotideSequences, true, true, true, progressListener);

        return DocumentUtilities.createAnnotatedPluginDocuments(newOrthologSequences);
    }

    public GeneiousActionOptions getActionOptions() {
        return  new GeneiousActionOptions("Taxa Search", GeneiousActionOptions.MenuLocation.Tools);
    }

    public String getHelp() {
        return "";
    }


    /**
     * Accepts one or two alignment documents, matching the docs[0]/docs[1] handling in
     * performOperation.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 2),
        };
    }


    /**
     * Gets a set of sequences that are orthologous candidates
     *
     * taxaToMatch are the taxa the hits must belong to
     * seqAlignment is the multiple alignment we want to match, distances are computed to this
     *
     * @return the chosen ortholog sequence documents
     */
    private static Set findOrthologs(ResultInformation resultInformation, double evalueCutoff, Alignment seqAlignment, Set taxaToMatch, boolean useTree,
                                     BlastProgram program, BlastDatabase database, ProgressListener listener, boolean computeDistances) {
        // An empty taxon would match every hit name, because indexOf("") is 0. The assertion
        // checks this only when assertions are enabled.
        assert(!taxaToMatch.contains(""));
        resultInformation.programName = program.getDescriptiveName();
        Set ret = new HashSet();

        Map<String,Set> orthologCandidates = new HashMap<String,Set>();

        // Captured locals must be effectively final, so the mutable counters are one-element
        // arrays that the Runnable can update.
        final List threads = new ArrayList();
        final int[] totalCount= {0};
        int seqCount = seqAlignment.getSequenceList().size();
        final int[] seqCountTotal = {seqCount };

        // number of processed sequences
        final int[] seqCounter = {0};
        // Shared by every query sequence in this pass, so for protein-database programs a hit id
        // returned for an earlier query is dropped for later ones.
        final Set seenBlastIds  = Collections.synchronizedSet(new HashSet());

        resultInformation.sequenceCount =seqAlignment.getSequenceList().size();

        for(Sequence sequence : seqAlignment.getSequenceList())
        {
            // Each Runnable is executed directly with r.run(), so the alignment sequences are
            // searched one after another, in list order.
            Runnable r = new Runnable() {
                public void run() {
                    resultInformation.sequenceNumber = ++seqCounter[0];
                    List<SequenceDocument> seqDocs = searchBlast(resultInformation, evalueCutoff, sequence, program, database, seenBlastIds);
                    for(SequenceDocument seqDoc : seqDocs) {
                        resultInformation.reportStatus(false);

                        String name = seqDoc.getName();
                        boolean matched = false;
                        // A document goes to the first taxon, in HashSet iteration order, whose
                        // string occurs anywhere in its name; break stops after that match. For
                        // example, taxa "12" and "123" both match a name containing "123", and
                        // which one wins depends on set order.
                        for(String taxon: (Set<String>) taxaToMatch) {
                            if(name.indexOf(taxon) != -1) {
                                // The candidates map is only updated while holding its lock,
                                // because addDocumentToSet itself does no locking.
                                synchronized(orthologCandidates) {
                                    addDocumentToSet(taxon, seqDoc, orthologCandidates);// genbank puts taxon id as first part of name
                                    resultInformation.taxaFound = orthologCandidates.size();
                                    resultInformation.reportStatus(false);
                                    matched = true;
                                    break;
                                }
                            }
                        }
                    }
                    Logs.a("finished "+ ++totalCount[0] +" of "+ seqCountTotal[0]);
                }
            };
            r.run();
        }

        for(Thread t : (List<Thread>) threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // choose just one for each
        int count = 0;
        // Second phase: turns each taxon's candidate set into the hits that are returned.
        for(String taxon : (Set<String>) taxaToMatch) {
            resultInformation.reportStatus(false);
            SequenceDocument seqDocToAdd = null;
            Set orthologs = orthologCandidates.get(taxon);
            // A taxon with no candidates adds nothing to the result.
            if(orthologs == null || orthologs.size() == 0) {
                // add nothing to hits at all
                continue;
            }
            else if (orthologs.size() == 1) {
                Logs.a("Found exactly 1 possible orthologs for taxa " + taxon);
                // A single candidate is always kept; its distance is computed only for the log.
                seqDocToAdd  = (SequenceDocument)orthologs.iterator().next();
                if (computeDistances) {
                    double dist = computeDistance(seqDocToAdd, seqAlignment, useTree, listener);
                    Logs.a("distance=" + dist);
                }
            }
            else {
                Logs.a("Found " + orthologs.size() + " possible orthologs for taxa " + taxon);
                // When computeDistances is false, minDist stays at Double.MAX_VALUE, and that
                // value is what the log line below prints.
                double minDist = Double.MAX_VALUE;

                // Keeps the candidate with the smallest distance. The comparison is strict <, so
                // on a tie the earlier candidate in set order wins.
                if (computeDistances) {
                    for (Object o : orthologs) {
                        SequenceDocument seqDoc = (SequenceDocument) o;
                        double dist = computeDistance(seqDoc, seqAlignment, useTree, listener);
                        Logs.a("distance=" + dist);
                        if (dist < minDist) {
                            seqDocToAdd = seqDoc;
                            minDist = dist;
                        }
                    }
                }
                else {
                    // Without distances every candidate is added, and seqDocToAdd stays null, so
                    // nothing more is added below.
                    ret.addAll(orthologs);
                }
                Logs.a("min dist=" + minDist + " "+(count++)+" of "+orthologCandidates.size());
            }

            if (seqDocToAdd != null) {
                ret.add(seqDocToAdd);
            }
        }
        return ret;
    }


    /**
     * Removes only '-' characters, so "AC-G--T" becomes "ACGT". Other symbols are kept.
     */
    private static String stripGaps(String seq) {
        StringBuilder ret = new StringBuilder();
        for(char ch: seq.toCharArray()) {
            if(ch!='-')
                ret.append(ch);
        }
        return ret.toString();
    }


    /**
     * computes the distance from a potential ortholog to the real sequences
     * @param sequenceDocument the potential ortholog
     * @param alignment the real sequences
     * @return
     */
    private static double computeDistance(SequenceDocument sequenceDocument, Alignment alignment, boolean multipleAlignmentDistance, ProgressListener listener) {
        // The document class decides both the sequence type and the scoring scheme.
        boolean isNucleotide = sequenceDocument instanceof NucleotideSequenceDocument;
        SequenceType type = SequenceType.NUCLEOTIDE;
        if (!isNucleotide) {
            type = SequenceType.AMINO_ACID;
        }

        Scores useScores;
        if (isNucleotide) {
            // Nucleotides are scored 5 for a match and -4 for a mismatch; proteins use BLOSUM45.
            useScores = new NucleotideScores(5.0f, -4.0f);
        } else {
            useScores = new Blosum45();
        }


        // Selected by findOrthologs' useTree argument, which every call in searchTaxa sets to
        // true.
        if(multipleAlignmentDistance) {
            MultipleAligner aligner = new BartonSternberg(useScores, 11, 1, 0, true, false);

            // The candidate becomes a jebl sequence whose taxon is named after the document, so it
            // can be found again in the tree.
            Sequence seq = new BasicSequence(type, Taxon.getTaxon(sequenceDocument.getName()), sequenceDocument.getSequenceString());

            // Adds the candidate to the existing multiple alignment rather than realigning
            // everything.
            Alignment seqAlignMent3 = aligner.doAlign(alignment, seq, listener);

            TreeBuilderFactory.DistanceModel distanceModel = TreeBuilderFactory.DistanceModel.HKY;  // what it uses for nucleotide sequences
            if (!isNucleotide)
                distanceModel = TreeBuilderFactory.DistanceModel.JukesCantor;

            TreeBuilderFactory.Method method = TreeBuilderFactory.Method.NEIGHBOR_JOINING;
            // Builds a neighbor-joining tree, using HKY distances for nucleotides and Jukes-Cantor
            // for proteins.
            Tree tree = AlignmentTreeBuilderFactory.build(seqAlignMent3, method, distanceModel, ProgressListener.EMPTY).tree;

            Node node = tree.getNode(seq.getTaxon());

            // A tip node has exactly one edge, and its length is returned as the distance: how far
            // the candidate branches off from the aligned sequences.
            assert (node.getDegree() == 1);// if not we will have to do an edge length average
            List adjacentNodes = tree.getAdjacencies(node);
            try {
                return tree.getEdgeLength(node, (Node) adjacentNodes.get(0));
            } catch (Graph.NoEdgeException e) {
                assert false;
            }

            // If the edge lookup throws and assertions are off, -1 is returned, and findOrthologs
            // compares it as lower than any real branch length.
            return -1;
        }
        else {

            // Alternative: pairwise global alignment of the candidate against each aligned
            // sequence in turn, averaged at the end.
            Align aligner = new NeedlemanWunschLinearSpaceAffine(useScores, 11, 1, true);
            List distances = new ArrayList();
            for(Sequence sequence : (List<Sequence>)alignment.getSequenceList()) {
                // Both sides are gap-stripped so the pairwise aligner works on raw residues
                // instead of the multiple-alignment layout.
                aligner.doAlignment(stripGaps(sequence.getString()), stripGaps(sequenceDocument.getSequenceString()));

                // getMatch returns the two aligned strings with gaps inserted, row 0 for the
                // alignment sequence and row 1 for the candidate.
                String align[] = aligner.getMatch();

                BasicSequence seq1 = new BasicSequence(type, sequence.getTaxon(), align[0]);
                BasicSequence seq2 = new BasicSequence(type, Taxon.getTaxon(sequenceDocument.getName()), align[1]);
                BasicAlignment tempAlignment = new BasicAlignment(new Sequence[]{seq1, seq2});
                DistanceMatrix distanceMatrix;
                if(isNucleotide)
                    distanceMatrix = new JukesCantorDistanceMatrix(tempAlignment, listener);
                else
                    distanceMatrix = new HKYDistanceMatrix(tempAlignment, listener);

                // The two-row distance matrix has a single off-diagonal entry, (0,1), which is the
                // pairwise distance.
                distances.add(distanceMatrix.getDistance(0,1));
            }
            double sum = 0;
            for(Object o: distances)
                sum+=(Double)o;
            // Mean of the per-sequence distances; for example, 0.1 and 0.3 give 0.2. An alignment
            // with no sequences gives 0/0, which is NaN.
            return sum / distances.size();

        }
    }


   /**
    * Gets or creates the candidate set for the taxon. As a set, it holds an equal document only
    * once. Callers that share the map must hold its lock.
    */
   private static void addDocumentToSet(String taxon, SequenceDocument seqDoc, final Map<String, Set> orthologCandidates) {
       Set<SequenceDocument> docs = (Set)orthologCandidates.get(taxon);
       if(docs == null) {
           docs = new HashSet();
           orthologCandidates.put(taxon, docs);
       }
       docs.add(seqDoc);
   }

    /**
     * Two phases: first streams hit summaries for one query, then downloads full records for the
     * ones it keeps and converts them to sequence documents.
     */
    private static List runBlastSearch(ResultInformation resultInformation, double evalueCutoff,
                                       final Sequence sequence, BlastProgram program,
                                       BlastDatabase database, Set seenBlastIds) {
        // Per-query counters are reset, then reported with force so each query start is always
        // logged.
        resultInformation.blastFullDocuments = 0;
        resultInformation.blastSummaryDocuments = 0;
        resultInformation.blastFullTotal = 0;
        resultInformation.reportStatus(true);

        List databases = new ArrayList();
        databases.add(database);

        NCBIBlastService service = new NCBIBlastService(program, databases);
        BasicSearchQuery query = new BasicSearchQuery() {
            public String getSearchText() {
                return "1000 " + sequence.getString();
            }

            public Element toXML() {
                return null;
            }

            public void fromXML(Element element) {
            }

            // Returns the database name for every option key, whatever s is.
            public String getExtendedOptionValue(String s) {
                return database.getName();
            }

            public boolean isBrowse() {
                return false;
            } // false for a search option
        };
        DocumentRetriever retr = DocumentRetriever.BackwardsCompatibility.createForQuery(service, query);

        final List summaries = new ArrayList();

        final int[] counter = {0};
        try {
            retr.retrieve(new RetrieveCallback() {
                @Override
                public Action add(AnnotatedPluginDocument document,
                                  Map searchResultProperties) {
                    // Only the PluginDocument overload is expected from this retriever, so this
                    // one throws if it is ever called.
                    throw new RuntimeException("should not happen");
                }

                @Override
                public void setPropertyFields(List propertyFields, DocumentField source) {
                }

                @Override
                public Action add(PluginDocument document,
                                  Map searchResultProperties) {
                    resultInformation.blastSummaryDocuments = counter[0]++;
                    resultInformation.reportStatus(false);
                    counter[0]++;
                    BlastSummaryDocument summaryDocument = (BlastSummaryDocument) document;
                    EValue evalue = summaryDocument.getEValue();
                    // The first summary whose e-value is strictly above the cutoff aborts
                    // retrieval, and it and any later ones are not kept. With cutoff 0.001, an
                    // e-value of 0.002 aborts, while exactly 0.001 is kept.
                    if (evalue.doubleValue() > evalueCutoff) {
                        Logs.a("aborting at document number of " + counter[0] + " because evalue is " + evalue);

                        return Action.ABORT;
                    }
                    summaries.add(summaryDocument);
                    return Action.CONTINUE;
                }

                @Override
                public Action setStatus(String message, long length, boolean cancelable, long total, long downloaded, long estimatedTimeRemaining) {
                    // A service message is logged only when a status report was due and the
                    // message is longer than 10 characters.
                    if (resultInformation.reportStatus(false))
                        if(message.length() > 10)
                            Logs.a(message);
                    return Action.CONTINUE;
                }


                @Override
                public void setFinalStatus(String url, boolean cancelled) {
                }

                /**
                 * @param title   the title of the warning
                 * @param message the message associated with the warning
                 */
                @Override
                public void issueWarning(String title, String message) {

                }
            }, new URN[0]);
        } catch (DocumentRetrieverException e) {
            // A failed summary retrieval is counted, and any summaries collected before the
            // failure still go on to the full download.
            resultInformation.summaryErrors++;
            e.printStackTrace();
        }

        int size =summaries.size();
        Logs.a("results size ="+size );
        if(size > 0) {
            BlastSummaryDocument last = (BlastSummaryDocument)summaries.get(size-1);
            Logs.a("result "+size+" evalue="+last.getEValue());
        }

        // For protein-database programs, duplicate ids are dropped both within this result list
        // and against ids kept by earlier queries in the same pass.
        if (program.isProteinDatabase) {
            List newSummaries = new ArrayList();
            // keep only summaries whose id has not been seen before
            for (Object o : summaries) {
                BlastSummaryDocument doc = (BlastSummaryDocument) o;
                String id = doc.getId();
                if (!seenBlastIds.contains(id)) {
                    newSummaries.add(doc);
                    // Recording the id here means the first query to return a hit keeps it.
                    seenBlastIds.add(id);
                }

            }
            summaries.clear();
            summaries.addAll(newSummaries);
        }

        // The summaries are wrapped as annotated documents because the second retriever downloads
        // full records for given documents.
        List annotatedSummaries = new ArrayList();
        for (Object o : summaries) {
            BlastSummaryDocument doc = (BlastSummaryDocument) o;
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
            annotatedSummaries.add((AnnotatedPluginDocument) annotatedDoc);
        }

        DocumentRetriever fullRetr = DocumentRetriever.BackwardsCompatibility.createForDocuments(service, (AnnotatedPluginDocument[]) annotatedSummaries.toArray(new AnnotatedPluginDocument[0]));

        // The full-download total is the summary count after de-duplication.
        resultInformation.blastFullTotal = summaries.size();
        final List fullDocuments = new ArrayList();

        try {
            fullRetr.retrieve(new RetrieveCallback() {

                @Override
                public Action add(AnnotatedPluginDocument document,
                                  Map searchResultProperties) {
                    throw new RuntimeException("should not happen");
                }

                @Override
                public void setPropertyFields(List propertyFields, DocumentField source) {
                }

                @Override
                public Action add(PluginDocument document,
                                  Map searchResultProperties) {
                    fullDocuments.add(document);

                    resultInformation.blastFullDocuments = fullDocuments.size();
                    resultInformation.reportStatus(false);
                    return Action.CONTINUE;
                }

                @Override
                public Action setStatus(String message, long length, boolean cancelable, long total,
                                        long downloaded, long estimatedTimeRemaining) {
                    return Action.CONTINUE;
                }

                @Override
                public void setFinalStatus(String url, boolean cancelled) {
                }

                /**
                 * @param title   the title of the warning
                 * @param message the message associated with the warning
                 */
                @Override
                public void issueWarning(String title, String message) {
                }
            }, new URN[0]);
        } catch (DocumentRetrieverException e) {
            // A failed download is counted, and whatever full documents arrived before it are
            // still converted.
            e.printStackTrace();
            resultInformation.documentErrors++;
        }

        List ret = new ArrayList();
        for (Object o : fullDocuments) {
            // Each full record is cast to AbstractGenbankDocument and tagged with "taxid:" plus
            // the name of the taxon built from its taxa id.
            AbstractGenbankDocument doc = (AbstractGenbankDocument) o;
            Taxon taxa = Taxon.getTaxon(doc.getTaxaId());

            String taxonId = "taxid:" + taxa.getName();
            doc.setTaxonName(taxonId);
            SequenceDocument toAddSeq = doc;

            // Sequences of length 0 are counted and skipped, so they never become candidates.
            if(doc.getSequenceString().length() <= 0) {
                resultInformation.zeroLengthDocuments++;
                Logs.a(taxa.getName() + " is zero length!");
                continue;
            } else if (doc.isMatchedInReverse()) {
                List intervals = new ArrayList();
                intervals.add(new SequenceAnnotationInterval(1, doc.getSequenceString().length(), SequenceAnnotationInterval.Direction.rightToLeft));
                toAddSeq = SequenceExtractionUtilities.extractIntervals(doc, taxonId, null, 0, false, intervals, false, true);
                Logs.a("reversing a document");
            }
            ret.add(toAddSeq);

        }
        return ret;
    }

    /**
     * Command-line run: args[0] is a protein FASTA file and args[1] a nucleotide FASTA file; both
     * are required.
     */
    public static void main(String[] args) throws IOException, ImportException {
        String protein = args[0];
        String nucleotide = args[1];

        FastaImporter fastaImporter = new FastaImporter(new File(protein), SequenceType.AMINO_ACID);
        List proteinSequences = fastaImporter.importSequences();
        Logs.a("Read " + proteinSequences.size() + " aa sequences");

        fastaImporter = new FastaImporter(new File(nucleotide), SequenceType.NUCLEOTIDE);
        List nucleotideSequences = fastaImporter.importSequences();
        Logs.a("Read " + nucleotideSequences.size() + " dna sequences");


        // use the JDK's built-in SAX parser
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // Alignments are built directly from the imported FASTA records.
        BasicAlignment nucleotideSequenceAlignment = new BasicAlignment(nucleotideSequences);
        BasicAlignment proteinSequenceAlignment = new BasicAlignment(proteinSequences);

        // Same throttled reporter as in performOperation, logging at most every ten seconds unless
        // forced.
        ResultInformation info = new ResultInformation() {
            private long lastReport = 0;
            private long reportIntervalSeconds = 10; // 10 seconds

            /**
             * if the last update was greater than reportIntervalSeconds then we report
             * return true if we did report
             */
            public boolean reportStatus(boolean force)
            {
                long now = System.currentTimeMillis();
                if(now <= lastReport + 1000*reportIntervalSeconds && !force) {
                    return false; // haven't been long enough
                }
                lastReport = now;
                String status = "status: taxa found="+taxaFound + "/" + taxaTotal +" program ="+programName +" sequence number ="+ sequenceNumber+"/"+sequenceCount;
                status += " blast summary document ="+blastSummaryDocuments;
                status += " blast full document ="+ blastFullDocuments +"/"+blastFullTotal;
                status += " summary errors = "+summaryErrors+".";
                status += " document errors ="+ documentErrors+ " zero length documents ="+zeroLengthDocuments;

                Logs.a(status);
                return true;
            }
        };

        // Runs all three passes with no progress listener.
        List foundSequenceDocs = searchTaxa(info, evalueCutoff, TaxaNames.readTaxaIds(), proteinSequenceAlignment, nucleotideSequenceAlignment, true,true,true, ProgressListener.EMPTY);
        for (Object o : foundSequenceDocs) {
            SequenceDocument seqDoc = (SequenceDocument) o;
            // Prints each hit in FASTA style, with its name and URN as the header and the sequence
            // on the next line.
            System.out.println(">" + seqDoc.getName() + " (id=" + seqDoc.getURN() + ")");
            System.out.println(seqDoc.getSequenceString());
        }
        // A forced final report logs the closing counter values.
        info.reportStatus(true);
    }

    /**
     * Public entry point that just delegates to runBlastSearch.
     */
    public static List searchBlast(ResultInformation resultInformation, double evalueCutoff, Sequence sequence, BlastProgram program, BlastDatabase database, Set seenBlastIds) {
        return runBlastSearch(resultInformation, evalueCutoff, sequence, program, database, seenBlastIds);
    }

    /**
     * Public wrapper around addDocumentToSet; it does no locking, so callers that share the map
     * must synchronize on it themselves.
     */
    public static void addDocument(String taxon, SequenceDocument geneDoc, Map<String, Set> candidates) {
        addDocumentToSet(taxon, geneDoc, candidates);
    }

}

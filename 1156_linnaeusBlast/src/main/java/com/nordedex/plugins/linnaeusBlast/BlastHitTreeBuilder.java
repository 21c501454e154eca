package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Turns BLAST hits into one tree: a taxonomy tree down to a chosen rank, with a gene tree of the
 * hits in each taxon grafted on below it.
 */
class BlastHitTreeBuilder {

    /**
     * @param level     Level at which to group trees
     * @param query     The original query
     * @param documents Top hits. Each should have a temporary field "taxonomy" holding its taxon.
     * @param treeAlgorithm The algorithm to build the gene trees at the bottom level.
     * @param listener  used to track progress and check for cancelling
     * @param includeQuery if true a "Query" node is added next to the root
     * @return the taxonomy tree with the gene trees grafted onto its leaves
     * @throws DocumentOperationException if cancelled or no document has a taxonomy
     */
    public static SimpleRootedTree buildLinnaeusTree(TaxonomyDocument.TaxonomicLevel level, String query, List<AnnotatedPluginDocument> documents,
                                                     DocumentOperation treeAlgorithm, ProgressListener listener, boolean includeQuery) throws DocumentOperationException {
        // split into rank groups
        Map<String, List<AnnotatedPluginDocument>> rankGroups = new HashMap<String, List<AnnotatedPluginDocument>>();
        List<TaxonomyDocument.Taxon> lowestTaxonomiesIncluded = new ArrayList<TaxonomyDocument.Taxon>();
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            // find the taxon that is at the given level at the lowest (in the NCBI taxonomy tree)
            TaxonomyDocument.Taxon currentTaxon = (TaxonomyDocument.Taxon)annotatedDocument.getTemporaryFieldValue("taxonomy");
            // Walks up from the hit's own taxon to its ancestor at the requested level; a taxon
            // with no such ancestor ends as null.
            while(currentTaxon != null && currentTaxon.getTaxonomicLevel() != level) {
                currentTaxon = currentTaxon.getParent();
            }
            // Hits with no ancestor at the level are left out of every group and appear nowhere in
            // the result.
            if(currentTaxon == null) {
                Logs.temp("document " + annotatedDocument.getName() + " does not belong to "+level);
                continue;
            }
            // Overwrites the taxon with the one at the requested level, so a later call on the
            // same documents starts from this taxon and not from the original one.
            annotatedDocument.setTemporaryFieldValue("taxonomy", currentTaxon);

            // Get the scientific name of the taxon at that level
            String name = currentTaxon.getScientificName();

            // Bung it in its group
            List<AnnotatedPluginDocument> rankGroup = rankGroups.get(name);
            // Only the first hit of each name adds the taxon, so every group name is in
            // lowestTaxonomiesIncluded exactly once.
            if(rankGroup == null) {
                rankGroup = new ArrayList<AnnotatedPluginDocument>();
                rankGroups.put(name, rankGroup);
                lowestTaxonomiesIncluded.add(currentTaxon);
            }
            rankGroup.add(annotatedDocument);
        }

        // split by rank
        // make tree at rank
        // strip the sequence differences so it looks like this...
    //    1              A
    //    2           /     \
    //    3         /        B
    //    4       /          |
    //    5      C           D
    //    6   /     \       / \
    //    7  E       F      G  H
        Map<String, RootedTree> rankTrees = new HashMap<String, RootedTree>();
        // One subtask for each group plus one for the taxonomy tree.
        CompositeProgressListener progressListener = new CompositeProgressListener(listener, rankGroups.size()+1);

        int count = 1;
        for(Map.Entry<String, List<AnnotatedPluginDocument>> documentEntry : rankGroups.entrySet()) {
            List<AnnotatedPluginDocument> rankDocuments = documentEntry.getValue();
            progressListener.beginSubtask("Building tree "+count+" of "+ rankGroups.size());
            count++;
            // A gene tree is built only from the hits in one group, so hits from different taxa
            // are never placed in the same gene tree.
            RootedTree rankTree = buildGeneTree(rankDocuments, query, treeAlgorithm, progressListener);
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException("Cancelled");
            }
            rankTrees.put(documentEntry.getKey(), rankTree);
        }

        // This check comes after the group loop, but with no groups that loop does nothing, so no
        // tree building is wasted.
        if(lowestTaxonomiesIncluded.size() == 0) {
            Set<String> speciesSeen = new LinkedHashSet<String>();
            for (AnnotatedPluginDocument d : documents) {
                speciesSeen.add((String)d.getTemporaryFieldValue("species"));
            }
            throw new DocumentOperationException("Failed to find taxonomy for any species. Species are: " + Logs.collectionToString(speciesSeen));
        }
        // Make a tree of the lowest taxonomies included
        progressListener.beginSubtask("Building taxonomic tree");
        // Leaf names of this tree are the scientific names used as keys of rankTrees, which is how
        // graftSubtree finds the gene tree for each leaf.
        RootedTree taxonomyTree = TaxonomyTreeBuilder.buildTaxonomyTree(lowestTaxonomiesIncluded.toArray(new TaxonomyDocument.Taxon[0]));
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException("Cancelled");
        }

        // convert the tree of taxanomies into a tree of trees and graft in the gene trees!
        // go through nodes "recursively" if external graft on a mapped gene tree, otherwise just define a node and build from the bottom up.
        SimpleRootedTree tree = new SimpleRootedTree();
        // Starts with useUrl false so the external nodes of the taxonomy tree are replaced by gene
        // trees.
        graftSubtree(tree, taxonomyTree, taxonomyTree.getRootNode(), rankTrees, false);

        // append a "query" node on to the top.
        if(includeQuery) {
            // The new internal node joins the old root and the Query leaf; SimpleRootedTree makes
            // the last internal node created the root.
            Node query2 = tree.createExternalNode(jebl.evolution.taxa.Taxon.getTaxon("Query"));
            tree.createInternalNode(Arrays.asList(query2, tree.getRootNode()));

        }
        // Marks the root so the tree can be told apart as one built here.
        tree.getRootNode().setAttribute("isLinnaeusTree", "true");
        return tree;
    }

    /**
     * Copies the subtree of source below currentSourceNode into toAdd, replacing each external node of the
     * taxonomy tree with the gene tree mapped to its name.
     * @param toAdd the tree being built
     * @param source the tree being copied
     * @param currentSourceNode the node of source to copy
     * @param subtrees gene trees by taxon name
     * @param useUrl true when copying a gene tree, whose external nodes are copied as they are
     * @return the newly created node in toAdd
     */
    private static jebl.evolution.graphs.Node graftSubtree(SimpleRootedTree toAdd, RootedTree source, jebl.evolution.graphs.Node currentSourceNode, Map<String, RootedTree> subtrees, boolean useUrl) {
        // Recursive copy that builds the children first, because createInternalNode needs finished
        // child nodes.
        jebl.evolution.graphs.Node newNode;
        if(source.isExternal(currentSourceNode)) {
            if(useUrl) {
                newNode = toAdd.createExternalNode(source.getTaxon(currentSourceNode));
            } else {
                // A taxonomy leaf whose name has no gene tree gives null here and fails on the
                // next line; each leaf name must be a key of subtrees.
                RootedTree subTree = subtrees.get(source.getTaxon(currentSourceNode).getName());
                // Copies the gene tree with useUrl true, so its leaves are copied as they are and
                // are not looked up again.
                newNode = graftSubtree(toAdd, subTree, subTree.getRootNode(), null, true);
            }
        } else {
            List<jebl.evolution.graphs.Node> children = new ArrayList<jebl.evolution.graphs.Node>();
            for(jebl.evolution.graphs.Node child : source.getChildren(currentSourceNode)) {
                jebl.evolution.graphs.Node childClone = graftSubtree(toAdd, source, child, subtrees, useUrl);
                // Child attributes are copied again here; for gene-tree roots these are the
                // attributes of the taxonomy leaf, such as label and rank.
                for(Map.Entry<String, Object> entry : child.getAttributeMap().entrySet()) {
                    childClone.setAttribute(entry.getKey(), entry.getValue());
                }
                children.add(childClone);
            }
            newNode = toAdd.createInternalNode(children);
            for(Map.Entry<String, Object> entry : currentSourceNode.getAttributeMap().entrySet()) {
                newNode.setAttribute(entry.getKey(), entry.getValue());
            }
        }

        // Branch lengths are copied only when the source tree has them; otherwise the new node
        // keeps the default length.
        if(source.hasLengths()) {
            toAdd.setLength(newNode, source.getLength(currentSourceNode));
        }
        return newNode;
    }

    /**
     * Never returns a tree that fails to build: when the algorithm fails or gives nothing, a flat
     * star tree of all hits is returned. Returns null only if cancelled.
     */
    public static RootedTree buildGeneTree(List<AnnotatedPluginDocument> documents, String query, DocumentOperation treeAlgorithm, ProgressListener listener) throws DocumentOperationException {
        // The query row is left out, so the gene tree has leaves only for the hits.
        AnnotatedPluginDocument alignmentDoc = createAlignment(query, documents, false);
        RootedTree currentTree = null;
                try {
                    List<AnnotatedPluginDocument> treeResults = treeAlgorithm.performOperation(listener, treeAlgorithm.getOptions(new AnnotatedPluginDocument[]{alignmentDoc}), new AnnotatedPluginDocument[]{alignmentDoc});
                    if(listener.isCanceled()) {
                        return null;
                    }
                    if(treeResults != null && treeResults.size() > 0) {
                        // Only the first tree of the first result is used, and it is rooted
                        // because the algorithm may return an unrooted tree.
                        currentTree = Utils.rootTheTree(((PhylogenyDocument)treeResults.get(0).getDocument()).getTrees().get(0));
                    }
                } catch (DocumentOperationException e) {
                    // ignored; a flat tree is built below instead
                }

                // make sure we have a valid tree.
                if(currentTree == null) {
                    // make sure it's a valid tree.
                    SimpleRootedTree fakeTree = new SimpleRootedTree();
                    // Star tree: one internal node whose leaves are the hit names, the same names
                    // applyHitAttributes matches against.
                    List<jebl.evolution.graphs.Node> children = new ArrayList<jebl.evolution.graphs.Node>();
                    for(AnnotatedPluginDocument doc : documents) {
                        children.add(fakeTree.createExternalNode(jebl.evolution.taxa.Taxon.getTaxon(doc.getName())));
                    }
                    fakeTree.createInternalNode(children);
                    currentTree = fakeTree;
                }
                return currentTree;
    }

    /**
     * Creates an alignment of the given hits by merging the gaps each hit introduces into the query.
     *
     * @param query The query sequence we performed the blast search with.
     *
     * @param hits A list of blast hit alignments, the matched query first and the hit second
     * @param includeQueryInAlignment if true then the query will be added to the alignment
     * @return The alignment document.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    public static AnnotatedPluginDocument createAlignment(String query, List<AnnotatedPluginDocument> hits, boolean includeQueryInAlignment) throws DocumentOperationException {
        // The query must be at least 1 long; for an empty query the next array has a length of -1
        // and throws.
        int queryLength = query.length();
        //maxGaps[i] - the number of gaps between query[i] and query[i+1]
        int[] maxGaps = new int[queryLength-1];
        boolean isNucleotide = false;
        for (AnnotatedPluginDocument hitDocument : hits) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)hitDocument.getDocument();
            SequenceDocument querySeq = alignment.getSequence(0);
            // The last hit decides whether the query row is built as nucleotide or amino acid.
            isNucleotide = querySeq instanceof NucleotideSequenceDocument;

            String alignedQuery = querySeq.getSequenceString();
            //strip the gaps out of the query match.
            String cleanedQuery = alignedQuery.replace("-", "");
            //find which portion of the original query each hit matches
            int queryStartsAt = query.indexOf(cleanedQuery);
            if(queryStartsAt < 0) {
                String message = "Found a match where the match-query is not a subsequence of the query!\n" +
                      "Query       =" + query + "" +
                        "\n" +
                        "Result Query=" + cleanedQuery + "\n" +
                        "Result Query=" + alignment.getSequence(0).getSequenceString() + "\n" +
                        "Result Seque=" + alignment.getSequence(1).getSequenceString() + "\n";
                Logs.warning(message);
                throw new IllegalArgumentException(message);
            }
            assert queryStartsAt >= 0;
            int queryPosition = queryStartsAt;
            int gapsAtPosition = 0;
            // Gaps before the first query character are counted but never stored, because the
            // position check needs at least one character already seen; gaps after the last
            // character are dropped too.
            for(char queryResult : alignedQuery.toCharArray()) {
                if(queryResult == '-') {
                    gapsAtPosition++;
                } else {
                    if(queryPosition > queryStartsAt) {
                        // queryPosition-1 indexes the gap after the previous character, so in
                        // "AC--G" the 2 gaps are stored in the slot between C and G.
                        maxGaps[queryPosition-1] = Math.max(maxGaps[queryPosition-1], gapsAtPosition);
                    }
                    queryPosition++;
                    gapsAtPosition = 0;
                }
            }
        }

        List<String> alignmentString = new ArrayList<String>();
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        //first iteration through the query sequence so that we can generate query row.
        if(includeQueryInAlignment) {
            StringBuilder queryRow = new StringBuilder();
            // Inserts maxGaps[i-1] gaps before each character, giving every row the same column
            // layout.
            for(int i = 0; i < queryLength; i++) {
                if(i > 0) {
                    for(int j = 0; j < maxGaps[i-1]; j++) {
                        queryRow.append("-");
                    }
                }
                queryRow.append(query.charAt(i));
            }
            SequenceDocument queryDoc = isNucleotide ?
                    new DefaultNucleotideSequence("Query", "The blast query used to generate these results", query, new Date()) :
                    new DefaultAminoAcidSequence("Query", "The blast query used to generate these results", query, new Date());
            sequences.add(queryDoc);
            alignmentString.add(queryRow.toString());
        }

        //second iteration through all the hits so we can align all the non-query chars.
        for (AnnotatedPluginDocument hitDocument : hits) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)hitDocument.getDocument();

            String alignedQuery = alignment.getSequence(0).getSequenceString();
            String cleanedQuery = alignedQuery.replace("-", "");
            // An all-gap match would give an empty cleanedQuery, which indexOf finds at 0, so it
            // is rejected here.
            if(cleanedQuery.length() == 0) {
                throw new RuntimeException("We got a blast result where the match to the query is all gaps!:" + "\n" +
                        "Query = " + query + "\n" +
                        "MQuery= " + alignedQuery + "\n");
            }
            //find which portion of the original query each hit matches
            int queryStartsAt = query.indexOf(cleanedQuery);

            SequenceDocument d = alignment.getSequence(1);

            // Strip out any gaps
            List<SequenceAnnotationInterval> intervals = Arrays.asList(new SequenceAnnotationInterval(1, d.getSequenceLength()));
            // Extracts the whole hit as a new sequence without gaps; the gapped text is kept
            // separately in alignmentString.
            SequenceDocument newHitDoc = SequenceExtractionUtilities.extractIntervals(d, hitDocument.getName(), null, 0, false, intervals, false, true);
            sequences.add(newHitDoc);
            String alignedHit = d.getSequenceString();

            if(queryStartsAt < 0) {
                throw new RuntimeException("The resulting gapless query is not a sub-string of the original query.");
            }
            assert queryStartsAt >= 0;
            if(alignedHit.length() != alignedQuery.length()) {
                throw new RuntimeException("The alignment "+hitDocument.getName()+" contains different length sequences!. Seq 0 length=" + alignedQuery.length() + " seq 1 length=" + alignedHit.length());
            }

            StringBuilder formattedHit = new StringBuilder();

            // Pads each query position before the match with one column for the character and
            // maxGaps[i] for the gaps after it, lining the hit up with the query row.
            for(int i = 0; i < queryStartsAt; i++) {
                formattedHit.append("-");
                for(int j = 0; j < maxGaps[i]; j++) {
                    formattedHit.append("-");
                }
            }
            int queryPos = queryStartsAt;
            int queryGapsLeft = 0;
            //calculate string to insert into actual alignment.
            for(int i = 0; i < alignedHit.length(); i++) {
                // A gap in the query is one of the gap columns after the last query character, so
                // it uses up one of queryGapsLeft.
                boolean queryHasGap = alignedQuery.charAt(i) == '-';
                if(!queryHasGap) {
                    // Before the next query character, fills the gap columns this hit did not use
                    // up to maxGaps of the previous position.
                    for(int j = 0; j < queryGapsLeft; j++) {
                        formattedHit.append("-");
                    }
                    // No gaps are set after the last column, so maxGaps is never read past the end
                    // of the matched part.
                    if(i < alignedHit.length()-1) {
                    queryGapsLeft = maxGaps[queryPos];
                }
                    queryPos++;
                } else {
                    queryGapsLeft--;
                }
                formattedHit.append(alignedHit.charAt(i));
            }
            // Pads the positions after the match. The loop starts at the last matched index
            // because that slot's gap columns were not filled in the loop above.
            for(int i = queryStartsAt+cleanedQuery.length()-1; i < queryLength-1; i++) {
                formattedHit.append("-");
                for(int j = 0; j < maxGaps[i]; j++) {
                    formattedHit.append("-");
                }
            }
            alignmentString.add(formattedHit.toString());
        }
        // Rows and sequences are kept in the same order, with the query first when it is included.
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequences.toArray(new SequenceDocument[0]), null, alignmentString.toArray(new String[0]), null, null, null);
        AnnotatedPluginDocument docAlignment = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
        return docAlignment;
    }

    /**
     * Copies each document's "species" field into its temporary field "species", using "Unknown" where the field is missing.
     * @param documents The blast hits
     *
     * @throws DocumentOperationException
     */
    static void fillMissingSpecies(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Runs before lookupTaxonomies, which needs a non-null "species" on every document.
        for(AnnotatedPluginDocument doc : documents) {
            String species = (String)doc.getDocument().getFieldValue("species");
            if(species == null) {
                species = "Unknown";
            }
            doc.setTemporaryFieldValue("species", species);
        }
    }

    /**
     * This method makes a best guess at whether each document matches a real species. After this method has been called the document will have a temporary field "taxonomy" with the guessed taxon.
     * Species names not found directly are also searched for among other names in NCBI, and if a different species is guessed the temporary field "species" is renamed to it.
     * @param documents The blast hits to try and match against the NCBI species taxonomy
     *
     * @param listener used to track progress and check for cancelling
     * @throws DocumentOperationException
     */
    static void lookupTaxonomies(List<AnnotatedPluginDocument> documents, ProgressListener listener) throws DocumentOperationException {
        // Get a set of all the species.
        Set<String> species = new LinkedHashSet<String>();
        // The set removes repeated names, so each species is sent only once.
        for (AnnotatedPluginDocument doc : documents) {
            species.add((String)doc.getTemporaryFieldValue("species"));
        }
        // The set cannot be empty once documents exist, since fillMissingSpecies puts at least
        // "Unknown"; it is empty only when the document list is empty.
        if(species.size() == 0) {
            throw new DocumentOperationException("None of the documents have a species annotation");
        }
        /* Batch the species up into groups and make one query each */
        DatabaseService service = (DatabaseService)PluginUtilities.getGeneiousService("NCBI_taxonomy");
        if(service == null) {
            throw new DocumentOperationException("Can't find NCBI Taxonomy service");
        }
        // Species are sent in OR queries of at most 100 terms; for example 250 species give 3
        // queries.
        int maxQueryTerms = 100;
        List<String> speciesList = new ArrayList<String>(species);
        Map<String, TaxonomyDocument.Taxon> taxonomyMap = new HashMap<String, TaxonomyDocument.Taxon>();
        Map<String, TaxonomyDocument.Taxon> otherNameTaxonomyMap = new HashMap<String, TaxonomyDocument.Taxon>();
        Map<String, String> otherNameSpeciesMap = new HashMap<String, String>();
        int queryStart = 0;
        int speciesTotalSize = speciesList.size();
        int maxNumberOfQueries = (speciesTotalSize+maxQueryTerms-1)/maxQueryTerms;
        CompositeProgressListener multipleQueriesListener = new CompositeProgressListener(listener, maxNumberOfQueries);
        while(queryStart < speciesTotalSize) {
            List<Query> queryList = new ArrayList<Query>();
            for(int i = queryStart; i < speciesList.size() && i < queryStart+maxQueryTerms; i++) {
                queryList.add(Query.Factory.createQuery(speciesList.get(i)));
            }
            multipleQueriesListener.beginSubtask("Found taxonomies for "+queryStart+" of "+speciesTotalSize+" species");
            // Moved forward before the search, so the count in the next message is how many were
            // sent before.
            queryStart = queryStart+maxQueryTerms;
            Query orQuery = Query.Factory.createOrQuery(queryList.toArray(new Query[0]), new HashMap<String, Object>());
            try {
                List<AnnotatedPluginDocument> retrievedDocs = service.retrieve(orQuery, multipleQueriesListener);
                Logs.temp("searched taxonomy service for " + queryList.size() + " terms and got " + retrievedDocs.size() + " results.");
                Logs.temp("terms="+ StringUtilities.join(",", queryList));
                for(AnnotatedPluginDocument retrievedDoc : retrievedDocs) {
                    PluginDocument document = (retrievedDoc).getDocument();
                    if(document instanceof TaxonomyDocument) {
                        TaxonomyDocument.Taxon t = ((TaxonomyDocument)document).getTaxon();
                        Logs.temp("found taxon="+t);
                        List<String> actualNames = new ArrayList<String>();
                        //we are looking for the first species, if the taxon isn't a species (like a genus) we will try it's parent
                        while(t != null && t.getTaxonomicLevel() != TaxonomyDocument.TaxonomicLevel.Species ) {
                            Logs.temp(t.getScientificName()+" is not a species ("+t+")" );
                            actualNames.add(t.getScientificName());
                            actualNames.addAll(t.getOtherNames());
                            t = t.getParent();

                        }
                        if(t != null) {
                            String scientificName = t.getScientificName();
                            // Keys are lower case here and at the lookup below, so matching
                            // ignores case.
                            taxonomyMap.put(scientificName.toLowerCase(), t);
                            actualNames.addAll(t.getOtherNames());
                            for(String s : actualNames) {
                                // A later result can replace a name here, so the last species seen
                                // for a shared other name wins.
                                otherNameTaxonomyMap.put(s.toLowerCase(), t);
                                otherNameSpeciesMap.put(s.toLowerCase(), scientificName);
                            }
                        }
                    }
                }
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }
        for(AnnotatedPluginDocument doc : documents) {
        String speciesName = ((String)doc.getTemporaryFieldValue("species")).toLowerCase();
        TaxonomyDocument.Taxon taxon = taxonomyMap.get(speciesName);
            if(taxon == null) {
                taxon = otherNameTaxonomyMap.get(speciesName);
                if(taxon != null) {
                    speciesName = otherNameSpeciesMap.get(speciesName);
                    doc.setTemporaryFieldValue("species", speciesName);
                    // Compares the lower-case name from the lookup with the original names in the
                    // set, so a match depends on case.
                    if(species.contains(speciesName)) {
                        Logs.temp(speciesName+" was used on a different document in the set");
                    }
                }
            }
            if(taxon == null) {
                Logs.temp("can't find taxonomy for '" + speciesName+"'");
                // A placeholder lineage under "unclassified sequences", which TaxonomyTreeBuilder
                // recognises by that exact label.
                TaxonomyDocument.Taxon unclassifiedT = new TaxonomyDocument.Taxon("unclassified sequences", TaxonomyDocument.TaxonomicLevel.NoRank, null, null);
                taxon = new TaxonomyDocument.Taxon(speciesName, TaxonomyDocument.TaxonomicLevel.Species, unclassifiedT, null);
            }
            doc.setTemporaryFieldValue("taxonomy", taxon);
        }
    }


    /**
     * Renames every hit whose name is repeated, including the first one, by adding its hit range
     * and, if needed, a " #n" number.
     */
    public static void renameDuplicateHits(List<AnnotatedPluginDocument> hitDocuments) {
        Set<String> names = new HashSet<String>();
        Set<String> duplicates = new HashSet<String>();

        // Find duplicates
        for (AnnotatedPluginDocument doc : hitDocuments) {
            String name = doc.getName();
            if (!names.add(name)) {
                duplicates.add(name);
            }
        }

        // Rename duplicates
        for (AnnotatedPluginDocument doc : hitDocuments) {
            String name = doc.getName();
            if (duplicates.contains(name)) {
                String base = name + " " + doc.getFieldValue("hitStart") + " - " + doc.getFieldValue("hitEnd");
                name = base;
                int number = 2;
                // The numbering starts at 2 and stops at the first name not yet used, so the new
                // names stay unique within the list.
                while (names.contains(name)) {
                    Logs.warning("We got multiple blast hits with names " + base);
                    name = base + " #" + number;
                    number++;
                }
                doc.setName(name);
                names.add(name);
            }
        }
    }

    /**
     * Throws on the first alignment whose rows differ in length; otherwise returns every document.
     */
    public static List<AnnotatedPluginDocument> validateSequenceLengths(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : documents) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocument();
            int lengtha = alignment.getSequence(0).getSequenceLength();
            int lengthb = alignment.getSequence(1).getSequenceLength();
            if(lengtha == lengthb) {
                list.add(doc);
            } else {
                Logs.temp("document "+ alignment.getName() + " has different length sequences! (query=" + lengtha + " hit=" + lengthb + ")");
                throw new IllegalArgumentException("document "+ alignment.getName() +" has different length sequences! (query=" + lengtha + " hit=" + lengthb + ")");
            }
        }
        return list;
    }

    /**
     * Attaches extra information (such as hit number, and url) from the hit sequences to the nodes.
     * @param tree A tree that must have external nodes corresponding to {@link AnnotatedPluginDocument#getName()} for the documents.
     * @param results a list of hits with names the same as the external nodes of the tree.
     * @throws DocumentOperationException
     */
    public static void applyHitAttributes(RootedTree tree, List<AnnotatedPluginDocument> results) throws DocumentOperationException {
        // Keys are document names, so these names must match the tree leaves, which is why
        // duplicates are renamed first.
        Map<String, String> hitUrls = new HashMap<String, String>();
        Map<String, Integer> hitNumbers = new HashMap<String, Integer>();
        Map<String, EValue> evalues = new HashMap<String, EValue>();
        int hitNumber = 0;
        for (AnnotatedPluginDocument hitDoc : results) {
            String hitUrl = (String)hitDoc.getDocument().getFieldValue("hitUrl");
            if(hitUrl != null) {
                hitUrls.put(hitDoc.getName(), hitUrl);
            }
            EValue evalue = (EValue)hitDoc.getDocument().getFieldValue("evalue");
            if(evalue != null) {
                evalues.put(hitDoc.getName(), evalue);
            }
            // Hit numbers start at 0 and follow list order; if a name repeats, the later hit
            // replaces the earlier one.
            hitNumbers.put(hitDoc.getName(), hitNumber++);
        }
        for(jebl.evolution.graphs.Node node : tree.getExternalNodes()) {
            String nodeName = tree.getTaxon(node).getName();
            String url = hitUrls.get(nodeName);
            if(url != null) {
                node.setAttribute("URL", url);
            }
            EValue evalue = evalues.get(nodeName);
            if(evalue != null) {
                node.setAttribute("eValue", evalue);
            }
            Integer hitNumber_ = hitNumbers.get(nodeName);
            if(hitNumber_ != null) {
                node.setAttribute("hitNumber", "" + hitNumber_);
            }
        }
    }

}

/*
 * Holds editable nucleotide-graph wrappers for the viewer's sequences and maps viewer document
 * indices to them. Without a sequence list summary, the constructor scans the documents. Immutable
 * graph documents only mark hasQualities, while mutable ones are collected into documents, and
 * indexMap records each one's position in graphs. rebuildGraphs then wraps every collected
 * document. Lookups go through getGraphWrapper, where -1 is the viewer's consensus. Range updates
 * push text or value edits into the wrappers and compare their gaps and length against the
 * viewer's char sequences. setDocument, fillIndexRange and reorder adjust the mapping later.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.EditableNucleotideGraph;

public final class GraphList {

    private List<EditableNucleotideGraph> graphs = new ArrayList<EditableNucleotideGraph>();
    private List<NucleotideGraphSequenceDocument> documents = new ArrayList<NucleotideGraphSequenceDocument>();

    /**
     * Entry i is the position in graphs for document index i, or -1 when that document has no
     * wrapper. The array stays null until a mutable graph document is found or setDocument runs.
     * getGraphWrapper and both update methods skip the lookup while it is null.
     */
    private int[] indexMap = null;

    private SequenceViewer viewer;

    /**
     * allGraphs is cleared only when a non-consensus document is not a graph document.
     * hasQualities holds what was learned at construction, before any wrapper existed.
     */
    private boolean allGraphs;
    private boolean hasQualities;

    /**
     * Wrapper for document 0 when it is the consensus graph; it is created only on the summary
     * path.
     */
    private EditableNucleotideGraph consensusGraph;

    private void rebuildGraphs(boolean editable) {
        graphs.clear();
        for (NucleotideGraphSequenceDocument document : documents) {
            // The second flag is true only while graphs holds at most 10 entries, so the first
            // eleven wrappers get it.
            EditableNucleotideGraph graph = new EditableNucleotideGraph(document, graphs.size() <= 10, editable);
            graphs.add(graph);
        }
    }

    GraphList(List<SequenceDocument> alDocuments, int consensusIndex, boolean editable,
              SequenceViewer viewer) {
        this.viewer = viewer;

        NucleotideGraphSequenceDocument[] orderedDocs = null;
        int length = alDocuments.size();
        allGraphs = true;
        hasQualities = false;

        // With a summary, counts come from it and no documents are collected. graphs stays empty
        // and indexMap stays null, and only a consensus graph at index 0 can be wrapped.
        SequenceListSummary summary = viewer.getSequenceListSummary();
        if (summary != null) {
            hasQualities = summary.getNumberOfSequencesWithQuality() > 0;
            allGraphs = summary.getNumberOfNucleotideGraphs() == summary.getNumberOfSequences();
            if(consensusIndex==0 && alDocuments.get(0) instanceof NucleotideGraphSequenceDocument){
                consensusGraph = new EditableNucleotideGraph((NucleotideGraphSequenceDocument)alDocuments.get(0), true, true);
            }
        }else {
            for (int i = 0; i < length; i++) {
                SequenceDocument doc = alDocuments.get(i);
                if (doc instanceof NucleotideGraphSequenceDocument) {
                    // Immutable graph documents get no wrapper. getGraphOrSequence serves them
                    // from the viewer's char sequence or document instead.
                    if (doc instanceof ImmutableSequence) {
                        if (!hasQualities && ((NucleotideGraphSequenceDocument) doc).hasSequenceQualities()) {
                            hasQualities = true;
                        }
                    } else {
                        if (orderedDocs == null) {
                            orderedDocs = new NucleotideGraphSequenceDocument[length];
                        }
                        orderedDocs[i] = (NucleotideGraphSequenceDocument) doc;
                    }
                } else if (i != consensusIndex) {
                    allGraphs = false;
                }
            }

            // Compacts the sparse array. For example, documents [mutable graph, plain, mutable
            // graph] give documents of size 2 and indexMap {0, -1, 1}.
            if (orderedDocs != null) {
                int currIndex = 0;
                indexMap = new int[orderedDocs.length];
                for (int i = 0; i < orderedDocs.length; i++) {
                    if (orderedDocs[i] != null) {
                        documents.add(orderedDocs[i]);
                        indexMap[i] = currIndex++;
                    } else {
                        indexMap[i] = -1;
                    }
                }
            }

        }
        rebuildGraphs(editable);
    }

    public boolean areAllGraphs() {
        return allGraphs;
    }

    public boolean hasGraphs() {
        return graphs.size() > 0 || consensusGraph != null;
    }

    public int graphCount() {
        return graphs.size();
    }

    public ExtendedNucleotideGraph getGraph(int documentIndex) {
        EditableNucleotideGraph wrapper = getGraphWrapper(documentIndex);
        // Prefers the wrapper's current graph, and falls back to the wrapper-free lookup when
        // there is none.
        return wrapper != null ? wrapper.getCurrentGraph() : getGraphOrSequence(documentIndex);
    }

    /**
     * A wrapper is returned as is. Otherwise, a non-negative index gives the viewer's char
     * sequence if it is an immutable graph, or the document itself when no char sequence is
     * loaded. Every other case gives null.
     */
    public ExtendedNucleotideGraph getGraphOrSequence(int documentIndex) {
        EditableNucleotideGraph wrapper = getGraphWrapper(documentIndex);
        if (wrapper != null) {
            return wrapper;
        }
        if (documentIndex >= 0) {
            if (viewer.sequences.hasCharSequence(documentIndex)) {
                SequenceCharSequence seq = viewer.sequences.getCharSequence(documentIndex);
                if (seq instanceof ImmutableSequence && seq instanceof ExtendedNucleotideGraph) {
                    return (ExtendedNucleotideGraph) seq;
                }
            } else {
                SequenceDocument doc = viewer.getSequenceDocument(documentIndex);
                if (doc instanceof ExtendedNucleotideGraph) {
                    return (ExtendedNucleotideGraph) doc;
                }
            }
        }
        return null;
    }


    /**
     * -1 maps to the viewer's consensus graph. Index 0 returns consensusGraph, when set, before
     * indexMap is consulted.
     */
    public EditableNucleotideGraph getGraphWrapper(int documentIndex) {
        if (documentIndex == -1) {
            return viewer.consensus.getConsensusGraph();
        }
        if (documentIndex == 0 && consensusGraph != null) {
            return consensusGraph;
        }
        if(documentIndex >= 0 && indexMap != null) {
            int i = indexMap[documentIndex];
            if (i >= 0) {
                return graphs.get(i);
            }
        }
        return null;
    }

    /**
     * The range is inclusive, and a negative start such as the consensus row is clamped to 0.
     * After each wrapper is updated, checkGapsMatch throws if it disagrees with the viewer's char
     * sequence.
     */
    public void updateRangeText(int startSequence, int endSequence, int newLength, String changedValue) {
        if (indexMap == null) {
            return;
        }
        if (startSequence < 0) {
            startSequence = 0;
        }

        for (int j = startSequence; j <= endSequence; j++) {
            int i = indexMap[j];
            if (i >= 0) {
                graphs.get(i).updateText(newLength, changedValue);
                checkGapsMatch(graphs.get(i), viewer.sequences.getCharSequence(j));
            }
        }
    }

    public void setDocument(int docIndex, NucleotideGraphSequenceDocument document) {
        // Created lazily, sized to the viewer's sequence count and filled with -1.
        if (indexMap == null) {
            indexMap = new int[viewer.getSequenceCount()];
            Arrays.fill(indexMap, -1);
        }
        int i = indexMap[docIndex];
        // An unmapped index gets a new non-editable wrapper appended to graphs. A mapped one keeps
        // its wrapper and only has its document replaced.
        if(i < 0) {
            indexMap[docIndex] = graphs.size();
            documents.add(document);
            EditableNucleotideGraph graph = new EditableNucleotideGraph(document, graphs.size() <= 10, false);
			graphs.add(graph);
        }
        else
            graphs.get(i).setDocument(document);
    }

    public void updateRangeValues(int startSequence, int endSequence, int newLength, int changedValue) {
        if (indexMap == null) {
            return;
        }
        if (startSequence < 0) {
            startSequence = 0;
        }
        for (int j = startSequence; j <= endSequence; j++) {
            int i = indexMap[j];
            if (i >= 0) {
				graphs.get(i).updateValues(newLength, changedValue, viewer.sequences.getCharSequence(j));
				checkGapsMatch(graphs.get(i), viewer.sequences.getCharSequence(j));
            }
        }
    }

	/**
	 * Throws a RuntimeException showing both values of each pair when leading gaps, trailing gaps
	 * or total length differ.
	 */
	private void checkGapsMatch(ExtendedNucleotideGraph newGraph, SequenceCharSequence charSeq) {
		if (newGraph.getLeadingGapsLength() != charSeq.getLeadingGapsLength() || newGraph.getTrailingGapsLength() != charSeq.getTrailingGapsLength() || newGraph.getSequenceLength() != charSeq.length()) {
			throw new RuntimeException("newGraph has leadingGaps" + newGraph.getLeadingGapsLength() + "/" + charSeq.getLeadingGapsLength() + " and trailingGaps=" + newGraph.getTrailingGapsLength() + "/" + charSeq.getTrailingGapsLength() + " and length=" + newGraph.getSequenceLength() + "/" + charSeq.length());
		}
	}

    public void fillIndexRange(int start, int end, int value) {
        // Writes value into the mapping between start and end, using the bounds convention of
        // ArrayUtilities.fillRange.
        ArrayUtilities.fillRange(this.indexMap, start, end, value);
    }

    public void reorder(int[] order) {
        // Reorders only the mapping; graphs and documents keep their positions.
        GeneralUtilities.reorder(indexMap, order);
    }

	/**
	 * A read-only view of the given fixed size. Each get calls getGraphOrSequence, so entries are
	 * looked up on access and can be null.
	 */
	public List<NucleotideGraph> asGraphList(final int size) {
		return new AbstractList<NucleotideGraph>() {
			@Override
			public NucleotideGraph get(int index) {
				return graphAt(index);
			}

			public NucleotideGraph graphAt(int index) {
				return getGraphOrSequence(index);
			}

			@Override
			public int size() {
				return size;
			}
		};
	}

	/**
	 * True when every wrapper and any consensusGraph has qualities. With no wrappers and no
	 * consensusGraph it is also true.
	 */
	public boolean allHaveQualities() {
		for (EditableNucleotideGraph graph : graphs) {
			if(!graph.hasSequenceQualities()) {
				return false;
			}
		}
		if (consensusGraph != null && !consensusGraph.hasSequenceQualities()) {
			return false;
		}
		return true;
	}

	public boolean hasAnyQualities() {
		if(consensusGraph != null && consensusGraph.hasSequenceQualities()) {
			return true;
		}
		// Qualities found by the constructor's summary or scan count even when no wrapper carries
		// them.
		if(hasQualities) {
			return true;
		}
		for (EditableNucleotideGraph graph : graphs) {
			if(graph.hasSequenceQualities()) {
				return true;
			}
		}
		return false;
	}
}

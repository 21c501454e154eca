/*
 * Builds the fragments table for one nucleotide sequence. It gathers the cut positions of the
 * sequence's restriction site annotations, normalizes and sorts them, and turns each gap between
 * consecutive cuts into an Interval row that RestrictionAnalysisPlugin$2$1 displays. A sequence
 * without cuts gives no rows.
 */
package com.nordedex.plugins.restrictionAnalysis;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.SequenceUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.plugins.restrictionAnalysis.table.TableViewerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RestrictionAnalysisPlugin$2 extends TableViewerFactory {
    /**
     * The order must match the column indices used by RestrictionAnalysisPlugin$2$1.getValue.
     */
    private final String[] columnNames = new String[]{"Fragment start position", "Fragment end position (inclusive)", "Fragment length"};

    public final RestrictionAnalysisPlugin plugin;

    public RestrictionAnalysisPlugin$2(RestrictionAnalysisPlugin plugin) {
      super();
      this.plugin = plugin;
    }

    /**
     * Returns a new list holding each cut normalized against the sequence length by
     * CutPosition.normalize; the loop does not change positionList.
     */
    private List extractPositions(List positionList, int sequenceLength) {
      List correctList = new LinkedList();
      for (Iterator iterator = positionList.iterator(); iterator.hasNext();) {
        CutPosition cutPosition = (CutPosition) iterator.next();
        correctList.add(cutPosition.normalize(sequenceLength));
      }
      return correctList;
    }

    @Override
    public Collection getRowElements(AnnotatedPluginDocument[] documents, TableFormat tableFormat) {
      List nonEmptyFragments = new LinkedList();
      assert documents.length == 1;
      NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) documents[0].getDocument();
      List cutPositions = RestrictionAnalysisUtilities.getDocumentCutPositions(sequence);
      int sequenceLength = SequenceUtilities.getSequenceString(sequence).length();
      if (!cutPositions.isEmpty()) {
        // Any non-null isCircular field value counts as circular.
        boolean isCircular = sequence.getFieldValue("isCircular") != null;
        if (!isCircular) {
          // a linear sequence also has a fragment boundary at its start
          cutPositions.add(new CutPosition(0, 0));
        }
        List correctCutPositions = this.extractPositions(cutPositions, sequenceLength);
        Collections.sort(correctCutPositions, CutPosition.COMPARATOR);
        // Moving the first cut to the end, shifted by the sequence length, closes the last
        // fragment. Take a linear sequence of length 100 with cuts starting at 30 and 60, and
        // assume normalize leaves them unchanged and the comparator orders by start. Then (0,0) is
        // removed and (100,100) appended, giving rows 1–30, 31–60 and 61–100. If the sequence is
        // circular with the same cuts, 30 moves to 130, giving rows 31–60 and 61–130, with the
        // second fragment running across the origin.
        CutPosition firstPos = (CutPosition) correctCutPositions.remove(0);
        // the first cut site is moved to the end, offset by the sequence length
        correctCutPositions.add(new CutPosition(firstPos.start + sequenceLength, firstPos.end + sequenceLength));
        CutPosition previousCutPosition = firstPos;
        for (Iterator iterator = correctCutPositions.iterator(); iterator.hasNext();) {
          CutPosition cutPosition = (CutPosition) iterator.next();
          RestrictionAnalysisPlugin$Interval newInterval =
                  new RestrictionAnalysisPlugin$Interval(previousCutPosition.start + 1, cutPosition.start);
          // empty fragments are skipped
          if (newInterval.getLength() <= 0) continue;
          nonEmptyFragments.add(newInterval);
          // Skipped for an empty row, which can only have length zero because the Interval
          // constructor rejects start > end + 1. That happens when two cuts share a start.
          previousCutPosition = cutPosition;
        }
      }
      return nonEmptyFragments;
    }

    @Override
    public TableFormat createTableFormat() {
      return new RestrictionAnalysisPlugin$2$1(this);
    }

    public String getName() {
      return "Fragments";
    }

    public String getDescription() {
      return "Length of sense strand fragments after digestion";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
      return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)};
    }

    public static String[] getColumnNames(RestrictionAnalysisPlugin$2 factory) {
      return factory.columnNames;
    }

  }

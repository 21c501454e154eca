/*
 * Builds the "Classifications" table, one row per query sequence's best result. The constructor
 * scans all results once and fixes the column count for the model's lifetime. A fifth "Loci
 * Matched" column appears only when at least one result was built from more than one query. Cell
 * values come from the BestResult getters, and the percentage format and column-width helpers come
 * from ResultsForSingleQueryTableModel.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.components.GTable;

import java.util.List;

/**
 * A table model for the table of classification results for each query sequence
 */
public class BestResultsTableModel extends GeneiousAbstractTableModel<IdentifyOrganismDocument.BestResult> {
    /**
     * Set once in the constructor from the results it is given, so adding split results later
     * would not add the fifth column.
     */
    private final boolean hasSplitQueries;

    /**
     * The loop does not stop at the first split query, but the outcome is the same: the flag is
     * true if any result has a query count above 1.
     */
    public BestResultsTableModel(List<IdentifyOrganismDocument.BestResult> bestResults) {
        super("Classifications", bestResults);
        boolean hasSplitQueries = false;
        for (IdentifyOrganismDocument.BestResult result : bestResults) {
            if(result.getQueryCount() > 1) {
                hasSplitQueries = true;
            }
        }
        this.hasSplitQueries = hasSplitQueries;
    }

    @Override
    public int getColumnCount() {
        // Columns 0 to 3 always exist, and column 4 is added only for split queries.
        return hasSplitQueries ? 5 : 4;
    }

    @Override
    public String getColumnName(int columnIndex) {
        if(columnIndex == 0) {
            return "Query Sequence";
        }
        else if(columnIndex == 1) {
            return "Overlap Identity";
        }
        else if(columnIndex == 2) {
            return "Classification";
        }
        else if(columnIndex == 3) {
            return "Closest Sequence(s)";
        }
        else if(columnIndex == 4) {
            return "Loci Matched";
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean[] getColumnsToSortReverseByDefault() {
        // The array always has five entries, even when only four columns are shown. Only Overlap
        // Identity (column 1) starts in descending order, so the highest identity comes first.
        return new boolean[]{false, true, false, false, false};
    }

    @Override
    public int getDefaultSortingColumn() {
        return 0;
    }

    @Override
    public Object getValueAt(IdentifyOrganismDocument.BestResult row, int columnIndex) {
        if(columnIndex == 0) {
            return row.getQueryName();
        }
        else if(columnIndex == 1) {
            double value = row.getOverlapSimilarity();
            // An identity of exactly 0 is shown as an empty cell rather than as a formatted zero
            // percent.
            if(value == 0) {
                return "";
            }
            return ResultsForSingleQueryTableModel.formatPercentage(value);
        }
        else if(columnIndex == 2) {
            return IdentifyOrganismDocument.toDisplayLabel(row.getTaxonomy());
        }
        else if(columnIndex == 3) {
            return row.getDatabaseSequenceName();
        }
        else if(columnIndex == 4) {
            int queryCount = row.getQueryCount();
            int databaseCount = row.getDatabaseCount();
            String countString = row.getSharedCount() +" of ";
            // Shows one count when the query and database counts agree, and both otherwise. For
            // example, shared 2, query 3, database 3 gives "2 of 3 (...)", while query 2, database
            // 3 gives "2 of 2/3 (...)".
            countString +=  queryCount == databaseCount ? queryCount : queryCount+"/"+databaseCount;
            countString += " ("+row.getSplitNamesMatched()+")";
            return countString;
        }

        else {
            throw new IllegalArgumentException();
        }
    }

    public static void setColumnWidths(GTable table) {
        // Chooses the five-flag or four-flag call to match the table's actual column count, so
        // there is one flag per column.
        if(table.getColumnCount() == 5) {
            ResultsForSingleQueryTableModel.setColumnWidths(table, 1, 1, 0, 0, 0);
        }
        else {
            ResultsForSingleQueryTableModel.setColumnWidths(table, 1, 1, 0, 0);
        }
    }
}

/*
 * Tallies identification results by their taxonomy string, one row per distinct clade, for a
 * three-column table of label, count and share of all results. The rows are built once, inside the
 * super call in the constructor. Only after that are the total and the unidentified count
 * recorded. The same rows feed createTaxonomyPie, which splits each clade into a path for a
 * multi-level pie.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SummaryTableModel extends GeneiousAbstractTableModel<SummaryTableModel.ClassificationCount> {

    /**
     * One row holds a distinct taxonomy string and how many results carried it; count is bumped in
     * place while grouping.
     */
    public static class ClassificationCount {
        String clade;
        int count;

        private ClassificationCount(String clade, int count) {
            this.clade = clade;
            this.count = count;
        }
    }


    /**
     * The size of the input list, used as the denominator for the % Frequency column.
     */
    private final int totalFrequency;
    private int unidentifiedCount;

    public SummaryTableModel(List<IdentifyOrganismDocument.BestResult> bestMatches) {
        super("Summary", createSummaryResults(bestMatches));
        this.totalFrequency = bestMatches.size();
        unidentifiedCount = 0;
        for (IdentifyOrganismDocument.BestResult result : bestMatches) {
            // Results with zero overlap similarity are still grouped into rows by their taxonomy;
            // here they are only tallied separately.
            if(result.getOverlapSimilarity() == 0) {
                unidentifiedCount++;
            }
        }
    }
    private static List<ClassificationCount> createSummaryResults(List<IdentifyOrganismDocument.BestResult> bestMatches) {
        // Groups by exact string, so two taxonomies that differ in any character become separate
        // rows. Row order follows HashMap iteration and is arbitrary until the table is sorted.
        Map<String, ClassificationCount> classifications = new HashMap<String, ClassificationCount>();
        for (IdentifyOrganismDocument.BestResult result : bestMatches) {
            String clade = result.getTaxonomy();
            ClassificationCount classificationCount = classifications.get(clade);
            if(classificationCount == null) {
                // The assignment inside put keeps the new entry in the local, so the increment
                // below applies to it and a first sighting ends at count 1.
                classifications.put(clade, classificationCount = new ClassificationCount(clade, 0));
            }
            classificationCount.count++;
        }
        return new ArrayList<ClassificationCount>(classifications.values());
    }

    public int getUnidentifiedCount() {
        return unidentifiedCount;
    }

    /**
     * @return The total number of identification results summarised by this model
     */
    public int getTotalFrequency() {
        return totalFrequency;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int index) {
        if (index == 0) {
            return "Classification";
        }
        if (index == 1) {
            return "Frequency";
        }
        if (index == 2) {
            return "% Frequency";
        }
        throw new IllegalArgumentException();
    }

    @Override
    public boolean[] getColumnsToSortReverseByDefault() {
        // Frequency and % Frequency are flagged to sort in reverse by default; Classification is
        // not.
        return new boolean[] {false, true, true};
    }

    @Override
    public int getDefaultSortingColumn() {
        return 2;  // Sort by %, decreasing
    }

    /**
     * Set the preferred column widths appropriate for this type of table model.
     */
    public static void setColumnWidths(GTable table) {
        ResultsForSingleQueryTableModel.setColumnWidths(table, 0, 1, 1);
    }

    @Override
    public Object getValueAt(ClassificationCount row, int index) {
        if (index == 0) {
            return IdentifyOrganismDocument.toDisplayLabel(row.clade);
        }
        if (index == 1) {
            return StringUtilities.commaFormat(row.count);
        }
        if(index == 2) {
            // Example: a row with 3 of 12 results passes 0.25 to formatPercentage. A zero total
            // only arises when there are no rows, so no cell is ever asked for then.
            return ResultsForSingleQueryTableModel.formatPercentage(row.count / (double) totalFrequency);
        }



        throw new IllegalArgumentException();
    }

    public MultiLevelPie createTaxonomyPie() {
        List<MultiLevelPie.PathCount> pathCounts = new ArrayList<MultiLevelPie.PathCount>();
        for (ClassificationCount count : getRows()) {
            String clade = count.clade;
            Integer amount = count.count;
            // With a clade such as k__bacteria;p__firmicutes split at the semicolon, the cleaned
            // path is Bacteria, Firmicutes, carrying this row's count.
            List<String> path = ClassificationUtils.splitClassification(clade, ClassificationUtils.Separator.semicolon);
            path = stripUnderscoresAndCapitalise(path);
            pathCounts.add(new MultiLevelPie.PathCount(path, amount));
        }
        return new MultiLevelPie(pathCounts);
    }

    /**
     * Strip off any prefix up to and including "__" and capitalise the first letter of each taxonomy value
     * @param path A taxonomy path to clean
     * @return A modifiable list of the cleaned up path
     */
    private static List<String> stripUnderscoresAndCapitalise(List<String> path) {
        List<String> newPath = new ArrayList<String>();
        for (String element : path) {
            // Only the first double underscore counts, so x__y__z keeps y__z, which becomes Y__z.
            // Empty elements stay empty rather than reaching charAt(0).
            int index = element.indexOf("__");
            if(index >= 0) {
                element = element.substring(index + 2);
            }
            if(element.length() > 0) {
                element = Character.toUpperCase(element.charAt(0)) + element.substring(1);
            }
            newPath.add(element);
        }
        return newPath;
    }
}

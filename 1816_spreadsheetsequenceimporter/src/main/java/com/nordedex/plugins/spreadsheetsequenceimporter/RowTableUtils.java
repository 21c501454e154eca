/*
 * Normalises a table of spreadsheet rows held as lists of strings: padRows makes every row as wide
 * as the widest, and trimAllRows runs trimCells on each row to trim every cell in place.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class RowTableUtils {

    public static void padRows(List<List<String>> table) {
        // Sizes are taken once, before padding; an empty table makes Collections.max throw.
        // Example: sizes [2, 4] give the first row two added empty strings.
        List<Integer> rowSizes = table.stream().map(r -> r.size()).collect(Collectors.toList());
        Integer maxWidth = Collections.max(rowSizes);
        IntStream.range(0, table.size()).forEach(i -> {
            IntStream.range(rowSizes.get(i), maxWidth).forEach(
                    j -> {
                        List<String> row = table.get(i);
                        // Each added cell copies the row and sets it back, so fixed-size rows can
                        // grow, but the outer list must support set.
                        List<String> mutable = new ArrayList<>(row);
                        mutable.add("");
                        table.set(i, mutable);
                    });
        });
    }

    public static void trimAllRows(List<List<String>> table) {
        for(List<String> row : table) {
            trimCells(row);
        }
    }

    /**
     * Changes the row in place, so the row must support set.
     */
    public static void trimCells(List<String> row) {
        for (int i = 0; i < row.size(); ++i) {
            row.set(i, Utils.trim(row.get(i)));
        }
    }
}

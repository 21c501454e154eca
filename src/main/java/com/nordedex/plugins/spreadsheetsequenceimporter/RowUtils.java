/*
 * Cleans parsed rows in place: it trims every cell and pads rows with empty strings to a common
 * width.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class RowUtils {

    /**
     * Needs at least one row, since Collections.max fails on an empty list. Each short row is
     * first copied into an ArrayList, so it can grow even if the original list does not support
     * add; rows of lengths 2 and 4 leave the first with two "" appended.
     */
    public static void padRows(List<List<String>> rows) {
        List<Integer> rowLengths = rows.stream().map(List::size).collect(Collectors.toList());
        int longestLength = Collections.max(rowLengths);
        IntStream.range(0, rows.size()).forEach(i ->
                IntStream.range(rowLengths.get(i), longestLength).forEach(j -> {
                    rows.set(i, new ArrayList<>(rows.get(i)));
                    rows.get(i).add("");
                })
        );
    }

    public static void trimAllRows(List<List<String>> rows) {
        for (List<String> row : rows) {
            trimCells(row);
        }
    }

    public static void trimCells(List<String> cells) {
        for (int i = 0; i < cells.size(); i++) {
            String cell = Utils.trim(cells.get(i));
            cells.set(i, cell);
        }
    }
}

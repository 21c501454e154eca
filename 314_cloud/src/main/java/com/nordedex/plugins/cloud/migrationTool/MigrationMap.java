/*
 * Keeps a map from key to migration entry. The map is filled either from CSV text with four or two
 * columns, or from a comma-separated list of bare names, and can be written back out as sorted CSV
 * rows. Each load clears the map first, and in loadCsv a later row with the same key replaces an
 * earlier one. findEntry hides entries that are too incomplete to use, so callers get null for
 * both an unknown key and an unusable entry.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

class MigrationMap {
    private final HashMap<String, MigrationEntry> entries;

    public MigrationMap() {
        this.entries = new HashMap<String, MigrationEntry>();
    }

    /**
     * Returns null when the key is absent, when the target is blank, or when label and group are
     * both blank. For example, label "A", group "", target "x" is returned, but label "", group
     * "", target "x" gives null.
     */
    public MigrationEntry findEntry(String key) {
        MigrationEntry result = entries.get(key);
        if(result != null) {
            String label = Strings.nullToEmpty(result.getLabel());
            String group = Strings.nullToEmpty(result.getGroup());
            String target = Strings.nullToEmpty(result.getTarget());

            if((label.isBlank() && group.isBlank()) || target.isBlank()) {
                return null;
            }
        }

        return result;
    }

    public String toCsv() {
        List<String> rows = new ArrayList<String>();

        for (MigrationEntry entry : entries.values()) {
            // Each row ends with CRLF, and fields are written as they are, without quoting.
            rows.add(String.format("%s,%s,%s,%s\r\n", entry.getKey(), entry.getLabel(), entry.getGroup(), entry.getTarget()));
        }

        // The key is the first column, so sorting whole rows orders the output mainly by key.
        Collections.sort(rows);
        StringBuilder builder = new StringBuilder();
        for (String row : rows) {
            builder.append(row);
        }

        return builder.toString();
    }

    public void loadCsv(String csvContent) {
        entries.clear();
        Reader in = new StringReader(csvContent);
        try
        {
            for (CSVRecord record : CSVFormat.DEFAULT.parse(in)) {
                // Four-column rows are key, label, group and target, and a row is dropped unless
                // label, group and target are all non-empty.
                if(record.size() == 4) {
                    String key = record.get(0);
                    String label = record.get(1);
                    String group = record.get(2);
                    String target = record.get(3);

                    if(!Strings.isNullOrEmpty(label) && !Strings.isNullOrEmpty(group) && !Strings.isNullOrEmpty(target)) {
                        MigrationEntry newEntry = new MigrationEntry(key, label, group, target);
                        entries.put(key, newEntry);
                    }
                }
                // Two-column rows are key and target. The label is the key with its first letter
                // upper-cased and the group is "Unknown", so "heavy,ABC" gives label "Heavy". Rows
                // with any other column count are ignored.
                if(record.size() == 2) {
                    String key = record.get(0);
                    String label = StringUtils.capitalize(key);
                    String group = "Unknown";
                    String target = record.get(1);

                    if(!Strings.isNullOrEmpty(label) && !Strings.isNullOrEmpty(target)) {
                        MigrationEntry newEntry = new MigrationEntry(key, label, group, target);
                        entries.put(key, newEntry);
                    }
                }
            }

            in.close();
        } catch (IOException e) {
            // Parse failures are rethrown unchecked, leaving the map partly filled with the rows
            // read so far.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each name becomes an entry with empty label, group and target, so findEntry returns null for
     * every one of them. A repeated name keeps its first entry, so "a,b,a" gives two entries.
     */
    public void loadNames(String csv) {
        entries.clear();
        for (String key : csv.split(",")) {
            if(!entries.containsKey(key)) {
                MigrationEntry newEntry = new MigrationEntry(key, "", "", "");
                entries.put(key, newEntry);
            }
        }
    }

    /**
     * Immutable entry whose constructor turns null into "" and trims each field, so no getter ever
     * returns null.
     */
    public static class MigrationEntry {

        private final String key;
        private final String label;
        private final String group;
        private final String target;

        public MigrationEntry(String key, String label, String group, String target) {
            this.key = Strings.nullToEmpty(key).trim();
            this.label = Strings.nullToEmpty(label).trim();
            this.group = Strings.nullToEmpty(group).trim();
            this.target = Strings.nullToEmpty(target).trim();
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getGroup() {
            return group;
        }

        public String getTarget() {
            return target;
        }
    }

}

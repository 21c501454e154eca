package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.plugins.ncbi.NCBIProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.biojava.utils.RepeatedCharSequence;

/**
 * Fetches the NCBI feature table page and maps each feature key to its mandatory and optional
 * qualifiers.
 */
public class FeatureKeyTable {
    private static final int keyColumnWidth = 23;

    /**
     * Downloads and parses the feature key table from the NCBI web site.
     * Note that it may take a minute or so before this connection times out,
     * and so you may want to call this from a background thread.
     *
     * @return a mapping of feature keys (<code>Strings</code>) onto the
     * set of qualifiers (<code>Set&lt;String&gt;</code>) used by that
     * feature key, or null if the feature table was not found on the page.
     */
    public static Map<String, Set<String>> fetchFeatureKeys() throws IOException {
        URL featureTableURL = new URL(NCBIProperties.getBaseUrl() + "projects/collab/FT/index.html");
        HttpURLConnection throwConnection = (HttpURLConnection) featureTableURL.openConnection();
        throwConnection.setDoInput(true);
        throwConnection.setDoOutput(true);
        throwConnection.setUseCaches(false);
        // Connection and read each time out after 60 seconds, so a slow server can block the
        // caller for up to two minutes.
        throwConnection.setConnectTimeout(60000); // timeout in milliseconds
        throwConnection.setReadTimeout(60000);

        BufferedReader br = new BufferedReader(new InputStreamReader(throwConnection.getInputStream()));

        return parseFeatureKeyPage(br);
    }

    private static final CharSequence keyPadding = new org.biojava.utils.RepeatedCharSequence(keyColumnWidth, ' ');
    private static final String featureKeysHeading = "Feature keys reference";

    /**
     * Dumps the feature key table to <code>out</code> as a two-column table, with the
     * qualifier in the first column and the feature key separated from the qualifier by
     * spaces.
     * <p />
     * Each row in the table is a qualifier / key pair, and so the feature 'cds',
     * with qualifiers <code>codon_start</code> and <code>translation</code>,
     * will appear in the two rows <code>codon_start&nbsp;&nbsp;cds</code> and
     * <code>translation&nbsp;&nbsp;cds</code>.
     */
    public static void writeFeatureKeys(Map<String, Set<String>> keyToSetOfQualifiersMap, Writer out) throws IOException {
        SortedMap<String, Set<String>> qualifierToSetOfKeysMap = invert(keyToSetOfQualifiersMap);
        StringBuilder row = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : qualifierToSetOfKeysMap.entrySet()) {
            String qualifier = entry.getKey();
            for (String key : entry.getValue()) {
                row.setLength(0);
                row.append(qualifier);
                // Pads the qualifier out to a 23-character column; e.g. "codon_start" (11 chars)
                // gets 12 spaces. A qualifier longer than 23 characters makes the bounds negative
                // and throws.
                row.append(keyPadding.subSequence(0, keyPadding.length() - qualifier.length()));
                row.append(key);
                out.append(row);
                out.append("\n");
            }
        }
    }

    /**
     * Writes only the names of the feature keys, one per line
     */
    public static void writeFeatureKeyNames(Map<String, Set<String>> keyToSetOfQualifiersMap, Writer out) throws IOException {
        for (String key : keyToSetOfQualifiersMap.keySet())   {
            out.append(key).append("\n");
        }
    }

    public static final String featureKeyHeader = "Feature Key";

    /**
     * Converts a mapping of from feature keys (<code>String</code>) to sets
     * of all qualifiers which they use (<code>Set&lt;String&gt;</code>) into
     * a sorted mapping of all qualifiers used to the sets of feature keys which do
     * so.
     * <p />
     * This can be used to get a list of the feature keys in which a given qualifier
     * is used.
     */
    public static SortedMap<String /*qualifier*/, Set<String> /*feature keys*/> invert(Map<String, Set<String>> map) {
        // Case-insensitive ordering merges qualifiers that differ only in case under the first
        // spelling seen.
        SortedMap<String, Set<String>> result = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            for (String qualifier : entry.getValue()) {
                Set<String> keys = result.get(qualifier);
                if (keys == null) {
                    keys = new LinkedHashSet<String>();
                    result.put(qualifier, keys);
                }
                keys.add(entry.getKey());
            }
        }
        return result;
    }

    // ====================================================================
    // Parsing
    // ====================================================================

    /**
     * Reads through a feature table page until it reaches the
     * start of the feature table itself and then delegates to
     * {@link #parseFeatureKeys(String, BufferedReader)}.
     */
    @Nullable
    private static Map<String, Set<String>> parseFeatureKeyPage(BufferedReader in) throws IOException {
        String line = null;
        while ((line = in.readLine()) != null) {
            // Only an anchor line containing "Feature keys reference" starts the search; if none
            // leads to a table, the page gives null.
            if (line.startsWith("<a ") && line.contains(featureKeysHeading)) {
                line = findFeatureKeyStart(in);
                if (line != null) {
                    return parseFeatureKeys(line, in);
                }
            }
        }
        return null;
    }

    /**
     * Advances the reader past the first line starting with
     * <code>Feature Key</code> and returns the second such line, which
     * begins the first key entry, or null if there is none.
     */
    private static String findFeatureKeyStart(BufferedReader in) throws IOException {
        String line = null;
        // The first "Feature Key" line is the column heading, not an entry, so it is skipped.
        int state = 0; // 1 once the first Feature Key line has been skipped
        while ((line = in.readLine()) != null) {
            if (line.startsWith(featureKeyHeader)) {
                if (state == 0) {
                    state = 1;
                } else {
                    return line;
                }
            }
        }
        return null;
    }

    private static final Pattern featureKeyPattern = Pattern.compile("^" + featureKeyHeader + "\\s*(.*)$", Pattern.CASE_INSENSITIVE);
    private static final String mandatoryQualifiersHeading = "Mandatory qualifiers";
    private static final String optionalQualifiersHeading = "Optional qualifiers";

    /**
     * Layer on top of {@link #parseFeatureKeyEntry(String,BufferedReader,java.util.concurrent.atomic.AtomicReference)}
     * which parses the entire feature table and returns a map from feature keys to all of the qualifiers
     * which they may use, both mandatory and optional.
     */
    private static Map<String, Set<String>> parseFeatureKeys(String line, BufferedReader in) throws IOException {
        Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
        // Each entry reports the line that starts the next entry; the loop ends when an entry runs
        // to end of input.
        do {
            AtomicReference<String> nextLine = new AtomicReference<String>();
            Pair<String, Set<String>> featureKeyEntry = parseFeatureKeyEntry(line, in, nextLine);
            // A repeated key replaces the earlier entry's qualifiers.
            result.put(featureKeyEntry.getItemA(), featureKeyEntry.getItemB());
            line = nextLine.get();
        } while (line != null);
        return result;
    }

    private static Pair<String /*key*/, Set<String> /*qualifiers*/> parseFeatureKeyEntry(String line, BufferedReader in, AtomicReference<String> nextLine) throws IOException {
        Set<String> qualifierSet = new LinkedHashSet<String>();

        Matcher featureMatcher = featureKeyPattern.matcher(line);
        // The result of matches() is ignored; this relies on the line starting with "Feature Key",
        // which the case-insensitive pattern then always matches.
        featureMatcher.matches();
        String key = featureMatcher.group(1);

        while ((line = in.readLine()) != null) {
            if (line.startsWith(mandatoryQualifiersHeading) || line.startsWith(optionalQualifiersHeading)) {
                qualifierSet.addAll(parseQualifiers(line, in));
            } else if (line.startsWith(featureKeyHeader)) {
                // start of the next entry
                nextLine.set(line);
                break;
            }
        }
        return new Pair<String, Set<String>>(key, qualifierSet);
    }

    /**
     * Captures the word after the first slash plus an optional " =" or "="; e.g. "/gene=\"name\""
     * yields "gene=", trimmed to "gene".
     */
    private static Pattern qualifierPattern = Pattern.compile("^[^/]*/(\\w+( ?=)?).*$");

    /**
     * Parses and consumes a list of qualifiers, beginning with the given line. Stops once
     * the qualifier table terminates with a blank line or the end of input. Returns a
     * <code>Set</code> of all qualifiers read.
     *
     * @return a <code>Set</code> read as all lines of the form
     * <code>/qualifier=blah blah blah</code>, including both
     * mandatory and optional qualifiers.
     */
    private static Set<String> parseQualifiers(String line, BufferedReader in) throws IOException {
        Set<String> result = new LinkedHashSet<String>();

        do {
            Matcher qualifierMatcher = qualifierPattern.matcher(line);
            if (qualifierMatcher.matches()) {
                String qualifier = qualifierMatcher.group(1);
                // Strips only the trailing "="; for " =" the space stays on the qualifier.
                if (qualifier.endsWith("=")) qualifier = qualifier.substring(0, qualifier.length() - 1);
                result.add(qualifier);
            }
        } while ((line = in.readLine()) != null && !line.trim().isEmpty());

        return result;
    }
}

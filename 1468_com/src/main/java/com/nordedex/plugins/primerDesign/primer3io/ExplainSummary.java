/*
 * Aggregates the explain lines of Primer3 runs that produced no primer sequences into a set of
 * failure reasons, a list of readable descriptions and an HTML summary. Each addResult call parses
 * the explain strings of one output and collects reasons from any explain that reports an ok count
 * of zero. It also appends every explain line to the summary. The accepted flag, reason set,
 * summary and count grow across calls and are never reset.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.common.MapUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ExplainSummary {

    /**
     * The greedy first group keeps everything up to the last space before the trailing digits, so
     * "too many Ns 3" gives reason "too many Ns" and count 3.
     */
    private static final Pattern EXPLAIN_PATTERN = Pattern.compile("(.+) (\\d+)");
    /**
     * These counters are not failure reasons, so they are never added to the reason set.
     */
    private static final List<String> OK_REASONS = Arrays.asList("ok", "considered");
    private static final Map<String, String> REASON_DESCRIPTIONS = MapUtilities.merge(new Map[]{
            MapUtilities.mapOf("too many Ns", "Degeneracy too high"),
            MapUtilities.mapOf("overlap excluded region", "Primers overlapped unsuitable regions")});

    private boolean accepted = false;
    private final Set<String> reasons = new HashSet<>();
    private final StringBuilder summary = new StringBuilder();

    private int count = 0;

    public void addResult(Primer3Output primer3Output) {
        if (primer3Output.getCount(OutputTag.SEQUENCE) != 0) {
            throw new IllegalArgumentException("output has results");
        }
        count++;

        // This local flag only reports whether an explain of a non-PAIR marker was recorded for
        // this output. The field of the same name is set inside recordExplain.
        boolean accepted = false;
        for (TypeMarker typeMarker : TypeMarker.values()) {
            if (typeMarker != TypeMarker.PAIR) {
                accepted |= recordExplain(primer3Output.getValue(OutputTag.EXPLAIN, typeMarker));
            }
        }
        // if no explain of the other markers was recorded, try the PAIR explain
        if (!accepted) {
            recordExplain(primer3Output.getValue(OutputTag.EXPLAIN, TypeMarker.PAIR));
        }

        // Every non-null explain line is appended, whether or not it supplied reasons.
        summary.append("<br>");
        for (TypeMarker typeMarker : TypeMarker.values()) {
            String value = primer3Output.getValue(OutputTag.EXPLAIN, typeMarker);
            if (value != null) {
                summary.append(typeMarker).append(": ").append(value).append("<br>");
            }
        }
    }

    private boolean recordExplain(String explain) {
        if (explain == null) {
            return false;
        }
        Map<String, Integer> pairs = parseExplain(explain);
        // An explain is recorded only when it holds an ok count of exactly zero. "ok 2", or no ok
        // entry at all, leaves the reasons and the accepted flag untouched.
        if (pairs.get("ok") == null || pairs.get("ok") != 0) {
            return false;
        }
        // Every other key is kept, even one whose count is zero.
        for (String reason : pairs.keySet()) {
            if (!OK_REASONS.contains(reason)) {
                reasons.add(reason);
            }
        }
        accepted = true;
        return true;
    }

    private String describeReason(String reason) {
        String description = REASON_DESCRIPTIONS.get(reason);
        if (description == null) {
            description = reason;
        }
        // Only the first letter is upper-cased, so an unmapped "abc def" becomes "Abc def". A
        // one-character reason is returned unchanged.
        if (description.length() > 1) {
            description = description.substring(0, 1).toUpperCase() + description.substring(1);
        }
        return description;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public int getCount() {
        return count;
    }

    public Set<String> getReasons() {
        return reasons;
    }

    public List<String> getReasonDescriptions() {
        // The order follows HashSet iteration and is not defined.
        return new ArrayList<>(reasons).stream().map(this::describeReason).collect(Collectors.toList());
    }

    public String getSummary() {
        // Returns null until at least one explain has been recorded, even though lines are
        // appended on every addResult.
        if (!isAccepted()) {
            return null;
        }
        return summary.toString();
    }

    private static Map<String, Integer> parseExplain(String explain) {
        Map<String, Integer> pairs = new HashMap<>();
        // Example: "considered 40, too many Ns 3, ok 0" becomes {considered=40, too many Ns=3,
        // ok=0}. Elements without a trailing number are skipped.
        for (String pair : explain.split(",")) {
            Matcher m = EXPLAIN_PATTERN.matcher(pair.trim());
            if (m.find()) {
                try {
                    pairs.put(m.group(1), Integer.parseInt(m.group(2)));
                } catch (NumberFormatException e) {
                    assert false : "unparsable explain element: \"" + pair + "\" in explain tag: \"" + explain + "\"";
                }
            }
        }
        return pairs;
    }

}

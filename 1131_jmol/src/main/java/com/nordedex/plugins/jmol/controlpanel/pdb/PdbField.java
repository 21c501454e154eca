/*
 * The base for fixed-column PDB fields. It holds 1-based inclusive start and end columns and a
 * description, and extracts the trimmed text between those columns. Subclasses turn that text into
 * a value.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

abstract class PdbField<T> {
    final int start;
    final int end;
    final String description;

    PdbField(String description, int start, int end) {
        // A start of zero gets its own message, because columns here count from 1.
        if (start == 0) {
            throw new IllegalArgumentException("Indices in PDB document field count from 1");
        }
        if (start < 0) {
            throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
        }
        if (end < start) {
            throw new IllegalArgumentException("Last index in PDB document field must be greater than or equal to first index, but got " + end + " < " + start);
        }
        if (description == null || "".equals(description)) {
            throw new IllegalArgumentException("Description must be non-empty");
        }
        this.start = start;
        this.end = end;
        this.description = description;
    }

    protected String extractToken(String line) throws IllegalArgumentException {
        if (line.length() < start) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + describeRange() + " but line had only " + line.length() + " characters");
        }
        // The result is clipped to the line's length rather than failing. For example, start 23
        // and end 26 on a 24-character line gives substring(22, 24), which is columns 23 and 24
        // only.
        return line.substring(start - 1, Math.min(end, line.length())).trim();
    }

    abstract T parseValue(String line) throws IllegalArgumentException;

    public String describeRange() {
        return "characters " + start + " to " + end;
    }

    @Override
    public String toString() {
        return description + " at " + describeRange();
    }
}

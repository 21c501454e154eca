/*
 * A PDB column range read as an integer after trimming. Text that Integer.valueOf rejects throws
 * IllegalArgumentException naming the field.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

class IntField extends PdbField {
    IntField(String description, int start, int end) {
        super(description, start, end);
    }

    Integer parseInt(String line) throws IllegalArgumentException {
        String token = extractToken(line);
        try {
            return Integer.valueOf(token);
        } catch (NumberFormatException e) {
            // For example, a blank range gives "", and the NumberFormatException it causes becomes
            // an IllegalArgumentException that names the columns and the text found.
            throw new IllegalArgumentException("Expected integer representing " + description + " between characters " + start + " and " + end + " but found \"" + token + "\"");
        }
    }

    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseInt(line);
    }
}

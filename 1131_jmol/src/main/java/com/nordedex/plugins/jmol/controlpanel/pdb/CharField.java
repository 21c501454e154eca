/*
 * A one-column PDB field. It returns the column's character, or null when that column is blank. A
 * line shorter than the column throws IllegalArgumentException.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

class CharField extends PdbField {

    CharField(String description, int index) {
        super(description, index, index);
    }

    Character parseChar(String line) throws IllegalArgumentException {
        String token = extractToken(line);
        return "".equals(token) ? null : token.charAt(0);
    }

    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseChar(line);
    }
}

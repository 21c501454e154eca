package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A 3D structure imported from a .hin file.
 */
public class HinDocument extends DefaultMolecularStructureDocument {

    public HinDocument() {
    }
}

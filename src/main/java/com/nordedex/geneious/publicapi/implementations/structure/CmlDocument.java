package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A 3D structure imported from a .cml file.
 */
public class CmlDocument extends DefaultMolecularStructureDocument {

    public CmlDocument() {
    }
}

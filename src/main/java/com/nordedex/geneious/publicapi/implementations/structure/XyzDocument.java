package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A 3D structure imported from a .xyz file.
 */
public class XyzDocument extends DefaultMolecularStructureDocument {

    public XyzDocument() {
    }
}

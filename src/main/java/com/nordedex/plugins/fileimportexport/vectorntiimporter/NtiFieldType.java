/*
 * Defines four Vector NTI string fields (extra-chromosome replication, replicon type, source and
 * note); each pairs a Vector NTI key with a display name and can be turned into a host string
 * document field.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;

public class NtiFieldType extends VectorNtiKey{

    private NtiFieldType(String vectorNtiKey, String geneiousKey) {
        super(vectorNtiKey, geneiousKey);
    }

    public DocumentField toDocumentField() {
        // getName() serves as both the field name and the description, and getCode() as the field
        // code.
        return DocumentField.createStringField(this.getName(), this.getName(), this.getCode());
    }

    public static final NtiFieldType extraChromosomeReplication = new NtiFieldType("VNTEXTCHREPL", "Extra-chromosome replication");

    public static final NtiFieldType repliconType = new NtiFieldType("VNTREPLTYPE", "Replicon type");

    public static final NtiFieldType SourceKey = new NtiFieldType("VNTSOURCE", "Source");

    public static final NtiFieldType NoteKey = new NtiFieldType("VNTNOTE", "Note");
}

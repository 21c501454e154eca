/*
 * Builds the LumaMetaData record that tags a document sent to Luma. A static factory seeds the
 * record with a set id, set name, user and the current time, and forRegistration leaves the set id
 * and name null. One of the two build methods then finishes it. build gives the record a fresh
 * random id, and buildWithSnapgeneData lays any "lumaMetaData_" fields already stored on the
 * document over the seeded values. containsLumaMetadata checks the same five field keys.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.plugins.luma.AbstractSendConstructDesignsOptions;
import com.nordedex.plugins.luma.SendOtherSequencesOptions;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

public class LumaExportDataMetadataBuilder {

    /**
     * Key suffixes for the document fields. Joined to the "lumaMetaData_" prefix they give keys
     * such as "lumaMetaData_set_id".
     */
    private static final String ID_FIELD = "id";
    private static final String SET_ID_FIELD = "set_id";
    private static final String SET_NAME_FIELD = "set_name";
    private static final String USER_FIELD = "user";
    private static final String DATE_FIELD = "date";

    /**
     * The record being assembled. buildWithSnapgeneData replaces it, and build changes it in
     * place.
     */
    private LumaMetaData metaData;

    /**
     * True if any one of the five prefixed fields is non-null, so a document that stores only a
     * date still counts as carrying Luma metadata.
     */
    public static boolean containsLumaMetadata(AnnotatedPluginDocument document) {
        final String METADATA_VALUE_PREFIX = "lumaMetaData_";

        return document.getFieldValue(METADATA_VALUE_PREFIX + ID_FIELD) != null ||
                document.getFieldValue(METADATA_VALUE_PREFIX + SET_ID_FIELD) != null ||
                document.getFieldValue(METADATA_VALUE_PREFIX + SET_NAME_FIELD) != null ||
                document.getFieldValue(METADATA_VALUE_PREFIX + USER_FIELD) != null ||
                document.getFieldValue(METADATA_VALUE_PREFIX + DATE_FIELD) != null;
    }

    private LumaExportDataMetadataBuilder(LumaMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Only the user and timestamp are fixed here, so the set id and name stay null unless
     * buildWithSnapgeneData finds them on the document.
     */
    public static LumaExportDataMetadataBuilder forRegistration() {
        LumaMetaData metaData = new LumaMetaData(
                null,
                null,
                DocumentHistory.getUserName(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * A new random UUID becomes the set id, so each call starts a separate set. The user comes
     * from the document history.
     */
    public static LumaExportDataMetadataBuilder forGeneious(AbstractSendConstructDesignsOptions options) {
        LumaMetaData metaData = new LumaMetaData(
                UUID.randomUUID().toString(),
                options.getSetName(),
                DocumentHistory.getUserName(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Same as the overload above, but the set name is read from SendOtherSequencesOptions.
     */
    public static LumaExportDataMetadataBuilder forGeneious(SendOtherSequencesOptions options) {
        LumaMetaData metaData = new LumaMetaData(
                UUID.randomUUID().toString(),
                options.getSetName(),
                DocumentHistory.getUserName(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Unlike forGeneious, the user name comes from the "userNameOverride" option rather than from
     * the document history user.
     */
    public static LumaExportDataMetadataBuilder forGeneiousLumaExport(AbstractSendConstructDesignsOptions options) {
        LumaMetaData metaData = new LumaMetaData(
                UUID.randomUUID().toString(),
                options.getSetName(),
                options.getValueAsString("userNameOverride"),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * For each field, a stored value wins and a missing one keeps the seeded value. The date is
     * stored as an XML Schema dateTime string and parsed back into a Date.
     */
    public LumaMetaData buildWithSnapgeneData(AnnotatedPluginDocument annotatedPluginDocument) {
        final String METADATA_VALUE_PREFIX = "lumaMetaData_";

        String id = (String) annotatedPluginDocument.getFieldValue(METADATA_VALUE_PREFIX + ID_FIELD);
        String setId = (String) annotatedPluginDocument.getFieldValue(METADATA_VALUE_PREFIX + SET_ID_FIELD);
        String setName = (String) annotatedPluginDocument.getFieldValue(METADATA_VALUE_PREFIX + SET_NAME_FIELD);
        String userName = (String) annotatedPluginDocument.getFieldValue(METADATA_VALUE_PREFIX + USER_FIELD);
        String date = (String) annotatedPluginDocument.getFieldValue(METADATA_VALUE_PREFIX + DATE_FIELD);
        // The merged record replaces the builder's field, so a later build call on this builder
        // returns it with a new random id.
        metaData = new LumaMetaData(
                setId == null ? metaData.setId : setId,
                setName == null ? metaData.setName : setName,
                userName == null ? metaData.userName : userName,
                date == null ? metaData.date : DatatypeConverter.parseDateTime(date).getTime()
        );
        // The id is taken from the document only when it is stored there; otherwise it stays as
        // the new record set it.
        if(id != null) {
            metaData.id = id;
        }
        return metaData;
    }

    /**
     * Each call writes a new random UUID into the one shared record and returns that same object,
     * so records returned earlier also see the newest id.
     */
    public LumaMetaData build(AnnotatedPluginDocument document) {
        this.metaData.id = UUID.randomUUID().toString();
        return this.metaData;
    }

}

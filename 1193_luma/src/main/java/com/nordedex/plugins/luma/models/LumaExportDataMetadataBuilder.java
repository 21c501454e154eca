/*
 * Assembles the SubmissionMetadata attached to sequences sent to Luma. A static factory picks the
 * starting values. The registration and validation factories leave set id and set name null, while
 * the Geneious factories generate a random set id. Every factory stamps the current time and takes
 * email and user id, and usually the user name, from the current LumaService session. The caller
 * then finishes with either build(), which assigns a fresh random id, or buildWithSnapgeneData,
 * which overlays values stored on a document under the prefixed fields that containsLumaMetadata
 * detects.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.luma.AbstractSendConstructDesignsOptions;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.SendOtherSequencesOptions;
import com.nordedex.plugins.luma.session.BaseSession;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.UUID;

public class LumaExportDataMetadataBuilder {

    /**
     * True if the document holds any one of the five prefixed metadata fields; a single non-null
     * field is enough, and the value's type is not checked here.
     */
    public static boolean containsLumaMetadata(AnnotatedPluginDocument document) {
        String s = METADATA_PREFIX;
        return document.getFieldValue(METADATA_PREFIX + idKey) != null
                || document.getFieldValue(METADATA_PREFIX + setIdKey) != null
                || document.getFieldValue(METADATA_PREFIX + setNameKey) != null
                || document.getFieldValue(METADATA_PREFIX + userKey) != null
                || document.getFieldValue(METADATA_PREFIX + dateKey) != null;
    }

    /**
     * Every stored field name is this prefix plus one of the keys below, e.g. the set id lives
     * under "lumaMetaData_set_id".
     */
    private static final String METADATA_PREFIX = "lumaMetaData_";
    private static final String idKey = "id";
    private static final String setIdKey = "set_id";
    private static final String setNameKey = "set_name";
    private static final String userKey = "user";
    private static final String dateKey = "date";

    /**
     * Replaced by buildWithSnapgeneData and mutated by build(), and both return this same object
     * to the caller.
     */
    private SubmissionMetadata metadata;

    private LumaExportDataMetadataBuilder(SubmissionMetadata metaData) {
        this.metadata = metaData;
    }

    public static LumaExportDataMetadataBuilder forRegistration() {
        SubmissionMetadata metadata = new SubmissionMetadata(null, null, getUserName(), getEmail(), getUserId(), new Date());
        return new LumaExportDataMetadataBuilder(metadata);
    }

    public static LumaExportDataMetadataBuilder forGeneious(String setName) {
        SubmissionMetadata metadata = new SubmissionMetadata(UUID.randomUUID().toString(),  setName, getUserName(), getEmail(), getUserId(), new Date());
        return new LumaExportDataMetadataBuilder(metadata);
    }

    public static LumaExportDataMetadataBuilder forGeneious(SendOtherSequencesOptions options) {
        SubmissionMetadata metadata = new SubmissionMetadata(UUID.randomUUID().toString(), options.getSetName(), getUserName(), getEmail(), getUserId(),new Date());
        return new LumaExportDataMetadataBuilder(metadata);
    }

    public static LumaExportDataMetadataBuilder forGeneiousLumaExport(AbstractSendConstructDesignsOptions options) {
        // Unlike the other factories, the user name comes from the option "userNameOverride"
        // instead of the session; email and user id still come from the session.
        SubmissionMetadata metadata = new SubmissionMetadata(UUID.randomUUID().toString(), options.getSetName(), options.getValueAsString("userNameOverride"), getEmail(), getUserId(), new Date());
        return new LumaExportDataMetadataBuilder(metadata);
    }

    public static LumaExportDataMetadataBuilder forValidation() {
        SubmissionMetadata metadata = new SubmissionMetadata(null, null, getUserName(), getEmail(), getUserId(), new Date());
        return new LumaExportDataMetadataBuilder(metadata);
    }

    /**
     * Merges document-stored values over the factory values: set id, set name, user and date each
     * replace the builder's value only when present, while email and user id always stay as taken
     * from the session. For example, a document with only a set name field keeps the factory's set
     * id, user and time. Each field is cast to String, so a non-String value throws
     * ClassCastException, and a stored date must be in ISO offset date-time form or
     * OffsetDateTime.parse throws.
     */
    public SubmissionMetadata buildWithSnapgeneData(AnnotatedPluginDocument annotatedPluginDocument) {
        // These values will be set if they are a snapgene file imported by Geneious
        String id = (String) annotatedPluginDocument.getFieldValue(METADATA_PREFIX + idKey);
        String setId = (String) annotatedPluginDocument.getFieldValue(METADATA_PREFIX + setIdKey);
        String setName = (String)annotatedPluginDocument.getFieldValue(METADATA_PREFIX + setNameKey);
        String user = (String) annotatedPluginDocument.getFieldValue(METADATA_PREFIX + userKey);
        String date = (String) annotatedPluginDocument.getFieldValue(METADATA_PREFIX + dateKey);


        metadata = new SubmissionMetadata(setId == null ? metadata.setId : setId,
                setName == null ? metadata.setName : setName,
                user == null ? metadata.userName : user,
                metadata.email,
                metadata.userId,
                date == null ? metadata.date : Date.from(OffsetDateTime.parse(date).toInstant()));

        // The id is only set when the document carries one; unlike build(), no random id is
        // generated here.
        if (id != null) {
            metadata.id = id;
        }

        return metadata;
    }

    public SubmissionMetadata build() {
        // Overwrites any existing id, so calling build() twice gives the same object a new id each
        // time.
        metadata.id = UUID.randomUUID().toString();
        return metadata;
    }

    /**
     * Null when there is no session or the session holds no info; getEmail and getUserId follow
     * the same rule, each looking the session up separately.
     */
    private static String getUserName() {
        BaseSession session = LumaService.getSession();
        return session != null ? session.getSession().map(sessionInfo -> sessionInfo.userName).orElse(null) : null;
    }

    private static String getEmail() {
        BaseSession session = LumaService.getSession();
        return session != null ? session.getSession().map(sessionInfo -> sessionInfo.email).orElse(null) : null;
    }

    private static String getUserId() {
        BaseSession session = LumaService.getSession();
        return session != null ? session.getSession().map(sessionInfo -> sessionInfo.userId).orElse(null) : null;
    }
}

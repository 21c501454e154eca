/*
 * Creates SubmissionMetadata records that hold a set id and name, the user's name, email and id,
 * and a time. Each static factory fills the set fields with a fresh random UUID plus a
 * caller-given name, or with two nulls for registration and validation. It takes the user fields
 * from the current Luma session and the time from the current clock. The caller finishes with
 * build(), which gives the record a new random id, or with buildWithSnapgeneData(), which lets
 * lumaMetaData_ fields already stored on a document override those values. build() returns the
 * held object itself, so a second build() call changes the id of the record it returned before.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.luma.AbstractSendConstructDesignsOptions;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.SendOtherSequencesOptions;
import com.nordedex.plugins.luma.session.LumaSessionManager;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.UUID;

public class LumaExportDataMetadataBuilder {

    private static final String LUMA_ID_SUFFIX = "id";
    private static final String LUMA_SETID_SUFFIX = "set_id";
    private static final String LUMA_SETNAME_SUFFIX = "set_name";
    private static final String LUMA_USER_SUFFIX = "user";
    private static final String LUMA_DATE_SUFFIX = "date";
    private SubmissionMetadata metaData;

    private LumaExportDataMetadataBuilder(SubmissionMetadata metaData) {
        this.metaData = metaData;
    }

    /**
     * True when a document carries any one of the five lumaMetaData_ fields; the keys match those
     * read by buildWithSnapgeneData.
     */
    public static boolean containsLumaMetadata(AnnotatedPluginDocument document) {
        String prefix = "lumaMetaData_";
        return document.getFieldValue(prefix + LUMA_ID_SUFFIX) != null
            || document.getFieldValue(prefix + LUMA_SETID_SUFFIX) != null
            || document.getFieldValue(prefix + LUMA_SETNAME_SUFFIX) != null
            || document.getFieldValue(prefix + LUMA_USER_SUFFIX) != null
            || document.getFieldValue(prefix + LUMA_DATE_SUFFIX) != null;
    }

    /**
     * Registration records carry no set id or name; only the user fields and the current time are
     * filled.
     */
    public static LumaExportDataMetadataBuilder forRegistration() {
        SubmissionMetadata metaData = new SubmissionMetadata(
                null,
                null,
                getSessionUserName(),
                getSessionUserEmail(),
                getSessionUserID(),
                new Date()

        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    public static LumaExportDataMetadataBuilder forGeneious(String setName) {
        SubmissionMetadata metaData = new SubmissionMetadata(
                UUID.randomUUID().toString(),
                setName,
                getSessionUserName(),
                getSessionUserEmail(),
                getSessionUserID(),
                new Date()

        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Same as the String overload, but the set name comes from the options.
     */
    public static LumaExportDataMetadataBuilder forGeneious(SendOtherSequencesOptions options) {
        SubmissionMetadata metaData = new SubmissionMetadata(
                UUID.randomUUID().toString(),
                options.getSetName(),
                getSessionUserName(),
                getSessionUserEmail(),
                getSessionUserID(),
                new Date()

        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Unlike the other factories, the user name comes from the userNameOverride option instead of
     * the session; email and user id still come from the session.
     */
    public static LumaExportDataMetadataBuilder forGeneiousLumaExport(AbstractSendConstructDesignsOptions options) {
        SubmissionMetadata metaData = new SubmissionMetadata(
                UUID.randomUUID().toString(),
                options.getSetName(),
                options.getValueAsString("userNameOverride"),
                getSessionUserEmail(),
                getSessionUserID(),
                new Date()

        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Fills the same fields as forRegistration: no set id or name.
     */
    public static LumaExportDataMetadataBuilder forValidation() {
        SubmissionMetadata metaData = new SubmissionMetadata(
                null,
                null,
                getSessionUserName(),
                getSessionUserEmail(),
                getSessionUserID(),
                new Date()

        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Each lumaMetaData_ field present on the document replaces the matching builder value; email
     * and user id always stay as taken from the session.
     */
    public SubmissionMetadata buildWithSnapgeneData(AnnotatedPluginDocument annotatedPluginDocument) {

        String snapGeneId = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_id");
        String snapGeneSetId = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_set_id");
        String snapGeneSetName = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_set_name");
        String snapGeneUserName = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_user");
        String snapGeneDate = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_date");


        // A fresh SubmissionMetadata replaces the held one. The date field must be ISO-8601 text
        // with an offset, such as one ending in +02:00, because OffsetDateTime.parse throws
        // DateTimeParseException on any other form.
        metaData = new SubmissionMetadata(snapGeneSetId == null ? metaData.setId : snapGeneSetId,
                snapGeneSetName == null ? metaData.setName : snapGeneSetName,
                snapGeneUserName == null ? metaData.userName : snapGeneUserName,
                metaData.email,
                metaData.userId,
                snapGeneDate == null ? metaData.date : Date.from(OffsetDateTime.parse(snapGeneDate).toInstant()));

        // The document's id is kept only when present; otherwise no random id is assigned here,
        // unlike build(), and id is whatever the new record's constructor left.
        if (snapGeneId != null) {
            metaData.id = snapGeneId;
        }

        return metaData;
    }

    /**
     * Overwrites id with a new random UUID on every call, on the same object returned before.
     */
    public SubmissionMetadata build() {
        metaData.id = UUID.randomUUID().toString();
        return metaData;
    }

    /**
     * Each of the three session lookups gives null when there is no session manager or the session
     * has no credentials.
     */
    private static String getSessionUserName() {
        LumaSessionManager session = LumaService.getSessionManager();
        return session != null ? session.getCredentials().map(c -> c.userName).orElse(null) : null;
    }

    private static String getSessionUserEmail() {
        LumaSessionManager session = LumaService.getSessionManager();
        return session != null ? session.getCredentials().map(c -> c.email).orElse(null) : null;
    }

    private static String getSessionUserID() {
        LumaSessionManager session = LumaService.getSessionManager();
        return session != null ? session.getCredentials().map(c -> c.userID).orElse(null) : null;
    }
}

/*
 * Assembles the SubmissionMetadata attached to Luma submissions. Each static factory fills user
 * name, email and user id from the current LumaService session and the date from the current time,
 * and gives the set id and set name either from a fresh UUID and a name or, for registration and
 * validation, as null. The caller then finishes with build(), which stamps a random id, or
 * buildWithSnapgeneData, which overlays values read from a document's lumaMetaData_ fields.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.luma.AbstractSendConstructDesignsOptions;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.SendOtherSequencesOptions;
import com.nordedex.plugins.luma.session.AbstractLumaSession;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.UUID;

public class LumaExportDataMetadataBuilder {
    /**
     * Keys joined to the "lumaMetaData_" prefix to form the field codes checked by
     * containsLumaMetadata; buildWithSnapgeneData writes the same codes out in full.
     */
    private static final String ID_KEY = "id";
    private static final String SET_ID_KEY = "set_id";
    private static final String SET_NAME_KEY = "set_name";
    private static final String USER_KEY = "user";
    private static final String DATE_KEY = "date";

    /**
     * Not final: buildWithSnapgeneData swaps in a new instance, and build() mutates whichever
     * instance is current.
     */
    private SubmissionMetadata submissionMetadata;

    private LumaExportDataMetadataBuilder(final SubmissionMetadata metaData) {
        this.submissionMetadata = metaData;
    }

    /**
     * True when any of the five lumaMetaData_ fields (id, set_id, set_name, user, date) is
     * non-null, so a document with only lumaMetaData_date set still counts.
     */
    public static boolean containsLumaMetadata(AnnotatedPluginDocument doc) {
        final String prefix = "lumaMetaData_";
        return
                doc.getFieldValue(prefix + ID_KEY) != null ||
                        doc.getFieldValue(prefix + SET_ID_KEY) != null ||
                        doc.getFieldValue(prefix + SET_NAME_KEY) != null ||
                        doc.getFieldValue(prefix + USER_KEY) != null ||
                        doc.getFieldValue(prefix + DATE_KEY) != null;
    }

    /**
     * Set id and set name stay null, as in forValidation; only user details and the current time
     * are filled.
     */
    public static LumaExportDataMetadataBuilder forRegistration() {
        SubmissionMetadata metaData = new SubmissionMetadata(
                null,
                null,
                currentUserName(),
                currentUserEmail(),
                currentUserId(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Each call draws a new random UUID as set id, so two builders with the same set name still
     * get different set ids.
     */
    public static LumaExportDataMetadataBuilder forGeneious(final String setName) {
        SubmissionMetadata metaData = new SubmissionMetadata(
                UUID.randomUUID().toString(),
                setName,
                currentUserName(),
                currentUserEmail(),
                currentUserId(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    public static LumaExportDataMetadataBuilder forGeneious(final SendOtherSequencesOptions options) {
        SubmissionMetadata metaData = new SubmissionMetadata(
                UUID.randomUUID().toString(),
                options.getSetName(),
                currentUserName(),
                currentUserEmail(),
                currentUserId(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * The user name comes from the options' "userNameOverride" value rather than the session;
     * email and user id still come from the session.
     */
    public static LumaExportDataMetadataBuilder forGeneiousLumaExport(final AbstractSendConstructDesignsOptions options) {
        SubmissionMetadata metaData = new SubmissionMetadata(
                UUID.randomUUID().toString(),
                options.getNameValue(),
                options.getValueAsString("userNameOverride"),
                currentUserEmail(),
                currentUserId(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    public static LumaExportDataMetadataBuilder forValidation() {
        SubmissionMetadata metaData = new SubmissionMetadata(
                null,
                null,
                currentUserName(),
                currentUserEmail(),
                currentUserId(),
                new Date()
        );
        return new LumaExportDataMetadataBuilder(metaData);
    }

    /**
     * Non-null document values win over the builder's own; email and user id always come from the
     * builder. The date field must be an ISO-8601 offset date-time, or OffsetDateTime.parse
     * throws. The id is set only when the document supplies one, since build() is not called here.
     */
    public SubmissionMetadata buildWithSnapgeneData(AnnotatedPluginDocument annotatedPluginDocument) {
        final String id = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_id");
        final String setId = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_set_id");
        final String setName = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_set_name");
        final String username = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_user");
        final String date = (String) annotatedPluginDocument.getFieldValue("lumaMetaData_date");

        submissionMetadata = new SubmissionMetadata(
                setId == null ? this.submissionMetadata.setId : setId,
                setName == null ? this.submissionMetadata.setName : setName,
                username == null ? this.submissionMetadata.userName : username,
                this.submissionMetadata.email,
                this.submissionMetadata.userId,
                date == null ? this.submissionMetadata.date : Date.from(OffsetDateTime.parse(date).toInstant())
        );
        if (id != null) {
            submissionMetadata.id = id;  //If snapgene info provided, we don't want to override it.
        }
        return submissionMetadata;
    }

    /**
     * Stamps a new random id on the current SubmissionMetadata and returns that same object, so a
     * second call changes the id of the instance already returned.
     */
    public SubmissionMetadata build() {
        submissionMetadata.id = UUID.randomUUID().toString();
        return submissionMetadata;
    }

    /**
     * Null when there is no session or it holds no credentials; the email and user id helpers
     * below follow the same rule.
     */
    private static String currentUserName() {
        AbstractLumaSession lumaSession = LumaService.getSession();
        return lumaSession != null ? lumaSession.getCredentials().map(credentials -> credentials.userName).orElse(null) : null;
    }

    private static String currentUserEmail() {
        AbstractLumaSession lumaSession = LumaService.getSession();
        return lumaSession != null ? lumaSession.getCredentials().map(credentials -> credentials.email).orElse(null) : null;
    }

    private static String currentUserId() {
        AbstractLumaSession lumaSession = LumaService.getSession();
        return lumaSession != null ? lumaSession.getCredentials().map(credentials -> credentials.userId).orElse(null) : null;
    }

}

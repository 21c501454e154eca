/*
 * Holds one submission's set, submitting user and date. Every field is final except id, which the
 * constructor leaves unset so it can be assigned afterwards.
 */
package com.nordedex.plugins.luma.models;

import java.util.Date;

public class SubmissionMetadata {
    public String id;
    public final String setId;
    public final String setName;
    public final String userName;
    public final String email;
    public final String userId;
    public final Date date;

    public SubmissionMetadata(String setId, String setName, String userName, String email, String userId,
                              Date date) {
        this.setId = setId;
        this.setName = setName;
        this.userName = userName;
        this.email = email;
        this.userId = userId;
        this.date = date;
    }
}

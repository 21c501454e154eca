/*
 * Holds the optional name and email fields for the report dialog; TalkbackClient uses the
 * inherited panel and preference save and restore.
 */
package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.publicapi.plugin.Options;

final class SubmitterDetailsOptions extends Options {
    private final StringOption nameOption;
    private final StringOption emailOption;

    public SubmitterDetailsOptions() {
        nameOption = addStringOption("userName", "Your name (optional):", "");
        emailOption = addStringOption("userEmail", "Email address (optional):", "");
    }

    String getName() {
        return nameOption.getValue();
    }

    String getEmail() {
        return emailOption.getValue();
    }
}

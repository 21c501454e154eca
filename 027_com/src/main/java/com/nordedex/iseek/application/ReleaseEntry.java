/*
 * Models a release entry (title, details, required flag, summary); the summary splits entries into
 * primary and secondary lists and renders one list as HTML.
 */
package com.nordedex.iseek.application;

import java.util.List;

interface ReleaseEntry {
    ReleaseSummary getSummary();

    String getTitle();

    boolean isRequired();

    String getDetails();

    class ReleaseSummary {
        final List<ReleaseEntry> primaryEntries;
        final List<ReleaseEntry> secondaryEntries;

        public ReleaseSummary(List<ReleaseEntry> primaryEntries, List<ReleaseEntry> secondaryEntries) {
            this.primaryEntries = primaryEntries;
            this.secondaryEntries = secondaryEntries;
        }

        boolean isSecondaryEmpty() {
            return secondaryEntries.isEmpty();
        }

        /**
         * An empty list yields "" rather than an empty ul; otherwise the separator puts each
         * description in its own li.
         */
        static String buildListHtml(List<ReleaseEntry> entries) {
            return entries.isEmpty() ? "" : "<ul><li>" + ReleaseList.getDescriptionList("</li><li>", entries) + "</li></ul>";
        }
    }
}

/*
 * Describes one release entry with a title, details and a major flag, and groups added and removed
 * entries into ReleaseChanges.
 */
package com.nordedex.iseek.application;

import java.util.List;

interface ReleaseItem {
    ReleaseChanges getChanges();

    String getTitle();

    boolean isMajor();

    String getDetails();

    static class ReleaseChanges {
        final List<ReleaseItem> additions;
        final List<ReleaseItem> removals;

        public ReleaseChanges(List<ReleaseItem> added, List<ReleaseItem> removed) {
            this.additions = added;
            this.removals = removed;
        }

        boolean hasNoRemovals() {
            return removals.isEmpty();
        }

        static String toHtmlList(List<ReleaseItem> list) {
            if(list.isEmpty()) {
                return "";
            }
            // An empty list yields an empty string rather than an empty ul; otherwise the closing
            // and opening li tags serve as the separator.
            return "<ul><li>" + ReleaseList.getDescriptionList("</li><li>", list) + "</li></ul>";
        }
    }
}

/*
 * Builds display labels for services: a path label made from a service's ancestors, and a colour
 * lookup for writable database services. buildPathLabel walks up the parent links and HTML-escapes
 * each label. It renames a leading shared-database entry to "Shared" and can shorten long paths.
 * It joins the parts with spaces around the single right-pointing angle quotation mark.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ServiceLabels {
    public static final String SEPARATOR = "\u203A";

    public static String buildPathLabel(GeneiousService service, boolean isShortened) {
        List<String> path = new ArrayList<>();
        GeneiousService curr = service;
        // The root service, the one with no parent, is never included; a null service or a root
        // yields an empty path.
        while (curr != null && curr.getParentService() != null) {
            String name = getServiceLabel(curr);
            path.add(StringUtilities.escapeHtmlCharacters(name));
            curr = curr.getParentService();
        }
        Collections.reverse(path);

        // show shared databases simply as "Shared"
        if (path.size() > 0 && path.get(0).startsWith("Shared Database")) {
            path.remove(0);
            path.add(0, "Shared");
        }

        // shorten long paths to the first two and last two parts
        if (isShortened && path.size() > 4) {
            // Keeps the first two and last two parts, so A, B, C, D, E, F becomes A, B, ..., E, F.
            // A path of exactly four parts is left unchanged.
            int i = 2;
            while (i < path.size() - 2) path.remove(i);
            path.add(2, "...");
        }

        return StringUtilities.join(" " + SEPARATOR + " ", path);
    }

    public static String getServiceLabel(GeneiousService s) {
        // Falls back to getName when the tree label is null.
        String label = s.getServiceTreeLabel(false, false);
        return label != null ? label : s.getName();
    }

    /** Returns custom color if available. */
    public static Optional<Color> getServiceColor(GeneiousService s) {
        // Only writable database services can have a colour; a null from getColor gives an empty
        // Optional.
        return s instanceof WritableDatabaseService
            ? Optional.ofNullable(((WritableDatabaseService)s).getColor(false))
            : Optional.empty();
    }
}

package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Dialogs choosing how annotation tracks are coloured and sorted: by a field of the tracks. The
 * choices are kept in user preferences.
 */
public final class EditingDialogs {
    private static final String COLORING_KEY = "trackColoringField";
    private static final String SORT_KEY = "trackSortField";

    private EditingDialogs() {
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(EditingDialogs.class);
    }

    /** Asks for the track field to colour tracks by; a blank answer colours none. */
    public static void showTrackColorsDialog(SequenceViewerController viewer) {
        askForField("Color tracks by field:", "Track Colors", COLORING_KEY);
    }

    /** Asks for the track field to sort tracks by; a blank answer keeps their order. */
    public static void showTrackSortDialog(SequenceViewerController viewer) {
        askForField("Sort tracks by field:", "Sort Tracks", SORT_KEY);
    }

    /** @return the field tracks are coloured by, or null for none */
    public static String getTrackColoring(String trackKey, SequenceViewerController viewer) {
        return preferences().get(COLORING_KEY, null);
    }

    private static void askForField(String message, String title, String key) {
        String current = preferences().get(key, "");
        Object answer = JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, null, null, current);
        if (answer == null) {
            return;
        }
        String field = answer.toString().trim();
        if (field.isEmpty()) {
            preferences().remove(key);
        } else {
            preferences().put(key, field);
        }
    }
}

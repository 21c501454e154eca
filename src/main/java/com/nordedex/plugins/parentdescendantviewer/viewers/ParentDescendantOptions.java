/*
 * Builds the lineage viewer's options bar: two boolean options and one button per action, all laid
 * out in one horizontal row. Each button forwards clicks to its action and follows the action's
 * enabled state. Option changes are saved under the given preference key, and getViewerSettings
 * hands out settings that read the options live.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.parentdescendantviewer.viewers.settings.ViewerSettings;

import java.awt.FlowLayout;
import java.util.List;

/**
 * The options bar of the lineage viewer: what the parent and descendant lists show, and a button
 * for each of the viewer's actions. Changed values are saved under the preference key.
 */
public class ParentDescendantOptions extends Options {
    private final BooleanOption recursive;
    private final BooleanOption showOperationRecords;

    public ParentDescendantOptions(final String preferenceKey, List<? extends LineageAction> actions) {
        super(ParentDescendantOptions.class);
        beginAlignHorizontally(null, false);
        recursive = addBooleanOption("recursive", "Show all generations", true);
        recursive.setDescription("Show parents of parents and descendants of descendants, not only the direct ones");
        showOperationRecords = addBooleanOption("showOperationRecords", "Show operations", false);
        showOperationRecords.setDescription("List the operations that link the documents as well");
        for (final LineageAction action : actions) {
            final ButtonOption button = addButtonOption(action.getButtonName(), "", action.getName(), action.getIcon16(), FlowLayout.LEFT);
            button.setDescription(action.getDescription());
            button.setEnabled(action.isEnabled());
            button.addActionListener(action);
            // Keeps the button enabled or disabled in step with its action when the action changes
            // later, not only at construction.
            action.addPropertyChangeListener(evt -> {
                if ("enabled".equals(evt.getPropertyName())) {
                    button.setEnabled(action.isEnabled());
                }
            });
        }
        endAlignHorizontally();
        // Each option change saves the options under preferenceKey.
        addChangeListener(() -> savePreferences(preferenceKey));
    }

    /**
     * @return settings that always give the current values of these options
     */
    public ViewerSettings getViewerSettings() {
        // The constructor arguments are only a snapshot; the overrides below read the options on
        // every call, so a holder of these settings sees later changes without new settings being
        // made.
        return new ViewerSettings(recursive.getValue(), showOperationRecords.getValue()) {
            @Override
            public boolean isRecursive() {
                return recursive.getValue();
            }

            @Override
            public boolean isShowOperationRecords() {
                return showOperationRecords.getValue();
            }
        };
    }
}

/*
 * Wraps a GeneiousAction as a global search result. The constructor takes the result's name and
 * icons from the action's options, and a null action description becomes an empty string.
 * execute() triggers the action with a synthetic event. Availability depends on the action being
 * enabled and on licensing. getMenuPath() builds a readable menu location. The key supplied by the
 * caller is what the base class uses for equality and hashing.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

final class ActionResultItem extends SearchResultItem {

    private final GeneiousAction action;
    private final String key;

    public ActionResultItem(MatchScore score, long timeMillis, GeneiousAction action, String key) {
        // The action and its options must be non-null, and the options' search name must be
        // non-null, because the base constructor rejects a null name.
        super(score, action.getOptions().getSearchName(), getDescriptionOrEmpty(action), timeMillis, action.getOptions().getIcons());
        this.action = action;
        this.key = key;
    }

    /**
     * The base constructor calls requireNonNull on the description, so a null description is
     * mapped to an empty string here.
     */
    private static String getDescriptionOrEmpty(GeneiousAction action) {
        return action.getDescription() != null ? action.getDescription() : "";
    }

    @Override
    public void execute() {
        // Create fake action event.
        ActionEvent e = new ActionEvent(new SearchEventSource(), ActionEvent.ACTION_PERFORMED, "");
        this.action.actionPerformed(e);
    }

    @Override
    public boolean isAvailable() {
        // A pro-only action needs both isEnabled() and a pro licence. For example, an enabled
        // pro-only action without a pro licence is unavailable, while a non-pro-only action
        // depends on isEnabled() alone.
        return action.isEnabled() && !(action.isProOnly() && !License.isProVersion());
    }

    @Override
    public String getUnavailableMessage() {
        // Returns the raw description; the empty-string substitution is applied only in the
        // constructor, so this value can be null.
        return action.getDescription();
    }

    /**
     * Walks up from this action's options, prepending each parent's name, and finishes with the
     * top-level main menu name. The action's own name is not part of the result. For example, if
     * the options have parent "Align" and that parent sits in the Tools main menu, the result is
     * the Tools name followed by " › Align".
     */
    public Optional<String> getMenuPath() {
        GeneiousActionOptions opts = action.getOptions();
        List<String> parts = new LinkedList<>();
        // Workflow actions skip the parent walk and always report the Tools menu followed by
        // "Workflows". Null options also skip the loop and yield a present path joined from no
        // parts.
        boolean special = opts != null && opts.isWorkflow();
        if(special) {
            parts.add(GeneiousActionOptions.MainMenu.Tools.toString());
            parts.add("Workflows");
        } else {
            while(opts != null) {
                GeneiousActionOptions parentOpts = opts.getParentOptions();
                if(parentOpts != null) {
                    // Inserting at index 0 keeps the outermost menu first, because the walk
                    // proceeds from the action upward.
                    parts.add(0, parentOpts.getName());
                } else {
                    // We are at the top menu now.
                    GeneiousActionOptions.MainMenu menu = opts.getMainMenuLocation();
                    if(menu == GeneiousActionOptions.MainMenu.NotPresent) {
                        if (opts.isInPopupMenu()) {
                            parts.add(0, "Popup Menu");
                            // A popup-only root ends the walk; any parent names already collected
                            // follow "Popup Menu".
                            break;
                        }
                        // Not showing anywhere so omit.
                        return Optional.empty();
                    }
                    final String s = menu.toString();
                    String name = s;
                    if(menu == GeneiousActionOptions.MainMenu.Import || menu == GeneiousActionOptions.MainMenu.Export) {
                        // Import and Export are shown under File, so the top entry reads as the
                        // File name, then " › ", then the submenu name.
                        name = GeneiousActionOptions.MainMenu.File.toString() + " " + "›" + " " + s;
                    }
                    parts.add(0, name);
                    break;
                }
                opts = parentOpts;
            }
        }
        return Optional.of(String.join(" › ", parts));
    }

    public boolean isWorkflow2() {
        // Unlike getMenuPath, this does not guard against null options.
        return this.action.getOptions().isWorkflow();
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.ACTION;
    }

    @Override
    public String getKey() {
        return key;
    }
}

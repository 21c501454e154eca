package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A special button used for the 'More/Fewer options'.
 * <br>
 * The button shows a different text and icon for each of its two states.
 *
 */
public class MoreOptionsButton extends GButton {
    private static final Icon MORE = IconUtilities.getIcons("moreGray16.png").getOriginalIcon();
    private static final Icon LESS = IconUtilities.getIcons("lessGray16.png").getOriginalIcon();

    private String moreText = "More Options";
    private String lessText = "Fewer Options";

    /**
     * True while the button offers "More Options", which means the extra options are hidden;
     * OptionsDialog reads the inverse of this as "advanced showing".
     */
    private boolean isMore;

    /**
     * Creates a new button with an action listener to handle switching between more and less options.
     * @param moreOptions Whether the button should start as 'more' or 'less'
     */
    public MoreOptionsButton(boolean moreOptions) {
        this(moreOptions, true);
    }

    /**
     * @param moreOptions Whether the button should start as 'more' or 'less'
     * @param addListener Whether this button should have the listener to switch between more and less.
     *                    It may be set to false if other listeners will handle all the work of hiding options and
     *                    changing the button text.
     */
    public MoreOptionsButton(boolean moreOptions, boolean addListener) {
        this(moreOptions, addListener, null);
    }

    /**
     * setMoreOptions runs after super(action) so the state text and icon replace whatever the
     * action supplied.
     */
    public MoreOptionsButton(boolean moreOptions, boolean addListener, Action action) {
        super(action);
        setMoreOptions(moreOptions);

        if(addListener) {
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The state flips before listeners fire, so listeners read the new state.
                    // Calling setMoreOptions directly never fires them.
                    setMoreOptions(!isMoreOptions());
                    changeListeners.fire();
                }
            });
        }
    }

    /**
     * Updates the strings to display for each state and refreshes the current text.
     *
     * @param moreText The text to show in the 'more' state.
     * @param lessText The text to show in the 'less' state.
     */
    public void setText(String moreText, String lessText) {
        this.moreText = moreText;
        this.lessText = lessText;
        // Reapplies the current state so the new text shows at once rather than on the next
        // toggle.
        setMoreOptions(this.isMore);
    }

    public void setMoreOptions(boolean isMore) {
        this.isMore = isMore;
        if(isMore) {
            setText(moreText);
            setIcon(MORE);
        } else {
            setText(lessText);
            setIcon(LESS);
        }
    }

    @Override
    public void setAction(Action a) {
        super.setAction(a);
        if(getText() != null) {
            // Setting an action replaces the text, so reapply the text and icon for the current state.
            setMoreOptions(isMoreOptions());
        }
    }

    public boolean isMoreOptions() {
        return isMore;
    }

    /**
     * Fired only by the built-in click listener. With addListener false, nothing ever fires these
     * listeners.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    public void addStateChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeStateChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }
}

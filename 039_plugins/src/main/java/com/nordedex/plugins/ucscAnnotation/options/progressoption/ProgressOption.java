/*
 * Shows a task's progress in an option panel, driven by a ProgressModel that callers reach as a
 * ProgressListener through getProgressListener. Every model change requests a refresh, at most one
 * per 500 ms. Each refresh works out a state from the started flag, the model's indeterminacy and
 * value, and the error message. It swaps in a new ProgressState only when that state changes, and
 * always renders into the panel made by createPanel. startIndeterminate begins the display,
 * completeProgress ends it as Finished, and showError ends it as Failed.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ProgressOption extends Options.Option<String, JPanel> {
    private ProgressModel progressModel;
    private JPanel panel;
    /**
     * Time in milliseconds of the last scheduled refresh, used by scheduleRefresh for throttling.
     */
    private long lastUpdateTime = 0L;

    private String errorMessage = null;
    private Throwable error = null;
    /**
     * Replaced only when the computed state enum differs, so repeated refreshes in one state reuse
     * the object and only re-render.
     */
    private ProgressState state = new ProgressState.NotStartedState();
    private boolean started = false;

    /**
     * completeProgress clears errorMessage, so the message must be assigned after it; the refresh
     * then sees progress 1.0 with a message and picks Failed.
     */
    public void showError(String errorMessage, Throwable error) {
        completeProgress();
        this.errorMessage = errorMessage;
        this.error = error;
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                refreshState();
            }
        });
    }

    public ProgressOption(String name, String label, String description) {
        super(name, label, description);
        progressModel = new ProgressModel();
        // Every model change goes through the throttle, so changes arriving within 500 ms of the
        // last scheduled refresh are dropped, not queued.
        progressModel.addListener(new SimpleListener() {
            public void objectChanged() {
                scheduleRefresh();
            }
        });
    }

    public void completeProgress() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                progressModel.setProgress(1.0);
                errorMessage = null;
                refreshState();
            }
        });
    }

    /**
     * Outside Failed and Finished any stale message is cleared, and a new state is attached to the
     * panel only on a change of enum.
     */
    private synchronized void refreshState() {
        ProgressState.StateEnum newState = computeState();
        if(newState != ProgressState.StateEnum.Failed && newState != ProgressState.StateEnum.Finished) {
            errorMessage = null;
        }

        if(state == null || newState != state.stateEnum) {
            state = createState(newState);
            state.attach(panel);
        }
        state.render(panel);
    }

    /**
     * The order of checks matters: until startIndeterminate sets started, the result is always
     * NotStarted. Progress 0.4 gives KnownProgress; exactly 1.0 gives Finished with a null
     * message, or Failed otherwise.
     */
    private ProgressState.StateEnum computeState() {
        if(!started) {
            return ProgressState.StateEnum.NotStarted;
        }

        if(progressModel.isIndeterminate()) {
            return ProgressState.StateEnum.IndeterminateProgress;
        }

        if(progressModel.getProgress() != 1.0) {
            return ProgressState.StateEnum.KnownProgress;
        }

        if(null == errorMessage) {
            return ProgressState.StateEnum.Finished;
        }

        return ProgressState.StateEnum.Failed;
    }

    private ProgressState createState(ProgressState.StateEnum newState) {
        switch (newState) {
            case NotStarted: {
                errorMessage = null;
                return new ProgressState.NotStartedState();
            }
            case IndeterminateProgress: {
                errorMessage = null;
                return new ProgressState.IndeterminateState();
            }
            case KnownProgress: {
                errorMessage = null;
                return new ProgressState.KnownProgressState(progressModel);
            }
            case Finished: {
                return new ProgressState.FinishedState();
            }
            // Only Failed reaches here, carrying the current message and throwable.
            default: {
                return new ProgressState.FailedState(errorMessage, error);
            }
        }
    }

    /**
     * For example, with a refresh scheduled at t=1000, a call at 1300 returns early (300 < 500)
     * and a call at 1600 schedules one.
     */
    private void scheduleRefresh() {
        final long UPDATE_TIME = 500L;
        if (System.currentTimeMillis() - lastUpdateTime < UPDATE_TIME) {
            return;
        }

        Runnable refresh = new Runnable() {
            public void run() {
                refreshState();
            }
        };

        // Stamped before dispatch, so further calls in the same window are dropped even if the
        // refresh has not run yet.
        lastUpdateTime = System.currentTimeMillis();

        ThreadUtilities.invokeNowOrLater(refresh);
    }

    public String asString(String value) {
        return value;
    }

    protected void updatePanel(JPanel panel, String value) {
    }

    protected JPanel createPanel() {
        // Kept in a field because refreshState attaches and renders into it; the refresh scheduled
        // here shows the initial state.
        panel = new GPanel(new BorderLayout());
        scheduleRefresh();
        return panel;
    }

    public ProgressListener getProgressListener() {
        return progressModel;
    }

    /**
     * The only place that sets started, so no other display than NotStarted appears before this
     * call.
     */
    public void startIndeterminate() {
        started = true;
        progressModel.setIndeterminateProgress();
        errorMessage = null;
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                refreshState();
            }
        });
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected JComponent createComponent() {
        return createPanel();
    }

    /**
     * updatePanel has an empty body, so the option value never changes what is displayed; content
     * comes only from the progress state.
     */
    protected void setValueOnComponent(JComponent component, Object value) {
        updatePanel((JPanel)component, (String) value);
    }

    public Object getValueFromString(String value){
        return asString(value);
    }
}

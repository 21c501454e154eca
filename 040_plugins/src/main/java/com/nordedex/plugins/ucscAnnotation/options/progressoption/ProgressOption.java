/*
 * Shows a task's progress inside an option panel, driven by a ProgressTracker that callers reach
 * through getProgressListener. The display follows a state derived from the started flag, the
 * tracker's progress and errorMessage: not started, indeterminate, known progress, finished or
 * failed. Tracker events schedule refreshes throttled to one per 500 ms, while start, finish and
 * error refresh at once through invokeNowOrWait. The panel is set up again only when the state
 * kind changes; otherwise it is updated in place.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ProgressOption extends Options.Option<String, JPanel> {

    private ProgressTracker tracker;
    private JPanel panel;
    private long lastUpdateTime = 0;

    private String errorMessage = null;
    private Throwable failure = null;

    /**
     * The initial state matches what currentState reports before the progress is started.
     */
    private ProgressState state = new ProgressState.NotStartedState();

    private boolean started = false;

    /**
     * Order matters: finishProgress clears errorMessage, so the message is stored after it. The
     * next refresh can then resolve to Failed when the task was started and the tracker reports
     * progress 1.
     */
    public void showError(String errorMessage, Throwable ex) {
        finishProgress();
        this.errorMessage = errorMessage;
        this.failure = ex;
         ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                refreshDisplay();
            }
        });
    }

    public ProgressOption(String name, String label, String defaultValue) {
        super(name, label, defaultValue);
        this.tracker = new ProgressTracker();
        tracker.addListener(new SimpleListener() {
            public void objectChanged() {
                scheduleRefresh();
            }
        });
    }

    public void finishProgress() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                tracker.setProgress(1);
                errorMessage = null;
                refreshDisplay();
            }
        });
    }

    /**
     * Synchronized because refreshes arrive from tracker events, scheduled runs and the public
     * start, finish and error calls.
     */
    private synchronized void refreshDisplay() {
        ProgressState.StateEnum se = currentState();

        // While the task is running or not started, any leftover error is dropped.
        if (se != ProgressState.StateEnum.Failed && se != ProgressState.StateEnum.Finished) {
            errorMessage = null;
        }

        // setupPanel runs only on a change of state kind, such as known progress to finished;
        // repeated known-progress refreshes only call updatePanel.
        if (state == null || se != state.stateEnum) {
            state = createState(se);
            state.setupPanel(panel);
        }
        state.updatePanel(panel);
    }

    private ProgressState.StateEnum currentState() {
        ProgressState.StateEnum se;
        if (!started) {
            se = ProgressState.StateEnum.NotStarted;
        } else if (tracker.isIndeterminate()) {
            se = ProgressState.StateEnum.IndeterminateProgress;
        } else if (tracker.getProgress() != 1) {
            se = ProgressState.StateEnum.KnownProgress;
        } else {
            // Progress must equal exactly 1, so a value such as 0.99 stays KnownProgress.
            se = (errorMessage == null) ? ProgressState.StateEnum.Finished : ProgressState.StateEnum.Failed;
        }
        return se;
    }

    private ProgressState createState(ProgressState.StateEnum se) {
        switch (se) {
            case NotStarted:
                errorMessage = null;
                return new ProgressState.NotStartedState();
            case IndeterminateProgress:
                errorMessage = null;
                return new ProgressState.IndeterminateState();
            case KnownProgress:
                errorMessage = null;
                return new ProgressState.KnownProgressState(tracker);
            case Finished:
                return new ProgressState.FinishedState();
            // The default branch covers Failed, passing the stored message and cause.
            default:
                return new ProgressState.FailedState(errorMessage, failure);
        }
    }

    private void scheduleRefresh() {
        // For example, after a refresh at 0 ms, an event at 300 ms is dropped, while one at 600 ms
        // schedules a refresh and resets the timer.
        if(System.currentTimeMillis()-lastUpdateTime < 500) {
            return;
        }
        Runnable o = new Runnable() {
            public void run() {
                refreshDisplay();
            }
        };
        lastUpdateTime = System.currentTimeMillis();
        ThreadUtilities.invokeNowOrLater(o);
    }

    public String toDisplayString(String value) {
        return value;
    }

    /**
     * The string value is never shown on the panel.
     */
    protected void setValueOnPanel(JPanel component, String value) {
    }

    protected JPanel buildPanel() {
        panel = new GPanel(new BorderLayout());
        // The first refresh is requested as soon as the panel exists.
        scheduleRefresh();
        return panel;
    }

    public ProgressListener getProgressListener() {
        return tracker;
    }

    public void startIndeterminate() {
        // Set before the tracker call so the refresh below resolves to IndeterminateProgress
        // rather than NotStarted.
        started = true;
        tracker.setIndeterminateProgress();
        errorMessage = null;
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                refreshDisplay();
            }
        });
    }

    @Override
    protected JPanel createComponent() {
        return buildPanel();
    }

    @Override
    protected void setValueOnComponent(JPanel component, String value) {
        setValueOnPanel(component, value);
    }

    @Override
    public String getValueFromString(String value) {
        // The stored string is returned unchanged.
        return toDisplayString(value);
    }
}

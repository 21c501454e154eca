/*
 * Shows a background task's progress in an option panel by swapping ProgressState views. Callers
 * use startIndeterminate, the listener from getProgressListener, completeProgress and showError.
 * Each change ends in refreshState, which works out a state kind, replaces the state object only
 * when that kind changes, and lets the state update the panel. Refreshes triggered by the model
 * are throttled to one per 500 ms, while the public methods refresh through invokeNowOrWait.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.options.progressoption.ProgressState.StateEnum;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.Log;

public class ProgressOption extends Options.Option<String, JPanel>{

    private ProgressModel progressModel;
    private JPanel panel;
    private long lastUpdateTime = 0;
    private String errorMessage = null;
    private Throwable error = null;
    private ProgressState state = new ProgressState.NotStartedState();
    private boolean started = false;

    /**
     * Completing first sets progress to 1 and refreshes, reaching Finished if no message is stored
     * yet; the second refresh after storing the message makes computeState pick Failed.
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

    public ProgressOption(String name, String label, String defaultValue) {
        super(name, label, defaultValue);
        this.progressModel = new ProgressModel();
        // Each model change goes through the throttled scheduleRefresh, so progress reported from
        // any thread queues at most one refresh per 500 ms.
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
                refreshState();
            }
        });
    }

    /**
     * Synchronized because refreshes come both from the public methods and from queued runnables.
     * Progress of 0.3 then 0.4 keeps the same KnownProgressState and only updates it.
     */
    private synchronized void refreshState() {
        StateEnum newStateType = computeState();
        // Leaving the terminal states drops any stored message, so a restarted task cannot later
        // show an old failure.
        if(newStateType != StateEnum.Failed && newStateType != StateEnum.Finished) {
            errorMessage = null;
        }
        if(state == null || newStateType != state.stateEnum) {
            Log.log("Moving " + getName() + " into " + newStateType);
            state = createState(newStateType);
            state.attach(panel);
        }
        state.update(panel);
    }

    /**
     * Order matters: not started wins, then indeterminate, then any progress other than exactly 1;
     * only at 1 does errorMessage choose Finished or Failed.
     */
    private StateEnum computeState() {
        if(!started) {
            return StateEnum.NotStarted;
        }
        if(progressModel.isIndeterminate()) {
            return StateEnum.IndeterminateProgress;
        }
        else if(progressModel.getProgress() != 1) {
            return StateEnum.KnownProgress;
        }
        if(errorMessage == null) {
            return StateEnum.Finished;
        }
        else {
            return StateEnum.Failed;
        }
    }

    private ProgressState createState(StateEnum newStateType) {
        switch(newStateType) {
            case NotStarted:
                errorMessage = null;
                return new ProgressState.NotStartedState();
            case IndeterminateProgress:
                errorMessage = null;
                return new ProgressState.IndeterminateState();
            case KnownProgress:
                errorMessage = null;
                return new ProgressState.KnownProgressState(progressModel);
            case Finished:
                return new ProgressState.FinishedState();
            default:
                return new ProgressState.FailedState(errorMessage, error);
        }
    }

    private void scheduleRefresh() {
        // Calls are dropped, not deferred: events at 0, 200 and 700 ms queue refreshes only at 0
        // and 700.
        if(System.currentTimeMillis() - lastUpdateTime < 500) {
            return;
        }
        Runnable refresh = new Runnable() {
            public void run() {
                refreshState();
            }
        };
        lastUpdateTime = System.currentTimeMillis();
        ThreadUtilities.invokeNowOrLater(refresh);
    }

    public String getValueFromString(String urlString) {
        return urlString;
    }

    protected void setValueOnComponent(JPanel panel, String url) {
    }

    @Override
    protected JPanel createComponent() {
        panel = new GPanel(new BorderLayout());
        scheduleRefresh();
        return panel;
    }

    public ProgressListener getProgressListener() {
        return progressModel;
    }

    /**
     * Progress never shows before this is called, because computeState reports NotStarted until
     * started is set.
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
}

/*
 * Base for an option row holding a combo box whose values are fetched in the background, next to a
 * progress indicator. The combo starts disabled and holds only the default option. downloadValues
 * shows the loading option, fetches through the subclass's fetchValues, then on the UI thread
 * installs the values, preselects one containing hg19, restores preferences and enables the combo.
 * Combo changes reach listeners added through addListener only after the first successful load,
 * and only when the selected object differs from the last one seen.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

/**
 * Extended by combo options that download their values and show the loading option while this is happening
 */
public abstract class DownloadComboOptions<T extends Options.OptionValue> extends DownloadOptionsWithGettableValue {
    private final ComboBoxOption<T> comboBox;
    private boolean hasLoaded = false;

    public DownloadComboOptions(String name, String label) {
        super(name);
        beginAlignHorizontally("", false);
        // getDefaultOption is called here, inside the superclass constructor, before any subclass
        // field has been initialised.
        List<T> immutableNoneList = Collections.singletonList(getDefaultOption());
        comboBox = this.addComboBoxOption(name, label, immutableNoneList, immutableNoneList.get(0));
        setEnabled(false);
        addCustomOption(getProgressOption());
        endAlignHorizontally();

        SimpleListener changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // hasLoaded keeps the placeholder default and loading values from reaching
                // listeners, and valueChanged then drops repeated events for the same value.
                if (hasLoaded && valueChanged())
                    listeners.objectChanged();
            }
        };

        comboBox.addChangeListener(changeListener);
    }

    @Override
    protected void downloadValues(ProgressListener progress) throws DownloadException {
        if (TestGeneious.isRunningTest()) {
            DebugLog.log("Starting download for " + this.getClass());
        }
        final List<T> values = new ArrayList<T>();

        // Runs on the UI thread and waits, so the combo is disabled and shows the loading option
        // before the fetch starts.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                setEnabled(false);
                comboBox.setPossibleValues(Collections.singletonList(getLoadingOption()));
            }
        });
        List<? extends T> fetchedValues = fetchValues(progress);
        // An empty result always throws, even when the fetch was canceled, so a successful
        // fetchValues must return at least one value.
        if (fetchedValues.isEmpty()) {
            if (TestGeneious.isRunningTest()) {
                DebugLog.log("No values for " + this.getClass() + " cancelled=" + progress.isCanceled());
            }
            throw new DownloadException("No Chromosomes", "Broad does not list any chromosomes for this genome.");
        }
        values.addAll(fetchedValues);
        // On cancel the method returns with the combo still disabled and showing the loading
        // option.
        if (progress.isCanceled()) {
            if (TestGeneious.isRunningTest()) {
                DebugLog.log("Cancelling download for " + this.getClass());
            }
            return;
        } else if (TestGeneious.isRunningTest()) {
            DebugLog.log("Finished download for " + this.getClass() + " values=" + values.size());
        }

        final boolean empty = values.isEmpty();
        if (values.isEmpty()) {
            values.add(getDefaultOption());
        }


        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                comboBox.setPossibleValues(values);
                // Preselects the first value whose name contains hg19; when no value matches, the
                // default is not changed here.
                T defaultValue = findHg19Value(values);
                if (defaultValue != null) {
                    comboBox.setDefaultValue(defaultValue);
                }
                if (!empty) {
                    // hasLoaded is set before restorePreferences so that a value restored from
                    // preferences is forwarded to listeners. The explicit objectChanged then
                    // notifies them even when restoring changed nothing.
                    hasLoaded = true;
                    restorePreferences();
                    listeners.objectChanged();
                }
                setEnabled(!empty);
            }
        });
    }

    private T findHg19Value(List<? extends T> possibleValues) {
        for (T value : possibleValues) {
            if (value.getName().contains("hg19"))
                return value;
        }
        return null;
    }

    @Override
    public boolean isValueSelected() {
        // False while the combo shows the loading or default placeholder, compared with equals
        // through List.contains.
        return !Arrays.asList(getLoadingOption(), getDefaultOption()).contains(getValue());
    }

    protected abstract List<? extends T> fetchValues(ProgressListener progress) throws DownloadException;

    @Override
    public T getValue() {
        return comboBox.getValue();
    }

    /**
     * Like every field initialiser, this runs before the constructor body, so it is already set
     * when the combo listener is added there.
     */
    private SimpleListenerManager listeners = new SimpleListenerManager();


    private T lastValue = null;

    /**
     * Compares by reference rather than equals, and records the new value so the next call only
     * reports a further change.
     */
    private synchronized boolean valueChanged() {
        T newValue = this.getValue();
        if (newValue != lastValue) {
            lastValue = newValue;
            return true;
        }
        return false;
    }

    @Override
    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    protected abstract T getDefaultOption();

    protected abstract T getLoadingOption();

    // Only for use by tests.
    public void setValue(T value) {
        // Lets the combo accept a value outside the downloaded list, so a test can set a value
        // without a download.
        assert TestGeneious.isRunningTest();
        comboBox.setAcceptsUnknownPossibleValues(true);
        this.comboBox.setValue(value);
    }


}

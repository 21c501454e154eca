/*
 * Base class for options whose value is picked from a combo box filled by a download. The
 * constructor shows only the none value, disabled, beside the progress bar. download swaps in the
 * loading value and calls the subclass's fetchValues. Then, on the UI thread, it installs the
 * results, restores saved preferences and notifies listeners. Later selection changes reach
 * listeners only once values have loaded and the selected object actually differs.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public abstract class DownloadComboOptions<T extends Options.OptionValue> extends DownloadOptionsWithGettableValue {

    private final ComboBoxOption<T> comboBox;
    /**
     * Set true after the first non-empty result and not reset here, so changes keep being
     * forwarded after a later download fails.
     */
    private boolean valuesLoaded = false;

    public DownloadComboOptions(String name, String label) {
        super(name);
        beginAlignHorizontally("", false);
        List<T> values = Collections.singletonList(noneValue());
        comboBox = addComboBoxOption(name, label, values, values.get(0));
        setEnabled(false);
        addCustomOption(getProgressOption());
        endAlignHorizontally();

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // Skips events fired while the list is swapped during loading, as well as repeats
                // of the same selection.
                if(valuesLoaded && hasValueChanged()) {
                    listeners.objectChanged();
                }
            }
        };

        comboBox.addChangeListener(listener);
    }

    @Override
    protected void download(ProgressListener listener) throws DownloadException {
        final List<T> values = new ArrayList<T>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                setEnabled(false);
                comboBox.setPossibleValues(Collections.singletonList(loadingValue()));
            }
        });
        // fetchValues runs here on the download thread, not the UI thread.
        values.addAll(fetchValues(listener));
        // When cancelled, this returns with the loading value still shown and the option disabled.
        if(listener.isCanceled()) {
            return;
        }

        final boolean noValuesFound = values.isEmpty();

        if(noValuesFound) {
            // An empty result leaves None as the only entry and keeps the option disabled.
            values.add((T)noneValue());
        }

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                comboBox.setPossibleValues(values);
                if(!noValuesFound) {
                    valuesLoaded = true;
                    // Restored before notifying, so listeners see the saved selection rather than
                    // the first entry.
                    restorePreferences();
                    listeners.objectChanged();
                }
                setEnabled(!noValuesFound);
            }
        });
    }

    @Override
    public boolean isCustomValue() {
        return !Arrays.asList(loadingValue(), noneValue()).contains(getValue());
    }

    protected abstract List<? extends T> fetchValues(ProgressListener listener) throws DownloadException;

    @Override
    public T getValue() {
        return comboBox.getValue();
    }

    /**
     * Declared after the constructor, but field initialisers run before its body, so the listener
     * created there can use it.
     */
    private SimpleListenerManager listeners = new SimpleListenerManager();
    private T lastValue = null;
    private synchronized boolean hasValueChanged(){
        T current = getValue();
        // Compares by reference, so a distinct but equal value object still counts as a change.
        if (current != lastValue) {
            lastValue = current;
            return true;
        }
        return false;
    }

    @Override
    public void addListener(SimpleListener simpleListener) {
        listeners.add(simpleListener);
    }

    protected abstract T noneValue();

    protected abstract T loadingValue();

    public void setValue(T value) {
        comboBox.setValue(value);
    }
}

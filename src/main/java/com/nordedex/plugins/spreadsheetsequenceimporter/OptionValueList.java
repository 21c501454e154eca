package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only list of option values made of a first list followed by a second one, e.g. a "None"
 * choice followed by the column choices. It reflects later changes to the two lists.
 */
class OptionValueList extends AbstractList<Options.OptionValue> {
    private final List<? extends Options.OptionValue> first;
    private final List<? extends Options.OptionValue> second;

    OptionValueList(List<? extends Options.OptionValue> first, List<? extends Options.OptionValue> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Options.OptionValue get(int index) {
        return index < first.size() ? first.get(index) : second.get(index - first.size());
    }

    @Override
    public int size() {
        return first.size() + second.size();
    }
}

/*
 * Collects name and message pairs for failed results in the order they are added, keeping
 * duplicates, and returns them as bare names or as combined strings.
 */
package com.nordedex.plugins.luma.query;

import java.util.ArrayList;
import java.util.List;

public class QueryResultErrorAggregator {
    private final List<ResultError> errors = new ArrayList<>();

    public void addError(String name, String errorMessage) {
        errors.add(new ResultError(name, errorMessage));
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    public List<String> getNames() {
        return errors.stream().map(ResultError::name).toList();
    }

    public List<String> getDetailedMessages() {
        // Each entry is the name, a colon, a line break and then the message.
        return errors.stream()
                .map(error -> error.name() + ": \n" + error.error())
                .toList();
    }

    private record ResultError(String name, String error) {
    }
}

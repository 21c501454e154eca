package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The value of one option for a command line task (JSON): a plain value, documents to import for a
 * document selection, or a list of values for each entry of a multiple option.
 */
public class ExtraOption {
    private String name;
    @JsonProperty("value")
    private Object value;
    private List<String> inputDocumentFiles;
    private List<List<ExtraOption>> multipleOptionValues;

    /**
     * @return the option's name, which may name a child option as "child.option"
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value as text, or null if there is none
     */
    public String getValueAsString() {
        return value == null ? null : value.toString();
    }

    /**
     * @return paths of files whose documents are the value, or null
     */
    public List<String> getInputDocumentFiles() {
        return inputDocumentFiles;
    }

    /**
     * @return for a multiple option, the options of each of its values, or null
     */
    public List<List<ExtraOption>> getMultipleOptionValues() {
        return multipleOptionValues;
    }
}

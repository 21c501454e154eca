package com.nordedex.jsonimportexport.transfer;

import java.util.ArrayList;
import java.util.List;

/** A tree: the alignment of its leaf sequences plus Newick trees naming leaves by sequence index. */
public class JsonTree extends JsonAlignment {
    private List<String> trees = new ArrayList<>();

    public JsonTree() {
    }

    public JsonTree(String name, List<JsonSequenceAndAnnotations> sequences, List<String> trees) {
        super(name, sequences);
        this.trees = trees;
    }

    public List<String> getTrees() {
        return trees;
    }

    public void setTrees(List<String> trees) {
        this.trees = trees;
    }
}

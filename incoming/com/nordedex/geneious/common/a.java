package com.nordedex.geneious.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Obfuscated list helper: a new list holding the elements of several lists, in order.
 */
public class a<T> extends ArrayList<T> {

    public a(List<? extends T>... lists) {
        for (List<? extends T> list : lists) {
            addAll(list);
        }
    }
}

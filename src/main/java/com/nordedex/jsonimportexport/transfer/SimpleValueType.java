package com.nordedex.jsonimportexport.transfer;

/** JSON-level kind of a field's values. */
public enum SimpleValueType {
    Number, Date, Boolean, Text
}

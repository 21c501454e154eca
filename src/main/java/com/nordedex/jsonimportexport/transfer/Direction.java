package com.nordedex.jsonimportexport.transfer;

/** Direction of an annotation interval in JSON. */
public enum Direction {
    Right, Left, Both, Undirected
}

package com.nordedex.misc.java;

public class CouldNotFindMainClassException extends Exception {
    public CouldNotFindMainClassException() { }
    public CouldNotFindMainClassException(String message) { super(message); }
    public CouldNotFindMainClassException(String message, Throwable cause) { super(message, cause); }
    public CouldNotFindMainClassException(Throwable cause) { super(cause); }
}

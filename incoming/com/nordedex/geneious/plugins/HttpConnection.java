package com.nordedex.geneious.plugins;

/**
 * A connection to a web server, handed to the code that fetches from it.
 */
public class HttpConnection {
}

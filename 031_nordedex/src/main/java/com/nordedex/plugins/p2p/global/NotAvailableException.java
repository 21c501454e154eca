package com.nordedex.plugins.p2p.global;

/**
 * Thrown if a remote service is not available.
 */
public class NotAvailableException extends Exception
{
}

/*
 * Licensing exception subtype with no message or state of its own.
 */
package com.nordedex.plugins.geneiouscloud.activate.exceptions;

public class ActivationLimitExceededException extends LicensingException {
}

/*
 * Marker subclass of LicensingException with no added state or constructors.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

public class ActivationLimitExceededException extends LicensingException {
}

// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * Identifies the application (the vendor) to the licence manager. Applications subclass it.
 */
public abstract class VendorInfo {
}

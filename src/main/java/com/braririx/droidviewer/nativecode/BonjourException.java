/*
 * Turns a failing Bonjour status code into an exception whose message pairs a readable label with
 * the raw code. The constructor passes the status through the static errorMessage. errorMessage
 * can also be called on its own to format any status, so logged text matches the exception text.
 */
package com.braririx.droidviewer.nativecode;

/**
 * The exception is thrown when a Bonjour operation fails with an error code.
 *
 */
public class BonjourException extends Exception {

    /** Creates the exception with a message built from the supplied status */
    public BonjourException(int status) {
        super(errorMessage(status));
    }

    /** Returns a human readable message based on the supplied status */
    public static String errorMessage(int status) {
        String message;
        // Each listed negative code picks a fixed label. The cases step by one, but -65546 has no
        // case, so it reaches default like any other unlisted value.
        switch (status) {
            case -65538: message = "No such name"; break;
            case -65539: message = "No memory"; break;
            case -65540: message = "Invalid parameter"; break;
            case -65541: message = "Invalid reference"; break;
            case -65542: message = "Invalid state"; break;
            case -65543: message = "Invalid flags"; break;
            case -65544: message = "Unsupported"; break;
            case -65545: message = "Not initialized"; break;
            case -65547: message = "Already registered"; break;
            case -65548: message = "Name conflict"; break;
            case -65549: message = "Invalid"; break;
            case -65550: message = "Firewalled"; break;
            case -65551: message = "Incompatible"; break;
            case -65552: message = "Invalid interface index"; break;
            case -65553: message = "Refused"; break;
            case -65554: message = "No such record"; break;
            case -65555: message = "No auth"; break;
            case -65556: message = "No such key"; break;
            case -65557: message = "NAT traversal error"; break;
            case -65558: message = "Double NAT"; break;
            case -65559: message = "Invalid time"; break;
            case -65560: message = "Invalid signature"; break;
            case -65561: message = "Invalid key"; break;
            case -65562: message = "Transient"; break;
            case -65563: message = "Service not running"; break;
            case -65564: message = "NAT port mapping unsupported (NAT-PMP, UPnP)"; break;
            case -65565: message = "NAT port mapping disabled (NAT-PMP, UPnP)"; break;
            case -65566: message = "No router configured (no connectivity?)"; break;
            case -65567: message = "Polling mode"; break;
            case -65568: message = "Timeout"; break;

            // Zero, positive values and any code not listed above land here; for example, 7 gives
            // "Unknown error (7)".
            default:        message = "Unknown error"; break;
        }
        // The raw status is always appended after the label, so -65568 becomes "Timeout (-65568)".
        return String.format("%s (%d)", message, status);
    }
}

/*
 * Turns numeric error codes into readable exception messages. describeError maps each listed
 * negative code to a short phrase and appends the code itself. The constructor uses that text as
 * the exception message, so one string carries both the meaning and the raw number.
 */
package com.braririx.iviewercore.nativecode;

public class BonjourException extends Exception {
    /**
     * Returns the phrase and the code as "phrase (code)"; for example, -65568 gives "Timeout
     * (-65568)". The cases run from -65568 up to -65538 with -65546 absent, so -65546 and any code
     * outside that range fall to the default branch.
     */
    public static String describeError(int error) {
        String desc;
        switch (error) {
            // Although it is written first, the default branch only applies when no case matches;
            // -65546 yields "Unknown error (-65546)".
            default:
                desc = "Unknown error";
                break;
            case -65568:
                desc = "Timeout";
                break;
            case -65567:
                desc = "Polling mode";
                break;
            case -65566:
                desc = "No router configured (no connectivity?)";
                break;
            case -65565:
                desc = "NAT port mapping disabled (NAT-PMP, UPnP)";
                break;
            case -65564:
                desc = "NAT port mapping unsupported (NAT-PMP, UPnP)";
                break;
            case -65563:
                desc = "Service not running";
                break;
            case -65562:
                desc = "Transient";
                break;
            case -65561:
                desc = "Invalid key";
                break;
            case -65560:
                desc = "Invalid signature";
                break;
            case -65559:
                desc = "Invalid time";
                break;
            case -65558:
                desc = "Double NAT";
                break;
            case -65557:
                desc = "NAT traversal error";
                break;
            case -65556:
                desc = "No such key";
                break;
            case -65555:
                desc = "No auth";
                break;
            case -65554:
                desc = "No such record";
                break;
            case -65553:
                desc = "Refused";
                break;
            case -65552:
                desc = "Invalid interface index";
                break;
            case -65551:
                desc = "Incompatible";
                break;
            case -65550:
                desc = "Firewalled";
                break;
            case -65549:
                desc = "Invalid";
                break;
            case -65548:
                desc = "Name conflict";
                break;
            case -65547:
                desc = "Already registered";
                break;
            case -65545:
                desc = "Not initialized";
                break;
            case -65544:
                desc = "Unsupported";
                break;
            case -65543:
                desc = "Invalid flags";
                break;
            case -65542:
                desc = "Invalid state";
                break;
            case -65541:
                desc = "Invalid reference";
                break;
            case -65540:
                desc = "Invalid parameter";
                break;
            case -65539:
                desc = "No memory";
                break;
            case -65538:
                desc = "No such name";
                break;
        }
        // The %d part prints the code in decimal with its minus sign.
        return String.format("%s (%d)", desc, error);
    }

    /**
     * Only the formatted message is kept; the code is not stored in a field, so a handler that
     * needs the number has to read it back from getMessage().
     */
    public BonjourException(int errorCode) {
        super(describeError(errorCode));
    }
}

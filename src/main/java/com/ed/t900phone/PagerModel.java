/*
 * Names the two supported pager models and maps their wire codes 1 and 2, with a label and pairing
 * help text for each.
 */
package com.ed.t900phone;

final class PagerModel {
    static final String HELTEC = "t900-heltec-v4";
    static final String PCB = "esp900-pcb-v1";

    static boolean supported(String model) {
        return HELTEC.equals(model) || PCB.equals(model);
    }

    /**
     * Any other code yields null, which supported rejects.
     */
    static String fromWire(int value) {
        if (value == 1) return HELTEC;
        if (value == 2) return PCB;
        return null;
    }

    static String label(String model) {
        if (PCB.equals(model)) return "EST900 PCB";
        if (HELTEC.equals(model)) return "Hand-wired EST900";
        return "Choose pager model";
    }

    static String pairingHelp() {
        return "On PCB pagers, open Messages > ESTnet > Settings > Pair from phone. " +
                "On older firmware or hand-wired pagers, open Preferences > ESTnet > Pair from phone.";
    }
}

package com.welromex.validate;

import java.io.BufferedReader;
import java.util.Properties;

/**
 * The <b>JavaVerifier</b> is the licence check on the Java platform. No licence can be verified
 * here, so it grants no feature: the licence stays empty, whatever key is supplied, and the
 * schema-aware features are refused.
 */

public class JavaVerifier extends PlatformVerifier {

    /**
     * Static, so the message is printed once per loaded class, however many verifiers are made.
     */
    private static boolean reported = false;

    public JavaVerifier() {
    }

    /**
     * Load the licence. None can be verified, so the features stay empty; this is said once (per
     * run) on standard error.
     */

    public void loadLicense() {
        // Once features is set, later calls change nothing.
        if (features == null) {
            features = new Properties();
            if (!reported) {
                reported = true;
                System.err.println("No license was found: schema-aware features are not available");
            }
        }
    }

    /**
     * Supply a licence key. It cannot be verified, so it grants nothing.
     */

    public void supplyLicenseKey(BufferedReader reader) {
        // The reader is never read; the call only ensures the empty features are loaded.
        loadLicense();
    }
}

package com.welromex.validate;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Properties;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;

/**
 * This class is used to interrogate the licence file to find out what features of the product
 * are available to the current user.
 */

public abstract class PlatformVerifier implements Serializable {

    private static final int MS_A_DAY = 24*60*60*1000;

    protected Properties features;

    public abstract void loadLicense();

    public abstract void supplyLicenseKey(BufferedReader reader);

    /**
     * Determine how many days are left
     * @return 0 in the case on an unlimited licence; -1 if the licence has no
     * expiry date entry; otherwise the number of days left of an evaluation licence,
     * which is zero or negative once it has expired
     */

    protected int daysLeft() {
        // The licence is loaded lazily on first use here, in getFeature and in
        // displayLicenseMessage.
        if (features==null) {
            loadLicense();
        }
        String expiryDate = features.getProperty("Expiration");
        if (expiryDate==null) {
            return -1;
        } else if (expiryDate.trim().length()==0 || expiryDate.indexOf("never") != -1) {
            return 0;
        } else {
            try {
                DateValue expiry = new DateValue(expiryDate);
                long end = expiry.getCalendar().getTime().getTime();
                long now = System.currentTimeMillis();
                // Partial days are dropped before adding 1: 36 hours left gives 1 + 1 = 2, and 10
                // hours left gives 1, the "tomorrow" case.
                return 1 + (int)((end - now) / MS_A_DAY);
            } catch (XPathException e) {
                // A malformed expiry date is turned into an unchecked exception instead of being
                // treated as expired.
                throw new RuntimeException("Invalid expiry date found in license");
            }
        }
    }

    /**
     * Return a particular feature of the license
     * @param name The name of the requested feature
     * @return the value of the feature in the data file
     */

    public String getFeature(String name) {
        if (features==null) {
            loadLicense();
        }
        return features.getProperty(name);
    }

    /**
     * Display a warning message for an expiring evaluation licence
     */

    public void displayLicenseMessage() {
        if (features==null) {
            loadLicense();
        }
        int days = daysLeft();
        if (days==1) {
            System.err.println("****** Saxon-SA evaluation license expires tomorrow! ******");
        } else if (days > 0) {
            System.err.println("Saxon-SA evaluation license expires in "+daysLeft()+" days");
        } // else silence
    }

}

/*
 * Holds one numbered check for a report. A subclass fills in its readings from a DrhdDevice in
 * checkTestPassed, and then isTestPassed, getReportResults and toString describe the outcome.
 * serialize turns the whole object into JSON with Gson, including the subclass fields. The base
 * step copies the device's btq and marks the check passed, and both subclasses call it first
 * before narrowing the verdict.
 */
package com.eltenex.finder500.reports.Check;

import com.eltenex.finder500.base.DrhdDevice;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

public abstract class CheckBaseItem implements Serializable {
    private int testNumber;
    private String testID;
    private boolean testPassed;
    private int btq;

    CheckBaseItem(int testNumber, String testID) {
        this.testNumber = testNumber;
        this.testID = testID;
    }

    public void setBtq(int btq) {
        this.btq = btq;
    }

    public int getBtq() {
        return btq;
    }

    public void checkTestPassed(DrhdDevice device) {
        // On its own this passes every check; each subclass overrides the flag afterwards with its
        // own condition.
        this.btq = device.getBtq();
        this.setTestPassed(true);
    }

    public boolean isTestPassed() {
        return testPassed;
    }

    public void setTestPassed(boolean testPassed) {
        this.testPassed = testPassed;
    }

    public String getReportResults() {
          return String.format(Locale.getDefault(), "%s: ",testID);
    }

    public abstract String getExpectedResults();

    public int getTestNumber() {
        return testNumber;
    }

    String getTestID() {
        return testID;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString(){
    // %2d pads the number to two columns, so a passed check number 3 with report text OK prints as
    // " 3: " followed by the check mark, two spaces and OK.
    return String.format(Locale.getDefault(), "%2d: %s  %s", getTestNumber(), isTestPassed()?"\u2714":"\u2716", getReportResults());
}

}

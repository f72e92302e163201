// Stand-in for the Play Install Referrer library: the referrer of an install and its times.
package com.android.installreferrer.api;

public final class ReferrerDetails {
    private final String installReferrer;
    private final long click, begin, clickServer;

    /**
     * Takes the values directly; the library's constructor reads them from a Bundle.
     */
    public ReferrerDetails(String installReferrer, long click, long begin, long clickServer) {
        this.installReferrer = installReferrer;
        this.click = click;
        this.begin = begin;
        this.clickServer = clickServer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return click;
    }

    public long getInstallBeginTimestampSeconds() {
        return begin;
    }

    public long getReferrerClickTimestampServerSeconds() {
        return clickServer;
    }
}

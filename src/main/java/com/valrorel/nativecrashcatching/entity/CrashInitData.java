/*
 * Serializable holder of string attributes for crash reports, built with chained setters;
 * JavaCrashCatching copies appId, bis, ch, sdkv and doMain into each Java crash record. Every
 * field starts as an empty string, so getters return non-null values until a setter stores null.
 * Most setters return this for chaining, but setAdid, setAndid and setDid return void and end a
 * chain.
 */
package com.valrorel.nativecrashcatching.entity;

import java.io.Serializable;

public class CrashInitData implements Serializable {

    private String bis = "";
    private String event = "";
    private String appId = "";
    private String sdkv = "";
    private String gv = "";
    private String msg = "";
    private String uid = "";
    private String pname = "";
    private String cls = "";
    private String osv = "";
    private String ch = "";
    private String dn = "";
    private String ts = "";
    private String doMain = "";
    private String adid = "";
    private String andid = "";
    private String did = "";

    /**
     * Despite its name this is a factory: each call returns a new, unshared object, so values set
     * on one result are not visible through the next call.
     */
    public static CrashInitData getInstance() {
        return new CrashInitData();
    }

    public String getAdid() {
        return adid;
    }

    public String getAndid() {
        return andid;
    }

    public String getAppId() {
        return appId;
    }

    public String getBis() {
        return bis;
    }

    public String getCh() {
        return ch;
    }

    public String getCls() {
        return cls;
    }

    public String getDid() {
        return did;
    }

    public String getDn() {
        return dn;
    }

    public String getDoMain() {
        return doMain;
    }

    public String getEvent() {
        return event;
    }

    public String getGv() {
        return gv;
    }

    public String getMsg() {
        return msg;
    }

    public String getOsv() {
        return osv;
    }

    public String getPname() {
        return pname;
    }

    public String getSdkv() {
        return sdkv;
    }

    public String getTs() {
        return ts;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns void, so it cannot sit in the middle of a setter chain; the same holds for setAndid
     * and setDid.
     */
    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setAndid(String andid) {
        this.andid = andid;
    }

    /**
     * Returns this so calls can be chained, for example
     * CrashInitData.getInstance().setAppId(id).setBis(CrashInitData.bisType.GNapp).
     */
    public CrashInitData setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public CrashInitData setBis(String bis) {
        this.bis = bis;
        return this;
    }

    public CrashInitData setCh(String ch) {
        this.ch = ch;
        return this;
    }

    public CrashInitData setCls(String cls) {
        this.cls = cls;
        return this;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public CrashInitData setDn(String dn) {
        this.dn = dn;
        return this;
    }

    public CrashInitData setDoMain(String doMain) {
        this.doMain = doMain;
        return this;
    }

    public CrashInitData setEvent(String event) {
        this.event = event;
        return this;
    }

    public CrashInitData setGv(String gv) {
        this.gv = gv;
        return this;
    }

    public CrashInitData setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public CrashInitData setOsv(String osv) {
        this.osv = osv;
        return this;
    }

    public CrashInitData setPname(String pname) {
        this.pname = pname;
        return this;
    }

    public CrashInitData setSdkv(String sdkv) {
        this.sdkv = sdkv;
        return this;
    }

    public CrashInitData setTs(String ts) {
        this.ts = ts;
        return this;
    }

    public CrashInitData setUid(String uid) {
        this.uid = uid;
        return this;
    }

    @Override
    public String toString() {
        // Covers fourteen of the seventeen fields; adid, andid and did are left out, so logging
        // this object does not show those identifiers.
        return "CrashInitData{" +
                "bis='" + bis + '\'' +
                ", event='" + event + '\'' +
                ", appId='" + appId + '\'' +
                ", sdkv='" + sdkv + '\'' +
                ", gv='" + gv + '\'' +
                ", msg='" + msg + '\'' +
                ", uid='" + uid + '\'' +
                ", pname='" + pname + '\'' +
                ", cls='" + cls + '\'' +
                ", osv='" + osv + '\'' +
                ", ch='" + ch + '\'' +
                ", dn='" + dn + '\'' +
                ", ts='" + ts + '\'' +
                ", doMain='" + doMain + '\'' +
                '}';
    }


    /**
     * Constant strings for the bis field, usable with setBis.
     */
    public static class bisType {
        public static final String GNapp = "gnapp";
        public static final String HWAPP = "hwapp";
        public static final String GNFX = "gnfx";
    }

    /**
     * Constant strings for the event field, usable with setEvent.
     */
    public static class eventType {
        public static final String AERR = "err";
        public static final String CRASHERR = "crasherr";
        public static final String AIAPERR = "aiaperr";
    }
}

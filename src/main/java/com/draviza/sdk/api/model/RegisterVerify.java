/*
 * Tracks one phone verification code with two clock deadlines and a single-use flag. The
 * constructor sets the deadlines; getWaitTime and newVerify report the resend delay, isTimeout
 * reports expiry, and isValid accepts a phone and code pair at most once. It can be passed through
 * a Parcel with all its state.
 */
package com.draviza.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class RegisterVerify implements Parcelable {
    public static final String PARAM_REGISTERVERIFY = "registerVerify";
    /**
     * 1 × 60 × 1000 = 60,000 ms.
     */
    private static final long WAIT_TIME = 1 * 60 * 1000;
    private static final long TIME_OUT = 1 * 60 * 1000;

    public static final Parcelable.Creator<RegisterVerify> CREATOR
            = new Parcelable.Creator<RegisterVerify>() {
        @Override
        public RegisterVerify createFromParcel(Parcel source) {
            return new RegisterVerify(source);
        }

        @Override
        public RegisterVerify[] newArray(int size) {
            return new RegisterVerify[size];
        }
    };
    private String phone, verify, tokenBeforeVerify, tokenAfterVerify;
    private long waitTime, timeout;
    private boolean isUsed = false;

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    private RegisterVerify(Parcel in) {
        phone = in.readString();
        verify = in.readString();
        tokenBeforeVerify = in.readString();
        tokenAfterVerify = in.readString();
        waitTime = in.readLong();
        timeout = in.readLong();
        isUsed = in.readByte() != 0;
    }

    /**
     * Both deadlines are set to the same instant 60,000 ms ahead, so resending becomes possible at
     * the same moment the code expires. elapsedRealtime counts from boot, so the deadlines compare
     * correctly only within the same boot.
     */
    public RegisterVerify(String phone) {
        this.phone = phone;
        waitTime = SystemClock.elapsedRealtime() + WAIT_TIME;
        timeout = waitTime;
    }

    public String getPhone() {
        return phone;
    }

    public String getVerify() {
        return verify;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getTokenBeforeVerify() {
        return tokenBeforeVerify;
    }

    public void setTokenBeforeVerify(String tokenBeforeVerify) {
        this.tokenBeforeVerify = tokenBeforeVerify;
    }

    public String getTokenAfterVerify() {
        return tokenAfterVerify;
    }

    public void setTokenAfterVerify(String tokenAfterVerify) {
        this.tokenAfterVerify = tokenAfterVerify;
    }

    /**
     * Remaining ms, never negative: created at 10,000 it waits until 70,000, so at 40,000 this
     * gives 30,000 and at 80,000 it gives 0.
     */
    public long getWaitTime() {
        long wait = waitTime - SystemClock.elapsedRealtime();
        return wait >= 0 ? wait : 0;
    }

    public boolean newVerify() {
        return SystemClock.elapsedRealtime() > waitTime;
    }

    public boolean isTimeout() {
        return SystemClock.elapsedRealtime() > timeout;
    }

    /**
     * Fails if the code was already used, has timed out, or the phone or code differs; the first
     * match sets isUsed, so a second identical call returns false.
     */
    public boolean isValid(String phone, String verify) {
        if (isUsed || isTimeout() || !this.phone.equals(phone) || !this.verify.equals(verify)) {
            return false;
        }
        isUsed = true;
        return true;
    }

    /**
     * Order must match the Parcel constructor; the flag is stored as one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(verify);
        dest.writeString(tokenBeforeVerify);
        dest.writeString(tokenAfterVerify);
        dest.writeLong(waitTime);
        dest.writeLong(timeout);
        dest.writeByte((byte) (isUsed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

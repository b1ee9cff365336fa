/*
 * A Parcelable that carries no fields, so only its presence crosses a binder.
 */
package com.melletra.vpn.android.keyvpn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A certificate the VPN service holds for a profile. Callers only test it against null.
 */
public class CertificateInfo implements Parcelable {

    public static final Creator<CertificateInfo> CREATOR = new Creator<CertificateInfo>() {
        public CertificateInfo createFromParcel(Parcel in) {
            // Nothing is written, so nothing is read: every unparcelled instance is a new, empty
            // one.
            return new CertificateInfo();
        }

        public CertificateInfo[] newArray(int size) {
            return new CertificateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

package com.melletra.vpn.android.keyvpn;

parcelable CertificateInfo;

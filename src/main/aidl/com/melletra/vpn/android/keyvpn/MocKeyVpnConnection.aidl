package com.melletra.vpn.android.keyvpn;

parcelable MocKeyVpnConnection;

package com.melletra.vpn.android.gui.model;

/*
 * 
 * contains all info about VPN/IKE Statistics
 * 
 */
public class StatisticsInfo {
    public String PeerIPAddress;
    /**
     * upTimeSecs is primitive and defaults to 0. The boxed counters below stay null until they are
     * set, so check them before unboxing.
     */
    public long upTimeSecs;
    public Integer bytesSent;
    public Integer bytesReceived;
    public Integer packetsSent;
    public Integer packetsReceived;
}

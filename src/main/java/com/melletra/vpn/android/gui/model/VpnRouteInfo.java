/*
 * A mutable holder for one route's subnet and mask text.
 */
package com.melletra.vpn.android.gui.model;

/**
 * One split tunnel route as edited in a row of the route list: a subnet and its mask, both
 * dotted quads. A new route starts with both fields empty.
 */
public class VpnRouteInfo {
	public String m_Subnet = "";
	public String m_SubnetMask = "";
}

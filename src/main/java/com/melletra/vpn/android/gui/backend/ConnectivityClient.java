/*
 * Keeps one lazily created client that forwards VPN connect and disconnect requests, by key, to
 * the policy and status callback it takes from EnterpriseServiceDummy when it is built. setContext
 * stores a context and SettingsDBHelper in static fields. deleteInstance drops the policy,
 * callback, context and instance, so the next getInstance builds a new client. With no policy,
 * connect and disconnect return false.
 */
package com.melletra.vpn.android.gui.backend;

import android.content.Context;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.StatisticsInfo;
import com.melletra.vpn.android.keyvpn.IEnterpriseStatusCallback;
import com.melletra.vpn.android.test.policy.EnterpriseServiceDummy;
import com.melletra.vpn.android.test.policy.VpnPolicy;

import java.util.ArrayList;

public class ConnectivityClient
{
	private static final String TAG = ConnectivityClient.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	
	/**
	 * Null until the first getInstance call and again after deleteInstance.
	 */
	private static ConnectivityClient m_Me = null;
	private VpnPolicy m_Policy;
	private IEnterpriseStatusCallback m_CB;
	private static SettingsDBHelper m_DB;
	private static Context m_Ctx;
	
	/**
	 * Private, so instances come only from getInstance. Each construction calls
	 * EnterpriseServiceDummy.init again and takes a new policy and callback.
	 */
	private ConnectivityClient()
	{
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		EnterpriseServiceDummy.init();
		m_Policy = EnterpriseServiceDummy.getPolicy();
		m_CB = EnterpriseServiceDummy.getCallback();
	}
	
	public static void setContext(Context ctx, SettingsDBHelper db)
	{
		m_DB = db;
		m_Ctx = ctx;
	}
	
	/**
	 * Get ConnectivityClient instance (singleton)
	 */
	public static ConnectivityClient getInstance()
	{
		if(m_Me == null)
		{
			m_Me = new ConnectivityClient();
		}
		return m_Me;
	}
	
	public static void deleteInstance() {
		if(m_Me != null) {
			m_Me.m_Policy = null;
			m_Me.m_CB = null;
		}
		m_Ctx = null;
		m_Me = null;
	}
	
	public boolean updateGlobal() {
		return false;
		}
	
	public boolean updateVPN(String key) {
		return false;
	}
	
	public boolean connectVPN(String key) {
		if(m_Policy == null) {
			return false;
		}
		
		LOG.d(TAG, "Connect "+key);
		// Records status value 2 for this key through SettingsClient before the policy call, so
		// the status is set even if connect then returns false.
		SettingsClient.getInstance().setStatus(key, 2);
		return m_Policy.connect(key, m_CB);
	}
		
	public boolean disconnectVPN(String key) {
		if(m_Policy == null) {
			return false;
		}
		LOG.d(TAG, "Disconnect "+key);
		return m_Policy.disconnect(key, m_CB);
	}
	
	public boolean deleteVPN(String key) {
		return false;
	}
	
	public ArrayList<String> getActiveList() {
		return null;
	}
	
	public void shutdown() {
	}
	
	public void cancelCommand() {
	}
	
	public boolean pingIKE(int max_retries) {
		return false;
	}
	
	public StatisticsInfo getStatistics(String key) {
		return null;
	}
}

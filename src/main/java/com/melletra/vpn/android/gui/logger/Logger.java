/*
 * Wraps android.util.Log as one shared instance that writes every message under a single app tag,
 * prefixed with the thread name and the caller's tag. Each message passes two checks:
 * Log.isLoggable for the app tag at the platform level, then isLoggable against a per-tag maximum
 * level from LoggerField. Tags never registered pass the second check. Lower LoggerField values
 * are more severe, so a tag registered at DEBUG admits ERROR through DEBUG but drops VERBOSE.
 */
package com.melletra.vpn.android.gui.logger;

import android.util.Log;

import java.util.Hashtable;

public class Logger {
	  
	/**
	 * The default app name is used only if setAppName was not called earlier; setAppName after
	 * construction also takes effect, because the name is static.
	 */
	protected Logger() {
		if (m_App == null) {
			m_App = "MelletraLogger";
		}
		m_LogClients = new Hashtable<String, Integer>();
	}
	
	/**
	 * Lazily created on the first call and then reused by every caller.
	 */
	public static Logger getInstance() {
		if (m_Me == null) {
			m_Me = new Logger();
		}
		return m_Me;
	}
	 
	public static void setAppName(String app) {
		Logger.m_App = app;
	}
	
	public int getLogLevel(String tag) {
		Integer i = m_LogClients.get(tag);
		if (i != null)
			return i.intValue();
		// Returns 0 for an unregistered tag, which is not a LoggerField level; isLoggable, by
		// contrast, lets such tags through.
		return 0;
	}
	
	public void setLogLevel(String tag, int level) {
		// Replaces any level stored earlier for the same tag.
		m_LogClients.put(tag, level);
	}

	public void registerLogClient(String tag, int level) {
		m_LogClients.put(tag, level);
	}
	public void removeLogClient(String tag) {
		m_LogClients.remove(tag);
	}
	
	public void e(String tag, String msg) {
		
		if (Log.isLoggable(m_App, Log.ERROR)){
			if (isLoggable(tag, LoggerField.LOG_LEVEL_ERROR)){			
		
			// With thread "main", tag "DialogConfigFragmentv4" and message "onCreate()", this
			// writes "(main) DialogConfigFragmentv4: onCreate()".
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.e(m_App,  id + tag + ": " + msg);
			}
		}
	}
		public void w(String tag, String msg) {
		if (Log.isLoggable(m_App, Log.WARN))	{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_WARN)){	
		
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.w(m_App,  id + tag + ": " + msg);
			}
		}
	}
	public void i(String tag, String msg) {
		if (Log.isLoggable(m_App, Log.INFO))	
			{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_INFO)){	
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.i(m_App,  id + tag + ": " + msg);
			}
		}
	}
	public void d(String tag, String msg) {
		if (Log.isLoggable(m_App, Log.DEBUG))	
			{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_DEBUG)){	
					
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.d(m_App,  id + tag + ": " + msg);
			}
		}
	}
	public void v(String tag, String msg) {
		if ( Log.isLoggable(m_App, Log.VERBOSE))
		{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_VERBOSE))
			{	
						
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.v(m_App,  id + tag + ": " + msg);
			}
		}
	}
	/**
	 * The Throwable overloads run the same two checks and pass tr on so that Log prints its stack
	 * trace.
	 */
	public void e(String tag, String msg, Throwable tr) {
		
		if (Log.isLoggable(m_App, Log.ERROR)){
			if (isLoggable(tag, LoggerField.LOG_LEVEL_ERROR)){			
		
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.e(m_App,  id + tag + ": " + msg, tr);
			}
		}
	}
		public void w(String tag, String msg, Throwable tr) {
		if (Log.isLoggable(m_App, Log.WARN))	{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_WARN)){	
							
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.w(m_App,  id + tag + ": " + msg, tr);
			}
		}
	}
	public void i(String tag, String msg, Throwable tr) {
		if (Log.isLoggable(m_App, Log.INFO))	
			{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_INFO)){	
									
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.i(m_App,  id + tag + ": " + msg, tr);
			}
		}
	}
	public void d(String tag, String msg, Throwable tr) {
		if (Log.isLoggable(m_App, Log.DEBUG))	
			{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_DEBUG)){	
							
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.d(m_App,  id + tag + ": " + msg, tr);
			}
		}
	}
	public void v(String tag, String msg, Throwable tr) {
		if ( Log.isLoggable(m_App, Log.VERBOSE))
		{
			if (isLoggable(tag, LoggerField.LOG_LEVEL_VERBOSE))
			{								
			String id = "(" + Thread.currentThread().getName() + ") ";
			Log.v(m_App,  id + tag + ": " + msg, tr);
			}
		}
	}

	/**
	 * Example: with the tag registered at DEBUG (1004), VERBOSE (1005) is greater and is rejected,
	 * while INFO (1003) passes.
	 */
	public boolean isLoggable(String tag, int level) {
		boolean result = true;
		if (m_LogClients.containsKey(tag)){
			Integer i = m_LogClients.get(tag);
			if (level > i)
				result = false;
		}
		return result;
	}
	
	/**
	 * Maps caller tag to its highest admitted LoggerField level.
	 */
	private Hashtable<String, Integer> m_LogClients;
	private static Logger m_Me = null;
	private static String m_App = null;
}

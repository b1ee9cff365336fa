/*
 * Holds the settings screen's logging method Spinner. onCreate finds the Spinner in the activity
 * and fills it, and only after that may a selection listener be attached.
 */
package com.melletra.vpn.android.gui.view;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.logger.Logger;

/**
 * The views of the settings screen (R.layout.settings_view): the logging method Spinner, filled
 * from R.array.loggingMethodList. The activity must have set settings_view as its content view
 * before onCreate.
 */
public class SettingsViewHolder
{

	private final static String TAG = SettingsViewHolder.class.getSimpleName();

	private final static Logger LOG = Logger.getInstance();

	private Spinner m_LoggingMethod;

	public SettingsViewHolder()
	{
	}

	/**
	 * Looks up the views in activity and fills the logging method Spinner. name is only logged.
	 */
	public void onCreate(Activity activity, String name)
	{
		LOG.d(TAG, "onCreate(^^) " + name);

		// In settings_view the logging method Spinner has the id info.
		m_LoggingMethod = (Spinner) activity.findViewById(R.id.info);

		ArrayAdapter<CharSequence> loggingMethodArray = ArrayAdapter.createFromResource(activity,
				R.array.loggingMethodList, android.R.layout.simple_spinner_item);
		loggingMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_LoggingMethod.setAdapter(loggingMethodArray);
	}

	public void setOnItemSelectedListenerForLoggingMethod(AdapterView.OnItemSelectedListener listener)
	{
		// If this is called before onCreate, m_LoggingMethod is still null and the call throws a
		// NullPointerException.
		m_LoggingMethod.setOnItemSelectedListener(listener);
	}
}

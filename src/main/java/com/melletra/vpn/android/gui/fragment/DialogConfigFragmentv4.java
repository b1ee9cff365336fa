/*
 * Shows an alert dialog whose body is a fixed outer layout with the caller's layout inflated into
 * a stub, and reports the dialog's life events to a DialogResultListener. newInstance stores the
 * title and layout resource ids as arguments, which onCreate reads back along with whether state
 * had been saved. onCreateDialog builds the view and hands it to the listener if one is already
 * set; otherwise onResume hands it over later. OK and Cancel call positiveResult or negativeResult
 * and hide the soft keyboard, and a back-press cancel also calls negativeResult.
 */
package com.melletra.vpn.android.gui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.listener.DialogResultListener;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

/**
 * This is a simple dialog fragment controller.
 *
 * Displays an alert dialog and embeds the layout given to newInstance.
 */
public class DialogConfigFragmentv4 extends DialogFragment implements
		OnShowListener {


	/**
	 * onSaveInstanceState always writes true under this key, so a recreated instance finds it and
	 * onResume passes it on as verifyChange.
	 */
	private static final String KEY_SAVEDFLAG = "SavedState";
	public static final String TAG_DIALOG = "config";
	private static final String TAG = DialogConfigFragmentv4.class.
			getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	int m_TitleRes;
	int m_LayoutRes;
	private DialogResultListener m_Result = null;
	/**
	 * Set once the listener has received the root view, so onResume does not repeat the
	 * onViewCreated call.
	 */
	private boolean m_Ready;
	private boolean m_WasSaved;
	private View m_Root;
	/**
	 * Call this method in order to create and use a new instance
	 * of the dialog.
	 *
	 * @return a new instance of the dialog fragment
	 */
	static DialogConfigFragmentv4 newInstance(int title, int layout) {
		// Ids go into the arguments bundle rather than fields so they survive the fragment being
		// recreated.
		DialogConfigFragmentv4 frag = new DialogConfigFragmentv4();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("layout", layout);
		frag.setArguments(args);
		return frag;
	}

	public DialogConfigFragmentv4() {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.setLogLevel(TAG,LoggerField.LOG_LEVEL_DEBUG);
		LOG.d(TAG, "onCreate()");
			m_Ready = false;
		m_WasSaved = false;
		// Requires arguments: an instance made with the bare constructor instead of newInstance
		// has none, and getArguments() returns null here.
		m_TitleRes = getArguments().getInt("title");
		m_LayoutRes = getArguments().getInt("layout");
		if (savedInstanceState != null) {
			m_WasSaved = savedInstanceState.getBoolean(KEY_SAVEDFLAG);

		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_SAVEDFLAG, true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LOG.d(TAG, "onResume()");
		// Covers a listener set after onCreateDialog ran, for example on a recreated fragment; the
		// saved flag tells it whether state was restored.
		if (!m_Ready) {
			if (m_Result != null) {
				m_Result.onViewCreated(m_Root, m_WasSaved);
				m_Ready = true;
			}
		}
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setPositiveButton(getString(R.string.softkey_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				if (m_Result != null)
				m_Result.positiveResult();
				// The window token of the root view is used to close any keyboard opened by fields
				// in the embedded layout, so it does not stay up after the dialog closes.
				if (m_Root != null) {
				InputMethodManager im = (InputMethodManager) m_Root.getContext().getSystemService
						(Context
				.INPUT_METHOD_SERVICE);

				if (im != null)
					im.hideSoftInputFromWindow(m_Root.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				}
				}
		});
		builder.setNegativeButton(getString(R.string.softkey_cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (m_Result != null)
						m_Result.negativeResult();
					if (m_Root != null) {
							InputMethodManager im =
									(InputMethodManager) m_Root.getContext().getSystemService
							(Context	.INPUT_METHOD_SERVICE);
							if (im != null)
							im.hideSoftInputFromWindow(m_Root.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
		});
		// The outer layout is inflated with no parent; the stub area1 is then replaced by the
		// caller's layout before the view is handed out.
		m_Root =
		getActivity().getLayoutInflater().inflate(R.layout
				.tabbed_config_dialog,
						null, false);
		ViewStub vs = (ViewStub) m_Root.findViewById(R.id.area1);
		vs.setLayoutResource(m_LayoutRes);
		vs.inflate();
		if (m_Result != null) {
			// Reports verifyChange as false here; only onResume passes the saved flag.
			m_Result.onViewCreated(m_Root, false);
			m_Ready = true;
		}

		builder.setView(m_Root);
		AlertDialog dialog = builder.create();
		// Touches outside do not dismiss, so the dialog closes only through its buttons or a
		// back-press cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(m_TitleRes);
		dialog.setOnShowListener(this);
		return dialog;
	}
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		// A back-press cancel is reported the same way as the Cancel button.
		if (m_Result != null)
			m_Result.negativeResult();
		
	}
	
	public void setResultListener(DialogResultListener result) {
		m_Result = result;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (m_Result != null)
			m_Result.onDialogShow();
	}
}

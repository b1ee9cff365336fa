/*
 * Renders setting rows from maps that each give a type ("text" or "check", with a missing type
 * meaning text), a title and a value. Text rows show the title and value in two TextViews; check
 * rows show the title beside a CheckBox whose state is parsed from the value string and whose tag
 * holds the title, with the caller's listener attached to the box and its surrounding layout.
 * getView reuses convertView only when it contains the view that row type needs, and otherwise
 * inflates a fresh layout.
 */
package com.melletra.vpn.android.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

import java.util.List;
import java.util.Map;

public class ConfigAdapter extends SimpleAdapter {

    public static final String TAG_CHECK = "C";
    private static final String TAG = ConfigAdapter.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();
    private CompoundButton.OnCheckedChangeListener m_CheckListener;
    private View.OnClickListener m_ClickListener;
    private List<? extends Map<String, ?>> m_Data;
    private LayoutInflater m_Inflater;

    /**
     * Without a listener, check rows get neither a change nor a click listener.
     */
    public ConfigAdapter(Context context,
                         List<? extends Map<String, ?>> data,
                         String[] from,
                         int[] to ) {
        this(context, null, data, from, to);
    }

    public ConfigAdapter(Context context,
                         Object listener,
                         List<? extends Map<String, ?>> data,
                         String[] from,
                         int[] to ) {
        super(context, data, R.layout.tabbed_config_text, from, to);
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        // A non-null listener must implement both interfaces or the casts throw
        // ClassCastException; null passes both casts and leaves the listeners unset.
        m_CheckListener = (CompoundButton.OnCheckedChangeListener)listener;
        m_ClickListener = (View.OnClickListener)listener;

        // getView reads this same list, so it checks positions against the list's current size.
        m_Data = data;
        m_Inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View text = null;
        // A null list or a position outside 0 to size minus 1 returns a null view.
        if ( m_Data != null && position < m_Data.size() && position >= 0 ) {
            Map<String, ?> map = m_Data.get(position);
            // The type entry must be a String or null; any other object fails this cast.
            String type = (String)map.get("type");

            if ( convertView == null ) {
                if ( type == null || type.equals("text") ) {
                    text = m_Inflater.inflate(R.layout.tabbed_config_text, null);
                    TextView v = (TextView) text.findViewById(R.id.text1);
                    v.setText((CharSequence)map.get("title"));
                    TextView v1 = (TextView) text.findViewById(R.id.text2);
                    v1.setText((CharSequence)map.get("value"));
                }
                else if ( type.equals("check") ) {
                    text = m_Inflater.inflate(R.layout.tabbed_config_check, null);
                    RelativeLayout r = (RelativeLayout) text.findViewById(R.id.ritem1);
                    TextView v = (TextView) text.findViewById(R.id.text1);
                    v.setText((CharSequence)map.get("title"));
                    CheckBox cv = (CheckBox) text.findViewById(R.id.check1);
                    // parseBoolean gives true only for "true" in any letter case; for example
                    // "TRUE" checks the box, while "yes" or a missing value leaves it unchecked.
                    boolean chk = Boolean.parseBoolean((String)map.get("value"));
                    // Tagging the box with its title lets one shared listener tell which setting
                    // changed.
                    cv.setTag(R.id.tag_title, map.get("title"));
                    if ( m_CheckListener != null )
                        cv.setOnCheckedChangeListener(m_CheckListener);
                    if ( m_ClickListener != null )
                        r.setOnClickListener(m_ClickListener);
                    // Called after the listener is attached, so a change of state here also
                    // invokes the listener during binding.
                    cv.setChecked(chk);
                }
                else {
                    // An unknown type produces a null row view instead of a default layout.
                    LOG.e(TAG, "Unrecognized type: " + type);
                    text = null;
                }
            }
            else {
                if ( type == null || type.equals("text") ) {
                    TextView v1 = (TextView) convertView.findViewById(R.id.text2);
                    // A convertView without a text2 view cannot hold a text row, so a new text
                    // layout is inflated instead of reusing it.
                    if ( v1 == null ) {
                        text = m_Inflater.inflate(R.layout.tabbed_config_text, null);
                    }
                    else {
                        text = convertView;
                    }
                    TextView v = (TextView) text.findViewById(R.id.text1);
                    v.setText((CharSequence)map.get("title"));
                    v1 = (TextView) text.findViewById(R.id.text2);
                    v1.setText((CharSequence)map.get("value"));
                }
                else if ( type.equals("check") ) {
                    CheckBox cv = (CheckBox) convertView.findViewById(R.id.check1);
                    // Likewise, a view without check1 cannot be reused for a check row.
                    if ( cv == null ) {
                        text = m_Inflater.inflate(R.layout.tabbed_config_check, null);
                    }
                    else {
                        text = convertView;
                    }
                    RelativeLayout r = (RelativeLayout) text.findViewById(R.id.ritem1);
                    TextView v = (TextView) text.findViewById(R.id.text1);
                    v.setText((CharSequence)map.get("title"));
                    cv = (CheckBox) text.findViewById(R.id.check1);
                    boolean chk = Boolean.parseBoolean((String)map.get("value"));
                    cv.setTag(R.id.tag_title, map.get("title"));
                    // Reattaching on a recycled row replaces the listener left from its previous
                    // binding.
                    if ( m_CheckListener != null )
                        cv.setOnCheckedChangeListener(m_CheckListener);
                    if ( m_ClickListener != null )
                        r.setOnClickListener(m_ClickListener);
                    cv.setChecked(chk);
                }
                else {
                    LOG.e(TAG, "Unrecognized type: " + type);
                    text = null;
                }
            }
        }
        return text;
    }
}

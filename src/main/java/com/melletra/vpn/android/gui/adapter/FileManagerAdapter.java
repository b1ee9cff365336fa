/*
 * Adapts a list of IconifiedText entries for a ListView, inflating or reusing one row per entry
 * and filling in its icon and name. setListItems swaps the backing list without notifying the
 * view, so the caller must tell the list view that the data changed.
 */
package com.melletra.vpn.android.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.view.IconifiedText;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the file browser: one R.layout.filelist_items row, icon and name, per IconifiedText.
 * getItem returns the IconifiedText of the row.
 */
public class FileManagerAdapter extends BaseAdapter {

	private LayoutInflater m_Inflater;
	/**
	 * The list starts empty, so getCount is 0 until setListItems is called.
	 */
	private List<IconifiedText> m_Items = new ArrayList<IconifiedText>();

	public FileManagerAdapter(Context context) {
		m_Inflater = LayoutInflater.from(context);
	}

	/**
	 * The list is kept, not copied, so it must not change while the adapter shows it.
	 */
	public void setListItems(List<IconifiedText> items) {
		m_Items = items;
	}

	@Override
	public int getCount() {
		return m_Items.size();
	}

	@Override
	public Object getItem(int position) {
		return m_Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable across a change to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as it is. Both of its views are overwritten below, so nothing
		// from its old entry survives.
		if (v == null) {
			v = m_Inflater.inflate(R.layout.filelist_items, parent, false);
		}

		IconifiedText item = m_Items.get(position);
		((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
		((TextView) v.findViewById(R.id.text)).setText(item.getText());

		return v;
	}
}

/*
 * An immutable pair of a name and an icon, comparable by name for sorting.
 */
package com.melletra.vpn.android.gui.view;

import android.graphics.drawable.Drawable;

/**
 * A file browser entry: the file name with the icon shown beside it. Entries sort by name.
 */
public class IconifiedText implements Comparable<IconifiedText> {

	private String m_Text;
	private Drawable m_Icon;

	public IconifiedText(String text, Drawable icon) {
		m_Text = text;
		m_Icon = icon;
	}

	public String getText() {
		return m_Text;
	}

	public Drawable getIcon() {
		return m_Icon;
	}

	@Override
	public int compareTo(IconifiedText other) {
		// String.compareTo is case sensitive, so "Zeta" sorts before "alpha".
		return m_Text.compareTo(other.getText());
	}
}

/*
 * Shows an editable list of route entries, one row per VpnRouteInfo, each with a subnet field, a
 * subnet mask field and a delete button. getView builds each row, gives each field an IPv4-style
 * input filter and a text watcher, then fills the fields from the item. The watchers write edits
 * straight back into the item list, and the delete button removes the item and calls
 * notifyDataSetChanged so the list redraws. The adapter keeps the list reference it is given, so
 * the caller sees the edits and removals.
 */
package com.melletra.vpn.android.gui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.VpnRouteInfo;

import java.util.ArrayList;

public class RouteTrafficAdapter extends BaseAdapter {

  private static final String TAG = RouteTrafficAdapter.class.getSimpleName();
  private static final Logger LOG = Logger.getInstance();

  private static final boolean DEBUG = true;
  private Context m_Context;
  private int m_LayoutId;
  /**
   * The caller's list, edited in place by the watchers and the delete button.
   */
  private ArrayList<VpnRouteInfo> m_Items;
  /**
   * Points to this adapter so the anonymous delete listener can call notifyDataSetChanged on it.
   */
  private RouteTrafficAdapter m_Adapter;


  /**
   * Tags passed to MyTextWatcher to choose which VpnRouteInfo field it writes.
   */
  private static final String SUBNET       = "Subnet";
  private static final String SUBNET_MASK  = "Subnet Mask";

  // Constructor
  public RouteTrafficAdapter(String name, Context context, int layoutId, ArrayList<VpnRouteInfo> items) {
    LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
    m_Context = context;
    m_LayoutId = layoutId;
    m_Items = items;
    m_Adapter = this;
  }

  @Override
  public int getCount() {
    int count = m_Items.size();
    return count;
  }

  @Override
  public Object getItem(int position) {
    return m_Items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the row position as the id, so ids shift when an earlier item is deleted.
    return position;
  }

  /**
  * Return a row
  */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    LOG.d(TAG, "getView");
    LOG.d(TAG, "tp1");
    // Inflates a new row on every call.
    LayoutInflater vi = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = vi.inflate(m_LayoutId, null);

    ImageButton delete = (ImageButton) v.findViewById(R.id.route_delete_button);
    EditText subnet = (EditText) v.findViewById(R.id.subnet);
    EditText subnet_mask = (EditText) v.findViewById(R.id.subnet_mask);

    // Captures this row's position so the delete listener knows which item to remove.
    final RouteListItemViewHolder vh = new RouteListItemViewHolder(m_Context, position, delete, subnet, subnet_mask);

    LOG.d(TAG, "position is "+position);

    delete.setOnClickListener(new OnClickListener(vh) {
      @Override
      public void onClick(View v, RouteViewHolder viewHolder) {
        LOG.d(TAG, "delete image button onClick");
        RouteListItemViewHolder route_vh = (RouteListItemViewHolder) viewHolder;
        LOG.d(TAG, "--------------------->>>>>>>>>>>>>>>> position is "+route_vh.position);

        // After the removal, notifyDataSetChanged makes getView run again, so the remaining rows
        // get new positions and new listeners.
        m_Items.remove(route_vh.position);
        m_Adapter.notifyDataSetChanged();

      }
    });

    // Each watcher is tied to a fixed position and field, so it writes to the item that was at
    // that position when the row was built.
    MyTextWatcher myTextWatcher = new MyTextWatcher(SUBNET, position);
    subnet.addTextChangedListener(myTextWatcher);
    subnet.setFilters(filterIPSubnetAndMask());

    myTextWatcher = new MyTextWatcher(SUBNET_MASK, position);
    subnet_mask.addTextChangedListener(myTextWatcher);
    subnet_mask.setFilters(filterIPSubnetAndMask());

    // Filters and watchers are attached first, so these setText calls pass through both. A stored
    // value the filter rejects shows as an empty field, and the watcher then writes that empty
    // string back to the item.
    VpnRouteInfo route;
    route = m_Items.get(position);
    subnet.setText(route.m_Subnet);
    subnet_mask.setText(route.m_SubnetMask);

    return v;
    }


    /**
     * Returns one filter that rejects any insertion that would leave the field outside the pattern
     * of up to four dot-separated groups of one to three digits, each at most 255.
     */
    private InputFilter[] filterIPSubnetAndMask() {
      LOG.d(TAG, "filterIPSubnetAndMask");
      InputFilter[] filters = new InputFilter[] { new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                     Spanned dest, int dstart, int dend) {
          // Deletions (end equal to start) skip the check and are always accepted.
          if (end > start) {
            String destTxt = dest.toString();
            // Builds the text as it would be after the edit. Example: dest "192.168.1" with "0"
            // typed at the end gives "192.168.10".
            String resultingTxt = destTxt.substring(0, dstart)
                + source.subSequence(start, end) + destTxt.substring(dend);
            // The nested optional groups allow partial input such as "192." or "10.0", but reject
            // a leading dot or a fifth group.
            if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
              return "";
            } else {
              // split drops trailing empty strings, so "192." yields just "192" and parses
              // cleanly. "192.168.300" is rejected because 300 is over 255.
              String[] splits = resultingTxt.split("\\.");
              for (int i = 0; i < splits.length; i++) {
                  if (Integer.valueOf(splits[i]) > 255) {
                      return "";
                  }
              }
            }
          }
          // Returning null keeps the inserted text as typed, while returning "" drops it.
          return null;
        }
      } };
      return filters;
    }

    private class MyTextWatcher implements TextWatcher {
      private String m_Type;
      private int m_Position;

      public MyTextWatcher(String type, int pos) {
        m_Type = type;
        m_Position = pos;
       }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      public void afterTextChanged(Editable s) {

        // Any type other than SUBNET is treated as the mask.
        if (m_Type.equals(SUBNET)) {
          m_Items.get(m_Position).m_Subnet = s.toString();
        } else {
          m_Items.get(m_Position).m_SubnetMask = s.toString();
        }
      }
    }


    /**
     * Holds the widgets and position of one row; the delete listener casts its RouteViewHolder
     * back to this type to read the position.
     */
    class RouteListItemViewHolder extends RouteViewHolder {
      public int position;
      public ImageButton delete;
      public EditText subnet;
      public EditText subnet_mask;

      public RouteListItemViewHolder(Context c, int pos, ImageButton ib, EditText s, EditText sm) {
        delete = ib;
        subnet = s;
        subnet_mask = sm;
        position = pos;
    }
  }

  /**
  * ViewHolder capable of presenting any object types
  */
  public class RouteViewHolder {
    public Object data;
  }

   /**
    * Adapts View.OnClickListener to a two-argument form that also receives the holder given at
    * construction.
    */
   private static abstract class OnClickListener implements View.OnClickListener {
    private RouteViewHolder mViewHolder;

    public OnClickListener(RouteViewHolder holder) {
        mViewHolder = holder;
    }

    @Override
    public void onClick(View v) {
        onClick(v, mViewHolder);
    }

    public abstract void onClick(View v, RouteViewHolder viewHolder);
  }

}

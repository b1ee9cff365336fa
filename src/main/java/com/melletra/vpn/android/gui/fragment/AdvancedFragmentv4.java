/*
 * Shows a list of advanced VPN settings and edits them in place on a VpnConfigInfo object that is
 * handed in through updateInfo. setupConfigList builds one row map per setting and records each
 * row's list position in m_MapIndex. setMapValues then fills the rows' display values from m_Info.
 * Checkbox rows are toggled directly through onClick and onCheckedChanged. Text rows open a
 * DialogConfigFragmentv4 whose radio buttons are wired in onViewCreated(View, boolean) and read
 * back in positiveResult. m_DialogType carries the open dialog's row slot across these callbacks
 * and across a saved instance state.
 */
package com.melletra.vpn.android.gui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.adapter.ConfigAdapter;
import com.melletra.vpn.android.gui.listener.DialogResultListener;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.CertInfo;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdvancedFragmentv4 extends ListFragment
    implements ConfigFragment, DialogResultListener,
               CompoundButton.OnCheckedChangeListener,
               View.OnClickListener
{
    //
    // Private member variables.
    //
    private static final int MAP_MAX = 6;
    private VpnConfigInfo m_Info;
    /**
     * Maps a row slot to its list position. MAP_MAX gives six slots: 0 MOBIKE, 1 dead peer
     * detection, 2 PFS, 3 Suite B, 4 phase 1 mode, 5 DH group. Slot 0 holds -1 when that row is
     * absent.
     */
    private int[] m_MapIndex;
    /**
     * The dialog currently shown, or the one found again by tag in onResume. positiveResult reads
     * the edited radio buttons from it.
     */
    private DialogConfigFragmentv4 m_Dialog;
    /**
     * Backing data for the adapter, one map per visible row. Each map is keyed by the names in
     * cols, and it is cleared and refilled whenever the IKE version changes.
     */
    private ArrayList<Map<String, ?>> m_Categories;
    private ConfigSwitcher m_Phase1Config;
    private ConfigSwitcher m_DHGroupConfig;
    private ConfigSwitcher m_SuiteBConfig;
    /**
     * The row slot whose dialog is open, or -1 when none is open. Only slots 3, 4 and 5 have
     * dialogs; clicking a check row also stores its slot (0 to 2) here.
     */
    private int m_DialogType=-1;
    /**
     * The IKE version the current rows were built for, or -1 when they were built without the
     * MOBIKE row. onResume and updateInfo compare it with m_Info to decide on a rebuild.
     */
    private int m_MapIKEVersion;
    private ListAdapter m_Advanced;
    /**
     * True only between onCreateView and onDestroyView. It guards the calls that need the list
     * view.
     */
    private boolean mViewCreated = false;
    /**
     * A single Runnable reused for every UI refresh that updateInfo posts.
     */
    private MapUpdater m_UpdateUI = new MapUpdater();
    /**
     * Helper for the open dialog's radio group. It is built in onViewCreated and dropped when the
     * dialog closes.
     */
    private RadioHelper m_RadioHelp;
    /**
     * Bundle key for m_DialogType, so that a dialog recreated with the fragment can be rewired to
     * the right radio group.
     */
    private static final String BUNDLE_DIALOG_TYPE = "SavedDialogType";

    // TAG for the "views" used for check and select based dialogs...
    private static final String TAG_RADIO = "R";

    /**
     * Keys of every row map: the title shown, the displayed value, and the row kind, which is
     * "check" for checkbox rows or "text" for dialog rows.
     */
    static final String[] cols = {
    "title", "value", "type"
    };
    static final int[] views = {
        R.id.text1, R.id.text2
    };


    //
    // Overridden Android Fragment Methods
    //

    private static final String TAG = AdvancedFragmentv4.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);

        m_MapIndex = new int[MAP_MAX];
        m_Categories = new ArrayList<Map<String, ?>>();
        // Rows are built before the adapter exists. If m_Info has not been set yet, the list is
        // built without the MOBIKE row and m_MapIKEVersion becomes -1.
        setupConfigList(m_Categories);
        // setMapValues dereferences m_Info, so it is skipped until updateInfo has supplied one.
        if (m_Info != null)
            setMapValues();
        m_Advanced = new ConfigAdapter(getActivity(), this, m_Categories,
                                       cols, views);
        setListAdapter(m_Advanced);

        // Restoring the type lets onViewCreated rebuild the radio wiring for a dialog that the
        // fragment manager recreates after a configuration change.
        if (savedInstanceState != null)
            m_DialogType = savedInstanceState.getInt(BUNDLE_DIALOG_TYPE);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putInt(BUNDLE_DIALOG_TYPE, m_DialogType);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        LOG.d(TAG, "onResume");

        // m_Info must be non-null from here on, because the version check below reads it directly.
        checkSettingsConsistency();

        // Example: rows built in onCreate with no info record -1. Info for IKE version 2 then
        // gives 2 != -1, so the rows are rebuilt with MOBIKE at position 0 and every other row
        // moves down one place.
        if (m_Info.IKEVersion != m_MapIKEVersion) {
            m_Categories.clear();
            setupConfigList(m_Categories);
            ((ConfigAdapter) m_Advanced).notifyDataSetChanged();
        }

        // Setup the simple UI hints on the main page
        setMapValues();

        // Get the Dialog
        Fragment f = getFragmentManager().findFragmentByTag(DialogConfigFragmentv4.TAG_DIALOG);
        // A dialog fragment that survived a restore has no listener of its own. Reattaching this
        // fragment routes its positive and negative results here again.
        if (f != null) {

            m_Dialog = (DialogConfigFragmentv4)f;
            m_Dialog.setResultListener(this);

        } else {

            // No dialog is open, so any restored type is stale and is reset.
            m_DialogType = -1;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(
     *      android.view.LayoutInflater, android.view.ViewGroup,
     *      android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Records that the list view exists, for MapUpdater and positiveResult.
        mViewCreated = true;

        return inflater.inflate(R.layout.tabbed_config_list, null);
    }

    /*
     * (non-Javadoc)
     * @see android.app.ListFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        mViewCreated = false;
    }
    
    public void onListItemClick(ListView l, View v, int position, long idUnused)
    {
        LOG.d(TAG, "onListItemClick:" + position);

        // Example with IKE version 1 and no MOBIKE row: position 2 matches slot 3, so the Suite B
        // dialog opens. Position 0 matches slot 1, which is a check row and opens no dialog.
        m_DialogType = mapPositionToType(position);
        if (m_DialogType != -1)
            showDialog();
        else
            LOG.d(TAG, "onListItemClick: No Dialog");
    }

    /**
     * Linear search over the slots for the one holding this position. It returns the slot number,
     * which doubles as the dialog type, or -1 when none matches. A -1 stored in slot 0 never
     * matches, because list positions are at least 0.
     */
    private int mapPositionToType(int pos) {
        
        for (int i=0; i < MAP_MAX; i++)
        {
            if (m_MapIndex[i] == pos) 
                return i;
        }
        return -1;        
    }
    
    /**
     * Replaces the settings reference. With setOnly false it also refreshes the list, rebuilding
     * the rows first if the IKE version no longer matches the one they were built for.
     */
    public void updateInfo(VpnConfigInfo data, boolean setOnly,
                           CertInfo certInfo)
    {
        m_Info = data;
        // Skipping when m_Categories is null covers calls that arrive before onCreate; the rows
        // are built there later.
        if (!setOnly && m_Categories != null)
        {
            // Protect against the IKE Version changing on us mid-stream
            if (m_Info.IKEVersion != this.m_MapIKEVersion)
            {
                m_Categories.clear();
                setupConfigList(m_Categories);
                ((ConfigAdapter) m_Advanced).notifyDataSetChanged();
            }
            LOG.d(TAG, "run update on (main)");
            // The refresh is posted to the UI thread because the list views may only be touched
            // there. getActivity() must be non-null, so the fragment has to be attached when this
            // runs.
            this.getActivity().runOnUiThread(m_UpdateUI);
        }
    }

    /**
     * Wires the radio buttons inside a dialog's root view for the current m_DialogType. If any
     * expected button is missing, the case stops early and no helper or switcher is created.
     */
    public void onViewCreated(View root, boolean keepValues)
    {
        LOG.d(TAG, "onViewCreated");
        switch (m_DialogType)
        {
            // Phase 1 mode dialog with two choices: main first, aggressive second, matching
            // readSettingsP1.
            case 4:
            {
                RadioButton b1 = (RadioButton)root.findViewById(R.id.rbutton1);
                RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);

                if (b1 == null)
                    break;
                
                RadioButton b2=null;
                b2 = (RadioButton)root.findViewById(R.id.rbutton2);
                RelativeLayout i2 = (RelativeLayout)root.findViewById(R.id.ritem2);
                if (b2 == null)
                    break;
                RadioButton[] grp = new RadioButton[2];
                grp[0] = b1;
                grp[1] = b2;

                m_RadioHelp = new RadioHelper(grp);
                m_Phase1Config = new ConfigSwitcher(m_RadioHelp);
                // With keepValues false the selection is preset from m_Info. With true, the
                // checked state already in the views is kept, such as one restored with the
                // dialog.
                if (keepValues == false)
                {
                    // A mode other than the two handled here leaves no button preselected.
                    switch(m_Info.P1Mode)
                    {
                        case VpnConfigInfo.P1_MAIN:
                            m_Phase1Config.setInitial(0);
                            break;
    
                        case VpnConfigInfo.P1_AGGRESSIVE:
                            m_Phase1Config.setInitial(1);
                            break;
                            
                        default:
                            break;
                    }
                }
                // One switcher serves as both listeners, so checking a button clears the other and
                // clicking a row checks its button. The tag lets ConfigSwitcher.onClick find the
                // button inside the row.
                b1.setOnCheckedChangeListener(m_Phase1Config);
                b1.setTag(AdvancedFragmentv4.TAG_RADIO);
                b2.setOnCheckedChangeListener(m_Phase1Config);
                b2.setTag(AdvancedFragmentv4.TAG_RADIO);

                i1.setOnClickListener(m_Phase1Config);
                i2.setOnClickListener(m_Phase1Config);
                

                break;
            }

            // Suite B dialog with five choices in the order none, GCM128, GCM256, GMAC128,
            // GMAC256. This order must stay the same as in readSettingsSuiteB and in setInitial
            // below.
            case 3:
            {
                RadioButton b1 = (RadioButton)root.findViewById(R.id.rbutton1);
                RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
                if (b1 == null)
                    break;

                RadioButton b2 = (RadioButton)root.findViewById(R.id.rbutton2);
                RelativeLayout i2 = (RelativeLayout)root.findViewById(R.id.ritem2);
                if (b2 == null)
                    break;

                RadioButton b3 = (RadioButton)root.findViewById(R.id.rbutton3);
                RelativeLayout i3 = (RelativeLayout)root.findViewById(R.id.ritem3);
                if (b3 == null)
                    break;

                RadioButton b4 = (RadioButton)root.findViewById(R.id.rbutton4);
                RelativeLayout i4 = (RelativeLayout)root.findViewById(R.id.ritem4);
                if (b4 == null)
                    break;

                RadioButton b5 = (RadioButton)root.findViewById(R.id.rbutton5);
                RelativeLayout i5 = (RelativeLayout)root.findViewById(R.id.ritem5);
                if (b5 == null)
                    break;

                RadioButton[] grp = new RadioButton[5];
                grp[0] = b1;
                grp[1] = b2;
                grp[2] = b3;
                grp[3] = b4;
                grp[4] = b5;

                m_RadioHelp = new RadioHelper(grp);
                m_SuiteBConfig = new ConfigSwitcher(m_RadioHelp);
                if (keepValues == false) 
                {
                    switch(m_Info.SuiteBType)
                    {
                        case VpnConfigInfo.SUITEB_NONE:
                            m_SuiteBConfig.setInitial(0);
                            break;
    
                        case VpnConfigInfo.SUITEB_GCM128:
                            m_SuiteBConfig.setInitial(1);
                            break;
                            
                        case VpnConfigInfo.SUITEB_GCM256:
                            m_SuiteBConfig.setInitial(2);
                            break;
                            
                        case VpnConfigInfo.SUITEB_GMAC128:
                            m_SuiteBConfig.setInitial(3);
                            break;
    
                        case VpnConfigInfo.SUITEB_GMAC256:
                            m_SuiteBConfig.setInitial(4);
                            break;
    
                        default:
                            break;
                    }
                }
                
                b1.setOnCheckedChangeListener(m_SuiteBConfig);
                b1.setTag(AdvancedFragmentv4.TAG_RADIO);
                b2.setOnCheckedChangeListener(m_SuiteBConfig);
                b2.setTag(AdvancedFragmentv4.TAG_RADIO);
                b3.setOnCheckedChangeListener(m_SuiteBConfig);
                b3.setTag(AdvancedFragmentv4.TAG_RADIO);
                b4.setOnCheckedChangeListener(m_SuiteBConfig);
                b4.setTag(AdvancedFragmentv4.TAG_RADIO);
                b5.setOnCheckedChangeListener(m_SuiteBConfig);
                b5.setTag(AdvancedFragmentv4.TAG_RADIO);
                
                i1.setOnClickListener(m_SuiteBConfig);
                i2.setOnClickListener(m_SuiteBConfig);
                i3.setOnClickListener(m_SuiteBConfig);
                i4.setOnClickListener(m_SuiteBConfig);
                i5.setOnClickListener(m_SuiteBConfig);
                
                break;
            }

            // DH group dialog with ten choices, wired in the same way as the other cases.
            case 5:
            {
                RadioButton b1 = (RadioButton)root.findViewById(R.id.rbutton1);
                RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
                if (b1 == null)
                    break;

                RadioButton b2 = (RadioButton)root.findViewById(R.id.rbutton2);
                RelativeLayout i2 = (RelativeLayout)root.findViewById(R.id.ritem2);
                if (b2 == null)
                    break;

                RadioButton b3 = (RadioButton)root.findViewById(R.id.rbutton3);
                RelativeLayout i3 = (RelativeLayout)root.findViewById(R.id.ritem3);
                if (b3 == null)
                    break;

                RadioButton b4 = (RadioButton)root.findViewById(R.id.rbutton4);
                RelativeLayout i4 = (RelativeLayout)root.findViewById(R.id.ritem4);
                if (b4 == null)
                    break;

                RadioButton b5 = (RadioButton)root.findViewById(R.id.rbutton5);
                RelativeLayout i5 = (RelativeLayout)root.findViewById(R.id.ritem5);
                if (b5 == null)
                    break;

                RadioButton b6 = (RadioButton)root.findViewById(R.id.rbutton6);
                RelativeLayout i6 = (RelativeLayout)root.findViewById(R.id.ritem6);
                if (b6 == null)
                    break;

                RadioButton b7 = (RadioButton)root.findViewById(R.id.rbutton7);
                RelativeLayout i7 = (RelativeLayout)root.findViewById(R.id.ritem7);
                if (b7 == null)
                    break;

                RadioButton b8 = (RadioButton)root.findViewById(R.id.rbutton8);
                RelativeLayout i8 = (RelativeLayout)root.findViewById(R.id.ritem8);
                if (b8 == null)
                    break;

                RadioButton b9 = (RadioButton)root.findViewById(R.id.rbutton9);
                RelativeLayout i9 = (RelativeLayout)root.findViewById(R.id.ritem9);
                if (b9 == null)
                    break;

                RadioButton b10 = (RadioButton)root.findViewById(R.id.rbutton10);
                RelativeLayout i10 = (RelativeLayout)root.findViewById(R.id.ritem10);
                if (b10 == null)
                    break;

                RadioButton[] grp = new RadioButton[10];
                grp[0] = b1;
                grp[1] = b2;
                grp[2] = b3;
                grp[3] = b4;
                grp[4] = b5;
                grp[5] = b6;
                grp[6] = b7;
                grp[7] = b8;
                grp[8] = b9;
                grp[9] = b10;

                m_RadioHelp = new RadioHelper(grp);
                m_DHGroupConfig = new ConfigSwitcher(m_RadioHelp);
                if (keepValues == false) 
                {
                    // Translates the stored group number to a button index. For example, group 14
                    // becomes index 4, the fifth button. readSettingsDHGroup applies the reverse
                    // table, so both tables and the layout order must change together. Any other
                    // group number leaves no button preselected.
                    switch(m_Info.P1DHGroup)
                    {
                        case 0:
                            m_DHGroupConfig.setInitial(0);
                            break;
    
                        case 1:
                            m_DHGroupConfig.setInitial(1);
                            break;
                            
                        case 2:
                            m_DHGroupConfig.setInitial(2);
                            break;
                            
                        case 5:
                            m_DHGroupConfig.setInitial(3);
                            break;
    
                        case 14:
                            m_DHGroupConfig.setInitial(4);
                            break;
    
                        case 15:
                            m_DHGroupConfig.setInitial(5);
                            break;
    
                        case 16:
                            m_DHGroupConfig.setInitial(6);
                            break;
    
                        case 17:
                            m_DHGroupConfig.setInitial(7);
                            break;
    
                        case 18:
                            m_DHGroupConfig.setInitial(8);
                            break;
    
                        case 24:
                            m_DHGroupConfig.setInitial(9);
                            break;
                            
                        default:
                            break;
                    }
                }
                
                b1.setOnCheckedChangeListener(m_DHGroupConfig);
                b1.setTag(AdvancedFragmentv4.TAG_RADIO);
                b2.setOnCheckedChangeListener(m_DHGroupConfig);
                b2.setTag(AdvancedFragmentv4.TAG_RADIO);
                b3.setOnCheckedChangeListener(m_DHGroupConfig);
                b3.setTag(AdvancedFragmentv4.TAG_RADIO);
                b4.setOnCheckedChangeListener(m_DHGroupConfig);
                b4.setTag(AdvancedFragmentv4.TAG_RADIO);
                b5.setOnCheckedChangeListener(m_DHGroupConfig);
                b5.setTag(AdvancedFragmentv4.TAG_RADIO);
                b6.setOnCheckedChangeListener(m_DHGroupConfig);
                b6.setTag(AdvancedFragmentv4.TAG_RADIO);
                b7.setOnCheckedChangeListener(m_DHGroupConfig);
                b7.setTag(AdvancedFragmentv4.TAG_RADIO);
                b8.setOnCheckedChangeListener(m_DHGroupConfig);
                b8.setTag(AdvancedFragmentv4.TAG_RADIO);
                b9.setOnCheckedChangeListener(m_DHGroupConfig);
                b9.setTag(AdvancedFragmentv4.TAG_RADIO);
                b10.setOnCheckedChangeListener(m_DHGroupConfig);
                b10.setTag(AdvancedFragmentv4.TAG_RADIO);

                i1.setOnClickListener(m_DHGroupConfig);
                i2.setOnClickListener(m_DHGroupConfig);
                i3.setOnClickListener(m_DHGroupConfig);
                i4.setOnClickListener(m_DHGroupConfig);
                i5.setOnClickListener(m_DHGroupConfig);
                i6.setOnClickListener(m_DHGroupConfig);
                i7.setOnClickListener(m_DHGroupConfig);
                i8.setOnClickListener(m_DHGroupConfig);
                i9.setOnClickListener(m_DHGroupConfig);
                i10.setOnClickListener(m_DHGroupConfig);

                break;
            }
            
            default:
                break;
        }
    }

    //
    // DialogResultListener Methods
    //
    
    public void onDialogShow()
    {
    }
    
    /**
     * Called when the dialog is accepted. It copies the checked radio button into m_Info, drops
     * the dialog's helpers and redraws the list with the new values.
     */
    public void positiveResult()
    {
        LOG.d(TAG, "++ RESULT!");
        
        Dialog d = m_Dialog.getDialog();
        if (d != null)
        {
            View root = d.findViewById(R.id.subtree);
            // The subtree view must exist in the dialog, and this fragment's list view must exist
            // too, because getListView() is called at the end.
            if (root != null && mViewCreated)
            {
                switch (m_DialogType)
                {
                    case 4:
                        readSettingsP1(root);
                        // The helpers belong to the dialog just closed. Clearing them lets the
                        // next dialog start with fresh ones.
                        m_RadioHelp = null;
                        m_Phase1Config = null;
                        break;
                        
                    case 5:
                        readSettingsDHGroup(root);
                        m_RadioHelp = null;
                        m_DHGroupConfig = null;
                        break;

                    case 3:
                        readSettingsSuiteB(root);
                        m_RadioHelp = null;
                        m_SuiteBConfig = null;
                        break;

                    default:; // Nothing to do
                }

                LOG.d(TAG, "++ updateValues");
                // Writing the row maps alone does not redraw rows that are already visible, so the
                // list views are also invalidated.
                setMapValues();
                getListView().invalidateViews();
            }
        }
    }
    
    /**
     * Called when the dialog is cancelled. It only drops the helpers and leaves m_Info as it was.
     */
    public void negativeResult()
    {
        LOG.d(TAG, "-- RESULT!");
        switch (m_DialogType)
        {
            case 4:
                m_RadioHelp = null;
                m_Phase1Config = null;
                break;
                
            case 5:
                m_RadioHelp = null;
                m_DHGroupConfig = null;
                break;

            case 3:
                m_RadioHelp = null;
                m_SuiteBConfig = null;
                break;

            default:; // Nothing to do
        }
    }

    /**
     * Handles the checkbox rows. Each button carries its row title under R.id.tag_title, and that
     * title is matched against the same string resources that setupConfigList uses. A button
     * without that tag is ignored.
     */
    public void onCheckedChanged(CompoundButton b, boolean isChecked) 
    {
        String ttl = (String)b.getTag(R.id.tag_title);
        if (ttl == null)
            return;

        if (ttl.equals(getString(R.string.config_cat_mikeextension)))
        {
            // Writing only on a real change makes a repeated callback with the same state do
            // nothing.
            if (m_Info.MOBIKEEnabled != isChecked)
            {
                m_Info.MOBIKEEnabled = isChecked;
                // Only the value column is updated here; the button itself already shows the new
                // checked state.
                this.setMapValues();
            }
        }
        else if (ttl.equals(getString(R.string.config_cat_dpd)))
        {
            if (m_Info.DeadPeerDetect != isChecked)
            {
                m_Info.DeadPeerDetect = isChecked;
                setMapValues();
            }
        }
        else if (ttl.equals(getString(R.string.config_cat_pfs)))
        {
            if (m_Info.isPFS != isChecked)
            {
                m_Info.isPFS = isChecked;
                setMapValues();
            }
        }
        LOG.d(TAG, "onCheckedChanged - " + m_DialogType);
    }
    
    /**
     * A click on a whole checkbox row toggles the button with id check1 found inside it. A row
     * without that button is ignored.
     */
    public void onClick(View v) 
    {
        LOG.d(TAG, "onClick");
        
        CompoundButton b = (CompoundButton)v.findViewById(R.id.check1);
        if (b == null)
            return;

        if (b.isChecked())
            b.setChecked(false);
        else 
            b.setChecked(true);
        
        // The handler is also called explicitly. If the button's own listener is this fragment as
        // well, the second call sees an unchanged value and does nothing, thanks to the guard in
        // onCheckedChanged.
        onCheckedChanged(b, b.isChecked());
    }
 
    //
    // Private methods.
    //

    private void showDialog()
    {
        // Opens the dialog matching m_DialogType, using one transaction for both the removal of
        // any previous dialog and the new one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(DialogConfigFragmentv4.TAG_DIALOG);
        // An existing dialog under the same tag is removed first, so two never stack. If the
        // removal throws, the method logs it and returns without showing anything.
        if (prev != null && prev.isAdded())
        {
        	try
        	{
        		ft.remove(prev);
        	}
        	catch(IllegalStateException ex)
        	{
        		LOG.e(TAG,"exception while removing the advanced fragment");
        		return;
        	}
        	
        }
        // Putting the transaction on the back stack means Back pops it, which dismisses the
        // dialog.
        ft.addToBackStack(null);

        m_Dialog = null;
        // Only slots 3, 4 and 5 have a dialog layout. For any other slot, m_Dialog stays null and
        // the transaction is never committed.
        switch(m_DialogType)
        {
            case 4:
                m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_phase1,
                                                              R.layout.tabbed_config_p1mode);
                break;
            
            case 5:
                m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_dh,
                                                              R.layout.tabbed_config_dhgroup);
                break;
                
            case 3:
                m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_suiteb,
                                                              R.layout.tabbed_config_suiteb);
                break;
                
            default:
                m_Dialog = null;  // No dialog...
                break;
        }
        
        if (m_Dialog != null)
        {
            m_Dialog.setResultListener(this);
            // show() commits the transaction under TAG_DIALOG, the same tag that onResume and the
            // next showDialog look up.
            m_Dialog.show(ft, DialogConfigFragmentv4.TAG_DIALOG);
        }
    }

    /**
     * UI-thread refresh posted by updateInfo. It recomputes the row values and redraws the list.
     */
    protected class MapUpdater implements Runnable
    {
        public void run()
        {
            // The list view exists only while mViewCreated is true, so calling getListView()
            // without this guard could fail before onCreateView or after onDestroyView.
            if (mViewCreated)
            {
                checkSettingsConsistency();
                setMapValues();
                ListView lv = getListView();
                if (lv != null) {
                    LOG.d(TAG, "invalidate list");
                	lv.invalidateViews();
                }
            }
        }
    }

    private void checkSettingsConsistency() {
    }
    
    /**
     * Buttons are tested in layout order and the first checked one wins. If none is checked, or
     * any button is missing, SuiteBType stays unchanged.
     */
    private void readSettingsSuiteB(View root)
    {
        RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
        RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
        RadioButton r3 = (RadioButton)root.findViewById(R.id.rbutton3);
        RadioButton r4 = (RadioButton)root.findViewById(R.id.rbutton4);
        RadioButton r5 = (RadioButton)root.findViewById(R.id.rbutton5);
        
        if (r1 == null || r2 == null || r3 == null || r4 == null || r5 == null)
            return;

        if (r1.isChecked() == true)
            m_Info.SuiteBType = VpnConfigInfo.SUITEB_NONE;
        else if (r2.isChecked() == true)
            m_Info.SuiteBType = VpnConfigInfo.SUITEB_GCM128;
        else if (r3.isChecked() == true)
            m_Info.SuiteBType = VpnConfigInfo.SUITEB_GCM256;
        else if (r4.isChecked() == true)
            m_Info.SuiteBType = VpnConfigInfo.SUITEB_GMAC128;
        else if (r5.isChecked() == true)
            m_Info.SuiteBType = VpnConfigInfo.SUITEB_GMAC256;
    }       

    /**
     * Maps button 1 to main mode and button 2 to aggressive mode. If neither is checked, P1Mode is
     * unchanged.
     */
    private void readSettingsP1(View root)
    {
        RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
        RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
        
        if (r1 == null || r2 == null)
            return;

        if (r1.isChecked() == true)
            m_Info.P1Mode = VpnConfigInfo.P1_MAIN;
        else if (r2.isChecked() == true)
            m_Info.P1Mode = VpnConfigInfo.P1_AGGRESSIVE;
    }       

    /**
     * The reverse of the table in onViewCreated. For example, the seventh button checked stores
     * group 16. If no button is checked, or any is missing, P1DHGroup is unchanged.
     */
    private void readSettingsDHGroup(View root)
    {
        RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
        RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
        RadioButton r3 = (RadioButton)root.findViewById(R.id.rbutton3);
        RadioButton r4 = (RadioButton)root.findViewById(R.id.rbutton4);
        RadioButton r5 = (RadioButton)root.findViewById(R.id.rbutton5);
        RadioButton r6 = (RadioButton)root.findViewById(R.id.rbutton6);
        RadioButton r7 = (RadioButton)root.findViewById(R.id.rbutton7);
        RadioButton r8 = (RadioButton)root.findViewById(R.id.rbutton8);
        RadioButton r9 = (RadioButton)root.findViewById(R.id.rbutton9);
        RadioButton r10 = (RadioButton)root.findViewById(R.id.rbutton10);
        
        if (r1 == null || r2 == null || r3 == null || r4 == null || r5 == null ||
            r6 == null || r7 == null || r8 == null || r9 == null || r10 == null)
            return;

        if (r1.isChecked() == true)
            m_Info.P1DHGroup = 0;
        else if (r2.isChecked() == true)
            m_Info.P1DHGroup = 1;
        else if (r3.isChecked() == true)
            m_Info.P1DHGroup = 2;
        else if (r4.isChecked() == true)
            m_Info.P1DHGroup = 5;
        else if (r5.isChecked() == true)
            m_Info.P1DHGroup = 14;
        else if (r6.isChecked() == true)
            m_Info.P1DHGroup = 15;
        else if (r7.isChecked() == true)
            m_Info.P1DHGroup = 16;
        else if (r8.isChecked() == true)
            m_Info.P1DHGroup = 17;
        else if (r9.isChecked() == true)
            m_Info.P1DHGroup = 18;
        else if (r10.isChecked() == true)            
            m_Info.P1DHGroup = 24;
    }       

    /**
     * Rewrites the value column of every row from m_Info, using m_MapIndex to find each row. It
     * needs m_Info to be non-null and m_MapIndex to have been filled by setupConfigList.
     */
    private void setMapValues()
    {
        LOG.d(TAG, "setMapValues");
        if (m_Categories == null || m_MapIndex.length <=0)
            return;
        
        int mapIndex = m_MapIndex[0];
        HashMap<String, String> map; 

        // The MOBIKE entry only exists for IKE version 2
        if (m_Info.IKEVersion == 2 && mapIndex >= 0)
        {
            // The mapIndex >= 0 test also skips the update when the version is 2 but the rows were
            // built without the MOBIKE row.
            map = (HashMap)m_Categories.get(mapIndex);
            if (m_Info.MOBIKEEnabled)
                map.put(cols[1], "true");
            else
                map.put(cols[1], "false");
        }

        // Checkbox values are stored as the strings "true" and "false", not as booleans.
        map = (HashMap)m_Categories.get(m_MapIndex[1]);
        if (m_Info.DeadPeerDetect) 
            map.put(cols[1], "true");
        else
            map.put(cols[1], "false");
            
        map = (HashMap)m_Categories.get(m_MapIndex[2]);
        if (m_Info.isPFS) 
            map.put(cols[1], "true");
        else
            map.put(cols[1], "false");
            
        map = (HashMap)m_Categories.get(m_MapIndex[3]);
        // A Suite B value outside the five known constants is shown with the invalid-setting text.
        switch (m_Info.SuiteBType) {

            case VpnConfigInfo.SUITEB_NONE:
                map.put(cols[1], getString(R.string.config_suiteb_off));
                break;

            case VpnConfigInfo.SUITEB_GCM128:
                map.put(cols[1], getString(R.string.config_suiteb_G128));
                break;

            case VpnConfigInfo.SUITEB_GCM256:
                map.put(cols[1], getString(R.string.config_suiteb_G256));
                break;

            case VpnConfigInfo.SUITEB_GMAC128:
                map.put(cols[1], getString(R.string.config_suiteb_GA128));
                break;

            case VpnConfigInfo.SUITEB_GMAC256:
                map.put(cols[1], getString(R.string.config_suiteb_GA256));
                break;

            default:
                map.put(cols[1], getString(R.string.config_invalid));
                break;
        }

        map = (HashMap)m_Categories.get(m_MapIndex[4]);
        switch (m_Info.P1Mode) {

            case VpnConfigInfo.P1_MAIN:
                map.put(cols[1], getString(R.string.config_phase1_main));
                break;

            case VpnConfigInfo.P1_AGGRESSIVE:
                map.put(cols[1], getString(R.string.config_phase1_aggressive));
                break;

            default:
                map.put(cols[1], getString(R.string.config_invalid));
                break;
        }

        map = (HashMap)m_Categories.get(m_MapIndex[5]);
        // Group 0 shows the default text. Any other group shows the prefix, a space and the
        // number; for example, 14 gives the prefix followed by " 14".
        switch (m_Info.P1DHGroup) {

            case 0:
                map.put(cols[1], getString(R.string.config_dhgroup_default));
                break;

            default:
                map.put(cols[1],
                        getString(R.string.config_dhgroup_pre)
                        + " " + Integer.toString(m_Info.P1DHGroup));
                break;
        }
    }

    /**
     * Appends the rows in a fixed order and records each row's position in m_MapIndex. It also
     * sets m_MapIKEVersion to the version the rows were built for.
     */
    private void setupConfigList(ArrayList<Map<String, ?>> lst) {

        int id=0;
        // An alias, so the writes below land directly in m_MapIndex, which must already be
        // allocated.
        int [] indexes = m_MapIndex;
        HashMap<String, String> map;

        map = new HashMap<String, String>();
        map.put(cols[0], getString(R.string.config_cat_mikeextension));
        map.put(cols[1], "false");
        map.put(cols[2], "check");
        // The MOBIKE row is added only for IKE version 2, so without it every later row sits one
        // position lower.
        if (m_Info != null && m_Info.IKEVersion == 2)
        {
            lst.add(map);
            indexes[0] = id++;
            m_MapIKEVersion = m_Info.IKEVersion;
        }
        else
        {
            // -1 marks the MOBIKE slot as absent. setMapValues skips it and mapPositionToType
            // never returns it.
            indexes[0] = -1;
            m_MapIKEVersion = -1;
        }

        map = new HashMap<String, String>();
        map.put(cols[0], getString(R.string.config_cat_dpd));
        // Initial values are placeholders; setMapValues overwrites them from m_Info.
        map.put(cols[1], "true");
        map.put(cols[2], "check");
        lst.add(map);
        indexes[1] = id++;

        map = new HashMap<String, String>();
        map.put(cols[0], getString(R.string.config_cat_pfs));
        map.put(cols[1], "false");
        map.put(cols[2], "check");
        lst.add(map);
        indexes[2] = id++;

        map = new HashMap<String, String>();
        map.put(cols[0], getString(R.string.config_cat_suiteb));
        map.put(cols[1], "Disabled");
        // "text" rows are the ones that open a selection dialog instead of toggling a checkbox.
        map.put(cols[2], "text");
        lst.add(map);
        indexes[3] = id++;

        map = new HashMap<String, String>();
        map.put(cols[0], getString(R.string.config_cat_phase1));
        map.put(cols[1], "Agressive");
        map.put(cols[2], "text");
        lst.add(map);
        indexes[4] = id++;

        map = new HashMap<String, String>();
        map.put(cols[0], getString(R.string.config_cat_dh));
        map.put(cols[1], "Default");
        map.put(cols[2], "text");
        lst.add(map);
        indexes[5] = id++;
    }

    // Helper that keeps a group of radio buttons mutually exclusive.
    protected class RadioHelper
    {
        /**
         * The buttons in the order used by the index-based methods, matching the group arrays
         * built in onViewCreated.
         */
        private RadioButton[] m_Buttons;
        
        public RadioHelper(RadioButton[] b)
        {
            m_Buttons = b;
        }
        
        // Make one button default (by index).
        public void initialButton(int idx)
        {
            // An index outside the group is ignored.
            if (idx >= 0 && idx < m_Buttons.length)
            {
                m_Buttons[idx].setChecked(true);
                // Clears the other buttons, because the buttons are separate views and do not
                // clear each other on their own.
                activateButton(idx);
            }
        }

        // Get the current Radio Button Selection
        public int getCurrentIndex()
        {
            for (int i=0; i < m_Buttons.length; i++)
            {
                if (m_Buttons[i].isChecked())
                    return i;
            }
            // Returns 0 when nothing is checked, which looks the same as the first button being
            // checked.
            return 0;
        }

        // Activate one button and turn off all the others at the same time.
        public void activateButton(int idx) 
        {
            // Unchecks every other button but leaves idx as it is. Callers check that button
            // themselves first, or pass a button that is already checked.
            if (idx >= 0 && idx < m_Buttons.length)
            {
                for (int i=0; i < m_Buttons.length; i++)
                {
                    if (i == idx)
                        continue;

                    m_Buttons[i].setChecked(false);
                }
            }
        }

        // Activate the given button and turn off the others.
        public void activateButton(View b)
        {
            // Finds the view's position in the group. A view that is not in the group is ignored.
            int vIdx=-1;       
            for (int i=0; i < m_Buttons.length; i++)
            {
                if (b.equals(m_Buttons[i]))
                {
                    vIdx = i;
                    break;
                }
            }
            if (vIdx != -1)
                activateButton(vIdx);
        }
    }
    
    // Listener for the radio buttons and their row items in a dialog:
    // checking a button or clicking its row selects it and clears the others.
    protected class ConfigSwitcher 
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
    {
        /**
         * The group this switcher keeps exclusive.
         */
        RadioHelper m_Radio;
        
        public ConfigSwitcher(RadioHelper r)
        {
            m_Radio = r;
        }

        /**
         * Checks the button at idx and clears the rest. It is used to show the saved setting when
         * a dialog opens.
         */
        public void setInitial(int idx)
        {
            m_Radio.initialButton(idx);
        }

        public void onCheckedChanged(CompoundButton buttonView, 
                                     boolean isChecked)
        {
            LOG.d(TAG, "onCheckedChanged");
            // Only check events are handled. The unchecks that activateButton makes fire this
            // listener with false and are ignored, which keeps the callbacks from recursing.
            if (isChecked)
                m_Radio.activateButton(buttonView);
        }

        public void onClick(View v)
        {
            // findViewWithTag searches the clicked row and its children for the button tagged in
            // onViewCreated. Checking it fires onCheckedChanged above, which clears the rest of
            // the group.
            View r = v.findViewWithTag(AdvancedFragmentv4.TAG_RADIO);
            if (r != null)
            {
                LOG.d(TAG, "IKE-onClick");
                ((CompoundButton)r).setChecked(true);
            }
        }
    }


}

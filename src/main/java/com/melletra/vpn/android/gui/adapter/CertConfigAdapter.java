/*
 * Supplies the rows of a certificate list in KeyCertFragmentv4: each row is a certificate slot
 * with a title, a stored or empty label and an icon. getCount and getItemId map list positions to
 * slots (CA certificate, user certificate, private key) according to the adapter type. getItem
 * decides from VpnConfigInfo whether a slot applies and has data, and getView combines that answer
 * with the loaded flags from CertInfo to choose the label and icon. Taps on a row's icon are
 * forwarded to the fragment's onIconClick.
 */
package com.melletra.vpn.android.gui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.fragment.KeyCertFragmentv4;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.CertInfo;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

public class CertConfigAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = CertConfigAdapter.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    /**
     * TYPE_ALLCERTS yields two rows (CA and user certificate) and TYPE_ONLYCACERT one; any other
     * type value yields no rows.
     */
    public static final int TYPE_ALLCERTS = 1;
    public static final int TYPE_ONLYCACERT = 2;
    private final int m_Type;
    /**
     * Slot indices double as indexes into m_TitleRes, so the order here must match that array.
     */
    public static final int CA_CERT_IDX = 0;
    public static final int USER_CERT_IDX = 1;
    public static final int PKI_CERT_IDX = 2;

    private final int[] m_TitleRes = new int[] {
        R.string.config_server_cert,
        R.string.config_client_cert,
        R.string.config_private_key
    };

    private LayoutInflater m_Inflater;
    private VpnConfigInfo m_Info;
    private KeyCertFragmentv4 m_Parent;
    private CertInfo certInfo;
    /**
     * Copied from certInfo at construction; getView ORs them with the current certInfo flags, so a
     * slot counts as stored if either says so.
     */
    public boolean m_ca_cert_set = false;
    public boolean m_user_cert_set = false;

    public CertConfigAdapter(KeyCertFragmentv4 fragment, int type, VpnConfigInfo data, CertInfo certInfo) {
        super();
        m_Type = type;
        m_Info = data;
        m_Parent = fragment;
        m_ca_cert_set = certInfo.currCaCertLoaded;
        m_user_cert_set = certInfo.currUsrCertLoaded;
        this.certInfo = certInfo;
        // The inflater is only set when the fragment is attached to an activity; getView inflates
        // new rows through it.
        if ( fragment != null && fragment.getActivity() != null )
        	m_Inflater = LayoutInflater.from(fragment.getActivity().getApplicationContext());
    }

    @Override
    public int getCount() {
        int res = 0;
        switch ( m_Type ) {
            case TYPE_ALLCERTS:
                res = 2;
                break;
            case TYPE_ONLYCACERT:
                res = 1;
                break;
        }
        return res;
    }

    @Override
    public Object getItem(int position) {
        // Returns a Boolean meaning the slot applies to the configured authentication and holds
        // data; a position outside the slots of TYPE_ALLCERTS leaves it null.
        Object res = null;
        switch ( m_Type ) {
            case TYPE_ALLCERTS: {
                // With certificate-based rows, any auth method other than AUTH_CERT marks every
                // position as not applicable.
                if ( m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_CERT ) {
                    res = Boolean.FALSE;
                    break;
                }
                switch ( position ) {
                    case CA_CERT_IDX:
                        // A slot holds data when its data type is anything other than FTYPE_EMPTY.
                        res = m_Info.ServerCertDataType.intValue() != VpnConfigInfo.FTYPE_EMPTY;
                        break;
                    case USER_CERT_IDX:
                        res = m_Info.ClientCertDataType.intValue() != VpnConfigInfo.FTYPE_EMPTY;
                        break;
                    case PKI_CERT_IDX:
                        res = m_Info.ClientKeyDataType.intValue() != VpnConfigInfo.FTYPE_EMPTY;
                        break;
                }
                break;
            }
            case TYPE_ONLYCACERT:
                // In CA-only mode PSK and certificate auth are excluded; every other method must
                // also agree with the fragment's dialog type.
                if ( m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_PSK &&
                        m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_CERT ) {
                    
                    // The dialog type must match the configured auth method
                    int dialog_type = m_Parent.getDialogtype(); 
                    // Dialog types 2 to 5 each require one auth method (2 HYBRIDRSA, 3 EAP_MD5, 4
                    // EAP_MSCHAP, 5 CAC_BASED) and return false on mismatch; other dialog types
                    // skip the check. Example: dialog type 3 with AUTH_EAP_MD5 falls through to
                    // the server-certificate test, while with AUTH_HYBRIDRSA it returns false.
                    switch(dialog_type) {
                        case 2:
                            if(m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_HYBRIDRSA)
                                return Boolean.FALSE;
                            else
                                break;
                        case 3:
                            if(m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_EAP_MD5)
                                return Boolean.FALSE;
                            else
                                break;
                        case 4:
                            if(m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_EAP_MSCHAP)
                                return Boolean.FALSE;
                            else
                                break;
                        case 5:
                            if(m_Info.AuthMethod.intValue() != VpnConfigInfo.AUTH_CAC_BASED)
                                return Boolean.FALSE;
                            else
                                break;
                        default:
                            break;
                    }
                    res = m_Info.ServerCertDataType.intValue() != VpnConfigInfo.FTYPE_EMPTY;
                } else {
                    res = Boolean.FALSE;
                }
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public long getItemId(int position) {
        // TYPE_ALLCERTS uses the position as slot index, CA-only mode always maps to slot 0, and
        // an unknown type gives -1.
        long res = -1;
        switch ( m_Type ) {
            case TYPE_ALLCERTS:
                res = position;
                break;
            case TYPE_ONLYCACERT:
                res = 0;
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = m_Inflater.inflate(R.layout.tabbed_config_cert_entry, null);
            ImageView iv = (ImageView) v.findViewById(R.id.img1);
            // The click listener is attached only when a row is inflated; recycled rows keep the
            // one set then.
            if ( iv != null )
                iv.setOnClickListener(this);
         }
         if ( v != null ) {
            // The item id is the slot index; for example, in CA-only mode position 0 gives id 0,
            // the config_server_cert title and the CA branches below.
            int idx = (int) getItemId(position);
            int tRes = m_TitleRes[idx];
            boolean loaded = ((Boolean)getItem(position)).booleanValue();
    
            TextView tt = (TextView) v.findViewById(R.id.text1);
            if ( tt != null ) {
                tt.setText(tRes);
            }
    
            TextView tt1 = (TextView) v.findViewById(R.id.text2);
            if ( tt1 != null ) {
                if ( loaded ) {
                    // For an applicable slot, CA and user rows read stored only when the
                    // construction-time or current loaded flag is set; the key row always reads
                    // stored. Example: a CA slot with non-empty data but both flags false still
                    // shows config_cert_empty.
                    int resid = R.string.config_cert_empty;
                    switch ( idx )  {
                        case CA_CERT_IDX:
                            resid = ( ( !certInfo.currCaCertLoaded && !m_ca_cert_set ) ?  R.string.config_cert_empty : R.string.config_cert_stored );
                            break;
                        case USER_CERT_IDX:
                            resid = ( ( m_user_cert_set || certInfo.currUsrCertLoaded ) ?  R.string.config_cert_stored : R.string.config_cert_empty );
                            break;
                        case PKI_CERT_IDX:
                            resid = R.string.config_key_stored;
                            break;
                    }
                    tt1.setText(resid);
                }
                else {
                    tt1.setText(R.string.config_cert_empty);
                }
            }
    
            ImageView iv = (ImageView) v.findViewById(R.id.img1);
            if ( iv != null ) {
                // Icons follow the same flag rules as the label, so a slot shows ic_list_none
                // exactly when its label reads empty.
                if ( loaded ) {
                    switch ( idx )  {
                        case CA_CERT_IDX:
                            if ( m_ca_cert_set || certInfo.currCaCertLoaded ) {
                                iv.setImageResource(R.drawable.ic_list_authority);
                            }
                            else {
                                iv.setImageResource(R.drawable.ic_list_none);
                            }
                            break;
                        case USER_CERT_IDX:
                            if ( m_user_cert_set || certInfo.currUsrCertLoaded ) {
                                iv.setImageResource(R.drawable.ic_list_certificate);
                            }
                            else {
                                iv.setImageResource(R.drawable.ic_list_none);
                            }
                            break;
                        case PKI_CERT_IDX:
                            iv.setImageResource(R.drawable.ic_list_key);
                            break;
                    }
                } else {
                    iv.setImageResource(R.drawable.ic_list_none);
                }
            }
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        LOG.d(TAG, "onClick");
        // The fragment receives the tapped ImageView itself, not the row position.
        m_Parent.onIconClick(v);
     }
}

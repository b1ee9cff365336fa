/*
 * Checks the status list's options menu and the settings screen through Robolectric; each test
 * builds its own AppHost with the mock VPN service. Menu items are clicked through the activity's
 * shadow, and the resulting dialogs are taken as the latest dialog. Certificate-validation choices
 * are read back from the service by key string. The settings screen is reached by pushing a
 * control state to MasterControl instead of through the menu.
 */
package com.melletra.vpn.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletra.vpn.android.gui.activity.SettingsAndConfigActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The VPN list's options menu (View log, Certificate validation, About) and the settings screen
 * (state 105).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Keys of the three certificate checks in the mock service; the assertions below expect 1 for
     * a check that is on and 0 for one that is off.
     */
    private static final String KEY_USAGE = "KEYVPN_CHECK_CERT_KEYUSAGE";
    private static final String SUBJECT_NAME = "KEYVPN_CHECK_CERT_SUBJECT_NAME";
    private static final String REVOCATION = "KEYVPN_CHECK_CERT_REVOKE_STATUS";

    @Test
    public void viewLogShowsTheServiceLogAfterAConnect() throws Exception {
        AppHost host = new AppHost();
        MocKeyVpnConnection office = new MocKeyVpnConnection();
        office.name = "Office";
        office.host = "10.0.0.1";
        office.psk = "office-key";
        // Office is created before start so the list opens with one row.
        host.vpn.createConnection(office, null, 0);
        VPNStatusActivity list = host.start();

        ListView rows = (ListView) list.findViewById(android.R.id.list);
        host.waitFor(() -> rows.getChildCount() == 1, 5000);
        // Clicking the row connects; the state is polled until CONNECTED so that the log already
        // holds the connect line.
        rows.getChildAt(0).performClick();
        host.waitFor(() -> "CONNECTED".equals(state(host, "Office")), 5000);

        shadowOf(list).clickMenuItem(R.id.applevel_view_log);
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing());
        String shown = ((TextView) log.findViewById(R.id.failure_log_messages)).getText().toString();
        assertTrue(shown, shown.contains("startConnection Office: connected"));
        // The dialog text must equal host.utils.getLogs(500) exactly, not merely contain the
        // connect line.
        assertEquals(host.utils.getLogs(500), shown);
    }

    /**
     * Wraps getState's checked exception in an AssertionError so the call can be used inside the
     * waitFor lambda.
     */
    private static String state(AppHost host, String name) {
        try {
            return host.vpn.getState(name, 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog openCertValidation(VPNStatusActivity list) {
        shadowOf(list).clickMenuItem(R.id.applevel_cert_validation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static CheckBox box(AlertDialog dialog, int id) {
        return (CheckBox) dialog.findViewById(id);
    }

    @Test
    public void certificateValidationOkStoresTheChangeAndCancelChangesNothing() throws Exception {
        AppHost host = new AppHost();
        VPNStatusActivity list = host.start();

        AlertDialog dialog = openCertValidation(list);
        // Every check starts off in a fresh host.
        assertFalse(box(dialog, R.id.key_usage).isChecked());
        box(dialog, R.id.key_usage).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(dialog.isShowing());
        // OK stores only what changed: key usage becomes 1 and the other two stay 0.
        assertEquals(1, host.vpn.getCertificateValidationStatus(KEY_USAGE));
        assertEquals(0, host.vpn.getCertificateValidationStatus(SUBJECT_NAME));
        assertEquals(0, host.vpn.getCertificateValidationStatus(REVOCATION));

        dialog = openCertValidation(list);
        assertTrue(box(dialog, R.id.key_usage).isChecked());
        assertFalse(box(dialog, R.id.subject_name).isChecked());
        // Two boxes are toggled and then Cancel is pressed; the service must still hold key usage
        // 1 and subject name 0.
        box(dialog, R.id.subject_name).performClick();
        box(dialog, R.id.key_usage).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertFalse(dialog.isShowing());
        assertEquals(1, host.vpn.getCertificateValidationStatus(KEY_USAGE));
        assertEquals(0, host.vpn.getCertificateValidationStatus(SUBJECT_NAME));

        // Reopening shows the stored values, not the cancelled clicks.
        dialog = openCertValidation(list);
        assertTrue(box(dialog, R.id.key_usage).isChecked());
        assertFalse(box(dialog, R.id.subject_name).isChecked());

        // closed with back, it stays closed when the screen is rotated
        dialog.onBackPressed();
        // recreate rebuilds the activity as a rotation would. host.top() must be a new instance,
        // and the dialog dismissed with back must not come back.
        list.recreate();
        host.pump();
        assertTrue(host.top() instanceof VPNStatusActivity && host.top() != list);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aboutOpensTheAboutDialog() throws Exception {
        AppHost host = new AppHost();
        VPNStatusActivity list = host.start();

        shadowOf(list).clickMenuItem(R.id.applevel_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // withText searches the dialog's whole view tree for the about text.
        assertNotNull(AppHost.withText(about.getWindow().getDecorView(), list.getString(R.string.layout_about_text)));
    }

    @Test
    public void settingsScreenOpensThroughState105AndItsButtonsSwitchTheirLabels() throws Exception {
        AppHost host = new AppHost();
        VPNStatusActivity list = host.start();

        // PUSH_CONTROL with CNTL_SETTINGS starts the settings activity without going through any
        // menu item.
        MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_SETTINGS, null);
        host.waitFor(() -> host.top() instanceof SettingsAndConfigActivity, 5000);
        SettingsAndConfigActivity settings = (SettingsAndConfigActivity) host.top();
        View screen = settings.getWindow().getDecorView();

        Spinner logging = (Spinner) settings.findViewById(R.id.info);
        String[] methods = settings.getResources().getStringArray(R.array.loggingMethodList);
        // The spinner must offer every entry of loggingMethodList, with the first one selected.
        assertEquals(methods.length, logging.getAdapter().getCount());
        assertEquals(methods[0], logging.getSelectedItem().toString());

        // Buttons are found by their labels, so the starting labels Manual and Logging enabled are
        // part of the check. Each click must switch the label, and a second click must switch it
        // back.
        TextView mode = AppHost.withText(screen, settings.getString(R.string.button_manual));
        mode.performClick();
        assertEquals(settings.getString(R.string.button_automatic), mode.getText().toString());
        mode.performClick();
        assertEquals(settings.getString(R.string.button_manual), mode.getText().toString());

        TextView logButton = AppHost.withText(screen, settings.getString(R.string.button_logging_enabled));
        logButton.performClick();
        assertEquals(settings.getString(R.string.button_logging_disabled), logButton.getText().toString());
        logButton.performClick();
        assertEquals(settings.getString(R.string.button_logging_enabled), logButton.getText().toString());
    }
}

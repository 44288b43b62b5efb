/*
 * Drives ConfigActivity under Robolectric. open launches the device through PcPeer, clicks the
 * home page's config entry and builds ConfigActivity from the intent that MainActivity started.
 * Each test then clicks views and checks panels, dialogs, toasts and the "userconfig" preferences.
 * tearDown shuts the device down and sets Constants.backToMainpage back to 1, because that field
 * is static and one test changes it.
 */
package com.quarolio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** ConfigActivity, opened from the home page's config button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalStorageDocuments.BundleQuery.class)
public class ConfigActivityTest {
    /**
     * Tree URI of the primary volume's root: its document id is "primary:", with an empty folder
     * part.
     */
    private static final String CARD_ROOT = "content://com.android.externalstorage.documents/tree/primary%3A";
    /**
     * The preferences that ConfigActivity writes, read through the application so they can be
     * checked after the activity acts.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userconfig", 0);
    private ConfigActivity config;

    @After
    public void tearDown() {
        PcPeer.shutDownDevice();
        Constants.backToMainpage = 1;
    }

    private void open() {
        MainActivity main = PcPeer.launchDevice().get();
        ((ViewGroup) main.findViewById(R.id.view_config)).getChildAt(0).performClick();
        config = Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the tasks posted on the main looper during setup, so they are done before a test
        // reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        config.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) config.findViewById(id)).getText().toString();
    }

    /**
     * Passes only when the given panel is VISIBLE and the other two of the three are GONE.
     */
    private void assertPanel(int shown) {
        for (int panel : new int[] {R.id.view_main_config, R.id.view_private_cloud, R.id.view_file_cloud}) {
            assertEquals(panel == shown ? View.VISIBLE : View.GONE, config.findViewById(panel).getVisibility());
        }
    }

    @Test
    public void tabsShowTheirPanelsOnClickAndFocus() {
        open();
        click(R.id.config_tab_private_cloud);
        assertPanel(R.id.view_private_cloud);
        // The private-cloud tab opens an info dialog, which is checked and then closed.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(config.getString(R.string.xcloud_dialog_content), ((TextView) info.findViewById(R.id.dialog_info)).getText().toString());
        info.findViewById(R.id.dialog_btn_ok).performClick();
        assertFalse(info.isShowing());
        click(R.id.config_tab_file_cloud);
        assertPanel(R.id.view_file_cloud);
        // The file-cloud tab shows a toast rather than a dialog.
        assertEquals(config.getString(R.string.system_msg), ShadowToast.getTextOfLatestToast());

        // Focus switches panels just as clicks do; focusing the private-cloud tab again opens no
        // new dialog, which the assertSame below checks.
        config.findViewById(R.id.config_tab_main).requestFocus();
        assertPanel(R.id.view_main_config);
        config.findViewById(R.id.config_tab_private_cloud).requestFocus();
        assertPanel(R.id.view_private_cloud);
        assertSame(info, ShadowDialog.getLatestDialog());
        config.findViewById(R.id.config_tab_file_cloud).requestFocus();
        assertPanel(R.id.view_file_cloud);

        click(R.id.config_tab_back);
        assertEquals(MainActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sdCardAsksForATreeAndTakesOnlyAVolumesRoot() {
        // Registers the documents provider so that the tree URI resolves; DCIM gives the primary
        // root a folder to pick.
        ExternalStorageDocuments.register();
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        open();
        click(R.id.config_btn_set_save_area);
        click(R.id.rb_sdcard);
        Intent ask = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        // Answering with the primary root is accepted: the URI itself is stored as rootPath and
        // the button names the volume.
        shadowOf(config).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.parse(CARD_ROOT)));
        assertEquals(CARD_ROOT, prefs.getString("rootPath", ""));
        assertTrue(text(R.id.config_btn_set_save_area).endsWith("(primary)"));

        click(R.id.rb_system_default);
        click(R.id.rb_sdcard);
        ask = shadowOf(config).getNextStartedActivityForResult().intent;
        // A folder below the root is refused: a toast is shown, save_area falls back to system
        // default, and rootPath becomes the primary storage path.
        shadowOf(config).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.parse(CARD_ROOT + "DCIM")));
        assertEquals("user should allow root path permission of write external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.rb_system_default, prefs.getInt("save_area", 0));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), prefs.getString("rootPath", ""));

        // While the sector chooser is open, back closes it and returns to the main panel instead
        // of leaving the activity.
        assertTrue(config.findViewById(R.id.config_tab_back).isShown());
        click(R.id.config_tab_back);
        assertEquals(View.GONE, config.findViewById(R.id.layout_sector).getVisibility());
        assertPanel(R.id.view_main_config);
    }

    @Test
    public void storageBarFollowsTheStorageFigures() {
        // 4 KB blocks: 1000 MB in all, 600 MB free; the save space is 100 MB when unset
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 153600, 153600);
        open();
        float width = config.findViewById(R.id.view_space).getMeasuredWidth();
        assertTrue(width > 0);
        // With 1000 MB in all, 600 free and 100 saved, the widths are 100/1000, 400/1000 (the used
        // part) and 500/1000 (the 600 free minus the 100 saved) of view_space's measured width.
        assertEquals(Math.round(width / 10), config.findViewById(R.id.btn_blue_space).getLayoutParams().width);
        assertEquals(Math.round(width * 4 / 10), config.findViewById(R.id.btn_light_blue_space).getLayoutParams().width);
        assertEquals(Math.round(width / 2), config.findViewById(R.id.btn_white_space).getLayoutParams().width);
        assertEquals("1000MB", text(R.id.config_setting_storage_space));
    }

    @Test
    public void privateCloudSwitchOffAsksFirst() {
        open();
        Switch status = (Switch) config.findViewById(R.id.xcloud_status);
        // Turning the switch off asks first and OK stores false; turning it back on stores true at
        // once.
        status.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertFalse(prefs.getBoolean("private_cloud_switch", true));
        status.performClick();
        assertTrue(prefs.getBoolean("private_cloud_switch", false));

        status.performClick();
        // Cancel leaves the switch on and the stored value true.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        assertTrue(status.isChecked());
        assertTrue(prefs.getBoolean("private_cloud_switch", false));

        // the turn-off button asks the same, and a later tab asks nothing
        click(R.id.config_btn_switch_private_cloud);
        Dialog asked = ShadowDialog.getLatestDialog();
        asked.findViewById(R.id.dialog_btn_ok).performClick();
        assertFalse(status.isChecked());
        assertFalse(prefs.getBoolean("private_cloud_switch", true));
        click(R.id.config_tab_main);
        assertSame(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bottomButtonsOpenMainActivityOnTheirPage() {
        open();
        // Each button stores its page number in Constants.backToMainpage and then starts
        // MainActivity; btn_file comes last, so its intent is the one reopened below.
        int[][] buttonsAndPages = {{R.id.btn_friends, 2}, {R.id.btn_about, 3}, {R.id.btn_home, 1}, {R.id.btn_file, 4}};
        Intent back = null;
        for (int[] buttonAndPage : buttonsAndPages) {
            click(buttonAndPage[0]);
            assertEquals(buttonAndPage[1], Constants.backToMainpage);
            back = shadowOf(config).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        }
        // the buttons are touched, so the new window starts in touch mode, where nothing takes focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Page 4 shows view_file and hides view_home in both touch modes; only the non-touch case
        // also gives view_file focus.
        MainActivity main = AndroidHost.open(back).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_file).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_home).getVisibility());
        // pressed with the D-pad's centre key, the new window is not in touch mode and gives focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        main = AndroidHost.open(back).get();
        assertTrue(main.findViewById(R.id.view_file).hasFocus());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_file).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_home).getVisibility());
    }

    @Test
    public void backClosesTheSpacePanelAndStoresTheSpace() {
        open();
        click(R.id.config_tab_file_cloud);
        // the first commit disables this button; enabled here to reach the panel
        config.findViewById(R.id.config_btn_set_save_space).setEnabled(true);
        click(R.id.config_btn_set_save_space);
        assertEquals(View.VISIBLE, config.findViewById(R.id.layout_space).getVisibility());
        // Opening the panel writes nothing; save_space is written only when back closes the panel,
        // as 100 because it was never set.
        assertFalse(prefs.contains("save_space"));
        assertTrue(config.findViewById(R.id.config_tab_back).isShown());
        click(R.id.config_tab_back);
        assertEquals(View.GONE, config.findViewById(R.id.layout_space).getVisibility());
        assertEquals(View.VISIBLE, config.findViewById(R.id.view_tab_bar).getVisibility());
        assertPanel(R.id.view_file_cloud);
        assertEquals(100f, prefs.getFloat("save_space", -1), 0);
    }

    @Test
    public void spaceButtonsStepBy100MbNotBelowZeroAndStoreIt() {
        open();
        // Up adds 100 to the unset value of 100, giving 200; three downs from 200 would reach
        // -100, but the value stops at 0.
        click(R.id.space_up_btn);
        assertEquals(200f, prefs.getFloat("save_space", -1), 0);
        assertTrue(text(R.id.config_btn_set_save_space).contains("200.0 MB"));
        for (int i = 0; i < 3; i++) {
            click(R.id.space_down_btn);
        }
        assertEquals(0f, prefs.getFloat("save_space", -1), 0);
        assertEquals("0.0 MB", text(R.id.txt_space));
    }
}

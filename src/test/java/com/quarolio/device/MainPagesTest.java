/*
 * Robolectric tests check the main activity's pages and dialogs: the about, settings and config
 * buttons, the back-key exit flow through ExitActivity, and the tab shown again after a resume.
 * The device is launched in field initializers, so each test instance starts with a running
 * activity and carrier. tearDown shuts down the device's carrier and sets the static
 * Constants.backToMainpage back to 1, so static state does not carry into the next test.
 */
package com.quarolio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /**
     * JUnit 4 makes a new instance for each test, so every test gets its own launched device.
     */
    private final ActivityController<MainActivity> controller = PcPeer.launchDevice();
    private final MainActivity main = controller.get();

    @After
    public void tearDown() {
        // No PC peer is created here, so only the device's carrier needs shutting down.
        PcPeer.shutDownDevice();
        Constants.backToMainpage = 1;
    }

    @Test
    public void aboutSettingsAndConfigOpenTheirPages() {
        main.findViewById(R.id.btn_about).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_about).getVisibility());
        // The about button both shows the about view and opens a dialog with the about text.
        assertEquals(main.getString(R.string.about_page_dialog_content),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info)).getText().toString());

        main.onSettingBtn(null);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.findViewById(R.id.dialogText) != null);
        // A back key on the settings menu dialog finishes the main activity itself.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        main.onConfigBtn(null);
        // The config button starts ConfigActivity, which is read from the activity's
        // started-intent queue.
        assertEquals(ConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksAndYesClosesTheAppThroughExitActivity() {
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_dialog_msg), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that work posted by the Yes click runs before the started
        // activities are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The exit intent is started from the application context, so it is read from the
        // application's shadow and not from main's.
        Intent close = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), close.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the app's task when the intent starts, and ExitActivity
        // is then expected to finish in onCreate.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, close).create().get().isFinishing());
    }

    @Test
    public void theClickedTabShowsAgainOnResume() {
        main.findViewById(R.id.btn_file).performClick();
        // Focus moves to the home tab after the file tab is clicked; the resume must restore the
        // clicked tab, not the focused one.
        main.findViewById(R.id.btn_home).requestFocus();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_home).getVisibility());
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_file).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_home).getVisibility());
    }
}

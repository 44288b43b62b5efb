/*
 * Robolectric tests of the device app's start-up: the launcher lands on the home page, the node
 * switch starts and stops the carrier service and its shown address, and a resume after the
 * service disconnects shows the known device name. Each test starts the device with
 * PcPeer.launchDevice and tearDown calls PcPeer.shutDownDevice, so the static
 * MainActivity.mCarrierService is read fresh in each test. Waits go through AndroidHost.runUntil,
 * which takes a label and a condition.
 */
package com.quarolio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included.
        PcPeer.shutDownDevice();
    }

    @Test
    public void launcherOpensMainActivityOnTheHomePage() {
        MainActivity main = PcPeer.launchDevice().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_home).getVisibility());
    }

    @Test
    public void nodeSwitchRunsTheCarrierInTheForegroundAndShowsItsAddress() throws Exception {
        MainActivity main = PcPeer.launchDevice().get();
        // Kept so that the switch-on step below can use != to tell a newly bound service from this
        // one.
        CarrierService service = MainActivity.mCarrierService;

        // Robolectric records the notification passed to startForeground; its content intent must
        // open SplashActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Captured before the switch is toggled, so the restarted service can be checked for the
        // same address.
        String address = service.getSelfAddress();
        assertEquals(service.getSelfId(), ((TextView) main.findViewById(R.id.text_uid_value)).getText().toString());
        assertEquals(address, ((TextView) main.findViewById(R.id.ed_ioex_address_value)).getText().toString());
        ImageView status = (ImageView) main.findViewById(R.id.carrier_status);
        assertEquals(R.drawable.ic_device_online, shadowOf(status.getDrawable()).getCreatedFromResId());
        // The QR code is decoded from the rendered image, so this checks the drawn code and not a
        // stored string; it must read "idev$@" followed by the address.
        assertEquals("idev$@" + address, decodeQr((ImageView) main.findViewById(R.id.qr_code)));
        // The name is set after start-up, so this waits for it; a maker "X" and model "Y" give
        // "X_Y".
        AndroidHost.runUntil("the device name", () -> service.getSelfName().equals(Build.MANUFACTURER + "_" + Build.MODEL));

        Switch node = (Switch) main.findViewById(R.id.node_status);
        node.setChecked(false);
        assertFalse(service.isCarrierReady());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_config).getVisibility());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(main.mConnection));
        // The default of true makes a missing key fail, so only an explicitly stored false passes.
        assertFalse(main.getSharedPreferences("nodeSwitch", 0).getBoolean("nodeSwitch", true));
        // Unbinding does not stop the service at once, so the test waits for it to end before
        // switching on again.
        AndroidHost.runUntil("the service's end", () -> !Utility.isMyServiceRunning(main, CarrierService.class));

        node.setChecked(true);
        AndroidHost.runUntil("a new service's carrier", () -> MainActivity.mCarrierService != service
                && MainActivity.mCarrierService.getSelfName().equals(Build.MANUFACTURER + "_" + Build.MODEL));
        // The restarted service must keep the same address.
        assertEquals(address, MainActivity.mCarrierService.getSelfAddress());
        assertEquals(address, ((TextView) main.findViewById(R.id.ed_ioex_address_value)).getText().toString());

        node.setChecked(false);
        // A second launch reads the stored switch state, so its switch starts unchecked.
        MainActivity reopened = AndroidHost.launch().get();
        assertFalse(((Switch) reopened.findViewById(R.id.node_status)).isChecked());
    }

    @Test
    public void resumeAfterTheServiceEndedShowsTheKnownName() {
        ActivityController<MainActivity> controller = PcPeer.launchDevice();
        // Ensures a non-empty known name exists before the service is disconnected.
        AndroidHost.runUntil("the device name", () -> !Constants.deviceName.isEmpty());
        CarrierService service = MainActivity.mCarrierService;
        // Calls the connection's callback directly to act as if the service had ended.
        controller.get().mConnection.onServiceDisconnected(null);
        try {
            controller.pause().resume();
        } finally {
            // Restores the captured service whatever the callback did to the static field, even if
            // resume throws.
            MainActivity.mCarrierService = service;
        }
        TextView name = (TextView) controller.get().findViewById(R.id.btn_device_name_hint);
        assertEquals(Constants.deviceName, name.getText().toString());
    }

    private static String decodeQr(ImageView view) throws Exception {
        // Throws ClassCastException if the view's drawable is not a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One int per pixel; a 300 by 300 bitmap gives 90000 ints.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // ZXing throws NotFoundException, ChecksumException or FormatException when no readable
        // code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}

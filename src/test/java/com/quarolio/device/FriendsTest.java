/*
 * Robolectric tests drive the device's friend pages against PcPeer, a second carrier node in the
 * same process that accepts every request and file. Each test starts from a launched device whose
 * carrier is up, plus one PC peer that is not yet a friend. The tests cover removal by a row's
 * delete button and by selection, accepting an invite, sending a request from a scanned QR code,
 * and refreshing the list after a rename or removal. The frame helper turns text into a camera
 * preview frame that the scanner can decode. Every test ends by taking both the PC and the device
 * off the network.
 */
package com.quarolio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.ioex.carrier.UserInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private MainActivity main;
    private CarrierService service;
    private PcPeer pc;

    @Before
    public void setUp() throws Exception {
        // launchDevice waits until the service exists and shows its own address, so the static
        // mCarrierService read on the next line is set.
        main = PcPeer.launchDevice().get();
        service = MainActivity.mCarrierService;
        pc = new PcPeer("PC");
    }

    @After
    public void tearDown() {
        // leave kills the PC's carrier and the device's carrier, so no node from this test keeps
        // running into the next one.
        pc.leave();
    }

    @Test
    public void friendListRemovesByRowDeleteAndBySelection() throws Exception {
        pc.befriend();
        // Two friends let both removal paths be checked, each taking the list down by one row.
        PcPeer other = new PcPeer("Laptop").befriend();
        main.findViewById(R.id.btn_friend_list).performClick();
        ListView list = (ListView) main.findViewById(R.id.friend_list);
        // The list fills from the service asynchronously, so the test waits for the row count
        // instead of asserting it at once.
        AndroidHost.runUntil("two rows", () -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_friend_list).getVisibility());

        // With no row selected, the remove button only shows a toast, and the service still holds
        // both friends.
        main.onRemoveFriendBtn(null);
        assertEquals("No friend selected", ShadowToast.getTextOfLatestToast());
        assertEquals(2, service.getFriends().size());

        // Row order is not fixed, so the id shown in row 0 is read to learn which peer the row
        // delete removes.
        View row = list.getAdapter().getView(0, null, list);
        String first = ((TextView) row.findViewById(R.id.tvFriendId)).getText().toString();
        row.findViewById(R.id.btn_del_friend).performClick();
        // A row delete goes through a confirmation dialog, and only its OK button removes the
        // friend.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        AndroidHost.runUntil("one row", () -> list.getAdapter().getCount() == 1);
        // The removed peer's own carrier drops the device as well, so its friend list ends up
        // empty.
        assertTrue((first.equals(pc.id) ? pc : other).carrier.getFriends().isEmpty());

        // Selecting the remaining row and pressing the remove button removes the last friend
        // without any dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        main.onRemoveFriendBtn(null);
        AndroidHost.runUntil("no row", () -> list.getAdapter().getCount() == 0);
        assertTrue(service.getFriends().isEmpty());
        // tearDown only kills the PC peer made in setUp, so the second peer is killed here.
        other.carrier.kill();
    }

    @Test
    public void acceptedInviteMakesTheRequesterAFriend() throws Exception {
        // The PC asks the device to be its friend, and the device keeps the invite until the user
        // acts on it.
        pc.carrier.addFriend(service.getSelfAddress(), "hello");
        AndroidHost.runUntil("the invite", () -> !service.getFriendsInviteRequest().isEmpty());
        main.findViewById(R.id.btn_friend_invite).performClick();
        ListView invites = (ListView) main.findViewById(R.id.friend_invite_list);
        assertEquals(1, invites.getAdapter().getCount());
        // Invite rows are maps whose "name" entry holds the requester's self name, here "PC".
        assertEquals("PC", ((Map<?, ?>) invites.getAdapter().getItem(0)).get("name"));

        // Accepting on the row makes the device a friend of the PC, and the accepted invite leaves
        // the list.
        invites.getAdapter().getView(0, null, invites).findViewById(R.id.btn_accept_friend).performClick();
        AndroidHost.runUntil("the friendship", () -> pc.isFriendOfDevice());
        assertEquals(service.getSelfId(), pc.carrier.getFriends().get(0).getUserId());
        assertEquals(0, invites.getAdapter().getCount());
    }

    @Test
    public void qrCodeOfAFriendAddressSendsItARequest() throws Exception {
        // The add-friend button starts the scanner for a result, and the test captures that
        // request.
        main.onAddFriendBtn(null);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // setup runs the scanner through create, start and resume, which opens its camera.
        ActivityController<QrCodeScanner> scanner = Robolectric.buildActivity(QrCodeScanner.class, scan.intent).setup();
        // The camera is held in a private field, so reflection is used to reach it and feed shadow
        // preview frames.
        Field cameraField = QrCodeScanner.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scanner.get());

        // A code whose text is not a friend address is ignored, and the scanner stays open.
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://example.invalid/other"));
        assertFalse(scanner.get().isFinishing());

        // Text made of the prefix followed by the PC's address is accepted: the scanner finishes
        // with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame(camera, "ifri$@" + pc.carrier.getAddress()));
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // Robolectric does not deliver activity results on its own, so the scanner's result is
        // handed to main. The device then sends its request, which the PC records as "request
        // carrier", with "carrier" as the hello.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
        AndroidHost.runUntil("the request", () -> pc.events.contains("request carrier"));
    }

    @Test
    public void friendRenameAndRemovalRefreshTheList() throws Exception {
        pc.befriend();
        ListView list = (ListView) main.findViewById(R.id.friend_list);
        UserInfo info = pc.carrier.getSelfInfo();
        info.setName("PC renamed");
        // Setting new self info on the PC pushes the name to the device, whose list row must show
        // it.
        pc.carrier.setSelfInfo(info);
        AndroidHost.runUntil("the new name", () -> list.getAdapter().getCount() == 1
                && "PC renamed".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("name")));

        // When the PC removes the device, the device drops the friend and its list empties.
        pc.carrier.removeFriend(service.getSelfId());
        AndroidHost.runUntil("the removal", () -> list.getAdapter().getCount() == 0);

        // After a custom name, a start command with a null intent and start id 2 is expected to
        // bring back the default name, MANUFACTURER + "_" + MODEL.
        service.setName("someone");
        service.onStartCommand(null, 0, 2);
        AndroidHost.runUntil("the name reset", () -> service.getSelfName().equals(
                android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL));
    }

    /** A preview frame (NV21) of the camera's preview size showing a QR code of the text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The matrix is encoded at the preview's own size, so each pixel maps to one luma byte.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full Y plane of width*height bytes followed by a half-size interleaved VU
        // plane; for 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma, so the VU plane adds no colour; the Y plane is
        // overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules get luma 0 and light ones 255, which gives the decoder full
                // contrast.
                frame[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}

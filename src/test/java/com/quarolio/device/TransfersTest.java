/*
 * Robolectric tests of file transfers between the device app and a second peer named "PC" that
 * setUp makes a friend of the device. The first test has the PC offer a file, then drives the
 * pause, resume and cancel buttons of the row in the file list and checks the status texts on both
 * sides and the callbacks the PC recorded. The second test picks a file from the device's X-Cloud
 * folder in a dialog and checks that the PC receives the same bytes.
 */
package com.quarolio.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    private MainActivity main;
    private PcPeer pc;

    @Before
    public void setUp() throws Exception {
        main = PcPeer.launchDevice().get();
        pc = new PcPeer("PC").befriend();
    }

    @After
    public void tearDown() {
        pc.leave();
    }

    @Test
    public void transferRowShowsProgressAndItsButtonsActOnTheTransfer() throws Exception {
        File big = new File(pc.downloads.getParentFile(), "movie.bin");
        // 1 << 20 gives a 1,048,576-byte file of zeros; only its size matters.
        Files.write(big.toPath(), new byte[1 << 20]);
        CountDownLatch hold = new CountDownLatch(1);
        // Set before the file is sent and released only after the cancel has been seen on screen.
        pc.holdProgress = hold;
        // The returned id is what the PC's recorded events carry.
        String fileId = pc.carrier.sendFriendFile(MainActivity.mCarrierService.getSelfId(), big.getPath());
        main.findViewById(R.id.btn_file).performClick();
        ListView list = (ListView) main.findViewById(R.id.file_list);
        AndroidHost.runUntil("the receive row", () -> list.getChildCount() == 1);
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals(R.drawable.ic_receive_file, row.get("icon"));
        assertEquals("PC", row.get("name"));
        assertEquals("movie.bin", row.get("filename"));
        // Only the "%" suffix is checked, because the value depends on how far the copy has got.
        assertTrue(((String) row.get("progress")).endsWith("%"));

        click(list, R.id.pauseBtn);
        AndroidHost.runUntil("receiver paused", () -> "Receiver Paused".equals(shown(list, R.id.file_receiver_status)));
        click(list, R.id.resumeBtn);
        AndroidHost.runUntil("receiver resumed", () -> "Receiver Resumed".equals(shown(list, R.id.file_receiver_status)));
        // This pause comes from the PC, so it shows in the sender status view, not the receiver
        // one.
        pc.carrier.pauseFriendFile(fileId);
        AndroidHost.runUntil("sender paused", () -> "Sender Paused".equals(shown(list, R.id.file_sender_status)));
        click(list, R.id.cancelBtn);
        AndroidHost.runUntil("receiver canceled", () -> "Receiver Canceled".equals(shown(list, R.id.file_receiver_status)));

        hold.countDown();
        AndroidHost.runUntil("the PC's callbacks", () -> pc.events.containsAll(Arrays.asList(
                "paused " + fileId, "resumed " + fileId, "canceled " + fileId)));
        // list() gives null for a missing folder, so this also needs X-Cloud_Download to exist.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "X-Cloud_Download").list().length == 0);
    }

    @Test
    public void fileDialogSendsThePickedFileToTheSelectedFriend() throws Exception {
        File xcloud = new File(Environment.getExternalStorageDirectory(), "X-Cloud");
        // Files.write does not create folders, so X-Cloud must already exist here.
        Files.write(new File(xcloud, "notes.txt").toPath(), "hello PC".getBytes());
        ListView friends = (ListView) main.findViewById(R.id.friend_list);
        AndroidHost.runUntil("the friend's row", () -> friends.getAdapter().getCount() == 1);
        // Selects the single friend so the file dialog has a target.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);

        main.findViewById(R.id.btn_file_switch).performClick();
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // ".." comes first, so index 1 is notes.txt.
        assertEquals(Arrays.asList("..", "notes.txt"), Arrays.asList(dialog.getItems()));
        dialog.clickOnItem(1);
        assertArrayEquals("hello PC".getBytes(), Files.readAllBytes(pc.awaitFile("notes.txt").toPath()));
    }

    /** The text that the list's first row shows in that view. */
    private static String shown(ListView list, int view) {
        // Reads the laid-out first child, so the text is what the screen shows; it is null if no
        // row is laid out yet.
        return ((TextView) list.getChildAt(0).findViewById(view)).getText().toString();
    }

    private static void click(ListView list, int button) {
        // Builds a fresh view for row 0 and clicks its button, so the click works without the list
        // being laid out.
        list.getAdapter().getView(0, null, list).findViewById(button).performClick();
    }
}

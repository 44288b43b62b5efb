/*
 * Robolectric tests check the device's reports to the local UsageMessageServer and the offline
 * messages it fetches from that server. An upload and a download each produce two usage entries,
 * whose source and receiver depend on direction, and each reply is logged under MainActivity.
 * Direct broadcasts check that a refused report and an unreachable server are logged as failures.
 * Messages posted to the server are acted on after a resume, but only when the sender is a friend.
 * setUp starts the server before the device and befriends the PC.
 */
package com.quarolio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerReportsTest {
    private UsageMessageServer server;
    private ActivityController<MainActivity> main;
    private PcPeer pc;

    @Before
    public void setUp() throws Exception {
        server = new UsageMessageServer().useForApp();
        main = PcPeer.launchDevice();
        pc = new PcPeer("PC").befriend();
    }

    @After
    public void tearDown() {
        pc.leave();
        server.stop();
    }

    @Test
    public void uploadsAndDownloadsAreReportedAndTheRepliesLogged() throws Exception {
        File upload = new File(pc.downloads.getParentFile(), "report.txt");
        Files.write(upload.toPath(), "quarterly".getBytes());
        pc.command("IOEX_PCCMD_UPLOAD_FILE", "report.txt", "/X-Cloud/report.txt");
        // The only message the PC has here is the device's upload acceptance, so one message means
        // it may send the file.
        AndroidHost.runUntil("the upload's acceptance", () -> pc.messages.size() == 1);
        String device = MainActivity.mCarrierService.getSelfId();
        pc.carrier.sendFriendFile(device, upload.getPath());
        AndroidHost.runUntil("the upload", () -> new File(Environment.getExternalStorageDirectory(), "X-Cloud/report.txt").exists());
        pc.command("IOEX_PCCMD_DOWNLOAD_FILE", "/X-Cloud/report.txt");
        pc.awaitFile("report.txt");
        // The test waits for both four entries and four success log lines, since replies are
        // logged after the entries reach the server.
        AndroidHost.runUntil("four reports", () -> server.usageEntries.size() == 4 && successes() == 4);

        List<String> reports = new ArrayList<>();
        for (Map<String, String> entry : server.usageEntries) {
            // bType "2" marks an upload to the device, with the PC as source; the others are
            // downloads, with the device as source.
            boolean toDevice = entry.get("bType").equals("2");
            assertEquals(toDevice ? pc.id : device, entry.get("vUIDSource"));
            assertEquals(toDevice ? device : pc.id, entry.get("vUIDReceive"));
            reports.add(entry.get("bType") + entry.get("iStep"));
        }
        // containsAll is used because the order of the reports is not fixed: "21" and "22" are the
        // upload's steps 1 and 2, "11" and "12" the download's.
        assertTrue(reports.containsAll(java.util.Arrays.asList("21", "22", "11", "12")));
    }

    @Test
    public void refusedAndUnreachableReportsAreLoggedAsFailures() {
        // Broadcasting on the carrier message filter triggers an upload-start report directly,
        // with no real transfer.
        Intent start = new Intent(Constants.CARRIER_MSG_FILTER);
        start.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START);
        start.putExtra(Constants.EXTRA_KEY_FILE_NAME, "a.txt");
        start.putExtra(Constants.EXTRA_KEY_FILE_SIZE, "1");
        // This first broadcast carries no file id or friend id, and the test expects the
        // unknown-error text in the log.
        main.get().sendBroadcast(start);
        AndroidHost.runUntil("the refusal", () -> logged(main.get().getString(R.string.msg_unknown_error)));

        // With the server stopped, the complete report cannot connect, and the logged text ends
        // with the connection exception code.
        server.stop();
        start.putExtra(Constants.EXTRA_KEY_FILE_ID, "f1");
        start.putExtra(Constants.EXTRA_KEY_FRIEND_ID, pc.id);
        main.get().sendBroadcast(start);
        AndroidHost.runUntil("the failure", () -> logged("HTTP_CONNECTION_EXCEPTION 1001"));
    }

    @Test
    public void offlineMessagesActAsTheFriendsMessagesAfterResume() throws Exception {
        String device = MainActivity.mCarrierService.getSelfId();
        // The same folder command is posted once from a non-friend id and once from the PC, into
        // different folders.
        for (String[] senderAndFolder : new String[][] {{"stranger", "FromStranger"}, {pc.id, "FromOfflineMsg"}}) {
            // The form is URL-encoded, so the command's separator and slashes reach the server
            // intact.
            post(server.url("/api/xtalk/add_message"), "vUIDSource=" + senderAndFolder[0] + "&vUIDReceive=" + device
                    + "&vMessage=" + URLEncoder.encode("IOEX_PCCMD_CREATE_FOLDER1@eX/X-Cloud/" + senderAndFolder[1], "UTF-8"));
        }
        // After a pause and resume an alarm is scheduled, and firing it makes the device act on
        // the stored messages.
        main.pause().resume();
        AlarmManager alarms = (AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // The friend's command is answered with a tree sent to the PC, as a live command would be.
        String tree = PcCommandsTest.read(pc.awaitFile("IoexFileTree.json"));
        File xcloud = new File(Environment.getExternalStorageDirectory(), "X-Cloud");
        assertTrue(new File(xcloud, "FromOfflineMsg").isDirectory());
        assertTrue(tree.contains("/X-Cloud/FromOfflineMsg"));
        // The stranger's command is ignored, so its folder is never created.
        assertFalse(new File(xcloud, "FromStranger").exists());
    }

    private long successes() {
        // Counts the MainActivity log lines that report a successful usage update.
        return ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("[Update XCloud Usage] Success")).count();
    }

    private static boolean logged(String text) {
        // endsWith is used, so text logged after a prefix still matches.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.endsWith(text));
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // The post must answer 200, so a failed store fails the test here instead of timing out
        // later.
        assertEquals(200, connection.getResponseCode());
    }
}

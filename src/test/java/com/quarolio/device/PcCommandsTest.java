/*
 * Robolectric tests check the device's answers to a PC friend's commands, sent as friend messages
 * whose parts are joined by a separator. Storage is rooted at the shadow external storage
 * directory, and the device's working folder is X-Cloud under it. The commands covered are file
 * tree, box info, folder create and delete, upload and download, refusal of paths that climb out
 * of the root, plain file sends and file queries. setUp starts a usage server, launches the device
 * and befriends the PC; tearDown takes both nodes down and then stops the server. The static
 * helpers write, read, tree, send and upload are shared with SdCardTest. tree and upload drop any
 * stale IoexFileTree.json before waiting, so each call returns the tree that follows its own
 * command.
 */
package com.quarolio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A PC friend's commands, rootPath being the system storage. */
@RunWith(RobolectricTestRunner.class)
public class PcCommandsTest {
    private UsageMessageServer server;
    private PcPeer pc;
    private File root;
    private File xcloud;

    @Before
    public void setUp() throws Exception {
        // The usage server is started before the device launches and stopped only after both nodes
        // have left.
        server = new UsageMessageServer().useForApp();
        PcPeer.launchDevice();
        pc = new PcPeer("PC").befriend();
        root = Environment.getExternalStorageDirectory();
        // X-Cloud under the root is the folder the tree command reports, as /X-Cloud.
        xcloud = new File(root, "X-Cloud");
    }

    @After
    public void tearDown() {
        pc.leave();
        server.stop();
    }

    static File write(File file, String text) throws Exception {
        // Parent folders are created first, so nested paths such as docs/b.txt can be written in
        // one call.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Sends the command and returns the file tree the device sends after it. */
    static Dir tree(PcPeer pc, String... command) throws Exception {
        // received keeps only the last file of each name; removing the old tree makes awaitFile
        // wait for the tree sent after this command.
        pc.received.remove("IoexFileTree.json");
        pc.command(command);
        return new Gson().fromJson(read(pc.awaitFile("IoexFileTree.json")), Dir.class);
    }

    /** Sends the PC's file to the device and waits until the device has it all. */
    static void send(PcPeer pc, File file) throws Exception {
        // The returned transfer id matches the "completed " + id event that the PC records when
        // the device has the whole file.
        String id = pc.carrier.sendFriendFile(MainActivity.mCarrierService.getSelfId(), file.getPath());
        AndroidHost.runUntil("the file at the device", () -> pc.events.contains("completed " + id));
    }

    /** Uploads the PC's file to the path as the PC client does, and returns the tree that follows. */
    static Dir upload(PcPeer pc, File file, String path) throws Exception {
        pc.command("IOEX_PCCMD_UPLOAD_FILE", file.getName(), path);
        String accepted = "IOEX_PCCMD_UPLOAD_FILE_ACCEPTED1@eX" + file.getName() + "1@eX" + path;
        AndroidHost.runUntil("the upload accepted", () -> pc.messages.contains(accepted));
        // The old tree is dropped only after acceptance, so the tree awaited below is the one sent
        // after the file arrives.
        pc.received.remove("IoexFileTree.json");
        send(pc, file);
        return new Gson().fromJson(read(pc.awaitFile("IoexFileTree.json")), Dir.class);
    }

    @Test
    public void askFileTreeSendsTheXCloudFoldersTree() throws Exception {
        write(new File(xcloud, "a.txt"), "hello");
        write(new File(xcloud, "docs/b.txt"), "hi");

        Dir tree = tree(pc, "IOEX_PCCMD_ASK_FILE_TREE");

        // Tree paths are relative to the root, file sizes are byte counts ("hello" is 5, "hi" is
        // 2), and a folder one level under X-Cloud has depth 1.
        assertEquals("X-Cloud", tree.getDirName());
        assertEquals("/X-Cloud", tree.getDirPath());
        assertEquals(1, tree.getFiles().size());
        assertEquals("/X-Cloud/a.txt", tree.getFiles().get(0).Path);
        assertEquals(5, tree.getFiles().get(0).Size);
        Dir docs = tree.getSubDirs().get(0);
        assertEquals("/X-Cloud/docs", docs.getDirPath());
        assertEquals(1, (int) docs.getDepth());
        assertEquals("b.txt", docs.getFiles().get(0).Filename);
        assertEquals(2, docs.getFiles().get(0).Size);
    }

    @Test
    public void setBoxInfoStoresTheSettingsThatGetBoxInfoAnswers() throws Exception {
        // Box settings live in the service's "userconfig" preferences, which GET answers from and
        // SET writes to.
        SharedPreferences config = MainActivity.mCarrierService.getSharedPreferences("userconfig", 0);
        // The preset sdcard area and 300 space must come back through GET_BOX_INFO, while rootPath
        // "/elsewhere" is replaced by the next SET.
        config.edit().putInt("save_area", R.id.rb_sdcard).putFloat("save_space", 300).putString("rootPath", "/elsewhere").commit();
        pc.command("IOEX_PCCMD_GET_BOX_INFO");
        IoexDeviceInfo info = boxInfo();
        assertEquals(IoexDeviceInfo.StorageSource.STORAGE_SDCARD, info.getStorageSource());
        assertTrue(info.isCBEnabled());
        assertEquals(300, info.getCBStorageSize());

        // Choosing system storage makes the device set rootPath to the external storage path, and
        // the smaller-than-100KB bandwidth is stored as 100.
        IoexDeviceInfo wanted = new IoexDeviceInfo("", "", IoexDeviceInfo.StorageSource.STORAGE_SYSTEM, false, 500,
                IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_SMALLER_THAN_100KB);
        pc.command("IOEX_PCCMD_SET_BOX_INFO", new Gson().toJson(wanted));
        AndroidHost.runUntil("the success", () -> pc.messages.contains("IOEX_PCCMD_SET_BOX_SUCCESS"));
        assertEquals(root.getPath(), config.getString("rootPath", ""));
        assertEquals(100f, config.getFloat("bandwidth", 0), 0);

        // boxInfo takes the first matching answer, so messages are cleared before every new GET.
        pc.messages.clear();
        pc.command("IOEX_PCCMD_GET_BOX_INFO");
        info = boxInfo();
        assertEquals(IoexDeviceInfo.StorageSource.STORAGE_SYSTEM, info.getStorageSource());
        assertFalse(info.isCBEnabled());
        assertEquals(500, info.getCBStorageSize());

        // the box's SD card, the second volume
        pc.messages.clear();
        // Choosing the SD card sets rootPath to the card's path, after which the tree lists files
        // from the card.
        wanted = new IoexDeviceInfo("", "", IoexDeviceInfo.StorageSource.STORAGE_SDCARD, true, 500,
                IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
        pc.command("IOEX_PCCMD_SET_BOX_INFO", new Gson().toJson(wanted));
        AndroidHost.runUntil("the success", () -> pc.messages.contains("IOEX_PCCMD_SET_BOX_SUCCESS"));
        assertEquals(AndroidHost.sdCard.getPath(), config.getString("rootPath", ""));
        pc.messages.clear();
        pc.command("IOEX_PCCMD_GET_BOX_INFO");
        assertEquals(IoexDeviceInfo.StorageSource.STORAGE_SDCARD, boxInfo().getStorageSource());
        write(new File(AndroidHost.sdCard, "X-Cloud/card.txt"), "card");
        assertEquals("/X-Cloud/card.txt", tree(pc, "IOEX_PCCMD_ASK_FILE_TREE").getFiles().get(0).Path);

        // with the USB disk taken out, the box has no fourth volume
        ShadowEnvironment.setExternalStorageState(new File(AndroidHost.sdCard.getParentFile(), "9C0D-1E2F"), Environment.MEDIA_UNMOUNTED);
        wanted = new IoexDeviceInfo("", "", IoexDeviceInfo.StorageSource.STORAGE_USB, true, 500,
                IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
        pc.command("IOEX_PCCMD_SET_BOX_INFO", new Gson().toJson(wanted));
        AndroidHost.runUntil("the failure", () -> pc.messages.contains("IOEX_PCCMD_SET_BOX_FAIL"));
        assertEquals(AndroidHost.sdCard.getPath(), config.getString("rootPath", ""));
        assertEquals(R.id.rb_sdcard, config.getInt("save_area", 0));
    }

    /**
     * Waits for a message that starts with the result prefix and parses the JSON after the prefix.
     */
    private IoexDeviceInfo boxInfo() {
        String prefix = "IOEX_PCCMD_GET_BOX_INFO_RESULT1@eX";
        AndroidHost.runUntil("the box info", () -> pc.messages.stream().anyMatch(m -> m.startsWith(prefix)));
        String answer = pc.messages.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        return new Gson().fromJson(answer.substring(prefix.length()), IoexDeviceInfo.class);
    }

    @Test
    public void createFolderAndDeleteFileOrFolderEachSendTheNewTree() throws Exception {
        // Creating a folder answers with a new tree, just as the delete commands do.
        Dir tree = tree(pc, "IOEX_PCCMD_CREATE_FOLDER", "/X-Cloud/new");
        assertTrue(new File(xcloud, "new").isDirectory());
        assertEquals("/X-Cloud/new", tree.getSubDirs().get(0).getDirPath());

        write(new File(xcloud, "a.txt"), "a");
        write(new File(xcloud, "full/inner/c.txt"), "c");
        tree = tree(pc, "IOEX_PCCMD_DELETE_FILE_FOLDER", "/X-Cloud/a.txt");
        assertFalse(new File(xcloud, "a.txt").exists());
        assertEquals(0, tree.getFiles().size());
        // Once a.txt is deleted, X-Cloud still holds the folders new and full, which is two
        // subfolders.
        assertEquals(2, tree.getSubDirs().size());

        // Deleting a folder removes what is nested in it (full/inner/c.txt), leaving only new.
        tree = tree(pc, "IOEX_PCCMD_DELETE_FILE_FOLDER", "/X-Cloud/full");
        assertFalse(new File(xcloud, "full").exists());
        assertEquals(1, tree.getSubDirs().size());
    }

    @Test
    public void uploadLandsInTheFolderUnderAFreeNameAndDownloadBringsItBack() throws Exception {
        new File(xcloud, "inbox").mkdirs();
        // The local file sits in the PC's home next to its downloads folder, so it is never
        // mistaken for a received file.
        File local = write(new File(pc.downloads.getParentFile(), "b.txt"), "first");
        Dir tree = upload(pc, local, "/X-Cloud/inbox/b.txt");
        assertEquals("first", read(new File(xcloud, "inbox/b.txt")));
        assertEquals("b.txt", tree.getSubDirs().get(0).getFiles().get(0).Filename);

        write(local, "second");
        // A second upload of the same name keeps the first file and goes to a free name with the
        // suffix before the extension: b.txt becomes b_(1).txt.
        tree = upload(pc, local, "/X-Cloud/inbox/b.txt");
        assertEquals("first", read(new File(xcloud, "inbox/b.txt")));
        assertEquals("second", read(new File(xcloud, "inbox/b_(1).txt")));
        assertEquals(2, tree.getSubDirs().get(0).getFiles().size());

        // Download sends the device's file back, and it arrives at the PC under its device name.
        pc.command("IOEX_PCCMD_DOWNLOAD_FILE", "/X-Cloud/inbox/b_(1).txt");
        assertEquals("second", read(pc.awaitFile("b_(1).txt")));
    }

    @Test
    public void pathsLeavingRootPathAreRefused() throws Exception {
        // Each escaping path below points one level above the root, at this file or a sibling.
        File outside = write(new File(root.getParentFile(), "x.txt"), "keep");
        // Each refused command still answers with a tree, which is why tree() can wait on every
        // one of them.
        tree(pc, "IOEX_PCCMD_CREATE_FOLDER", "/../x");
        tree(pc, "IOEX_PCCMD_DELETE_FILE_FOLDER", "/../x.txt");
        tree(pc, "IOEX_PCCMD_DOWNLOAD_FILE", "/../x.txt");
        pc.command("IOEX_PCCMD_UPLOAD_FILE", "x.txt", "/../x.txt");
        pc.carrier.queryFriendFile(MainActivity.mCarrierService.getSelfId(), "/../x.txt", "");
        // a file asked for last comes after anything the device did for the commands before
        write(new File(xcloud, "ok.txt"), "ok");
        pc.carrier.queryFriendFile(MainActivity.mCarrierService.getSelfId(), "/X-Cloud/ok.txt", "");
        pc.awaitFile("ok.txt");

        // Nothing was created, deleted or sent outside the root, and no upload was accepted.
        assertFalse(new File(root.getParentFile(), "x").exists());
        assertEquals("keep", read(outside));
        assertFalse(pc.received.containsKey("x.txt"));
        assertFalse(pc.messages.stream().anyMatch(m -> m.startsWith("IOEX_PCCMD_UPLOAD_FILE_ACCEPTED")));
    }

    @Test
    public void aFileSentWithNoCommandLandsInXCloudDownload() throws Exception {
        // A file sent with no upload command in progress goes to X-Cloud_Download; a name with no
        // extension gets _(1) at its end when taken.
        File local = write(new File(pc.downloads.getParentFile(), "notes"), "plain");
        send(pc, local);
        assertEquals("plain", read(new File(root, "X-Cloud_Download/notes")));
        send(pc, write(local, "again"));
        assertEquals("plain", read(new File(root, "X-Cloud_Download/notes")));
        assertEquals("again", read(new File(root, "X-Cloud_Download/notes_(1)")));
    }

    @Test
    public void aQueriedFileIsSent() throws Exception {
        write(new File(xcloud, "a.txt"), "asked");
        // A query names the file by its path relative to the root, and the device sends that file.
        pc.carrier.queryFriendFile(MainActivity.mCarrierService.getSelfId(), "/X-Cloud/a.txt", "");
        assertEquals("asked", read(pc.awaitFile("a.txt")));
    }
}

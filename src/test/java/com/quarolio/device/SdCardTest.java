/*
 * The same PC commands are checked with rootPath set to a document tree URI before launch, so the
 * device works through documents rather than plain files. ExternalStorageDocuments is registered
 * with its BundleQuery shadow, and the tree's documents are read and written in the external
 * storage directory. The tests reuse PcCommandsTest's helpers: folder create, upload, delete and
 * tree, then refusal of escaping paths, a plain send and a query.
 */
package com.quarolio.device;

import static com.quarolio.device.PcCommandsTest.read;
import static com.quarolio.device.PcCommandsTest.tree;
import static com.quarolio.device.PcCommandsTest.upload;
import static com.quarolio.device.PcCommandsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The PC's commands with rootPath a document tree URI (the SD card branch). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalStorageDocuments.BundleQuery.class)
public class SdCardTest {
    /**
     * A tree URI that is stored as rootPath in place of a file path.
     */
    private static final String CARD_ROOT = "content://com.android.externalstorage.documents/tree/primary%3A";
    private UsageMessageServer server;
    private PcPeer pc;

    @Before
    public void setUp() throws Exception {
        // The provider is registered and the preferences are written before the device launches,
        // so the device reads this URI as its root from the start.
        ExternalStorageDocuments.register();
        RuntimeEnvironment.getApplication().getSharedPreferences("userconfig", 0).edit()
                .putString("rootPath", CARD_ROOT)
                .putInt("save_area", R.id.rb_sdcard).commit();
        server = new UsageMessageServer().useForApp();
        PcPeer.launchDevice();
        pc = new PcPeer("PC").befriend();
    }

    @After
    public void tearDown() {
        pc.leave();
        server.stop();
    }

    @Test
    public void commandsActOnTheCardsDocuments() throws Exception {
        File xcloud = new File(Environment.getExternalStorageDirectory(), "X-Cloud");
        // The tree is reported as /X-Cloud, as in the file-path branch.
        assertEquals("/X-Cloud", tree(pc, "IOEX_PCCMD_ASK_FILE_TREE").getDirPath());

        Dir tree = tree(pc, "IOEX_PCCMD_CREATE_FOLDER", "/X-Cloud/inbox");
        assertTrue(new File(xcloud, "inbox").isDirectory());
        assertEquals("/X-Cloud/inbox", tree.getSubDirs().get(0).getDirPath());

        File local = write(new File(pc.downloads.getParentFile(), "b.txt"), "card");
        tree = upload(pc, local, "/X-Cloud/inbox/b.txt");
        assertEquals("card", read(new File(xcloud, "inbox/b.txt")));
        assertEquals("/X-Cloud/inbox/b.txt", tree.getSubDirs().get(0).getFiles().get(0).Path);

        // Deleting a missing document changes nothing, and b.txt stays in place.
        tree(pc, "IOEX_PCCMD_DELETE_FILE_FOLDER", "/X-Cloud/inbox/gone.txt");
        assertTrue(new File(xcloud, "inbox/b.txt").exists());
        tree = tree(pc, "IOEX_PCCMD_DELETE_FILE_FOLDER", "/X-Cloud/inbox");
        assertFalse(new File(xcloud, "inbox").exists());
        assertEquals(0, tree.getSubDirs().size());
    }

    @Test
    public void pathsLeavingTheCardAreRefusedAndPlainOrQueriedFilesWork() throws Exception {
        File card = Environment.getExternalStorageDirectory();
        // This file sits one level above the card's root and must survive every escaping command.
        File outside = write(new File(card.getParentFile(), "x.txt"), "keep");
        tree(pc, "IOEX_PCCMD_CREATE_FOLDER", "/../x");
        tree(pc, "IOEX_PCCMD_DELETE_FILE_FOLDER", "/../x.txt");
        // inside the URI's text, but outside the tree: not a folder under the working folder
        tree(pc, "IOEX_PCCMD_CREATE_FOLDER", "/../primary%3A/probe-dir");
        pc.command("IOEX_PCCMD_UPLOAD_FILE", "x.txt", "/../primary%3A/x.txt");
        // The working folder exists while the file outside is untouched; the probe folder is not
        // made, not even at the literal URI-text path.
        assertTrue(new File(card, "X-Cloud").isDirectory());
        assertEquals("keep", read(outside));
        assertFalse(new File(card.getParentFile(), "x").exists());
        assertFalse(new File(CARD_ROOT + "/../primary%3A/probe-dir").exists());

        // A plain send lands in X-Cloud_Download on the card, and a query is served from the card,
        // both through the URI root.
        PcCommandsTest.send(pc, write(new File(pc.downloads.getParentFile(), "plain.txt"), "plain"));
        assertEquals("plain", read(new File(card, "X-Cloud_Download/plain.txt")));
        write(new File(card, "X-Cloud/asked.txt"), "asked");
        pc.carrier.queryFriendFile(MainActivity.mCarrierService.getSelfId(), "/X-Cloud/asked.txt", "");
        assertEquals("asked", read(pc.awaitFile("asked.txt")));
        // The escaping upload was never accepted.
        assertFalse(pc.messages.stream().anyMatch(m -> m.startsWith("IOEX_PCCMD_UPLOAD_FILE_ACCEPTED")));
    }
}

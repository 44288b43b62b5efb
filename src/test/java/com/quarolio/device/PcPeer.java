package com.quarolio.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.ioex.carrier.AbstractCarrierHandler;
import org.ioex.carrier.Carrier;
import org.ioex.carrier.FileTransmissionDirection;
import org.ioex.carrier.FriendInfo;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The PC client in tests: a second carrier node in the same process. It accepts every friend
 * request and file, and records what it gets.
 */
class PcPeer extends AbstractCarrierHandler {
    final Carrier carrier;
    final File downloads;
    final String id;
    final List<String> messages = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    /** Received files by name, the last one of a name winning. */
    final Map<String, File> received = new ConcurrentHashMap<>();
    /** While set, a transfer's progress holds at this PC until it counts down. */
    volatile CountDownLatch holdProgress;

    PcPeer(String name) throws Exception {
        File home = Files.createTempDirectory("pc").toFile();
        downloads = new File(home, "downloads");
        downloads.mkdirs();
        Carrier.Options options = new Carrier.Options();
        options.setPersistentLocation(home.getPath());
        options.setKeyFile(new File(home, "key").getPath());
        carrier = Carrier.initializeInstance(options, this);
        carrier.start(100);
        id = carrier.getUserId();
        UserInfo self = carrier.getSelfInfo();
        self.setName(name);
        carrier.setSelfInfo(self);
    }

    /** Grants the permissions the user grants, launches the app and waits for its carrier. */
    static ActivityController<MainActivity> launchDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = AndroidHost.launch();
        TextView address = (TextView) main.get().findViewById(R.id.ed_ioex_address_value);
        AndroidHost.runUntil("the device's carrier", () -> MainActivity.mCarrierService != null
                && address.getText().toString().equals(MainActivity.mCarrierService.getSelfAddress()));
        return main;
    }

    /** Makes this PC a friend of the device, the device asking. */
    PcPeer befriend() throws Exception {
        MainActivity.mCarrierService.addFriend(carrier.getAddress(), "carrier");
        AndroidHost.runUntil("the friendship", () -> isFriendOfDevice());
        return this;
    }

    boolean isFriendOfDevice() {
        for (FriendInfo friend : MainActivity.mCarrierService.getFriends()) {
            if (friend.getUserId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a command to the device, e.g. command("IOEX_PCCMD_CREATE_FOLDER", "/X-Cloud/a"). */
    void command(String... parts) throws IOEXException {
        carrier.sendFriendMessage(MainActivity.mCarrierService.getSelfId(), String.join("1@eX", parts));
    }

    /** Runs the device's main loop until this PC has a file of that name, and returns it. */
    File awaitFile(String name) {
        AndroidHost.runUntil(name + " at the PC", () -> received.containsKey(name));
        return received.get(name);
    }

    /** Ends a test: this PC and the device leave the network. */
    void leave() {
        carrier.kill();
        shutDownDevice();
    }

    static void shutDownDevice() {
        MainActivity.mCarrierService.killCarrier();
    }

    @Override
    public void onFriendRequest(Carrier c, String from, UserInfo info, String hello) {
        events.add("request " + hello);
        try {
            c.acceptFriend(from);
        } catch (IOEXException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onFriendMessage(Carrier c, String from, String message) {
        messages.add(message);
    }

    @Override
    public void onFriendFileRequest(Carrier c, String from, String fileId, String fileName, long size) {
        try {
            c.acceptFriendFile(fileId, fileName, downloads.getPath());
        } catch (IOEXException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onFriendFileCompleted(Carrier c, String from, String fileId, String path) {
        events.add("completed " + fileId);
        try {
            if (c.getFileInfo(fileId).getDirection() == FileTransmissionDirection.Receive) {
                received.put(new File(path).getName(), new File(path));
            }
        } catch (IOEXException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onFriendFileProgress(Carrier c, String from, String name, String fileId, long total, long done) {
        CountDownLatch hold = holdProgress;
        if (hold != null) {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onFriendFilePaused(Carrier c, String from, String fileId, String data) {
        events.add("paused " + fileId);
    }

    @Override
    public void onFriendFileResumed(Carrier c, String from, String fileId, String data) {
        events.add("resumed " + fileId);
    }

    @Override
    public void onFriendFileCanceled(Carrier c, String from, String fileId, String data) {
        events.add("canceled " + fileId);
    }
}

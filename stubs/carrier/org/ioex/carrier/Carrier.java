// Stand-in for the carrier SDK (org.ioex.carrier): a peer-to-peer node whose network is
// held in memory, so every node initialized in this process can meet the others.
// Nothing is sent over a real network; bootstrap nodes and UDP settings are accepted and ignored.
package org.ioex.carrier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.ioex.carrier.exceptions.IOEXException;

public class Carrier {

    /** Settings of a node. Only the key file and the persistent location are used. */
    public static class Options {
        String persistentLocation;
        String keyFile;

        public void setUdpEnabled(boolean enabled) {
        }

        public void setLocalDiscoveryEnabled(boolean enabled) {
        }

        public void setPersistentLocation(String path) {
            persistentLocation = path;
        }

        public void setStorageLocation(String path) {
        }

        public void setKeyFile(String path) {
            keyFile = path;
        }

        public void setBootstrapNodes(List<BootstrapNode> nodes) {
        }

        /** A bootstrap node; kept only so callers can build their list. */
        public static class BootstrapNode {
            final String ipv4;
            final String ipv6;
            final String port;
            final String publicKey;

            public BootstrapNode(String ipv4, String ipv6, String port, String publicKey) {
                this.ipv4 = ipv4;
                this.ipv6 = ipv6;
                this.port = port;
                this.publicKey = publicKey;
            }
        }
    }

    // Error codes carried by IOEXException.
    private static final int ERR_INVALID_ARGS = 0x81000001;
    private static final int ERR_NOT_READY = 0x81000002;
    private static final int ERR_NOT_EXIST = 0x81000003;
    private static final int ERR_ALREADY_EXIST = 0x81000004;
    private static final int ERR_OFFLINE = 0x81000005;
    private static final int ERR_IO = 0x81000006;
    private static final int ERR_WRONG_STATE = 0x81000007;
    private static final int ERR_INVALID_ADDRESS = 0x81000008;

    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final int CHECKSUM_CHARS = 6;
    private static final int CHUNK = 8192;

    // The in-memory network. All node state below is guarded by LOCK.
    private static final Object LOCK = new Object();
    private static final Map<String, Carrier> ONLINE = new HashMap<String, Carrier>();     // user id -> started node
    private static final Map<String, Carrier> KNOWN = new HashMap<String, Carrier>();      // user id -> latest node
    private static final Map<String, Carrier> KEY_FILES = new HashMap<String, Carrier>();  // key file -> node
    private static volatile Carrier instance;

    private final AbstractCarrierHandler handler;
    private final String userId;
    private final String address;
    private final File friendsFile;
    private UserInfo self;
    private final Map<String, String[]> friends = new LinkedHashMap<String, String[]>(); // id -> {name, region}
    private final Map<String, UserInfo> requests = new LinkedHashMap<String, UserInfo>();
    private final Map<String, Transfer> transfers = new HashMap<String, Transfer>();
    private volatile boolean ready;
    private volatile ExecutorService events;

    private Carrier(AbstractCarrierHandler handler, byte[] secret, File friendsDir) {
        this.handler = handler;
        byte[] id = sha256(secret);
        this.userId = base58(id);
        this.address = userId + checksum(id);
        this.self = new UserInfo(userId, "", "", "");
        this.friendsFile = friendsDir == null ? null : new File(friendsDir, "carrier-friends-" + userId + ".txt");
        loadFriends();
    }

    // ---------------------------------------------------------------- life cycle

    public static Carrier initializeInstance(Options options, AbstractCarrierHandler handler) throws IOEXException {
        if (options == null) {
            throw new IOEXException(ERR_INVALID_ARGS, "options missing");
        }
        String keyPath = null;
        byte[] secret;
        if (options.keyFile == null || options.keyFile.isEmpty()) {
            secret = new byte[32];
            new SecureRandom().nextBytes(secret);
        } else {
            File keyFile = new File(options.keyFile).getAbsoluteFile();
            try {
                keyPath = keyFile.getCanonicalPath();
            } catch (IOException e) {
                keyPath = keyFile.getPath();
            }
            secret = loadOrCreateSecret(keyFile);
        }
        File friendsDir = options.persistentLocation == null || options.persistentLocation.isEmpty()
                ? null : new File(options.persistentLocation);
        Carrier node = new Carrier(handler, secret, friendsDir);
        synchronized (LOCK) {
            Carrier old = keyPath == null ? null : KEY_FILES.get(keyPath);
            if (old != null) {
                old.kill();
            }
            Carrier sameId = KNOWN.get(node.userId);
            if (sameId != null && sameId != old) {
                sameId.kill();
            }
            if (keyPath != null) {
                KEY_FILES.put(keyPath, node);
            }
            KNOWN.put(node.userId, node);
            instance = node;
        }
        return node;
    }

    public static Carrier getInstance() {
        return instance;
    }

    public boolean isReady() {
        return ready;
    }

    /** Joins the in-memory network. The interval is accepted and ignored. */
    public void start(int interval) throws IOEXException {
        synchronized (LOCK) {
            if (ready) {
                return;
            }
            if (KNOWN.get(userId) != this) {
                throw new IOEXException(ERR_WRONG_STATE, "this node was replaced by a newer one");
            }
            Carrier other = ONLINE.get(userId);
            if (other != null && other != this) {
                other.kill();
            }
            events = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "carrier-events-" + userId.substring(0, 8));
                    t.setDaemon(true);
                    return t;
                }
            });
            ONLINE.put(userId, this);
            ready = true;
            post((h, c) -> h.onConnection(c, ConnectionStatus.Connected));
            post((h, c) -> h.onReady(c));
            for (Carrier peer : new ArrayList<Carrier>(ONLINE.values())) {
                if (peer == this) {
                    continue;
                }
                final String peerId = peer.userId;
                boolean mine = friends.containsKey(peerId);
                boolean theirs = peer.friends.containsKey(userId);
                if (mine && theirs) {
                    friends.put(peerId, new String[] {peer.self.name, peer.self.region});
                    saveFriends();
                    peer.friends.put(userId, new String[] {self.name, self.region});
                    peer.saveFriends();
                    post((h, c) -> h.onFriendConnection(c, peerId, ConnectionStatus.Connected));
                    peer.post((h, c) -> h.onFriendConnection(c, userId, ConnectionStatus.Connected));
                } else if (mine) {
                    // The friendship was ended on the other side while this node was away.
                    friends.remove(peerId);
                    saveFriends();
                    post((h, c) -> h.onFriendRemoved(c, peerId));
                } else if (theirs) {
                    peer.friends.remove(userId);
                    peer.saveFriends();
                    peer.post((h, c) -> h.onFriendRemoved(c, userId));
                }
            }
        }
    }

    /** Leaves the network: friends see it go offline and open transfers are canceled. */
    public void kill() {
        synchronized (LOCK) {
            if (!ready) {
                return;
            }
            ready = false;
            if (ONLINE.get(userId) == this) {
                ONLINE.remove(userId);
            }
            for (final Transfer t : transfers.values()) {
                if (t.cancel()) {
                    t.other(this).post((h, c) -> h.onFriendFileCanceled(c, userId, t.id, "friend went offline"));
                }
            }
            for (String id : friends.keySet()) {
                Carrier peer = ONLINE.get(id);
                if (peer != null && peer.friends.containsKey(userId)) {
                    peer.post((h, c) -> h.onFriendConnection(c, userId, ConnectionStatus.Disconnected));
                }
            }
            events.shutdown(); // events already queued still run
            events = null;
        }
    }

    // ---------------------------------------------------------------- self

    public String getUserId() throws IOEXException {
        return userId;
    }

    public String getAddress() throws IOEXException {
        return address;
    }

    public UserInfo getSelfInfo() throws IOEXException {
        synchronized (LOCK) {
            return self.copy();
        }
    }

    public void setSelfInfo(UserInfo info) throws IOEXException {
        if (info == null) {
            throw new IOEXException(ERR_INVALID_ARGS, "user info missing");
        }
        synchronized (LOCK) {
            self = new UserInfo(userId, nonNull(info.name), nonNull(info.description), nonNull(info.region));
            final FriendInfo mine = new FriendInfo(userId, self.name, self.region);
            for (String id : friends.keySet()) {
                Carrier peer = ONLINE.get(id);
                if (peer != null && peer.friends.containsKey(userId)) {
                    peer.friends.put(userId, new String[] {self.name, self.region});
                    peer.saveFriends();
                    peer.post((h, c) -> h.onFriendInfoChanged(c, userId, mine));
                }
            }
        }
    }

    // ---------------------------------------------------------------- friends

    public List<FriendInfo> getFriends() throws IOEXException {
        synchronized (LOCK) {
            List<FriendInfo> list = new ArrayList<FriendInfo>();
            for (String id : friends.keySet()) {
                list.add(friendInfo(id));
            }
            return list;
        }
    }

    public FriendInfo getFriend(String friendId) throws IOEXException {
        synchronized (LOCK) {
            if (friendId == null || !friends.containsKey(friendId)) {
                throw new IOEXException(ERR_NOT_EXIST, "not a friend: " + friendId);
            }
            return friendInfo(friendId);
        }
    }

    /** Sends a friend request to the node behind the address; it gets onFriendRequest. */
    public void addFriend(String address, String hello) throws IOEXException {
        final String targetId = resolveAddress(address);
        final String text = hello == null ? "" : hello;
        synchronized (LOCK) {
            requireReady();
            if (targetId.equals(userId)) {
                throw new IOEXException(ERR_INVALID_ARGS, "cannot befriend oneself");
            }
            Carrier target = ONLINE.get(targetId);
            if (target == null) {
                throw new IOEXException(ERR_OFFLINE, "no such node online: " + targetId);
            }
            if (friends.containsKey(targetId) && target.friends.containsKey(userId)) {
                throw new IOEXException(ERR_ALREADY_EXIST, "already a friend: " + targetId);
            }
            final UserInfo info = self.copy();
            target.requests.put(userId, info);
            target.post((h, c) -> h.onFriendRequest(c, userId, info.copy(), text));
        }
    }

    /** Accepts a pending friend request; both sides get onFriendAdded and onFriendConnection. */
    public void acceptFriend(String friendId) throws IOEXException {
        synchronized (LOCK) {
            requireReady();
            if (friendId == null || !requests.containsKey(friendId)) {
                throw new IOEXException(ERR_NOT_EXIST, "no friend request from " + friendId);
            }
            Carrier requester = ONLINE.get(friendId);
            if (requester == null) {
                throw new IOEXException(ERR_OFFLINE, "requester is offline: " + friendId);
            }
            requests.remove(friendId);
            requester.requests.remove(userId);
            friends.put(friendId, new String[] {requester.self.name, requester.self.region});
            saveFriends();
            requester.friends.put(userId, new String[] {self.name, self.region});
            requester.saveFriends();
            final FriendInfo theirs = friendInfo(friendId);
            final FriendInfo mine = requester.friendInfo(userId);
            post((h, c) -> h.onFriendAdded(c, theirs));
            requester.post((h, c) -> h.onFriendAdded(c, mine));
            post((h, c) -> h.onFriendConnection(c, friendId, ConnectionStatus.Connected));
            requester.post((h, c) -> h.onFriendConnection(c, userId, ConnectionStatus.Connected));
        }
    }

    /** Ends the friendship on both sides; each side gets onFriendRemoved. */
    public void removeFriend(final String friendId) throws IOEXException {
        synchronized (LOCK) {
            if (friendId == null || friends.remove(friendId) == null) {
                throw new IOEXException(ERR_NOT_EXIST, "not a friend: " + friendId);
            }
            saveFriends();
            post((h, c) -> h.onFriendRemoved(c, friendId));
            Carrier peer = KNOWN.get(friendId);
            if (peer != null && peer.friends.remove(userId) != null) {
                peer.saveFriends();
                if (peer.ready) {
                    peer.post((h, c) -> h.onFriendRemoved(c, userId));
                }
            }
        }
    }

    public void sendFriendMessage(String friendId, final String message) throws IOEXException {
        if (message == null) {
            throw new IOEXException(ERR_INVALID_ARGS, "message missing");
        }
        synchronized (LOCK) {
            onlineFriend(friendId).post((h, c) -> h.onFriendMessage(c, userId, message));
        }
    }

    // ---------------------------------------------------------------- files

    /** Offers a file to a friend, who gets onFriendFileRequest. Returns the new file id. */
    public String sendFriendFile(String friendId, String path) throws IOEXException {
        if (path == null) {
            throw new IOEXException(ERR_INVALID_ARGS, "path missing");
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new IOEXException(ERR_NOT_EXIST, "no such file: " + path);
        }
        synchronized (LOCK) {
            Carrier peer = onlineFriend(friendId);
            final Transfer t = new Transfer(UUID.randomUUID().toString().replace("-", ""),
                    this, peer, path, file.getName(), file.length());
            transfers.put(t.id, t);
            peer.transfers.put(t.id, t);
            peer.post((h, c) -> h.onFriendFileRequest(c, userId, t.id, t.fileName, t.size));
            return t.id;
        }
    }

    /** The PC's side of onFriendFileQueried: asks a friend for a file by name. */
    public void queryFriendFile(String friendId, final String fileName, String data) throws IOEXException {
        final String text = data == null ? "" : data;
        synchronized (LOCK) {
            onlineFriend(friendId).post((h, c) -> h.onFriendFileQueried(c, userId, fileName, text));
        }
    }

    /** Accepts an offered file into dirPath/fileName; the copy runs on a thread of its own. */
    public void acceptFriendFile(String fileId, String fileName, String dirPath) throws IOEXException {
        if (fileName == null || fileName.isEmpty() || dirPath == null) {
            throw new IOEXException(ERR_INVALID_ARGS, "file name or folder missing");
        }
        File dir = new File(dirPath);
        final Transfer t;
        synchronized (LOCK) {
            requireReady();
            t = transfers.get(fileId);
            if (t == null || t.receiver != this) {
                throw new IOEXException(ERR_NOT_EXIST, "no file offered with id " + fileId);
            }
            if (ONLINE.get(t.sender.userId) != t.sender) {
                throw new IOEXException(ERR_OFFLINE, "sender is offline");
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOEXException(ERR_IO, "cannot create folder " + dirPath);
            }
            synchronized (t) {
                if (t.state != Transfer.REQUESTED) {
                    throw new IOEXException(ERR_WRONG_STATE, "file " + fileId + " is not waiting to be accepted");
                }
                t.acceptedName = fileName;
                t.receiverPath = new File(dir, fileName).getPath();
                t.state = Transfer.RUNNING;
            }
            t.sender.post((h, c) -> h.onFriendFileAccepted(c, userId, t.id, t.senderPath, t.size));
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                t.copy();
            }
        }, "carrier-file-" + t.id.substring(0, 8));
        thread.setDaemon(true);
        thread.start();
    }

    public boolean pauseFriendFile(String fileId) throws IOEXException {
        final Transfer t = transfer(fileId);
        if (t == null) {
            return false;
        }
        synchronized (t) {
            if (t.state != Transfer.RUNNING) {
                return false;
            }
            t.state = Transfer.PAUSED;
        }
        t.other(this).post((h, c) -> h.onFriendFilePaused(c, userId, t.id, ""));
        return true;
    }

    public boolean resumeFriendFile(String fileId) throws IOEXException {
        final Transfer t = transfer(fileId);
        if (t == null) {
            return false;
        }
        synchronized (t) {
            if (t.state != Transfer.PAUSED) {
                return false;
            }
            t.state = Transfer.RUNNING;
            t.notifyAll();
        }
        t.other(this).post((h, c) -> h.onFriendFileResumed(c, userId, t.id, ""));
        return true;
    }

    public boolean cancelFriendFile(String fileId) throws IOEXException {
        final Transfer t = transfer(fileId);
        if (t == null || !t.cancel()) {
            return false;
        }
        t.other(this).post((h, c) -> h.onFriendFileCanceled(c, userId, t.id, ""));
        return true;
    }

    public FileInfo getFileInfo(String fileId) throws IOEXException {
        Transfer t = transfer(fileId);
        if (t == null) {
            throw new IOEXException(ERR_NOT_EXIST, "no file with id " + fileId);
        }
        return new FileInfo(t.sender == this ? FileTransmissionDirection.Send : FileTransmissionDirection.Receive);
    }

    /** One file going from a sender to a receiver; both nodes hold the same object. */
    private static final class Transfer {
        static final int REQUESTED = 0;
        static final int RUNNING = 1;
        static final int PAUSED = 2;
        static final int COMPLETED = 3;
        static final int CANCELED = 4;

        final String id;
        final Carrier sender;
        final Carrier receiver;
        final String senderPath;
        final String fileName;
        final long size;
        // Guarded by this object's monitor.
        String acceptedName;
        String receiverPath;
        int state = REQUESTED;
        OutputStream out;

        Transfer(String id, Carrier sender, Carrier receiver, String senderPath, String fileName, long size) {
            this.id = id;
            this.sender = sender;
            this.receiver = receiver;
            this.senderPath = senderPath;
            this.fileName = fileName;
            this.size = size;
        }

        Carrier other(Carrier node) {
            return node == sender ? receiver : sender;
        }

        /** Cancels an open transfer and removes the partial file; false if it was not open. */
        synchronized boolean cancel() {
            if (state == COMPLETED || state == CANCELED) {
                return false;
            }
            state = CANCELED;
            closeOut();
            if (receiverPath != null) {
                new File(receiverPath).delete();
            }
            notifyAll();
            return true;
        }

        private void closeOut() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the file is deleted or finished anyway
                }
                out = null;
            }
        }

        /** Runs on the transfer thread. Writing holds this monitor, so a cancel never races a write. */
        void copy() {
            InputStream in = null;
            try {
                in = new FileInputStream(senderPath);
                synchronized (this) {
                    if (state == CANCELED) {
                        return;
                    }
                    out = new FileOutputStream(receiverPath);
                }
                byte[] buf = new byte[CHUNK];
                long done = 0;
                while (true) {
                    int n = in.read(buf);
                    synchronized (this) {
                        while (state == PAUSED) {
                            wait();
                        }
                        if (state == CANCELED) {
                            return;
                        }
                        if (n < 0) {
                            out.close();
                            out = null;
                            state = COMPLETED;
                            break;
                        }
                        out.write(buf, 0, n);
                    }
                    done += n;
                    final long transferred = done;
                    // Wait until both sides have seen the progress, so that a pause made
                    // inside the callback holds the transfer before its next chunk.
                    await(sender.post((h, c) -> h.onFriendFileProgress(c, receiver.userId, acceptedName, id,
                            size, transferred)));
                    await(receiver.post((h, c) -> h.onFriendFileProgress(c, sender.userId, acceptedName, id,
                            size, transferred)));
                }
                sender.post((h, c) -> h.onFriendFileCompleted(c, receiver.userId, id, senderPath));
                receiver.post((h, c) -> h.onFriendFileCompleted(c, sender.userId, id, receiverPath));
            } catch (IOException e) {
                fail("transfer failed: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("transfer interrupted");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // read only
                    }
                }
            }
        }

        private void fail(final String why) {
            if (cancel()) {
                sender.post((h, c) -> h.onFriendFileCanceled(c, receiver.userId, id, why));
                receiver.post((h, c) -> h.onFriendFileCanceled(c, sender.userId, id, why));
            }
        }

        private static void await(Future<?> f) throws InterruptedException {
            if (f == null) {
                return;
            }
            try {
                f.get();
            } catch (ExecutionException ignored) {
                // handler errors are reported by post()
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private interface Event {
        void fire(AbstractCarrierHandler handler, Carrier carrier);
    }

    /** Queues a callback on this node's event thread; null when the node is not running. */
    private Future<?> post(final Event event) {
        ExecutorService ex = events;
        if (ex == null || handler == null) {
            return null;
        }
        try {
            return ex.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        event.fire(handler, Carrier.this);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    private void requireReady() throws IOEXException {
        if (!ready) {
            throw new IOEXException(ERR_NOT_READY, "node is not started");
        }
    }

    /** Caller holds LOCK. The friend's node, if the friendship is mutual and both are online. */
    private Carrier onlineFriend(String friendId) throws IOEXException {
        requireReady();
        if (friendId == null || !friends.containsKey(friendId)) {
            throw new IOEXException(ERR_NOT_EXIST, "not a friend: " + friendId);
        }
        Carrier peer = ONLINE.get(friendId);
        if (peer == null || !peer.friends.containsKey(userId)) {
            throw new IOEXException(ERR_OFFLINE, "friend is offline: " + friendId);
        }
        return peer;
    }

    /** Caller holds LOCK. */
    private FriendInfo friendInfo(String id) {
        Carrier peer = ONLINE.get(id);
        if (peer != null) {
            return new FriendInfo(id, peer.self.name, peer.self.region);
        }
        String[] entry = friends.get(id);
        return new FriendInfo(id, entry[0], entry[1]);
    }

    private Transfer transfer(String fileId) {
        synchronized (LOCK) {
            return fileId == null ? null : transfers.get(fileId);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static byte[] loadOrCreateSecret(File keyFile) throws IOEXException {
        try {
            if (keyFile.isFile() && keyFile.length() > 0) {
                InputStream in = new FileInputStream(keyFile);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[256];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        bytes.write(buf, 0, n);
                    }
                    return bytes.toByteArray();
                } finally {
                    in.close();
                }
            }
            File parent = keyFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            OutputStream out = new FileOutputStream(keyFile);
            try {
                out.write(secret);
            } finally {
                out.close();
            }
            return secret;
        } catch (IOException e) {
            throw new IOEXException(ERR_IO, "key file " + keyFile + ": " + e.getMessage());
        }
    }

    /** Friend list file: one line per friend, "id TAB name TAB region". */
    private void loadFriends() {
        if (friendsFile == null || !friendsFile.isFile()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(friendsFile);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            for (String line : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split("\t", -1);
                if (parts[0].isEmpty()) {
                    continue;
                }
                friends.put(parts[0], new String[] {parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""});
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Caller holds LOCK. */
    private void saveFriends() {
        if (friendsFile == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : friends.entrySet()) {
            sb.append(e.getKey()).append('\t').append(oneLine(e.getValue()[0]))
                    .append('\t').append(oneLine(e.getValue()[1])).append('\n');
        }
        try {
            File dir = friendsFile.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(friendsFile);
            try {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String oneLine(String s) {
        return nonNull(s).replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** An address is the user id followed by a fixed-length checksum of it. */
    private static String resolveAddress(String address) throws IOEXException {
        if (address == null || address.length() <= CHECKSUM_CHARS) {
            throw new IOEXException(ERR_INVALID_ADDRESS, "malformed address: " + address);
        }
        String idText = address.substring(0, address.length() - CHECKSUM_CHARS);
        byte[] id = unbase58(idText);
        if (id == null || id.length != 32 || !base58(id).equals(idText)
                || !checksum(id).equals(address.substring(idText.length()))) {
            throw new IOEXException(ERR_INVALID_ADDRESS, "malformed address: " + address);
        }
        return idText;
    }

    private static String checksum(byte[] id) {
        byte[] h = sha256(id);
        long v = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16) | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
        char[] out = new char[CHECKSUM_CHARS];
        for (int i = CHECKSUM_CHARS - 1; i >= 0; i--) {
            out[i] = BASE58.charAt((int) (v % 58));
            v /= 58;
        }
        return new String(out);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base58(byte[] data) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, data);
        BigInteger radix = BigInteger.valueOf(58);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(radix);
            sb.append(BASE58.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            sb.append('1');
        }
        return sb.reverse().toString();
    }

    private static byte[] unbase58(String text) {
        BigInteger n = BigInteger.ZERO;
        BigInteger radix = BigInteger.valueOf(58);
        for (int i = 0; i < text.length(); i++) {
            int digit = BASE58.indexOf(text.charAt(i));
            if (digit < 0) {
                return null;
            }
            n = n.multiply(radix).add(BigInteger.valueOf(digit));
        }
        byte[] raw = n.toByteArray();
        int skip = raw.length > 1 && raw[0] == 0 ? 1 : 0;
        if (n.signum() == 0) {
            skip = raw.length;
        }
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == '1') {
            zeros++;
        }
        byte[] out = new byte[zeros + raw.length - skip];
        System.arraycopy(raw, skip, out, zeros, raw.length - skip);
        return out;
    }
}

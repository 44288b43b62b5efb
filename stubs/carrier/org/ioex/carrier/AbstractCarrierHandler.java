// Stand-in for the carrier SDK (org.ioex.carrier): the callbacks a node makes, all empty by default.
package org.ioex.carrier;

public abstract class AbstractCarrierHandler {
    public void onConnection(Carrier carrier, ConnectionStatus status) {
    }

    public void onReady(Carrier carrier) {
    }

    public void onFriendInfoChanged(Carrier carrier, String friendId, FriendInfo info) {
    }

    public void onFriendAdded(Carrier carrier, FriendInfo info) {
    }

    public void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status) {
    }

    public void onFriendInviteRequest(Carrier carrier, String from, String data) {
    }

    public void onFriendFileQueried(Carrier carrier, String from, String filename, String data) {
    }

    public void onFriendFileRequest(Carrier carrier, String from, String fileid, String filename, long size) {
    }

    public void onFriendFileAccepted(Carrier carrier, String from, String fileid, String filepath, long size) {
    }

    public void onFriendFileProgress(Carrier carrier, String from, String filename, String fileid,
                                     long total, long transferred) {
    }

    public void onFriendFileCompleted(Carrier carrier, String from, String fileid, String filepath) {
    }

    public void onFriendFilePaused(Carrier carrier, String from, String fileid, String data) {
    }

    public void onFriendFileResumed(Carrier carrier, String from, String fileid, String data) {
    }

    public void onFriendFileCanceled(Carrier carrier, String from, String fileid, String data) {
    }

    public void onFriendRemoved(Carrier carrier, String friendId) {
    }

    public void onFriendRequest(Carrier carrier, String from, UserInfo info, String hello) {
    }

    public void onFriendMessage(Carrier carrier, String from, String message) {
    }

    public void onFriendTunnelCancel(Carrier carrier, int tunnelId, String data) {
    }
}

/*
 * Runs as an Android foreground service that starts a Carrier peer-to-peer node and turns its
 * callbacks into broadcasts on Constants.CARRIER_MSG_FILTER for the rest of the app.
 * onStartCommand reads the storage root from the "userconfig" preferences, initialises the Carrier
 * singleton with bootstrap nodes and the inner event handler, then reloads the pending-upload map
 * from the "fileLists" preferences. Friends drive the device with text commands: they can fetch
 * the file tree, read or change storage settings, create or delete folders, and upload or download
 * files, each path checked with isInsideBase first. An upload is tracked across callbacks in
 * static fields that onFriendMessage sets, onFriendFileRequest reads and onFriendFileCompleted
 * clears.
 */
package com.quarolio.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.ioex.carrier.AbstractCarrierHandler;
import org.ioex.carrier.Carrier;
import org.ioex.carrier.ConnectionStatus;
import org.ioex.carrier.FileInfo;
import org.ioex.carrier.FileTransmissionDirection;
import org.ioex.carrier.FriendInfo;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;
import org.json.JSONObject;

public class CarrierService extends Service {

    private static final String TAG = "CarrierService";

    /**
     * Stays "" until onReady stores the node address, so getSelfAddress returns "" before the
     * Carrier is ready.
     */
    private static String mAddress = "";
    private static final int CARRIER_MAX_BUFFER_SIZE = 2048;
    
    /**
     * Null until onStartCommand initialises the Carrier; the public methods use it without a null
     * check, so they must run after the service has been started.
     */
    private static Carrier mCarrier = null;
    private static HashMap<String, HashMap<Long, IOEXFile>> mReceiveFileMap = new HashMap<>();
    private static HashMap<String, HashMap<Long, IOEXFile>> mSendFileMap = new HashMap<>();
    private static long mLastTime = 0;
    /**
     * Non-empty only while a friend's upload request is pending. With a tree-URI root it holds the
     * folder path relative to the root, such as "/Docs"; otherwise it holds rootPath plus that
     * relative folder. An empty value sends incoming files to the download folder.
     */
    private static String saveFilePath = "";
    private static String uploadFileName = "";
    private static String uploadFrom = "";
    private static String rootPath = "";
    /**
     * Set by onFriendFileRequest for a pending upload; onFriendFileCompleted matches it
     * case-insensitively against the completed file id before running the upload steps.
     */
    private static String uploadFileId = "";
    /**
     * Output slot of getDocumentFileUri; each caller reads it right after that call, since the
     * next walk overwrites it.
     */
    private static DocumentFile dfResult = null;
    /**
     * Maps friend id to (file id → "name,size") for uploads accepted but not yet completed; it is
     * saved as JSON under "fileLists" and replaced by loadFileList in onStartCommand.
     */
    HashMap<String, HashMap<String,String>> friendsMap = new HashMap();
    /**
     * Pending friend requests keyed by sender id; a repeated request from the same id replaces the
     * earlier UserInfo, and acceptFriend removes the entry.
     */
    HashMap<String, UserInfo> friendsRequestMap = new HashMap();
    /**
     * A fresh map is created for each friend's first pending upload, so different friends never
     * share one inner map.
     */
    HashMap<String,String> filesMap = new HashMap();
    private CarrierEventHandler handler;
    SharedPreferences userInfoPref;
    SharedPreferences userConfigPref;
    SharedPreferences fileListsPref;
    /**
     * Bound clients get the service object itself and call its public methods directly, which
     * works only for binders within the same process.
     */
    public class CarrierServiceBinder extends Binder {
        public CarrierService getService() {
            return CarrierService.this;
        }
    }

    @Override
    public @android.support.annotation.Nullable void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Promotes the service to the foreground as soon as it's created, before any start command
        // is handled.
        setForeGroundService();
    }

    private void setForeGroundService() {
        // Below Android O the channel id stays "", since channels don't exist there and the compat
        // builder ignores the id.
        String channel = "";
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel = createNotificationChannel("ioexChannelId", "Cloud Device Service");
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.foreground_notification_title))
                .setContentText(getResources().getString(R.string.foreground_notification_text));


        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, SplashActivity.class);
        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent notifyPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // A tap opens SplashActivity on top of a back stack built from MainActivity's declared
        // parent chain.
        builder.setContentIntent(notifyPendingIntent);
        Notification notification = builder.build();
        // Assigning defaults replaces any earlier default flags, leaving only the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;
        // Notification id 1 is used; startForeground does not accept an id of 0.
        startForeground(1, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // IMPORTANCE_NONE keeps the channel's notifications from being shown; the same fixed id is
        // created on every start, which only re-registers the existing channel.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
          Log.d(TAG, "onBind()");
          // A new binder is created on each bind; all of them return the same service instance.
          return new CarrierServiceBinder();
      }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startID) {
        Log.d(TAG, "onStartCommand Thread: " + Thread.currentThread().getId()+"/ "+Thread.currentThread().getName());
        // Preferences are opened here rather than in onCreate, so methods that read userConfigPref
        // or userInfoPref depend on a start command having arrived first.
        userInfoPref = getSharedPreferences("userinfo",MODE_PRIVATE);
        userConfigPref = getSharedPreferences("userconfig",MODE_PRIVATE);
        // A stored "rootPath" always wins; the defaults differ only when none is stored, with
        // KitKat and older falling back to "/storage/sdcard0".
        rootPath = userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath());

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            rootPath = userConfigPref.getString("rootPath", "/storage/sdcard0");
        }
        Carrier.Options options = new Carrier.Options();

        options.setUdpEnabled(true);
        options.setLocalDiscoveryEnabled(true);

        String dataDir = getFilesDir().getAbsolutePath();
        // The persistent data, storage folder and key file all sit under the app's private files
        // directory.
        options.setPersistentLocation(dataDir);

        String storagePath = dataDir + "/storage";
        options.setStorageLocation(storagePath);

        String keyFile = dataDir + "/key";
        options.setKeyFile(keyFile);

        // The node joins the network through the fixed list built by setupBootstrapNode.
        options.setBootstrapNodes(setupBootstrapNode());

        handler = new CarrierEventHandler();
        // If initialisation throws IOEXException the error code is logged in hex and mCarrier
        // keeps whatever value it had before.
        try {
            Carrier.initializeInstance(options, handler);
            mCarrier = Carrier.getInstance();
            if(mCarrier.isReady()){
            	 Log.d(TAG, "Carrier is Ready");
            }else {
            	 Log.d(TAG, "Carrier is Not Ready");
				// start is called only when the instance reports it isn't ready yet, passing 100
				// through unchanged.
				mCarrier.start(100);
			}
            Log.d(TAG, "CarrierMgr constructor ...");
        } catch (IOEXException e) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
        // fileListsPref must be assigned before loadFileList, which returns an empty map while it
        // is null.
        fileListsPref = getSharedPreferences("fileLists",MODE_PRIVATE);
        friendsMap = loadFileList();
        return super.onStartCommand(i, flags, startID);
    }

    /**
     * Returns the address cached by onReady, or "" before the first onReady.
     */
    public String getSelfAddress() {
		Log.d(TAG, "getSelfAddress(): " + mAddress);
        return mAddress;
    }

    /**
     * Returns "" when the Carrier call fails, so callers can't tell an error from an empty id.
     */
    public String getSelfId() {
        String ret = "";
        try {
            ret = mCarrier.getUserId();
        } catch (IOEXException e) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the full self info, changes only the description and writes it back, so the other
     * profile fields are kept.
     */
    public void setDescription(String str) {
        try {
            UserInfo info = mCarrier.getSelfInfo();
            info.setDescription(str);
            mCarrier.setSelfInfo(info);
        } catch (IOEXException e) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
    }
    /**
     * Same read-modify-write as setDescription, changing only the name.
     */
    public void setName(String str) {
        try {
            UserInfo info = mCarrier.getSelfInfo();
            info.setName(str);
            mCarrier.setSelfInfo(info);
        } catch (IOEXException e) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
    }

    /**
     * Returns "" if reading the self info fails.
     */
    public String getSelfName() {
    	String ret = "";
        try {
			ret= mCarrier.getSelfInfo().getName();
		} catch (IOEXException e) {
			Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
			e.printStackTrace();
		}
    	return ret;
    }

    public boolean isCarrierReady() {
        return mCarrier.isReady();
    }

    /**
     * Returns an empty list both when the node isn't ready and when the call fails, the same
     * result as having no friends.
     */
    public List<FriendInfo> getFriends() {
        if(mCarrier.isReady()) {
            try {
                return mCarrier.getFriends();
            } catch (IOEXException e) {
                Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    /**
     * The pending request is removed only after acceptFriend succeeds; on an exception it stays in
     * friendsRequestMap.
     */
    public void acceptFriend(String id){
        if(mCarrier.isReady()) {
            try {
                mCarrier.acceptFriend(id);
                friendsRequestMap.remove(id);
                Log.d(TAG, "acceptFriend: friendsRequestMap: "+friendsRequestMap);
            } catch (IOEXException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the current requests into a new list; the order follows HashMap iteration, not the
     * order the requests arrived.
     */
    public  List<UserInfo> getFriendsInviteRequest(){
        List<UserInfo> list = new ArrayList<UserInfo>();
        for( UserInfo value : friendsRequestMap.values() )
        {
            System.out.println( "Value = " + value );
            list.add(value);
        }
        Log.d(TAG, "getFriendsInviteRequest: "+"friendsRequestMap: "+friendsRequestMap);
        return list;
	}

    /**
     * Does nothing when the node isn't ready; Carrier errors propagate to the caller. removeFriend
     * and sendFriendMessage below follow the same rule.
     */
    public void addFriend(String id, String message) throws IOEXException {
        if(mCarrier.isReady()) {
            mCarrier.addFriend(id, message);
        }
    }

    public void removeFriend(String id) throws IOEXException {
        if(mCarrier.isReady()) {
            mCarrier.removeFriend(id);
        }
    }

    public void sendFriendMessage(String id, String message) throws IOEXException {
        if(mCarrier.isReady()) {
            mCarrier.sendFriendMessage(id, message);
        }
    }

    /**
     * Starts a new thread for each call and returns at once; the transfer's progress arrives later
     * through the file callbacks, and the returned file id is only logged.
     */
    public void sendFile(final String id, final String filePath) {
    	Log.d(TAG, "id= "+id+"filepath = "+filePath);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if(mCarrier.isReady()) {
                    String fileId = "";
                	Log.d(TAG, "send Friend id: "+id);
                	Log.d(TAG, "CarrierService send file: "+filePath);
                    try {
                    	Log.d(TAG, "Carrier service send file thread id: "+Thread.currentThread().getId() );
                        // When the node isn't ready the thread ends without sending and without
                        // any broadcast.
                        fileId = mCarrier.sendFriendFile(id,filePath);
                    	Log.d(TAG, "send file id: "+fileId );
                    } catch (IOEXException e) {
                        Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }
    
    /**
     * Accepts an incoming file on a new thread, saving it under fileName inside the directory
     * filePath; errors are only logged.
     */
    public void acceptFile(final String id, final String fileName, final String filePath) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if(mCarrier.isReady()) {
                	Log.d(TAG, "file id: "+id);
                	Log.d(TAG, "file path: "+filePath);
                	Log.d(TAG, "file Name: "+fileName);
                    try {
                    	Log.d(TAG, "Carrier service acceptFriendFile thread id: "+Thread.currentThread().getId());
                		mCarrier.acceptFriendFile(id, fileName,filePath);
                    } catch (IOEXException e) {
                        Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the Carrier's result, or false when the node isn't ready or the call throws.
     * resumeFile and cancelFile below behave the same way.
     */
    public boolean pauseFile(String id) {
        try {
			if(mCarrier.isReady()){
				Log.d(TAG, "CarrierService pause friend transferring file id: "+id);
				return mCarrier.pauseFriendFile(id);
			}
		} catch (IOEXException e) {
			Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
		}
        return false;
    }

    public boolean resumeFile(String id) {
        try {
            if(mCarrier.isReady()){
                Log.d(TAG, "CarrierService resume friend transferring file id: "+id);
                return mCarrier.resumeFriendFile(id);
            }
        } catch (IOEXException e) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
        return false;
    }

    public boolean cancelFile(String id) {
        try {
            if(mCarrier.isReady()){
                Log.d(TAG, "CarrierService cancel friend transferring file id: "+id);
                return mCarrier.cancelFriendFile(id);
            }
        } catch (IOEXException e) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
        return false;
    }

    private void alternativeScan(String path)
    {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri fileUri = Uri.fromFile(new File(path));
        intent.setData(fileUri);
        sendBroadcast(intent);
    }

    /**
     * Each callback turns a Carrier event into a broadcast on CARRIER_MSG_FILTER whose
     * EXTRA_KEY_MSG is one of Constants' message codes, with friend and file extras where the
     * event carries them.
     */
    private class CarrierEventHandler extends AbstractCarrierHandler {
    	String from;
    	ConnectionStatus friendStatus;
        @Override
        public void onConnection(Carrier carrier, ConnectionStatus status)
        {
            Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
            // Connected maps to online; every other status is reported as offline.
            if( status == ConnectionStatus.Connected ) {
                intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_SELF_ONLINE);
            } else {
                intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_SELF_OFFLINE);
            }
            sendBroadcast(intent);
        }

        @Override
        public void onReady(Carrier carrier)
        {
            try {
				// The address and user id are published to Constants and the id is committed to
				// "userinfo" before MSG_CARRIER_IS_READY goes out, so listeners reacting to it can
				// read both.
				mAddress = mCarrier.getAddress();
				Log.d(TAG, "onReady Thread: " + Thread.currentThread().getName());
				Log.d(TAG, "Carrier READY: " + mCarrier.getSelfInfo().toString());
				Log.d(TAG, "mAddress: " + mAddress);
				Constants.nodeAddress = mAddress;
				Constants.nodeUID = mCarrier.getUserId();
				getSharedPreferences("userinfo",MODE_PRIVATE).edit().putString(Constants.KEY_USER_ID,mCarrier.getUserId()).commit();
				// The friend list is fetched here only for logging.
				List<FriendInfo> friendInfos = mCarrier.getFriends();
				Log.d(TAG, "friends count: " + friendInfos.size());
				for (FriendInfo f: friendInfos) {
					Log.d(TAG, "Friend info: " + f.toString());
				}
				sendMessage(Constants.MSG_CARRIER_IS_READY);
            } catch (IOEXException e) {
                Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                e.printStackTrace();
            }
        }

        @Override
        public void onFriendInfoChanged(Carrier carrier, String friendId, FriendInfo info)
        {
            sendMessage(Constants.MSG_FRIEND_INF_CHANGED);
        }

        @Override 
        public void onFriendAdded(Carrier carrier, FriendInfo info) {
            Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
            intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_FRIEND_ADDED);
            intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, info.getUserId());
            sendBroadcast(intent);
        }

    	@Override
    	public void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status) {
    		Log.i(TAG, "friendid:" + friendId + "connection changed to: " + status);
    		// Remembers the last friend whose connection changed; the broadcast below carries no
    		// friend id, so listeners must query the state themselves.
    		from = friendId;
    		if(status == ConnectionStatus.Connected &&  friendsMap.containsKey(friendId)){
    			Log.d(TAG, "==onFriendConnection==friendId = "+friendId+" status = "+status);
    			 HashMap<String,String> _files = friendsMap.get(friendId);
				 if(_files.size()>0){
					 for(String fileId:_files.keySet()){
					 	    _files.get(fileId).split(",");
                     }
				 }
    		}
    		sendMessage(Constants.MSG_FRIEND_STATUS_CHANGED);
    	}
        @Override
        public void onFriendInviteRequest(Carrier carrier, String from, String msg) {
            Log.d(TAG, "onFriendInviteRequest: from: "+from);
            Log.d(TAG, "onFriendInviteRequest: data: "+msg);

        }
		@Override
		public void onFriendFileQueried(Carrier carrier, String from, String filename, String data) {
			Log.d(TAG, "onFriendFileQueried filename = "+filename);
			if (isInsideBase(rootFilePath(), filename)) {
				sendFile(from,rootFilePath()+filename);
			}
			Log.d(TAG, "======================= sendFriendFile result = ");
		}
        @Override
        public void onFriendFileRequest(Carrier carrier, String from, String fileid, String filename, long size) {
        	 // Keeps only the last name segment, so "dir/sub/a.txt" becomes "a.txt" and the file
        	 // lands in the folder chosen here rather than in a path given by the sender.
        	 filename = new File(filename).getName();
        	 // Picks a name not already taken in the target folder that
        	 // isContainsDownloadFilePathMap checks, e.g. "a_(1).txt" when "a.txt" exists.
        	 String newFileName = getNewFileName(filename);
            Log.d(TAG, "new file name: "+newFileName);
        	// A non-empty saveFilePath means this file answers an upload request; otherwise it is
        	// a plain receive into the download folder.
        	if(!saveFilePath.isEmpty()) {
                uploadFileId = fileid;
                // Remembered for onFriendFileCompleted, which looks up the received file in the
                // download folder by this name.
                uploadFileName = getNewFileName(filename);
                 // acceptFriendFile takes a directory path, so with a tree-URI root the file is
                 // first received as a plain file in external storage's download folder and copied
                 // into the tree once it completes.
                 if(isExternalStoragePath()){
                    File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.rootDownloadFloder+"/");
                     // mkdir creates only the last level; the parent directory has to exist
                     // already.
                     if (!dir.isDirectory()) {
                         dir.mkdir();
                     }
                     Log.d(TAG, "dir: "+dir.toString());
                     try {
                         // This branch accepts on the callback's own thread and records nothing in
                         // friendsMap and sends no start broadcast.
                         mCarrier.acceptFriendFile(fileid,newFileName,dir.toString());
                     } catch (IOEXException e) {
                         Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                         e.printStackTrace();
                     }
                 }else {
                    File dir = new File(saveFilePath);
                     if (!dir.isDirectory()) {
                         dir.mkdir();
                     }

                    // Acceptance runs on acceptFile's worker thread, so the bookkeeping below goes
                    // ahead without waiting for it.
                    acceptFile(fileid, newFileName, dir.toString());
                    // Stored as "name,size", e.g. "photo_(1).jpg,20480".
                    String path = newFileName + ","+ size;
                    if(friendsMap.containsKey(from)) {
                        friendsMap.get(from).put(fileid, path);
                    }else {
                        filesMap = new HashMap();
                        filesMap.put(fileid, path);
                        friendsMap.put(from, filesMap);
                    }
                    // The whole map is written back each time, so the saved copy always matches
                    // memory after this point.
                    saveFileList(friendsMap);
					Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
					intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START);
					intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
					intent.putExtra(Constants.EXTRA_KEY_FILE_NAME, newFileName);
					intent.putExtra(Constants.EXTRA_KEY_FILE_ID, fileid);
					intent.putExtra(Constants.EXTRA_KEY_FILE_SIZE, String.valueOf(size));
					sendBroadcast(intent);
				}
            }else {
            	// Plain receives go to rootFilePath() followed by "/" and the download folder
            	// name.
            	File dir = new File(rootFilePath() + "/" + Constants.rootDownloadFloder+"/");
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
                Log.d(TAG, "dir: "+dir.toString());
                try {
                    // acceptFriendFile and the getFriend lookup share one try, so a failure in
                    // either skips the start broadcast.
                    mCarrier.acceptFriendFile(fileid,newFileName,dir.toString());

                    Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
                    intent.putExtra(Constants.EXTRA_KEY_MSG,Constants.MSG_CARRIER_RECEIVE_FILE_START);
                    intent.putExtra(Constants.EXTRA_KEY_FRIEND_NAME, mCarrier.getFriend(from).getName());
                    intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID,from);
                    intent.putExtra(Constants.EXTRA_KEY_FILE_NAME,newFileName);
                    intent.putExtra(Constants.EXTRA_KEY_FILE_ID,fileid);
                    // The receive starts at "0%"; onFriendFileProgress sends the later values.
                    intent.putExtra(Constants.EXTRA_KEY_FILE_PROGRESS,"0%");
                    sendBroadcast(intent);
                } catch (IOEXException e) {
                    Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFriendFileAccepted(Carrier carrier, String from, String fileid, String filepath, long size) {
        	Log.d(TAG, "onFriendFileAccepted: fileid: "+fileid);
        	Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
        	intent.putExtra(Constants.EXTRA_KEY_MSG,Constants.MSG_CARRIER_SEND_FILE_START);
        	try {
				// If the friend lookup fails, the broadcast still goes out, just without the
				// friend-name extra.
				intent.putExtra(Constants.EXTRA_KEY_FRIEND_NAME, mCarrier.getFriend(from).getName());
			} catch (IOEXException e) {
				Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
				e.printStackTrace();
			}
        	intent.putExtra(Constants.EXTRA_KEY_FILE_NAME,Utility.getFileNameInPath(filepath));
        	intent.putExtra(Constants.EXTRA_KEY_FILE_ID,String.valueOf(fileid));
        	intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
        	intent.putExtra(Constants.EXTRA_KEY_FILE_PROGRESS,"READY");
        	sendBroadcast(intent);
            Intent completedIntent = new Intent(Constants.CARRIER_MSG_FILTER);
            completedIntent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START);
            completedIntent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
            completedIntent.putExtra(Constants.EXTRA_KEY_FILE_NAME, Utility.getFileNameInPath(filepath));
            completedIntent.putExtra(Constants.EXTRA_KEY_FILE_ID, fileid);
            completedIntent.putExtra(Constants.EXTRA_KEY_FILE_SIZE, String.valueOf(size));
            sendBroadcast(completedIntent);
        }

        @Override
        public void onFriendFileProgress(Carrier carrier, String from, String filename, String fileid, long total, long transferred) {
			loadFileList();
        	String path = filename + ","+ total+","  + transferred;
            Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
            intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_FILE_PROGRESS);
            try {
                intent.putExtra(Constants.EXTRA_KEY_FRIEND_NAME, mCarrier.getFriend(from).getName());
            } catch (IOEXException e) {
            	Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                e.printStackTrace();
            }
            intent.putExtra(Constants.EXTRA_KEY_FILE_NAME,Utility.getFileNameInPath(filename));
            double percent = (double)transferred/total*100;
            intent.putExtra(Constants.EXTRA_KEY_FILE_ID,fileid);
        	intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
            intent.putExtra(Constants.EXTRA_KEY_FILE_PROGRESS,
                    (int)percent+"%");

            sendBroadcast(intent);
        }
        
        @Override
        public void onFriendFileCompleted(Carrier carrier, String from, String id, String filepath) {
			Log.d(TAG, "[onFriendFileCompleted] saveFilePath: "+saveFilePath +", uploadFileId: "+uploadFileId+", fileid: "+id);
			if(!saveFilePath.isEmpty() && uploadFileId.equalsIgnoreCase(id)) {
				if (isExternalStoragePath()) {

					// With a tree-URI root the app grants itself read and write on the tree and
					// takes a persistable permission before reading or writing through
					// DocumentFile.
					Uri uri = Uri.parse(rootPath);
					DocumentFile pickedDir = DocumentFile.fromTreeUri(CarrierService.this, uri);
					CarrierService.this.
							grantUriPermission(CarrierService.this.
											getPackageName(),
									uri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION|
											Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					CarrierService.this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
					pickedDir.listFiles();
					Log.d(TAG, "========= onFriendFileCompleted rootPath: "+rootPath);
					Log.d(TAG, "========= onFriendFileCompleted saveFilePath: "+saveFilePath);
					Log.d(TAG, "========= onFriendFileCompleted uploadFileName: "+uploadFileName);
					Log.d(TAG, "========= onFriendFileCompleted tt canWrite: "+pickedDir.findFile(Constants.rootFloder.substring(1)).canWrite());
					// "/Docs/Trip" splits into ["", "Docs", "Trip"]; starting the walk at index 1
					// skips the empty segment before the leading slash.
					String[] arrayPath = saveFilePath.split("/");
					// dfResult becomes the deepest existing folder along the path; if a segment is
					// missing, the file goes into its nearest existing ancestor.
					getDocumentFileUri(pickedDir,arrayPath,1);
					Log.d(TAG, "onFriendFileCompleted getDocumentFileUri: "+dfResult.getUri().toString());
					// This is the plain file that onFriendFileRequest had the Carrier write into
					// external storage's download folder.
					File downloadFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.rootDownloadFloder+"/"+uploadFileName);

					//create a new file inside the resolved target directory
					String type = mime(downloadFile.toURI().toString());
					DocumentFile downloadDf = dfResult.createFile(type,downloadFile.getName());
					FileInputStream is = null;
					OutputStream os = null;
					boolean copied = false;
					try {
						is = new FileInputStream(downloadFile);
						os = getContentResolver().openOutputStream(downloadDf.getUri());

						// Copies through a 16 KB buffer until read returns -1 at end of stream.
						byte[] buff = new byte[16384];

						int read;
						while ((read = is.read(buff)) != -1) {
							os.write(buff, 0, read);
						}
						copied = true;
					} catch (FileNotFoundException fileNotFoundException) {
						fileNotFoundException.printStackTrace();
					} catch (IOException ioException) {
						ioException.printStackTrace();
					} finally {
						try {
							if (is != null) is.close();
							if (os != null) os.close();
							// The temporary file is deleted only after the whole copy finished;
							// after a failure it stays in the download folder.
							if (copied) downloadFile.delete();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					// The refreshed tree goes to the friend who asked for the upload, before
					// uploadFrom is cleared below.
					updateFileTree(uploadFrom);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// Clearing all four upload fields returns the service to plain-receive mode for
				// the next incoming file.
				saveFilePath = "";
				uploadFrom = "";
				uploadFileId = "";
				uploadFileName = "";
				// Drops the finished upload from the pending map and saves the map again.
				if (friendsMap.containsKey(from)) {
					friendsMap.get(from).remove(id);
				}
				saveFileList(friendsMap);
				Log.d(TAG, "==onFriendFileCompleted==" + friendsMap.toString());

			}
			Log.d(TAG, "[onFriendFileCompleted] friendid: "+from+", fileid: "+id);
			// Sent for every completed transfer, whether or not it was an upload.
			Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
			intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_FILE_COMPLETED);
			intent.putExtra(Constants.EXTRA_KEY_FILE_ID, id);
			intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
			sendBroadcast(intent);
			try {
				Intent completedIntent = new Intent(Constants.CARRIER_MSG_FILTER);
				// Receive means a friend uploaded to this node, Send means a friend downloaded
				// from it; any other direction leaves the message extra unset, and a failing
				// lookup skips this second broadcast.
				FileInfo finfo = mCarrier.getFileInfo(id);
				if(finfo.getDirection() == FileTransmissionDirection.Receive ){
					completedIntent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_COMPLETE);
				}else if(finfo.getDirection() == FileTransmissionDirection.Send ){
					completedIntent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE);
				}
				completedIntent.putExtra(Constants.EXTRA_KEY_FILE_ID, id);
				completedIntent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
				completedIntent.putExtra(Constants.EXTRA_KEY_FILE_PATH, filepath);
				sendBroadcast(completedIntent);
			} catch (IOEXException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onFriendFilePaused(Carrier carrier, String from, String fileid, String data) {
        	 Log.d(TAG, "Paused the fileid: "+fileid);
        	 Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
             intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_FILE_PAUSED);
       	     intent.putExtra(Constants.EXTRA_KEY_FILE_ID, fileid);
       		 intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
       		 sendBroadcast(intent);
        }
       
        @Override
        public void onFriendFileResumed(Carrier carrier, String from, String fileid, String data) {
        	 Log.d(TAG, "Resumed the fileid: "+fileid);
        	 Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
             intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_FILE_RESUMED);
       	     intent.putExtra(Constants.EXTRA_KEY_FILE_ID, fileid);
       		 intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
       		 sendBroadcast(intent);
		}
        
        @Override
        public void onFriendFileCanceled(Carrier carrier, String from, String fileid, String data) {
        	 Log.d(TAG, "Resumed the fileid: "+fileid);
        	 Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
             intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CARRIER_FILE_CANCELED);
       	     intent.putExtra(Constants.EXTRA_KEY_FILE_ID, fileid);
       		 intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
       		 sendBroadcast(intent);
		}

        @Override
        public void onFriendRemoved(Carrier carrier, String from) {
            Log.d(TAG, "onFriendRemoved: userId: "+from);
            Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
            intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_FRIEND_REMOVED);
            intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
            sendBroadcast(intent);
        }

        @Override
        public void onFriendRequest(Carrier carrier, String from, UserInfo info, String hello) {
            Log.d(TAG, "onFriendRequest: userId: "+from);
            Log.d(TAG, "onFriendRequest: Hello msg: "+hello);
            Log.d(TAG, "onFriendRequest: info: "+info);
            sendMessage(Constants.MSG_FRIEND_REQUEST);
            friendsRequestMap.put(from,info);
            Log.d(TAG, "onFriendRequest: friendsRequestMap: "+friendsRequestMap);
        }
        
        @Override
        public void onFriendMessage(Carrier carrier, String from, String msgString) {
        	Log.d(TAG, "onFriendMessage" + msgString);

            try {
                String friendName = mCarrier.getFriend(from).getName();
                // Commands are sent as "<command>1@eX<argument>1@eX<argument>..."
                String [] MSGarray = msgString.split(Constants.MSG_ASK_MARK);
                // MSGarray[0] is the command; the path argument is at index 1 for most commands
                // and at index 2 for an upload request.
                Log.d(TAG, "=====MSGarray[0]===== "+MSGarray[0]);
                // A command not listed here falls through to the final broadcast only; listed ones
                // are broadcast as well after they run.
                switch (MSGarray[0].replace(Constants.MSG_ASK_MARK,"")){
                    case Constants.MSG_ASK_FILE_TREE:
						Log.d(TAG, "=====MSG_ASK_FILE_TREE===== ");
						// The tree JSON is rebuilt and sent to the asking friend as a file.
						updateFileTree(from);
                        break;
                    case Constants.MSG_GET_BOX_INFO:
						String infoStr = "";
						// The stored radio-button id of the chosen storage area selects the
						// StorageSource; an unset value (0) or an unknown id reports system
						// storage. The reply always states automatic bandwidth, whatever bandwidth
						// value is stored.
						switch(userConfigPref.getInt("save_area",0)){
							case R.id.rb_system_default:
								IoexDeviceInfo infoSys = new IoexDeviceInfo(
										userInfoPref.getString("gas_address",""),
										userInfoPref.getString("ioex_address",""),
										IoexDeviceInfo.StorageSource.STORAGE_SYSTEM,
										userConfigPref.getBoolean("private_cloud_switch",true),
										Math.round(userConfigPref.getFloat("save_space",0)),
										IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
								infoStr = new Gson().toJson(infoSys);
								break;
							case R.id.rb_sdcard:
								IoexDeviceInfo infoSD = new IoexDeviceInfo(
										userInfoPref.getString("gas_address",""),
										userInfoPref.getString("ioex_address",""),
										IoexDeviceInfo.StorageSource.STORAGE_SDCARD,
										userConfigPref.getBoolean("private_cloud_switch",true),
										Math.round(userConfigPref.getFloat("save_space",0)),
										IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
								infoStr = new Gson().toJson(infoSD);
								break;
							case R.id.rb_sata:
								IoexDeviceInfo infoSata = new IoexDeviceInfo(
										userInfoPref.getString("gas_address",""),
										userInfoPref.getString("ioex_address",""),
										IoexDeviceInfo.StorageSource.STORAGE_SATA,
										userConfigPref.getBoolean("private_cloud_switch",true),
										Math.round(userConfigPref.getFloat("save_space",0)),
										IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
								infoStr = new Gson().toJson(infoSata);
								break;
							case R.id.rb_usb:
								IoexDeviceInfo infoUsb = new IoexDeviceInfo(
										userInfoPref.getString("gas_address",""),
										userInfoPref.getString("ioex_address",""),
										IoexDeviceInfo.StorageSource.STORAGE_USB,
										userConfigPref.getBoolean("private_cloud_switch",true),
										Math.round(userConfigPref.getFloat("save_space",0)),
										IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
								infoStr = new Gson().toJson(infoUsb);
								break;
							default:
								IoexDeviceInfo infoSys_d = new IoexDeviceInfo(
										userInfoPref.getString("gas_address",""),
										userInfoPref.getString("ioex_address",""),
										IoexDeviceInfo.StorageSource.STORAGE_SYSTEM,
										userConfigPref.getBoolean("private_cloud_switch",true),
										Math.round(userConfigPref.getFloat("save_space",0)),
										IoexDeviceInfo.CBBandwidth.CB_BANDWIDTH_AUTO);
								infoStr = new Gson().toJson(infoSys_d);
								break;
						}
                        Log.d(TAG, "jjson = "+infoStr);
                        // The reply is MSG_GET_BOX_INFO_RESULT, the separator, then the JSON.
                        mCarrier.sendFriendMessage(from, Constants.MSG_GET_BOX_INFO_RESULT + Constants.MSG_ASK_MARK +infoStr);
                        break;
                    case Constants.MSG_CREATE_FOLDER:
                        // For "/Docs/New" the walk ends at "Docs" when "New" is missing and "New"
                        // is created there; if "Docs" is missing too, "New" is created in the
                        // nearest existing ancestor.
                        if(isExternalStoragePath() && isInsideBase(rootFilePath(), MSGarray[1])){
                            Uri uri = Uri.parse(rootPath);
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(CarrierService.this, uri);
                            CarrierService.this.
                                    grantUriPermission(CarrierService.this.
                                                    getPackageName(),
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION|
                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            CarrierService.this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            String[] arrayPath = MSGarray[1].split("/");
                            getDocumentFileUri(pickedDir,arrayPath,1);
                            dfResult.createDirectory(arrayPath[arrayPath.length-1]);
                        }else if (!isExternalStoragePath() && isInsideBase(rootPath, MSGarray[1])) {
                            // createDir uses mkdirs, so missing intermediate folders are created
                            // too.
                            createDir(rootPath + MSGarray[1]);
                        }
                        // The tree is resent after every create request, including ones refused by
                        // the path checks.
                        updateFileTree(from);
                        break;
                    case Constants.MSG_SET_BOX_INFO:
                        Gson gson = new Gson();
                        // With two volumes listed, SYSTEM (ordinal 0) and SDCARD (1) are accepted,
                        // while SATA (2) or USB (3) gets MSG_SET_BOX_FAIL and no setting is
                        // changed.
                        IoexDeviceInfo info = gson.fromJson(MSGarray[1],IoexDeviceInfo.class);
                        // The storage list holds the volumes in StorageSource order; one that isn't mounted is refused
                        if (info.getStorageSource().ordinal() >= getStorageList().size()) {
                            mCarrier.sendFriendMessage(from, Constants.MSG_SET_BOX_FAIL);
                            break;
                        }
                        userConfigPref.edit().putBoolean("private_cloud_switch",info.isCBEnabled()).commit();

                        // Each source stores its radio-button id and points rootPath at the volume
                        // with the same index; the default branch leaves rootPath unchanged.
                        switch (info.getStorageSource()){
                            case STORAGE_SYSTEM:
                                userConfigPref.edit().putInt("save_area",R.id.rb_system_default).commit();
                                rootPath = getStorageList().get(0).path;
                                break;
                            case STORAGE_SDCARD:
                                userConfigPref.edit().putInt("save_area",R.id.rb_sdcard).commit();
                                rootPath = getStorageList().get(1).path;
                                break;
                            case STORAGE_SATA:
                                userConfigPref.edit().putInt("save_area",R.id.rb_sata).commit();
                                rootPath = getStorageList().get(2).path;
                                break;
                            case STORAGE_USB:
                                userConfigPref.edit().putInt("save_area",R.id.rb_usb).commit();
                                rootPath = getStorageList().get(3).path;
                                break;
                            default:
                                userConfigPref.edit().putInt("save_area",R.id.rb_system_default).commit();
                                break;
                        }
                        // rootPath is committed right away, because isExternalStoragePath reloads
                        // it from preferences on every call.
                        userConfigPref.edit().putString("rootPath",rootPath).commit();

                        userConfigPref.edit().putFloat("save_space",info.getCBStorageSize()).commit();
                        // Each limit is stored as the number written here; automatic and any other
                        // value store 0, and "larger than 1MB" is stored as 1001 so it differs
                        // from the 1000 of "smaller than 1MB".
                        switch (info.getCBBandwidthLimitation()){
                            case CB_BANDWIDTH_AUTO:
                                userConfigPref.edit().putFloat("bandwidth",0F).commit();
                                break;
                            case CB_BANDWIDTH_SMALLER_THAN_10KB:
                                userConfigPref.edit().putFloat("bandwidth",10F).commit();
                                break;
                            case CB_BANDWIDTH_SMALLER_THAN_100KB:
                                userConfigPref.edit().putFloat("bandwidth",100F).commit();
                                break;
                            case CB_BANDWIDTH_SMALLER_THAN_500KB:
                                userConfigPref.edit().putFloat("bandwidth",500F).commit();
                                break;
                            case CB_BANDWIDTH_SMALLER_THAN_1MB:
                                userConfigPref.edit().putFloat("bandwidth",1000F).commit();
                                break;
                            case CB_BANDWIDTH_LARGER_THAN_1MB:
                                userConfigPref.edit().putFloat("bandwidth",1001F).commit();
                                break;
                            default:
                                userConfigPref.edit().putFloat("bandwidth",0F).commit();
                                break;
                        }
                        Log.d(TAG, "save_space = "+userConfigPref.getFloat("save_space",0));
                        Log.d(TAG, "private_cloud_switch = "+userConfigPref.getBoolean("private_cloud_switch",true));
                        mCarrier.sendFriendMessage(from, Constants.MSG_SET_BOX_SUCCESS);
                        break;
					case Constants.MSG_ASK_UPLOAD_FILE:
						// "/Docs/a.txt" sets saveFilePath to "/Docs" for a tree root, or to
						// rootPath + "/Docs" otherwise; a path outside the root ends the case with
						// no reply.
						if(isExternalStoragePath() && isInsideBase(rootFilePath(), MSGarray[2])){
							Uri uri = Uri.parse(rootPath);
							String path = FileUtil.getFullPathFromTreeUri(uri,CarrierService.this);
							saveFilePath = MSGarray[2].substring(0, MSGarray[2].lastIndexOf("/"));
							uploadFrom = from;
							Log.d(TAG, "onFriendMessage saveFilePath: "+saveFilePath);
							Log.d(TAG, "onFriendMessage: ");
						}else if (!isExternalStoragePath() && isInsideBase(rootPath, MSGarray[2])) {
							saveFilePath = rootPath + MSGarray[2].substring(0, MSGarray[2].lastIndexOf("/"));
							uploadFrom = from;
						}else {
							break;
						}
						// The reply echoes the whole message with the command swapped for the
						// accept command, so the arguments return unchanged; replace swaps every
						// occurrence of that text in the message.
						mCarrier.sendFriendMessage(from, msgString.replace(Constants.MSG_ASK_UPLOAD_FILE,Constants.MSG_ACCEPTED_UPLOAD_FILE));

						break;
                    case Constants.MSG_ASK_DOWNLOAD_FILE:
						// For a tree root the URI is first turned into a file path, since sendFile
						// reads the file by path.
						if(isExternalStoragePath()){
							Uri uri = Uri.parse(rootPath);
							String path = FileUtil.getFullPathFromTreeUri(uri,CarrierService.this);
							Log.d(TAG, "=== pickedDir path === "+path);
							if (isInsideBase(path, MSGarray[1])) {
								sendFile(from, path + MSGarray[1]);
							}
						}else if (isInsideBase(rootPath, MSGarray[1])) {
							sendFile(from, rootPath + MSGarray[1]);
						}
                        // The tree is resent after each download request, whether or not a file
                        // was sent.
                        updateFileTree(from);
                        break;
                    case Constants.MSG_DELETE_FILE_FOLDER:
						// The existence check on the resolved file path comes first; without it
						// the walk would stop at an existing ancestor and that folder would be
						// deleted instead.
						if(isExternalStoragePath() && isInsideBase(rootFilePath(), MSGarray[1]) && new File(rootFilePath() + MSGarray[1]).exists()){
							Uri uri = Uri.parse(rootPath);
							DocumentFile pickedDir = DocumentFile.fromTreeUri(CarrierService.this, uri);
							CarrierService.this.
									grantUriPermission(CarrierService.this.
													getPackageName(),
											uri,
											Intent.FLAG_GRANT_READ_URI_PERMISSION|
													Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
							CarrierService.this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
							String[] arrayPath = MSGarray[1].split("/");
							getDocumentFileUri(pickedDir,arrayPath,1);
							Log.d(TAG, "onFriendMessage  delete: "+dfResult.getName());
							dfResult.delete();
						}else if (!isExternalStoragePath() && isInsideBase(rootPath, MSGarray[1])) {
							File del = new File(rootPath + MSGarray[1]);
							// Directories are removed recursively; a plain File.delete only
							// removes files and empty folders.
							if (del.isDirectory()) {
								ForceDeleteDir(del);
							}else{
								del.delete();
							}
						}
                        updateFileTree(from);
                        break;
                }
                // After any command, or none, the raw message goes to listeners with the friend's
                // name and id.
                sendMessage(Constants.MSG_RECEIVE_FRIEND_MSG,friendName,msgString,from);
            } catch (IOEXException e) {
            	Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
		@Override
		public void onFriendTunnelCancel(Carrier carrier, int arg1, String arg2) {
		}
    }

	/**
	 * Broadcasts just a message code, for events that carry no details.
	 */
	private void sendMessage(int msg) {
        Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
        intent.putExtra(Constants.EXTRA_KEY_MSG, msg);
        sendBroadcast(intent);
    }
	
	/**
	 * Broadcasts a received friend message with its text, the sender's name and the sender's id.
	 */
	private void sendMessage(int msg, String friendName, String msgString, String from) {
        Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
        intent.putExtra(Constants.EXTRA_KEY_MSG, msg);
        intent.putExtra(Constants.EXTRA_KEY_RECEIVED_FRIEND_CONTENT, msgString);
        intent.putExtra(Constants.EXTRA_KEY_RECEIVED_FRIEND_NAME, friendName);
        intent.putExtra(Constants.EXTRA_KEY_FRIEND_ID, from);
        sendBroadcast(intent);
    }
    
    private void sendFileMessage(int msg, String friendName, String fileName) {
        Intent intent = new Intent(Constants.CARRIER_MSG_FILTER);
        intent.putExtra(Constants.EXTRA_KEY_MSG, msg);
        intent.putExtra(Constants.EXTRA_KEY_FILE_NAME, fileName);
        intent.putExtra(Constants.EXTRA_KEY_FRIEND_NAME, friendName);
        sendBroadcast(intent);
    }

    
    /**
     * Builds one bootstrap node per table row, passing the row's first, second and third entries
     * and null in the constructor's second slot.
     */
    private List<Carrier.Options.BootstrapNode> setupBootstrapNode() {
    	List<Carrier.Options.BootstrapNode> bootstrapNodes = new ArrayList<Carrier.Options.BootstrapNode>();
		String[][] bootstraps ={
			    { "203.0.113.1",  "10310",  "D7jmsDeoVj3H234RDWzRVR2vnG8GCo6FezRtSoVcE3LG" },
			    { "203.0.113.2",  "10310",  "HuvotLiezBNqfFnzKyQsHp8Zs9pR7YJ441KjhqUUc9mq" },
			    { "203.0.113.3", "10310",  "5WTT7ozhfpznsvLawf7tPEqiTRiFDBqLEDHQHUsezLLc" },
			    { "203.0.113.4",  "10310",  "6nYMtMGs8Ghwom5EwMRrP9Zkw6j1CuPc8VKp9g6fq4Ut" },
			    { "203.0.113.5", "10310",  "HvLH4duMMWHqAMpwU3ZXyHSYc8axbJME3ACVDmgDHLgV" }
			};
		
		for(int i = 0; i < bootstraps.length; i++) {
			Carrier.Options.BootstrapNode node = new Carrier.Options.BootstrapNode(
					bootstraps[i][0], null, bootstraps[i][1], bootstraps[i][2]);
			bootstrapNodes.add(node);
		}
		
    	return bootstrapNodes;
    }

    /**
     * Builds the folder tree recursively, depth 0 at the top. Paths are made relative by removing
     * basepath, so with base "/storage/emulated/0" the folder "/storage/emulated/0/Root/Docs" is
     * stored as "/Root/Docs"; replace drops every occurrence, not only the leading one.
     */
    private Dir getListFiles(File parentDir, int depth, String basepath) {

        Dir dir = new Dir();
        dir.setDepth(depth);
        dir.setDirName(parentDir.getName());
        if(parentDir.getAbsolutePath().contains(basepath)){
            dir.setDirPath(parentDir.getAbsolutePath().replace(basepath,""));
        }else {
            dir.setDirPath(parentDir.getAbsolutePath());
        }
        List<Dir> dirs = new ArrayList<>();
        List<JFile> fileList = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for(File file : files) {
            if(file.isDirectory()) {
                Dir subDir = getListFiles(file, depth + 1, basepath);
                dirs.add(subDir);
            }
            else {
                JFile jFile = new JFile();
                jFile.setFilename(file.getName());

                // The relative-or-absolute choice for a file's path is made by testing the parent
                // folder's path, not the file's own.
                if(parentDir.getAbsolutePath().contains(basepath)){
                    jFile.setPath(file.getAbsolutePath().replace(basepath,""));
                }else {
                    jFile.setPath(file.getAbsolutePath());
                }
                jFile.setSize(file.length());
                fileList.add(jFile);
            }
        }
        dir.setFiles(fileList);
        dir.setSubDirs(dirs);
        return dir;
    }

    /**
     * Writes the JSON tree of the root folder into IOEX_PC_FILE_TREE at the storage root and sends
     * it to the friend. Nothing is written or sent while "private_cloud_switch" is false, which
     * defaults to true.
     */
    private void updateFileTree(String from) throws FileNotFoundException {
		if(isExternalStoragePath()){
			if (userConfigPref.getBoolean("private_cloud_switch", true)) {
				Uri uri = Uri.parse(rootPath);
				String path = FileUtil.getFullPathFromTreeUri(uri,this);
				Log.d(TAG, "=== pickedDir path === "+path);
				DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
				// The tree URI is granted and persisted again here, as in each other DocumentFile
				// path, before any lookup in it.
				grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				CarrierService.this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
				// substring(1) drops the leading "/" of rootFloder, because findFile and
				// createDirectory take a bare name.
				if (pickedDir.findFile(Constants.rootFloder.substring(1)) == null) {
					pickedDir.createDirectory(Constants.rootFloder.substring(1));
				}
				Gson gson = new Gson();
				// The tree is listed through java.io.File on the resolved path, while it is
				// written back through DocumentFile.
				Dir dirs = this.getListFiles(new File(path + Constants.rootFloder), 0,path);
				String json = gson.toJson(dirs, Dir.class);

				// The old tree file is deleted first, so the file created next replaces it.
				DocumentFile json_file = pickedDir.findFile(Constants.IOEX_PC_FILE_TREE);
				if (json_file != null) {
					pickedDir.findFile(Constants.IOEX_PC_FILE_TREE).delete();
				}
				DocumentFile df1 = pickedDir.createFile("application/json", Constants.IOEX_PC_FILE_TREE);
				OutputStream os = this.getContentResolver().openOutputStream(df1.getUri());
				try (OutputStream out = os) {
					out.write(json.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// sendFile needs a file path, so the resolved path is used instead of the document
				// URI.
				sendFile(from, path + "/" + Constants.IOEX_PC_FILE_TREE);
			}
		}else {
			// The root folder is created even when the cloud switch is off, so it exists before
			// any later listing.
			if(!(new File(rootPath + Constants.rootFloder).exists())){
				Log.w(TAG, "=Init to create root folder= "+rootPath);
				this.createDir(rootPath + Constants.rootFloder);
			}
			if (userConfigPref.getBoolean("private_cloud_switch", true)) {
				Gson gson = new Gson();
				Dir dirs = this.getListFiles(new File(rootPath+ Constants.rootFloder), 0,rootPath);
				String json = gson.toJson(dirs, Dir.class);
				// The false flag truncates the old tree file; the JSON is written as one line
				// followed by a newline.
				try (FileWriter fw = new FileWriter(rootPath + "/" + Constants.IOEX_PC_FILE_TREE, false);
					 BufferedWriter out = new BufferedWriter(fw)) {
					out.write(json);
					out.newLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendFile(from, rootPath + "/" + Constants.IOEX_PC_FILE_TREE);
			}
		}
	}

    /**
     * Deletes files, then subfolders recursively, then the folder itself. Returns true whenever
     * the argument was an existing directory, regardless of whether each delete succeeded, and
     * false for a file or a missing path.
     */
    public static boolean ForceDeleteDir(File dir)
    {
        if (dir.isDirectory() && dir.exists())
        {
            String[] children = dir.list();
            //递规的方式删除文件夹
            for (int i = 0; i<children.length; i++)
            {
                String filePath = dir.getPath()+File.separator+children[i];
                File file = new File(filePath);
                if (file.isFile())
                {
                    file.delete();//直接删除文件
                }
                if (file.isDirectory())
                {
                    ForceDeleteDir(file); //递规的方式删除文件夹
                }
            }
            dir.delete();//删除目录本身
            return true;
        }
        else
        {
            return false;
        }
    }

    // A friend's message fetched from the message server acts as it would have live
    public void receiveFriendMessage(String from, String message) {
        // handler is created in onStartCommand, so this must not be called before the service has
        // started.
        handler.onFriendMessage(mCarrier, from, message);
    }

    /**
     * Shuts the Carrier node down, then asks the service to stop.
     */
    public void killCarrier(){
        mCarrier.kill();
        stopSelf(-1);
    }

    /**
     * mkdirs creates missing parents; an existing folder only logs a warning, and the trailing
     * separator added below is used only in the log text.
     */
    public void createDir(String destDirName) {
        String dirName = destDirName;
        File dir = new File(dirName);
        if (dir.exists()) {
            Log.w(TAG, "The directory [ " + destDirName + " ] has already exists");
        }
        if (!dirName.endsWith(File.separator)) {
            dirName = dirName + File.separator;
        }

        if (dir.mkdirs()) {
            Log.d(TAG, "create directory [ " + dirName + " ] success");
        }
    }
	/**
	 * The nested map becomes one JSON object, e.g. {"f1":{"id9":"a.txt,100"}}, stored under
	 * "fileLists".
	 */
	private void saveFileList(HashMap<String, HashMap<String,String>> strFileList) {
		JSONObject json = new JSONObject(strFileList);
		String jsonText = json.toString();
		SharedPreferences.Editor editor = fileListsPref.edit();
		// The old entry is removed and committed, then the new string is put and committed in a
		// second write.
		editor.remove("fileLists").commit();
		editor.putString("fileLists", jsonText);
		editor.commit();
	}

	/**
	 * Parses the saved JSON back into nested maps: {"f1":{"id9":"a.txt,100"}} gives f1 → {id9 →
	 * "a.txt,100"}. A missing entry or a null pref gives an empty map.
	 */
	private HashMap<String, HashMap<String,String>> loadFileList() {
		HashMap<String, HashMap<String,String>> map=new HashMap<>();
		String value="";
		try {
			if(fileListsPref != null) {
				value = fileListsPref.getString("fileLists", new JSONObject().toString());
				JSONObject inputJson = new JSONObject(value);
				Iterator<String> keys = inputJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject jsonObject = inputJson.getJSONObject(key);

					Iterator<String> its = jsonObject.keys();
					HashMap<String, String> mapFile = new HashMap<>();
					while (its.hasNext()) {
						String fileid = its.next();
						mapFile.put(fileid, jsonObject.getString(fileid));
					}
					map.put(key, mapFile);
				}
			}
		} catch (Exception e) {
			// On a parse error the friends read before it are kept and the rest are dropped.
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Creates a new StorageUtils each call; MSG_SET_BOX_INFO indexes this list by StorageSource
	 * ordinal.
	 */
	public List<StorageUtils.StorageInfo> getStorageList() {
		return new StorageUtils().getStorageList();
	}


	/**
	 * Reloads rootPath from preferences on every call, overwriting the static value, then reports
	 * whether it contains Constants.externalStorageUrl, meaning it is a document tree URI rather
	 * than a plain path.
	 */
	public boolean isExternalStoragePath(){
		rootPath = userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath());

		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
			rootPath = userConfigPref.getString("rootPath", "/storage/sdcard0");
		}
		Log.d(TAG, "isExternalStoragePath: "+rootPath.contains(Constants.externalStorageUrl));
		if(rootPath.contains(Constants.externalStorageUrl)){
			return true;
		}else {
			return false;
		}
	}

	// rootPath as a file path: a document tree URI stands for the folder it names
	private String rootFilePath() {
		// Also refreshes rootPath as a side effect, through isExternalStoragePath.
		return isExternalStoragePath() ? FileUtil.getFullPathFromTreeUri(Uri.parse(rootPath), this) : rootPath;
	}

	/**
	 * Looks for a persisted tree permission whose folder contains the file, then walks down from
	 * the tree to the file by name. Returns null when no tree matches, a step is missing or the
	 * result can't be written.
	 */
	public static DocumentFile getDocumentFileIfAllowedToWrite(final File file, final Context context) {
		//Get all Uris that are known
		List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
		for(UriPermission uriPermission : uriPermissions) {
			Uri uri = uriPermission.getUri();
			DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
			String path = FileUtil.getFullPathFromTreeUri(uri,context);
			//Check if the file to save starts with one given URI => file can be accessed
			if(file.getAbsolutePath().startsWith(path)) {
				// For tree "/storage/emulated/0/Docs" and file ".../Docs/a/b.txt" the names
				// collect child-first as ["b.txt", "a"], and the loop below walks them in reverse.
				List<String> stringList = new ArrayList();
				File f = file;
				while(!path.equals(f.getAbsolutePath())) {
					stringList.add(f.getName());
					f = f.getParentFile();
				}
				DocumentFile ret = null;
				// When the file is the tree's own folder no names are collected and the tree root
				// itself is returned.
				if(stringList.size() == 0)
					ret = DocumentFile.fromTreeUri(context, tree.getUri());
				else {
					for(int i = stringList.size() - 1; i >= 0; --i) {
						ret = ret == null ? tree.findFile(stringList.get(i)) : ret.findFile(stringList.get(i));
					}
				}
				return ret != null && ret.canWrite() ? ret : null;
			}
		}
		return null;
	}

	/**
	 * Returns "" when no extension can be read, and the lookup's null when the extension is
	 * unknown.
	 */
	public static String mime(String url) {
		String type = "";
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	// Walks down the path segments from index and stores the deepest existing directory in dfResult
	public void getDocumentFileUri(DocumentFile  dfTemp,String[] arrayPath ,int index){
		// Recursion goes one level per segment; callers pass index 1 to skip the empty segment
		// before a leading slash.
		if (index < arrayPath.length) {
			DocumentFile df = dfTemp.findFile(arrayPath[index]);
			if(df == null) {
				Log.d(TAG, "getDocumentFileUri dfTemp is null and return parent df: ");
				dfResult = dfTemp;
			}else {
				getDocumentFileUri(df, arrayPath ,index + 1);
			}
		}else{
			dfResult = dfTemp;
		}
	}

	/**
	 * Returns filename unchanged if no file by that name exists in the target folder; otherwise it
	 * numbers upward, so "photo.jpg" becomes "photo_(1).jpg", then "photo_(2).jpg", until a free
	 * name is found.
	 */
	private String getNewFileName(String filename) {
		// The extension keeps its dot and is taken from the last one: "archive.tar.gz" gives ".gz"
		// and the name "archive.tar".
		String extension = filename.contains(".") ? filename.substring(filename.lastIndexOf("."),filename.length()) : "";
		String name = filename.substring(0,filename.length() - extension.length());
		// An existing numbered suffix is stripped before renumbering, so "photo_(1)" restarts from
		// "photo"; the pattern allows only word characters before it, so "my photo_(1)" is left as
		// it is.
		if (name.matches("[\\w]*_\\([0-9]*\\)")) {
			name = name.substring(0,name.lastIndexOf("_"));
		}
		if(isContainsDownloadFilePathMap(filename)) {
			String newFileName = "";
			int i = 1;
			do {
				newFileName = name+"_("+i+")"+extension;
				i++;
			} while(isContainsDownloadFilePathMap(newFileName));
			return newFileName;
		}else {
			return filename;
		}
	}

	/**
	 * Resolves both paths canonically and accepts only the base itself or a path under it: base
	 * "/sdcard" with "/Docs/a.txt" is accepted, while "/../etc" resolves to "/etc" and is refused.
	 * An I/O error during resolution returns false.
	 */
	private static boolean isInsideBase(String base, String relative) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String fullPath = new File(base + relative).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			// The separator added to the prefix keeps a sibling such as "/sdcard2" from matching
			// base "/sdcard".
			return fullPath.equals(basePath) || fullPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isContainsDownloadFilePathMap(String fileName) {
        // the folder that onFriendFileRequest accepts the file into
        String dir = saveFilePath.isEmpty() ? rootFilePath() + "/" + Constants.rootDownloadFloder
                : isExternalStoragePath() ? Environment.getExternalStorageDirectory().getPath() + "/" + Constants.rootDownloadFloder
                : saveFilePath;
        // Only an existing regular file counts as taken; a folder with the same name does not.
        File f = new File(dir+"/"+fileName);
		if (f.isFile())
		    return true;
		else
		    return false;
	}

}

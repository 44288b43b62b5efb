/*
 * Runs the device's main screen: it starts and binds CarrierService, then shows the device
 * identity and QR code, the friend and invite lists, and a live list of file transfers.
 * CarrierService reports events as broadcasts. mReceiver turns them into row edits and usage
 * reports posted through HttpConnectionTask, and mFileListMsgReceiver turns pause, resume and
 * cancel taps into service calls. The static mCarrierService is set only in onServiceConnected,
 * and nearly every handler dereferences it, so they need the bind from onCheckedChanged to have
 * completed. Receivers are registered in onResume and unregistered in onPause, so events arriving
 * while paused never reach the lists.
 */
package com.quarolio.device;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.quarolio.device.network.HttpConnectionTask;
import com.quarolio.device.network.HttpResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ioex.carrier.FriendInfo;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;
import org.json.JSONException;

/**
 * Implements the switch, focus and click listener interfaces so that the node switch and the four
 * navigation icons all route into this activity's own onCheckedChanged, onFocusChange and onClick
 * methods.
 */
public class MainActivity extends AppCompatActivity implements
                CompoundButton.OnCheckedChangeListener,
                View.OnFocusChangeListener,
                View.OnClickListener {
    /**
     * Request code passed to startActivityForResult for the QR scanner; onActivityResult compares
     * against it before adding the scanned address as a friend.
     */
    private static final int         QR_SCANNER_RESULT         = 1;
    private static final String      TAG = "MainActivity";
    /**
     * Static and public, so any code holding the class can reach the bound service. It is assigned
     * only in onServiceConnected and cleared only in onServiceDisconnected, so it stays set after
     * an ordinary unbindService call.
     */
    public  static       CarrierService   mCarrierService      = null;

    private Switch            nodeStatus;
    /**
     * The page layouts shown and hidden by onBtnClick, onFocusChange and onResume so that exactly
     * one of home, friends, about or file is visible at a time.
     */
    private LinearLayout      configView,friendsView,aboutView, friendInviteListView, friendListView,fileView,homeView;
    private ImageView         btnHome,btnAbout,btnFriends, btnFile;
    private TextView          txtUID,deviceID,deviceAddr,userNumber;
    private TextView          userAccount, txtDeviceNameHint;
    private Button            btnDeviceName,btnFriendInvite,btnFriendList,btnBack,btnConfig;
    private TextView          edIoex,edGas;
    private ImageView         mMemberIdBtn;
    private ImageView         mQRImageIV;
    /**
     * Filled in onCreate from Constants.memberInfo when that JSON is present; a JSONException on
     * any key leaves the later fields null.
     */
    String                    userid,usernumber,ioexAddress,gasAddress;
    ImageView                 carrierStatus;
    /**
     * userInfoPref reads the "userinfo" file, while userConfigPref is set only on the onCreate
     * path where storage permission is already granted.
     */
    SharedPreferences         userInfoPref, userConfigPref;

    /**
     * Rows for the friend list adapter, each a map with the keys region, name and id.
     * updateFriendList clears and refills this list in place, because the adapter holds this exact
     * list instance.
     */
    private List<Map<String,Object>> mFriendIdList = new ArrayList<Map<String,Object>>();
    /**
     * Same row shape as the friend list, backing the invite adapter and rebuilt only by
     * updateFriendInviteList.
     */
    private List<Map<String,Object>> mFriendInviteList = new ArrayList<Map<String,Object>>();
    private SimpleAdapter            mFriendListAdapter, mFriendInviteListAdapter;
    /**
     * Id of the friend last tapped in the friend list, or the empty string when none has been
     * tapped. The file dialog's send callback and onRemoveFriendBtn read it.
     */
    private String                   mSelectedFriendId = "";

    private Button btnFileImport;

    /**
     * Built only after WRITE_EXTERNAL_STORAGE is granted, either in onCreate or in
     * onRequestPermissionsResult. Below API level M neither path runs, so it stays null there.
     */
    private FileDialog mFileDialog;
    private String mSelectedFilePath;

    /**
     * Tracks whether bindService has succeeded, so that onDestroy and the switch-off path call
     * unbindService only while a binding exists.
     */
    private boolean mIsCarrierServiceBound = false;

    private ProgressDialog          mSendingFilePD, mReceivingFilePD;

    /**
     * Root folder for the file picker: the stored rootPath (defaulting to external storage)
     * followed by Constants.rootFloder.
     */
    private File        mPath;

    private FileListViewAdapter mFileListAdapter;
    private ListView            mFileListView;
    /**
     * Rows of the transfer list, keyed by icon, name, filename, progress, fileid and id, plus
     * optional sender_status and receiver_status. The icon value, ic_send_file or ic_receive_file,
     * is the only marker of direction, and the pause, resume and cancel labelling branches on it.
     */
    private ArrayList<HashMap<String, Object>> mFileList = new ArrayList<>();

    /**
     * Static, so the progress throttle is shared by every instance of this activity. It starts at
     * 0, which lets the first progress update through.
     */
    private static long         mLastListViewUpdateTime;
    private static int          mAddFriendCounter     = 0;

    /**
     * A single listener instance is reused for the file list view.
     */
    private FileListClickListener   mFileListClickListener = new FileListClickListener();

    /**
     * Handles actions the user takes on a file row. Each broadcast carries a message type and the
     * row position; the receiver calls the matching service method and, on success, labels the row
     * with this device's side of the transfer.
     */
    BroadcastReceiver mFileListMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgType = intent.getExtras().getInt(Constants.EXTRA_KEY_MSG);
            int selectedPosition = intent.getExtras().getInt(Constants.EXTRA_KEY_SELECTED_POSITION);

            Log.d(TAG, "FileList Msg: position: " + selectedPosition);

            // The position comes from a broadcast and can be stale if rows were added or replaced
            // since it was sent. An out-of-range value is dropped; for example, with 3 rows,
            // position 3 returns before any service call and before the adapter is notified.
            if (selectedPosition < 0 || selectedPosition >= mFileList.size()) {
                return;
            }

            // Each case scans from the start for the first row whose fileid matches. With
            // duplicate file ids, only the first duplicate gets the label.
            Iterator<HashMap<String, Object>> iter = mFileList.iterator();
            String fileId = (String)mFileList.get(selectedPosition).get("fileid");

            switch (msgType) {
                case Constants.MSG_PAUSE_FILE:
                    // The label is written only when the service reports success. On failure the
                    // row is left as it was, but the adapter is still notified below.
                    if (mCarrierService.pauseFile(fileId)) {
                        while(iter.hasNext()) {
                            HashMap<String, Object> item = iter.next();

                            if (item.get("fileid").equals(fileId)) {
                                // A send-icon row means this device is sending, so a pause this
                                // device issued is recorded under sender_status. Any other row
                                // gets receiver_status instead.
                                if (item.get("icon").equals(R.drawable.ic_send_file)) {
                                    item.put("sender_status", "Sender Paused");
                                } else {
                                    item.put("receiver_status", "Receiver Paused");
                                }
                                break;
                            }
                        }
                    }
                    break;

                case Constants.MSG_RESUME_FILE:
                    if (mCarrierService.resumeFile(fileId)) {
                        while(iter.hasNext()) {
                            HashMap<String, Object> item = iter.next();

                            if (item.get("fileid").equals(fileId)) {
                                if (item.get("icon").equals(R.drawable.ic_send_file)) {
                                    item.put("sender_status", "Sender Resumed");
                                } else {
                                    item.put("receiver_status", "Receiver Resumed");
                                }
                                break;
                            }
                        }
                    }
                    break;

                case Constants.MSG_CANCEL_FILE:
                    if (mCarrierService.cancelFile(fileId)) {
                        while(iter.hasNext()) {
                            HashMap<String, Object> item = iter.next();

                            if (item.get("fileid").equals(fileId)) {
                                if (item.get("icon").equals(R.drawable.ic_send_file)) {
                                    item.put("sender_status", "Sender Canceled");
                                } else {
                                    item.put("receiver_status", "Receiver Canceled");
                                }
                                break;
                            }
                        }
                    }
                    break;
            }
            // Runs for every message type, including an unknown one, so the list redraws even when
            // nothing changed.
            mFileListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Handles events broadcast by CarrierService. The cases update device identity, refresh the
     * friend and invite lists, edit mFileList rows keyed by fileid, or post usage reports. The
     * single notifyDataSetChanged at the end covers every case except a throttled progress event.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, Object> item;
            Iterator<HashMap<String,Object>> iter;
            String strFileName, strFriendName, strProgress, strFileId, strFriendID;
            boolean bFound;

            int msgType = intent.getExtras().getInt(Constants.EXTRA_KEY_MSG);
            switch (msgType) {
                // Once the carrier is ready, the device name is set from manufacturer and model,
                // and the identity is copied into the Constants statics that onResume later reads.
                case Constants.MSG_CARRIER_IS_READY:
                    carrierStatus.setImageDrawable(getDrawable(R.drawable.ic_device_online));
                    mCarrierService.setName(Build.MANUFACTURER +"_"+Build.MODEL);
                    mCarrierService.setDescription(Constants.BOX_DESCRIPTION);

                    try {
                        // The Constants fields are assigned before the QR code is built. If
                        // createQRCode throws WriterException, these statics are already updated,
                        // but deviceID, deviceAddr and the name hint keep their old text.
                        Constants.nodeAddress = mCarrierService.getSelfAddress();
                        Constants.nodeUID = mCarrierService.getSelfId();
                        Constants.deviceName = mCarrierService.getSelfName();
                        // The QR payload is QR_TAG_DEV, then QR_TAG_SPLITTER, then this node's
                        // carrier address.
                        mQRImageIV.setImageBitmap(Utility.createQRCode(Constants.QR_TAG_DEV + Constants.QR_TAG_SPLITTER+mCarrierService.getSelfAddress()));
                        deviceID.setText(mCarrierService.getSelfId());
                        deviceAddr.setText(mCarrierService.getSelfAddress());
                        Log.d(TAG, "onReceive setText: " + mCarrierService.getSelfName());
                        txtDeviceNameHint.setText(mCarrierService.getSelfName());
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    // Runs outside the try, so the friend list is refreshed even when QR creation
                    // fails.
                    updateFriendList();
                    break;

                // All three events fall through to a single friend list refresh.
                case Constants.MSG_FRIEND_CONNECTED:
                case Constants.MSG_FRIEND_STATUS_CHANGED:
                case Constants.MSG_FRIEND_INF_CHANGED:
                    Log.d(TAG, "MSG_FRIEND_STATUS_CHANGED");
                    updateFriendList();
                    break;

                case Constants.MSG_FRIEND_ADDED:
                    Log.d(TAG, "MSG_FRIEND_ADDED");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_friend_added), Toast.LENGTH_SHORT).show();
                    updateFriendList();
                    break;

                // A new request refreshes only the invite list; the friend list changes later,
                // when MSG_FRIEND_ADDED arrives.
                case Constants.MSG_FRIEND_REQUEST:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_friend_requested), Toast.LENGTH_SHORT).show();
                    updateFriendInviteList();
                    break;

                case Constants.MSG_FRIEND_REMOVED:
                    updateFriendList();
                    break;

                case Constants.MSG_RECEIVE_FRIEND_MSG:
                    intent.getExtras().getString(Constants.EXTRA_KEY_RECEIVED_FRIEND_CONTENT);
                    intent.getExtras().getString(Constants.EXTRA_KEY_RECEIVED_FRIEND_NAME);
                    intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    break;

                // Replacing with set() inside the for-each is allowed because it does not change
                // the list size. Adding or removing here would throw
                // ConcurrentModificationException. Unlike receive start, this loop keeps scanning and
                // replaces every row with the same file id, and the new row drops any
                // sender_status or receiver_status set earlier.
                case Constants.MSG_CARRIER_SEND_FILE_START:
                    strFileName = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_NAME);
                    strFriendName = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_NAME);
                    strProgress = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_PROGRESS);
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    // The send icon marks this row as outgoing, which later decides whether pause,
                    // resume or cancel labels go to sender_status or receiver_status.
                    item = new HashMap<String, Object>();
                    item.put("icon", R.drawable.ic_send_file);
                    item.put("name", strFriendName);
                    item.put("filename", strFileName);
                    item.put("progress", strProgress);
                    item.put("fileid", strFileId);
                    item.put("id", strFriendID);

                    bFound = false;
                    for (HashMap<String, Object> obj : mFileList) {
                        if (obj.get("fileid").equals(strFileId)) {
                            mFileList.set(mFileList.indexOf(obj), item);
                            bFound = true;
                        }
                    }

                    if (!bFound) {
                        mFileList.add(item);
                    }
                    break;

                case Constants.MSG_CARRIER_RECEIVE_FILE_START:
                    // Reads the same extras as send start, but the row built below uses the
                    // receive icon.
                    strFileName = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_NAME);
                    strFriendName = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_NAME);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);
                    strProgress = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_PROGRESS);
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    Log.d(TAG, "(MSG_CARRIER_RECEIVE_FILE_START)fileid: " + strFileId);

                    item = new HashMap<String, Object>();
                    item.put("icon", R.drawable.ic_receive_file);
                    item.put("name", strFriendName);
                    item.put("id", strFriendID);
                    item.put("filename", strFileName);
                    item.put("progress", strProgress);
                    item.put("fileid", strFileId);

                    bFound = false;
                    // Unlike send start, the explicit iterator stops at the first matching row.
                    // Calling set does not change the list size, so the iterator stays valid.
                    iter = mFileList.iterator();
                    while(iter.hasNext()) {
                        HashMap<String, Object> obj = iter.next();
                        if (obj.get("fileid").equals(strFileId)) {
                            mFileList.set(mFileList.indexOf(obj), item);
                            Log.d(TAG, "File transfer exists");
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        Log.d(TAG, "File transfer NOT exists => Add new line");
                        mFileList.add(item);
                    }

                    break;

                case Constants.MSG_CARRIER_FILE_PROGRESS:
                    // When the throttle rejects an update, the method returns before
                    // notifyDataSetChanged. The rejected progress value is dropped, not deferred,
                    // and the row shows the older value until the next accepted update.
                    if (!isUpdateFileListView()) {
                        return;
                    }
                    Log.d(TAG, "MSG_CARRIER_SEND_FILE_PROGRESS update UI => thread id: " + String.valueOf(Thread.currentThread().getId()));
                    strFileName = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_NAME);
                    strFriendName = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_NAME);
                    strProgress = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_PROGRESS);
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    bFound = false;
                    // Progress is written into the existing maps rather than replacing them, so
                    // any sender_status or receiver_status label already on a matching row is
                    // kept.
                    for (HashMap<String, Object> obj : mFileList) {
                        if (obj.get("fileid").equals(strFileId)) {
                            obj.put("progress", strProgress);
                            bFound = true;
                        }
                    }

                    // A progress event for an unknown file id creates a new row, and that row
                    // always gets the send icon, whichever direction the transfer actually runs.
                    if (!bFound) {
                        item = new HashMap<String, Object>();
                        item.put("icon", R.drawable.ic_send_file);
                        item.put("name", strFriendName);
                        item.put("filename", strFileName);
                        item.put("progress", strProgress);
                        item.put("fileid", strFileId);
                        item.put("id", strFriendID);
                        mFileList.add(item);
                    }
                    break;

                case Constants.MSG_CARRIER_FILE_COMPLETED:
                    Log.d(TAG, "MSG_CARRIER_RECEIVE_FILE_END update UI => thread id: " + String.valueOf(Thread.currentThread().getId()));
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    // Only the first row with this file id is marked 100%; if no row matches,
                    // nothing is added.
                    iter = mFileList.iterator();
                    while(iter.hasNext()) {
                        item = iter.next();
                        if (item.get("fileid").equals(strFileId)) {
                            item.put("progress", "100%");
                            break;
                        }
                    }

                    break;

                // This event is reported by the service about the other side, so the labels are
                // the mirror of the local-action receiver. For example, on a send-icon row the
                // pause is attributed to the receiver.
                case Constants.MSG_CARRIER_FILE_PAUSED:
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    iter = mFileList.iterator();
                    while(iter.hasNext()) {
                        item = iter.next();
                        if (item.get("fileid").equals(strFileId)) {
                            if (item.get("icon").equals(R.drawable.ic_send_file)) {
                                item.put("receiver_status", "Receiver Paused");
                            } else {
                                item.put("sender_status", "Sender Paused");
                            }
                            break;
                        }
                    }

                    break;

                case Constants.MSG_CARRIER_FILE_RESUMED:
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    iter = mFileList.iterator();
                    while(iter.hasNext()) {
                        item = iter.next();
                        if (item.get("fileid").equals(strFileId)) {
                            if (item.get("icon").equals(R.drawable.ic_send_file)) {
                                item.put("receiver_status", "Receiver Resumed");
                            } else {
                                item.put("sender_status", "Sender Resumed");
                            }
                            break;
                        }
                    }
                    break;

                case Constants.MSG_CARRIER_FILE_CANCELED:
                    strFileId = intent.getExtras().getString(Constants.EXTRA_KEY_FILE_ID);
                    strFriendID = intent.getExtras().getString(Constants.EXTRA_KEY_FRIEND_ID);

                    iter = mFileList.iterator();
                    while(iter.hasNext()) {
                        item = iter.next();
                        if (item.get("fileid").equals(strFileId)) {
                            if (item.get("icon").equals(R.drawable.ic_send_file)) {
                                item.put("receiver_status", "Receiver Canceled");
                            } else {
                                item.put("sender_status", "Sender Canceled");
                            }
                            break;
                        }
                    }
                    break;

                case Constants.MSG_SELF_ONLINE: /* update device name */
                    // Reapplies the manufacturer_model name each time this device comes online.
                    mCarrierService.setName(Build.MANUFACTURER +"_"+Build.MODEL);
                    break;

                case Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE:

                    // Both the file name and, below, the size come from the local path;
                    // File.length returns 0 when no file exists at that path.
                    String filepath = intent.getStringExtra(Constants.EXTRA_KEY_FILE_PATH);
                    String filename = Utility.getFileNameInPath(filepath);

                    // The tree listing file is not reported; every other completed download posts
                    // an end-step usage record.
                    if (!filename.equals(Constants.IOEX_PC_FILE_TREE)) {
                        String fileId = intent.getStringExtra(Constants.EXTRA_KEY_FILE_ID);
                        String friendId = intent.getStringExtra(Constants.EXTRA_KEY_FRIEND_ID);
                        String uid = Utility.getFakeToken();
                        File file = new File(filepath);
                        String fileSize = String.valueOf(file.length());
                        String fileExt = Utility.getFilenameExtension(filepath);

                        Log.d(TAG, " ---------------  DOWNLOAD_COMPLETE -------------");
                        Log.d(TAG, "file id: " + fileId);
                        Log.d(TAG, "token: " + uid);
                        Log.d(TAG, "self ID: " + mCarrierService.getSelfId());
                        Log.d(TAG, "friendId: " + friendId);
                        Log.d(TAG, "onReceive: filepath: " + filepath);
                        Log.d(TAG, "file size: " + fileSize);
                        Log.d(TAG, "fileExt: " + fileExt);

                        HashMap<String, String> params = new HashMap<String, String>();
                        
                        params.put(Constants.JSON_KEY_TRANS_ID, fileId);
                        params.put(Constants.JSON_KEY_TOKEN_V, uid);
                        // For a completed download, this device is recorded as the sender on
                        // Android, with the friend as receiver on an unknown OS, under the sender
                        // role.
                        params.put(Constants.JSON_KEY_SENDER_ID, mCarrierService.getSelfId());
                        params.put(Constants.JSON_KEY_SENDER_OS, Constants.DEVICE_OS_ANDROID);
                        params.put(Constants.JSON_KEY_RECEIVER_ID, friendId);
                        params.put(Constants.JSON_KEY_RECEIVER_OS, Constants.UNKNOWN);
                        params.put(Constants.JSON_KEY_FILE_SIZE, fileSize);
                        params.put(Constants.JSON_KEY_FILE_FORMAT, fileExt);
                        params.put(Constants.JSON_KEY_FILE_TRANSFER_TIME, Constants.TIME_UNKNOWN);
                        params.put(Constants.JSON_KEY_STATUS, Constants.STATUS_SUCCESS);
                        params.put(Constants.JSON_KEY_USAGE_TYPE, Constants.ROLE_TYPE_SENDER);
                        params.put(Constants.JSON_KEY_STEP, Constants.STEP_END);

                        // A new handler is created for each report; it only logs the HTTP outcome
                        // and never touches the UI or mFileList.
                        HttpConnectionTask httpPostTask = new HttpConnectionTask(getApplicationContext(), new UpdateXcloudUsageHandler(), Constants.URL_UPDATE_XCLOUD_USAGE, params);
                        httpPostTask.execute();
                    }

                    break;

                // fileId, friendId, uid, file, fileSize, fileExt, params and httpPostTask are
                // declared here at switch scope. filepath comes from download complete in the same scope and
                // is assigned here before use. The start cases reuse all of them without declaring
                // them, so reordering cases or wrapping one in braces stops this from compiling.
                case Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_COMPLETE:

                    String fileId = intent.getStringExtra(Constants.EXTRA_KEY_FILE_ID);
                    String friendId = intent.getStringExtra(Constants.EXTRA_KEY_FRIEND_ID);
                    filepath = intent.getStringExtra(Constants.EXTRA_KEY_FILE_PATH);
                    String uid = Utility.getFakeToken();
                    File file = new File(filepath);
                    String fileSize = String.valueOf(file.length());
                    String fileExt = Utility.getFilenameExtension(filepath);

                    Log.d(TAG, " ---------------  UPLOAD_COMPLETE -------------");
                    Log.d(TAG, "file id: " + fileId);
                    Log.d(TAG, "token: " + uid);
                    Log.d(TAG, "self ID: " + mCarrierService.getSelfId());
                    Log.d(TAG, "friendId: " + friendId);
                    Log.d(TAG, "onReceive: filepath: " + filepath);
                    Log.d(TAG, "file size: " + fileSize);
                    Log.d(TAG, "fileExt: " + fileExt);

                    HashMap<String, String> params = new HashMap<String, String>();

                    // Mirrors download complete: the friend is the sender and this device is the
                    // receiver on Android, under the receiver role.
                    params.put(Constants.JSON_KEY_TRANS_ID, fileId);
                    params.put(Constants.JSON_KEY_TOKEN_V, uid);
                    params.put(Constants.JSON_KEY_SENDER_ID, friendId);
                    params.put(Constants.JSON_KEY_SENDER_OS, Constants.UNKNOWN);
                    params.put(Constants.JSON_KEY_RECEIVER_ID, mCarrierService.getSelfId());
                    params.put(Constants.JSON_KEY_RECEIVER_OS, Constants.DEVICE_OS_ANDROID);
                    params.put(Constants.JSON_KEY_FILE_SIZE, fileSize);
                    params.put(Constants.JSON_KEY_FILE_FORMAT, fileExt);
                    params.put(Constants.JSON_KEY_FILE_TRANSFER_TIME, Constants.TIME_UNKNOWN);
                    params.put(Constants.JSON_KEY_STATUS, Constants.STATUS_SUCCESS);
                    params.put(Constants.JSON_KEY_USAGE_TYPE, Constants.ROLE_TYPE_RECEIVER);
                    params.put(Constants.JSON_KEY_STEP, Constants.STEP_END);

                    HttpConnectionTask httpPostTask = new HttpConnectionTask(getApplicationContext(), new UpdateXcloudUsageHandler(), Constants.URL_UPDATE_XCLOUD_USAGE, params);
                    httpPostTask.execute();

                    break;
                case Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START:
                    // Unlike the complete cases, the size and name come straight from the
                    // broadcast extras, so no file on disk is consulted.
                    fileId = intent.getStringExtra(Constants.EXTRA_KEY_FILE_ID);
                    friendId = intent.getStringExtra(Constants.EXTRA_KEY_FRIEND_ID);
                    filename = intent.getStringExtra(Constants.EXTRA_KEY_FILE_NAME);
                    fileSize = intent.getStringExtra(Constants.EXTRA_KEY_FILE_SIZE);

                    // The tree listing file is excluded at download start just as at download
                    // complete. Upload start has no such exclusion.
                    if (filename.equals(Constants.IOEX_PC_FILE_TREE)) {
                        break;
                    }

                    // A token is made, the extension is taken from the file name, and the
                    // start-step record uses the same sender-side roles as download complete.
                    uid = Utility.getFakeToken();
                    fileExt = Utility.getFilenameExtension(filename);

                    Log.d(TAG, " ---------------  DOWNLOAD_START -------------");
                    Log.d(TAG, "file id: " + fileId);
                    Log.d(TAG, "token: " + uid);
                    Log.d(TAG, "self ID: " + mCarrierService.getSelfId());
                    Log.d(TAG, "friendId: " + friendId);
                    Log.d(TAG, "filename: " + filename);
                    Log.d(TAG, "file size: " + fileSize);
                    Log.d(TAG, "fileExt: " + fileExt);

                    params = new HashMap<String, String>();

                    params.put(Constants.JSON_KEY_TRANS_ID, fileId);
                    params.put(Constants.JSON_KEY_TOKEN_V, uid);
                    params.put(Constants.JSON_KEY_SENDER_ID, mCarrierService.getSelfId());
                    params.put(Constants.JSON_KEY_SENDER_OS, Constants.DEVICE_OS_ANDROID);
                    params.put(Constants.JSON_KEY_RECEIVER_ID, friendId);
                    params.put(Constants.JSON_KEY_RECEIVER_OS, Constants.UNKNOWN);
                    params.put(Constants.JSON_KEY_FILE_SIZE, fileSize);
                    params.put(Constants.JSON_KEY_FILE_FORMAT, fileExt);
                    params.put(Constants.JSON_KEY_FILE_TRANSFER_TIME, Constants.TIME_UNKNOWN);
                    params.put(Constants.JSON_KEY_STATUS, Constants.STATUS_SUCCESS);
                    params.put(Constants.JSON_KEY_USAGE_TYPE, Constants.ROLE_TYPE_SENDER);
                    params.put(Constants.JSON_KEY_STEP, Constants.STEP_START);

                    httpPostTask = new HttpConnectionTask(getApplicationContext(), new UpdateXcloudUsageHandler(), Constants.URL_UPDATE_XCLOUD_USAGE, params);
                    httpPostTask.execute();
                    break;

                case Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START:
                    // Start-step counterpart of upload complete, with the friend as sender and
                    // this device as receiver.
                    fileId = intent.getStringExtra(Constants.EXTRA_KEY_FILE_ID);
                    friendId = intent.getStringExtra(Constants.EXTRA_KEY_FRIEND_ID);
                    filename = intent.getStringExtra(Constants.EXTRA_KEY_FILE_NAME);
                    fileSize = intent.getStringExtra(Constants.EXTRA_KEY_FILE_SIZE);

                    uid = Utility.getFakeToken();
                    fileExt = Utility.getFilenameExtension(filename);

                    Log.d(TAG, " ---------------  UPLOAD_START -------------");
                    Log.d(TAG, "file id: " + fileId);
                    Log.d(TAG, "token: " + uid);
                    Log.d(TAG, "self ID: " + mCarrierService.getSelfId());
                    Log.d(TAG, "friendId: ");
                    Log.d(TAG, "filename: " + filename);
                    Log.d(TAG, "file size: " + fileSize);
                    Log.d(TAG, "fileExt: " + fileExt);

                    params = new HashMap<String, String>();

                    // Only the step value, STEP_START, separates this record from the upload
                    // complete record; the size comes from the extra as a string rather than from
                    // File.length.
                    params.put(Constants.JSON_KEY_TRANS_ID, fileId);
                    params.put(Constants.JSON_KEY_TOKEN_V, uid);
                    params.put(Constants.JSON_KEY_SENDER_ID, friendId);
                    params.put(Constants.JSON_KEY_SENDER_OS, Constants.UNKNOWN);
                    params.put(Constants.JSON_KEY_RECEIVER_ID, mCarrierService.getSelfId());
                    params.put(Constants.JSON_KEY_RECEIVER_OS, Constants.DEVICE_OS_ANDROID);
                    params.put(Constants.JSON_KEY_FILE_SIZE, fileSize);
                    params.put(Constants.JSON_KEY_FILE_FORMAT, fileExt);
                    params.put(Constants.JSON_KEY_FILE_TRANSFER_TIME, Constants.TIME_UNKNOWN);
                    params.put(Constants.JSON_KEY_STATUS, Constants.STATUS_SUCCESS);
                    params.put(Constants.JSON_KEY_USAGE_TYPE, Constants.ROLE_TYPE_RECEIVER);
                    params.put(Constants.JSON_KEY_STEP, Constants.STEP_START);

                    httpPostTask = new HttpConnectionTask(getApplicationContext(), new UpdateXcloudUsageHandler(), Constants.URL_UPDATE_XCLOUD_USAGE, params);
                    httpPostTask.execute();

                    break;
                default:
                    break;
            }
            // Redraws the transfer list after every handled event, including friend and carrier
            // events that did not touch mFileList.
            mFileListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Remembers which friend is targeted by the file send and remove actions. The id is read from
     * the tapped row's map, and the row is marked selected and activated so it can be styled.
     */
    private AdapterView.OnItemClickListener onClickFriendListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);

            mSelectedFriendId = (String)item.get("id");
            Log.d(TAG, "mSelectedFriendId: " + mSelectedFriendId);

            view.setSelected(true);
            view.setActivated(true);
        }
    };

    /**
     * The binder is cast to CarrierService.CarrierServiceBinder, which works only for a local
     * binder returned by the service in the same process.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mCarrierService = ((CarrierService.CarrierServiceBinder)binder).getService();

            Log.d(TAG, "MainActivity onServiceConnected");
            mIsCarrierServiceBound = true;

            // The friend list can be filled only now, since updateFriendList dereferences
            // mCarrierService.
            updateFriendList();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, so this is the one place the static reference is cleared.
            mCarrierService = null;
            mIsCarrierServiceBound = false;
            Log.d(TAG, "MainActivity onServiceFailed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findViewById below depends on this layout having been set first.
        setContentView(R.layout.activity_main_box);
        Log.d(TAG, "onCreate: ");
        nodeStatus = (Switch) findViewById(R.id.node_status);

        configView = (LinearLayout) findViewById(R.id.view_config);

        homeView = (LinearLayout) findViewById(R.id.view_home);

        aboutView = (LinearLayout) findViewById(R.id.view_about);

        friendsView = (LinearLayout) findViewById(R.id.view_friends);

        fileView = (LinearLayout) findViewById(R.id.view_file);

        txtUID = (TextView) findViewById(R.id.text_uid);
        deviceID = (TextView) findViewById(R.id.text_uid_value);
        deviceAddr = (TextView) findViewById(R.id.ed_ioex_address_value);
        mMemberIdBtn = (ImageView) findViewById(R.id.member_id_edit);
        // The member id button only shows a system message toast.
        mMemberIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_msg), Toast.LENGTH_SHORT).show();
            }
        });

        userAccount = (TextView) findViewById(R.id.txt_user_account);
        userNumber = (TextView) findViewById(R.id.txt_user_number);
        txtDeviceNameHint = (TextView) findViewById(R.id.btn_device_name_hint);

        btnHome = (ImageView) findViewById(R.id.btn_home);
        btnAbout = (ImageView) findViewById(R.id.btn_about);
        btnFriends = (ImageView) findViewById(R.id.btn_friends);
        btnFile = (ImageView) findViewById(R.id.btn_file);

        edGas  = (TextView)findViewById(R.id.ed_gas_address);
        edIoex = (TextView)findViewById(R.id.ed_ioex_address);

        btnBack = (Button) findViewById(R.id.friend_btn_back);
        friendListView = (LinearLayout) findViewById(R.id.view_friend_list);
        friendInviteListView = (LinearLayout) findViewById(R.id.view_friend_invite_list);

        btnDeviceName =(Button) findViewById(R.id.btn_device_name);
        btnFriendInvite = (Button) findViewById(R.id.btn_friend_invite);
        btnFriendList = (Button) findViewById(R.id.btn_friend_list);

        // The listener is attached before the stored switch state is applied below. Restoring the
        // state through setChecked therefore runs onCheckedChanged, which starts and binds the
        // service.
        nodeStatus.setOnCheckedChangeListener(this);

        btnHome.setOnFocusChangeListener(this);
        btnAbout.setOnFocusChangeListener(this);
        btnFriends.setOnFocusChangeListener(this);
        btnFile.setOnFocusChangeListener(this);

        homeView.setVisibility(View.VISIBLE);
        btnHome.setOnClickListener(this);
        btnAbout.setOnClickListener(this);
        btnFriends.setOnClickListener(this);
        btnFile.setOnClickListener(this);

        btnFileImport = (Button) findViewById(R.id.btn_file_switch);
        // The import button starts disabled, and this class never re-enables it.
        btnFileImport.setEnabled(false);
        btnFileImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileDialog.showDialog();
            }
        });

        carrierStatus = (ImageView) findViewById(R.id.carrier_status);

        // Must run after btnDeviceName, btnFriendInvite and btnFriendList are found, because
        // setData calls methods on them.
        setData();

        SharedPreferences getnodeSwitch = getSharedPreferences("nodeSwitch",0);
        // Defaults to true when nothing is stored yet, so a first launch turns the node on.
        Boolean isNodeOpen = getnodeSwitch.getBoolean("nodeSwitch",true);
        // setChecked fires the listener only on a real change. When the switch already shows the
        // stored state, the service is not started or bound from here.
        if(nodeStatus.isChecked() != isNodeOpen) {
            nodeStatus.setChecked(isNodeOpen);
        }
        if(Constants.memberInfo != null){
            try {
                // Each field is read from the same user info object; a missing key throws
                // JSONException and leaves that field and the ones after it unset.
                userid = Constants.memberInfo.getJSONObject(Constants.JSON_KEY_USER_INFO).getString(Constants.JSON_KEY_USER_ACCOUNT);
                usernumber = Constants.memberInfo.getJSONObject(Constants.JSON_KEY_USER_INFO).getString(Constants.JSON_KEY_USER_ID);
                gasAddress = Constants.memberInfo.getJSONObject(Constants.JSON_KEY_USER_INFO).getString(Constants.JSON_KEY_USER_GAS_CONTRIBUTION_ACCOUNT);
                ioexAddress = Constants.memberInfo.getJSONObject(Constants.JSON_KEY_USER_INFO).getString(Constants.JSON_KEY_USER_IOEX_WALLET_ADDRESS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        userInfoPref = getSharedPreferences("userinfo",0);

        mQRImageIV = (ImageView) findViewById(R.id.qr_code);

        // The from and to arrays pair up by index: region goes to tvStatus, name to tvFriendName
        // and id to tvFriendId.
        mFriendListAdapter = new SimpleAdapter(this, mFriendIdList,
                R.layout.listview_item,
                new String[] {"region", "name", "id"},
                new int[] {R.id.tvStatus, R.id.tvFriendName, R.id.tvFriendId}) {

            // A click handler is attached on every getView call, so a recycled row always gets a
            // handler bound to its current position.
            public View getView (final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                Button btnDelFriend = (Button) v.findViewById(R.id.btn_del_friend);
                btnDelFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        //alertDialog weather delete friend
                        final FullScrreenDialog alertDialog = new FullScrreenDialog(MainActivity.this);
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        View view = inflater.inflate(R.layout.check_dialog,null);

                        TextView dialogInfo         =(TextView) view.findViewById(R.id.dialog_info);
                        Button   btnDialogOk        =(Button) view.findViewById(R.id.dialog_btn_ok);
                        Button   btnDialogCancel    =(Button) view.findViewById(R.id.dialog_btn_cancel);

                        btnDialogOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The id is looked up at confirm time from the row at the
                                    // captured position. updateFriendList then runs even if
                                    // removal threw IOEXException.
                                    mCarrierService.removeFriend(mFriendIdList.get(position).get("id").toString());
                                } catch (IOEXException e) {
                                    e.printStackTrace();
                                }

                                updateFriendList();
                                alertDialog.dismiss();
                                // Moving focus to the friends icon fires onFocusChange, which
                                // shows the friends page and hides the open friend list.
                                btnFriends.requestFocus();
                            }
                        });

                        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                             }
                        });

                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertDialog.setContentView(view);
                        // A transparent window background makes only the inflated check_dialog
                        // content visible.
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Transparent)));

                        alertDialog.show();
                    }
                });

                return v;
            }
        };

        ListView friendListView = (ListView) findViewById(R.id.friend_list);

        friendListView.setAdapter(mFriendListAdapter);
        friendListView.setOnItemClickListener(onClickFriendListView);
        // The list and its rows do not take focus, so focus-driven navigation stays on the icons
        // and row buttons.
        friendListView.setFocusableInTouchMode(false);
        friendListView.setFocusable(false);
        friendListView.setDivider(new ColorDrawable(Color.GRAY));
        friendListView.setDividerHeight(1);

        mFriendInviteListAdapter = new SimpleAdapter(this, mFriendInviteList,
                R.layout.invitelistview_item,
                new String[] {"region", "name", "id"},
                new int[] {R.id.txtStatus, R.id.txtFriendName, R.id.txtFriendId}) {

            // As with the friend adapter, each getView binds the accept handler to the row's
            // current position.
            public View getView (final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView btnAcceptFriend = (TextView) v.findViewById(R.id.btn_accept_friend);
                btnAcceptFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {

                        Log.d("DevLog","accept friend ok "+ mFriendInviteList.get(position).get("id"));
                        // Acceptance is not checked for success; the invite list is rebuilt from
                        // the service right after.
                        mCarrierService.acceptFriend(mFriendInviteList.get(position).get("id").toString());

                        updateFriendInviteList();
                        btnFriends.requestFocus();
                    }
                });

                return v;
            }
        };

        ListView friendInviteListView = (ListView) findViewById(R.id.friend_invite_list);

        friendInviteListView.setAdapter(mFriendInviteListAdapter);
        friendInviteListView.setFocusableInTouchMode(false);
        friendInviteListView.setFocusable(false);
        friendInviteListView.setDivider(new ColorDrawable(Color.GRAY));
        friendInviteListView.setDividerHeight(1);

        // The six keys map in order onto the six row views. Only the icon, name, filename and
        // progress keys are set on every row that mReceiver creates.
        mFileListAdapter = new FileListViewAdapter(this, mFileList, R.layout.file_listview_item,
                new String[] {"icon", "name", "filename", "progress", "sender_status", "receiver_status"},
                new int[] {R.id.file_icon, R.id.file_friend_name, R.id.file_name, R.id.file_progress,
                        R.id.file_sender_status, R.id.file_receiver_status});
        mFileListView = (ListView) findViewById(R.id.file_list);
        mFileListView.setAdapter(mFileListAdapter);
        // File row taps go to FileListClickListener, which only logs them.
        mFileListView.setOnItemClickListener(mFileListClickListener);

        // Runtime permission checks exist only from API level M, so on older devices this block is
        // skipped and no file dialog or mPath is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Constants.PERMISSION_WRITE_EXTERNAL_STORAGE);

            } else {
                userConfigPref = getSharedPreferences("userconfig",0);
                // mkdir creates only the last path component, so the stored rootPath folder itself
                // must already exist for this to succeed.
                File file=new File(userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath())+Constants.rootFloder +"/");
                if(!file.isDirectory()) {
                    file.mkdir();
                }
                //Set the default position
                mPath = new File(userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath())+Constants.rootFloder);
                // The file dialog starts at mPath; the empty string is passed through as the
                // dialog's third argument.
                mFileDialog =new FileDialog(this, mPath, "");
                mFileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                    public void fileSelected(File file) {
                        mSelectedFilePath = file.toString();
                        Log.d(TAG, "Selected file " + file.toString());
                        Log.d(TAG, "Send file dialog thread id: " + String.valueOf(Thread.currentThread().getId()));
                        // Sends to whatever mSelectedFriendId holds at selection time, which is
                        // the empty string if no friend row was tapped.
                        mCarrierService.sendFile(mSelectedFriendId, mSelectedFilePath);
                    }
                });
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                    Constants.PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    //get local data
    private void setData() {
        // A null transformation method shows the button text as written, rather than transformed
        // by the theme.
        btnDeviceName.setTransformationMethod(null);
        btnFriendInvite.setTransformationMethod(null);
        btnFriendList.setTransformationMethod(null);
        userInfoPref = getSharedPreferences("userinfo",0);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag check.
        if (mIsCarrierServiceBound) {
            Log.d(TAG, "onDestroy: unbind carrier service");
            unbindService(mConnection);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
		@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
            permissions,
            grantResults);


        // Checks the live permission state for the first requested permission, rather than reading
        // grantResults.
        if (permissions.length > 0
                && ActivityCompat.checkSelfPermission(
                this,
                permissions[0])
                == PackageManager.PERMISSION_GRANTED) {

            // Repeats the onCreate setup once storage access is granted, so the folder and file
            // dialog exist after the user accepts the prompt.
            if(requestCode == Constants.PERMISSION_WRITE_EXTERNAL_STORAGE) {
                //Set the default position
                // We access the SDCard data area
                
                File file=new File(getSharedPreferences("userconfig",0).getString("rootPath", Environment.getExternalStorageDirectory().getPath())+Constants.rootFloder +"/");
                if(!file.isDirectory()) {
                    file.mkdir();
                }
                mPath = new File(getSharedPreferences("userconfig",0).getString("rootPath", Environment.getExternalStorageDirectory().getPath())+Constants.rootFloder);
                mFileDialog =new FileDialog(this, mPath, "");
                mFileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                    public void fileSelected(File file) {
                        mSelectedFilePath = file.toString();
                        Log.d(TAG, "Selected file " + file.toString());
                        // Same send action as the onCreate callback, again using the current
                        // mSelectedFriendId.
                        mCarrierService.sendFile(mSelectedFriendId, mSelectedFilePath);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Rebuilds the QR code and name hint from the Constants statics, so they show even before
        // the service reconnects.
        try {
            if(Constants.nodeAddress !="") {
                mQRImageIV.setImageBitmap(Utility.createQRCode(Constants.QR_TAG_DEV + Constants.QR_TAG_SPLITTER+Constants.nodeAddress));
            }
            if(Constants.deviceName !="") {
                Log.d(TAG, "onResume setText: " + (mCarrierService != null ? mCarrierService.getSelfName() : Constants.deviceName));
                txtDeviceNameHint.setText(Constants.deviceName);
            }

            btnDeviceName.setEllipsize(TextUtils.TruncateAt.END);

            // Status and ids are refreshed only when the service is bound and reports ready;
            // otherwise the views keep their previous content.
            if (mCarrierService != null) {
                if (mCarrierService.isCarrierReady()) {
                    carrierStatus.setImageDrawable(getDrawable(R.drawable.ic_device_online));
                    deviceID.setText(mCarrierService.getSelfId());
                    deviceAddr.setText(mCarrierService.getSelfAddress());
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        SharedPreferences getnodeSwitch = getSharedPreferences("nodeSwitch",0);
        // Here the default is false, while onCreate defaults to true, so with no stored value this
        // call can switch the node off again after onCreate turned it on.
        Boolean isNodeOpen = getnodeSwitch.getBoolean("nodeSwitch",false);

        if (nodeStatus.isChecked() != isNodeOpen) {
            nodeStatus.setChecked(isNodeOpen);
        }

        // Paired with the unregisterReceiver calls in onPause; registering the same receiver twice
        // without unregistering would leak it.
        registerAppReceiver(mReceiver, new IntentFilter(Constants.CARRIER_MSG_FILTER));
        registerAppReceiver(mFileListMsgReceiver, new IntentFilter(Constants.FILE_LIST_MSG_FILTER));

        // Restore the page that was shown last
        switch (Constants.backToMainpage) {
            // Values 1 to 4 are written by onBtnClick. Any other value, including the initial one,
            // leaves whichever page the layout and onCreate made visible.
            case 1:
                homeView.setVisibility(View.VISIBLE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                break;
            case 2:
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.VISIBLE);
                aboutView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                break;
            case 3:
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.VISIBLE);
                fileView.setVisibility(View.GONE);
                // Returning to the about page reopens its dialog, matching what a click on the
                // about icon does.
                showAboutDialog();
                break;
            case 4:
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.GONE);
                fileView.setVisibility(View.VISIBLE);
                break;
        }

        setData();

        Log.d(TAG, "onResume: Setup task");
        // The alarm targets TaskReceiver with a task extra, and the helper task runs on every
        // resume.
        Intent intent = new Intent(getApplicationContext(), TaskReceiver.class);
        intent.putExtra(Constants.EXTRA_KEY_TASK_MSG, Constants.EXTRA_VALUE_MSG_CARRIER_HELPER_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code, so
        // repeated resumes keep only one scheduled alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(),
                                                  Constants.REQUEST_CODE_CARRIER_HELPER_TASK, intent,
                                                  PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "onResume: Setup task 1");
            // The trigger time is the current elapsed realtime, so the alarm is due at once; the
            // allow-while-idle variant also lets it fire in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    pIntent
            );
        } else {
            Log.d(TAG, "onResume: Setup task 2");
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                  SystemClock.elapsedRealtime(),
                                  pIntent
            );
        }
    }

    // Registers a receiver that only accepts broadcasts from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level 33 the three-argument form with an export flag is used; older levels take
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Both receivers are unregistered before super.onPause, matching their registration in
        // onResume.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mFileListMsgReceiver);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged: ");

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuilds the friend rows from the service's current friends. mCarrierService must be
     * non-null. mSelectedFriendId is not cleared, so it can still name a friend who is no longer
     * listed.
     */
    private void updateFriendList() {
        List<FriendInfo> friendList = mCarrierService.getFriends();

        Log.d(TAG, "Total Friend number: " + friendList.size());

        mFriendIdList.clear();

        // Row maps use the same region, name and id keys that the adapter's from array binds.
        for (FriendInfo info : friendList) {
            Log.d(TAG, "updateFriendList(): " + info.toString());
            Map<String, Object> friend = new HashMap<String, Object>();
            friend.put("region", info.getRegion());
            friend.put("name", info.getName());
            friend.put("id", info.getUserId());

            mFriendIdList.add(friend);
        }

        mFriendListAdapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild as updateFriendList, but from the pending invite requests, feeding the invite
     * adapter.
     */
    private void updateFriendInviteList() {
    List<UserInfo> friendInviteList = mCarrierService.getFriendsInviteRequest();

    Log.d(TAG, "Total Friend invite: " + friendInviteList.size());

    mFriendInviteList.clear();

    for (UserInfo info : friendInviteList) {
        Log.d(TAG, "updateFriendInviteList(): " + info.toString());
        Map<String, Object> friend = new HashMap<String, Object>();
        friend.put("region", info.getRegion());
        friend.put("name", info.getName());
        friend.put("id", info.getUserId());

        mFriendInviteList.add(friend);
    }

        mFriendInviteListAdapter.notifyDataSetChanged();
    }

    /**
     * BTN Event
     * @param view
     */
    public void onAddFriendBtn(View view) {
        // The scanner's result returns to onActivityResult under QR_SCANNER_RESULT.
        Intent intent = new Intent(this, QrCodeScanner.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, QR_SCANNER_RESULT);
    }

    /**
     * BTN Event
     * @param view
     */
    public void onRemoveFriendBtn(View view) {
        try {
            // The empty string means no friend is selected. This method does not refresh the list
            // itself; the MSG_FRIEND_REMOVED case in mReceiver does that.
            if (!mSelectedFriendId.equals("")) {
                mCarrierService.removeFriend(mSelectedFriendId);
            } else {
                Toast.makeText(getApplicationContext(), "No friend selected", Toast.LENGTH_SHORT).show();
            }
        } catch (IOEXException e) {
            // The IOEX error code is logged in hex.
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            e.printStackTrace();
        }
    }

    /**
     * BTN Event
     * @param view
     */
    public void onSettingBtn(View view) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.menu_dialog);
        // The key listener returns true for every key, so the dialog consumes all key events; back
        // also finishes the activity.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.d(TAG, "dialog keycode = " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    dialog.dismiss();
                }

                return true;
            }
        });

        TextView dialogText = (TextView)dialog.findViewById(R.id.dialogText);
        dialog.show();
    }

    /**
     * BTN Event
     * @param view
     */
    public void onConfigBtn(View view) {
        // No animation flag is set, matching the scanner launch.
        Intent intent = new Intent(this, ConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // An OK result that carries a URI goes through the tree-URI and persistable-permission
        // steps first. The request code is checked only afterwards, for the QR scanner result.
        if (resultCode == RESULT_OK) {
            // Any OK result is assumed to carry a non-null intent.
            Uri u = intent.getData();

            if (u != null) {
            // For a picked directory, the URI permission is made persistable so access survives
            // restarts. This step runs for any OK result with data, whatever the request code.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, u);
            this.grantUriPermission(getPackageName(), u, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            ContentResolver resolver = this.getContentResolver();
            resolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Log.d("DevLog", "Uri: " + u.toString());
            Log.d("DevLog", "=== pickedDir getName === " + pickedDir.getName());
            Log.d("DevLog", "=== pickedDir getType === " + pickedDir.getType());
            Log.d("DevLog", "=== pickedDir getParentFile === " + pickedDir.getParentFile());
            Log.d("DevLog", "=== pickedDir getUri === " + pickedDir.getUri());
            Log.d("DevLog", "=== pickedDir canWrite === " + pickedDir.canWrite());
            Log.d("DevLog", "=== pickedDir canRead === " + pickedDir.canRead());
            }

            // The scanned address arrives in the KEY_QR_SCANED_ADDRESS extra and is sent a friend
            // request with the fixed message "carrier".
            if (requestCode == QR_SCANNER_RESULT) {
                String address = intent.getExtras().getString(Constants.KEY_QR_SCANED_ADDRESS);
                Toast.makeText(this, "QR result: " + address, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "QR address: " + address);

                try {
                    mCarrierService.addFriend(address, "carrier");
                } catch (IOEXException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it always goes through the exit confirmation.
        exitApp();
    }

    /**
     * Display exit dialog
     */
    private void exitApp() {
        // The dialog is not cancelable, so only its two buttons close it.
        AlertDialog.Builder  builder;
        AlertDialog          alert;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.exit_dialog_title));
        builder.setMessage(getResources().getString(R.string.exit_dialog_msg))
               .setCancelable(false)
               .setPositiveButton(getResources().getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // From API level LOLLIPOP, ExitActivity.exitApplication is used to leave
                       // the app; older levels only finish this activity.
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                           ExitActivity.exitApplication(getApplicationContext());
                       } else {
                           finish();
                       }
                   }
               })
               .setNegativeButton(getResources().getString(R.string.exit_dialog_no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
    
        alert = builder.create();
        alert.show();
    }

    /**
     * Open or close the node
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged");

        // The choice is written with commit, which writes synchronously, so onCreate and onResume
        // read the new value right away.
        if (buttonView.isChecked()) {
            getSharedPreferences("nodeSwitch",0).edit().putBoolean("nodeSwitch", true).commit();
            Intent intent = new Intent(this, CarrierService.class);

            // The service is started only when it is not already running; from API level O it must
            // be started as a foreground service.
            if (!Utility.isMyServiceRunning(getApplicationContext(), CarrierService.class)) {
                Log.d(TAG, "Carrier service is not running: start it!");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else  {
                Log.d(TAG, "Carrier service is running: only refresh UI!");
            }

            if (!mIsCarrierServiceBound) {
                Log.d(TAG, "Not bound to carrier service: bind it!");
                // Binding uses the same intent and is skipped while already bound; the connection
                // callback then sets mCarrierService.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                Log.d(TAG, "Bound to carrier service: do nothing");
            }

            configView.setVisibility(View.VISIBLE);

        } else {
            getSharedPreferences("nodeSwitch",0).edit().putBoolean("nodeSwitch", false).commit();

            if (mIsCarrierServiceBound) {
                Log.d(TAG, "onDestroy: unbind carrier service");
                // The flag is reset by hand, because unbinding does not invoke
                // onServiceDisconnected.
                unbindService(mConnection);
                mIsCarrierServiceBound = false;
            }

            // mCarrierService is still set after the unbind, so killCarrier can reach the service
            // to stop it.
            if (mCarrierService != null) {
                mCarrierService.killCarrier();
            }

            // INVISIBLE hides the config view but keeps its layout space, unlike GONE.
            configView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // All clicks on the four navigation icons are forwarded to onBtnClick.
        onBtnClick(v);
    }

    public void onPauseBtnClicked(View v) {
        Log.d(TAG, "onPauseBtnClicked: thread id: " + String.valueOf(Thread.currentThread().getId()));
    }

    // Throttles file list refreshes to at most one per 500 ms
    private boolean isUpdateFileListView() {
        // Uses wall-clock time, so a backward clock jump makes the difference negative and rejects
        // updates until time catches up. For example, with a period of 500, a last stamp of 1000
        // and a current time of 1300, it returns false; at 1500 it returns true and stores 1500.
        long currentTime = System.currentTimeMillis();

        if (currentTime - mLastListViewUpdateTime < Constants.PERIOD_UPDATE_FILE_LIST) {
            return false;
        }

        mLastListViewUpdateTime = currentTime;
        return true;
    }

    private class FileListClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row tap only logs; pause, resume and cancel arrive through mFileListMsgReceiver.
            Log.d(TAG, "onItemClick");
        }
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus changes nothing; only the view gaining focus decides which page is shown.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.btn_home:
                    homeView.setVisibility(View.VISIBLE);
                    friendsView.setVisibility(View.GONE);
                    aboutView.setVisibility(View.GONE);
                    fileView.setVisibility(View.GONE);
                    friendInviteListView.setVisibility(View.GONE);
                    friendListView.setVisibility(View.GONE);
                    btnBack.setVisibility(View.GONE);
                    break;
                case R.id.btn_friends:
                    homeView.setVisibility(View.GONE);
                    friendsView.setVisibility(View.VISIBLE);
                    aboutView.setVisibility(View.GONE);
                    fileView.setVisibility(View.GONE);
                    friendInviteListView.setVisibility(View.GONE);
                    friendListView.setVisibility(View.GONE);
                    btnBack.setVisibility(View.GONE);
                    break;
                // The about dialog opens each time focus lands on the about icon, not only on a
                // click.
                case R.id.btn_about:
                    showAboutDialog();
                    homeView.setVisibility(View.GONE);
                    friendsView.setVisibility(View.GONE);
                    aboutView.setVisibility(View.VISIBLE);
                    fileView.setVisibility(View.GONE);
                    friendInviteListView.setVisibility(View.GONE);
                    friendListView.setVisibility(View.GONE);
                    btnBack.setVisibility(View.GONE);
                    break;
                // Unlike onBtnClick, the focus path does not record backToMainpage, so onResume
                // restores the page last chosen by a click.
                case R.id.btn_file:
                    homeView.setVisibility(View.GONE);
                    friendsView.setVisibility(View.GONE);
                    aboutView.setVisibility(View.GONE);
                    fileView.setVisibility(View.VISIBLE);
                    friendInviteListView.setVisibility(View.GONE);
                    friendListView.setVisibility(View.GONE);
                    btnBack.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.system_msg), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles clicks on the navigation and friend buttons
     */
    public void onBtnClick(View v) {
        // Each navigation case records the page in Constants.backToMainpage for onResume, then
        // moves focus to the icon so the focus state matches the page shown.
        switch (v.getId()) {
            case R.id.btn_home:
                Constants.backToMainpage = 1;
                btnHome.requestFocusFromTouch();
                homeView.setVisibility(View.VISIBLE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                friendListView.setVisibility(View.GONE);
                friendInviteListView.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                break;
            case R.id.btn_friends:
                Constants.backToMainpage = 2;
                btnFriends.requestFocusFromTouch();
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.VISIBLE);
                aboutView.setVisibility(View.GONE);
                fileView.setVisibility(View.GONE);
                friendListView.setVisibility(View.GONE);
                friendInviteListView.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                // The name is refreshed only when the service is bound and ready; otherwise the
                // hint keeps its previous text.
                if (mCarrierService != null && mCarrierService.isCarrierReady()) {
                    Constants.deviceName = mCarrierService.getSelfName();
                    Log.d(TAG, "onBtnClick setText: " + mCarrierService.getSelfName());
                    txtDeviceNameHint.setText(mCarrierService.getSelfName());
                }
                btnDeviceName.setEllipsize(TextUtils.TruncateAt.END);
                break;
            case R.id.btn_about:
                showAboutDialog();
                Constants.backToMainpage = 3;
                btnAbout.requestFocusFromTouch();
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.VISIBLE);
                fileView.setVisibility(View.GONE);
                friendListView.setVisibility(View.GONE);
                friendInviteListView.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                break;
            case R.id.btn_file:
                Constants.backToMainpage = 4;
                btnFile.requestFocusFromTouch();
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.GONE);
                fileView.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.GONE);
                friendInviteListView.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                break;
            case R.id.btn_friend_invite:
                // The invite list is rebuilt first, so the size check below sees current data when
                // choosing where down-navigation from back leads.
                updateFriendInviteList();
                if (mFriendInviteList.size() != 0) {
                    btnBack.setNextFocusDownId(R.id.btn_accept_friend);
                } else {
                    btnBack.setNextFocusDownId(R.id.btn_friends);
                }
                // The focus request comes before the visibility changes. onFocusChange for the
                // friends icon hides the invite list, and the lines after it make the list visible
                // again.
                btnFriends.requestFocus();
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.GONE);
                friendListView.setVisibility(View.GONE);
                friendInviteListView.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_friend_list:
                // Unlike the invite case, the friend list is not refreshed here; it shows the rows
                // from the last updateFriendList.
                if (mFriendIdList.size() != 0) {
                    btnBack.setNextFocusDownId(R.id.btn_del_friend);
                } else {
                    btnBack.setNextFocusDownId(R.id.btn_friends);
                }
                btnFriends.requestFocus();
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.GONE);
                aboutView.setVisibility(View.GONE);
                friendListView.setVisibility(View.VISIBLE);
                friendInviteListView.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                break;
            case R.id.friend_btn_back:
                // Back refreshes the friend rows and returns to the friends page with both
                // sub-lists hidden.
                updateFriendList();
                homeView.setVisibility(View.GONE);
                friendsView.setVisibility(View.VISIBLE);
                aboutView.setVisibility(View.GONE);
                friendListView.setVisibility(View.GONE);
                friendInviteListView.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                break;
        }
    }

    public void writeFile(DocumentFile pickedDir) {
    }

    private void showAboutDialog() {

        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.about_dialog,null);
        TextView dialogInfo         =(TextView) view.findViewById(R.id.dialog_info);
        Button   btnDialogOk        =(Button) view.findViewById(R.id.dialog_btn_ok);
        Button   btnDialogCancel    =(Button) view.findViewById(R.id.dialog_btn_cancel);

        // The about dialog has only its OK button; the cancel button is hidden.
        btnDialogCancel.setVisibility(View.GONE);

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        alertDialog.setView(view);
        // show returns the dialog, which the OK handler below needs in order to dismiss it.
        final android.support.v7.app.AlertDialog dialog = alertDialog.show();

        dialogInfo.setText(getString(R.string.about_page_dialog_content));
        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Receives HttpConnectionTask progress for one usage report. It is created in onReceive on the
     * main thread, so with no explicit looper it binds to the main looper; it only logs outcomes.
     */
    private class UpdateXcloudUsageHandler extends Handler {
        @Override
        public void handleMessage(Message inputMessage) {

            switch(inputMessage.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    Log.d(TAG, "[Update XCloud Usage] MSG_TASK_START");
                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    // The response arrives as a parcelable under the key "httpResponseParcelable"
                    // in the message data.
                    HttpResponse httpResponse = inputMessage.getData().getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();

                    Log.d(TAG, "[Update XCloud Usage] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    // Only HTTP 200 goes on to check the body status; timeouts, connection
                    // failures and other codes are logged and dropped with no retry.
                    switch(statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse); // Success
                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Update XCloud Usage]: Failed: HTTP_CLIENT_TIMEOUT 408");
                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Update XCloud Usage]: Failed: HTTP_GATEWAY_TIMEOUT 504");
                            break;

                        case HttpConnectionTask.STATUS_CONNECTION_EXCEPTION:
                            Log.d(TAG, "[Update XCloud Usage]: Failed: HTTP_CONNECTION_EXCEPTION 1001");
                            break;

                        default:
                            Log.d(TAG, "[Update XCloud Usage]: Failed: HTTP error code: " + statusCode);
                            break;
                    }

                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Update XCloud Usage]: Failed: INTERNET_NOT_AVAILABLE");
                break;
            }
        }

        /**
         * Reads the response status field and logs success or an unknown error. A null status
         * throws NullPointerException, because switching on a String dereferences it.
         */
        private void processResult(HttpResponse httpResponse) {

            String strStatus = httpResponse.getValue(Constants.JSON_KEY_RESPONSE_STATUS);

            switch(strStatus) {
                case Constants.RESPONSE_VALUE_STATUS_SUCCESS:
                    Log.d(TAG, "[Update XCloud Usage] Success");
                    break;

                default:
                    Log.d(TAG, "[Update XCloud Usage] " + getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
}

/*
 * Holds the values the app shares process-wide: fixed codes, message tags, JSON field names,
 * Intent extra keys and endpoint addresses. It also has a few non-final static fields that act as
 * mutable global state. Nothing here runs; other classes read these members directly. In the shown
 * adapter, each file row's pause, resume and cancel button broadcasts an Intent with action
 * FILE_LIST_MSG_FILTER. That Intent carries MSG_PAUSE_FILE, MSG_RESUME_FILE or MSG_CANCEL_FILE
 * under EXTRA_KEY_MSG and the row position under EXTRA_KEY_SELECTED_POSITION.
 */
package com.quarolio.device;

import org.json.JSONObject;

public class Constants {

    /**
     * Not final, so code can reassign this address at run time, and it is read from here rather
     * than fixed at compile time.
     */
    public static String APIurl = "https://www.login-service.example/doLoginApp";
    public static String ioexKey = "YOUR_APP_KEY";

    public static final boolean DBG = true;
    /**
     * These storage flags start false and, as non-final statics, hold whatever the app last
     * assigned; they are shared by the whole process and return to false only when it restarts.
     */
    public static boolean hasSDCard = false;
    public static boolean hasSATA = false;
    public static boolean hasUSB = false;
    public static String rootFloder = "/X-Cloud";
    public static String rootDownloadFloder = "X-Cloud_Download";
    /**
     * Starts null, so readers must check for null until something assigns it; nodeUID, nodeAddress
     * and deviceName below start as empty strings in the same way.
     */
    public static JSONObject memberInfo = null;
    public static String nodeUID = "";
    public static String nodeAddress = "";
    public static String deviceName = "";
    public static boolean TUNNEL_ESTABLISHED = false;
    /**
     * Prefix of a content URI for the Android external storage documents provider; it ends in
     * "/tree/" so a document tree id can be appended directly.
     */
    public static String externalStorageUrl = "content://com.android.externalstorage.documents/tree/";
    public static final int PERIOD_UPDATE_FILE_LIST = 500;

    public static final String UNKNOWN = "unknown";

    public static final int SESSION_REQUEST_OK = 0;
    /**
     * The two permission codes differ, so a result carrying one can be told apart from the other.
     */
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 999;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE = 998;
    /**
     * Values 100 to 102 are what the file list adapter puts under EXTRA_KEY_MSG; they lie above
     * the highest MSG_ code below, which is 52, so the two sets cannot collide.
     */
    public static final int MSG_PAUSE_FILE = 100;
    public static final int MSG_RESUME_FILE = 101;
    public static final int MSG_CANCEL_FILE = 102;


    /**
     * Event codes: 1 to 15, MSG_CARRIER_IS_READY at 0, MSG_SELF_ONLINE and MSG_SELF_OFFLINE at 25
     * and 26, and the usage codes at 49 to 52. All are distinct, so a new code must avoid these
     * values.
     */
    public static final int MSG_FRIEND_CONNECTED = 1;
    public static final int MSG_FRIEND_ADDED = 2;
    public static final int MSG_FRIEND_REMOVED = 3;
    public static final int MSG_FRIEND_REQUEST = 4;
    public static final int MSG_FRIEND_STATUS_CHANGED = 5;
    public static final int MSG_FRIEND_INF_CHANGED = 6;
    public static final int MSG_RECEIVE_FRIEND_MSG = 7;
    public static final int MSG_CARRIER_SEND_FILE_START = 8;
    public static final int MSG_CARRIER_RECEIVE_FILE_START = 9;

    public static final int MSG_CARRIER_FILE_PROGRESS = 10;
    public static final int MSG_CARRIER_FILE_COMPLETED = 11;
    public static final int MSG_CARRIER_FILE_PAUSED = 12;
    public static final int MSG_CARRIER_FILE_RESUMED = 13;
    public static final int MSG_CARRIER_FILE_CANCELED = 14;
    public static final int MSG_CARRIER_SWITCH_CHANGE = 15;
    /**
     * Listed after 15 but numbered 0, the lowest value in this group.
     */
    public static final int MSG_CARRIER_IS_READY = 0;
    public static final int MSG_SELF_ONLINE = 25;
    public static final int MSG_SELF_OFFLINE = 26;
    public static final int MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE = 49;
    public static final int MSG_CARRIER_XCLOUD_USAGE_UPLOAD_COMPLETE = 50;
    public static final int MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START = 51;
    public static final int MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START = 52;

    /**
     * These three endpoints are final; URL_GET_OFFLINE_MSG and URL_UPDATE_XCLOUD_USAGE below are
     * not, so only those two can be reassigned at run time.
     */
    public static final String URL_GET_INTERNET_STATUS = "https://api.service.example/api/app/get_status";
    public static final String URL_UPDATE_INTERNET_STATUS = "https://api.service.example/api/app/log";
    public static final String URL_SEND_OFFLINE_MSG = "https://api.service.example/api/xtalk/add_message";
    public static String URL_GET_OFFLINE_MSG = "https://api.service.example/api/xtalk/get_message";
    public static String URL_UPDATE_XCLOUD_USAGE = "https://api.service.example/api/xcloud/log";

    /**
     * Type codes as strings: client is "1", device "2" and VPN device "3", though they are not
     * declared in that order.
     */
    public static final String DEVICE_TYPE_DEVICE = "2";
    public static final String DEVICE_TYPE_CLIENT = "1";
    public static final String DEVICE_TYPE_VPN_DEVICE = "3";

    /**
     * Each value is the literal field name in a JSON object, so changing a value changes which
     * field is read or written, not just a label.
     */
    public static final String JSON_KEY_USER_EMAIL = "user_email";
    public static final String JSON_KEY_USER_CODE = "user_code";
    public static final String JSON_KEY_USER_PHONE = "contact";
    /**
     * The phone key's value is "contact", unlike its constant name.
     */
    public static final String JSON_KEY_USER_PHONE_COUNTRY_CODE = "country_code";
    public static final String JSON_KEY_USER_ADDRESS = "address";
    public static final String JSON_KEY_USER_COUNTRY = "country";
    public static final String JSON_KEY_USER_ID = "user_id";
    public static final String JSON_KEY_USER_NAME = "user_name";
    public static final String JSON_KEY_USER_INFO = "userinfo";
    /**
     * Has the same value as JSON_KEY_USER_INFO, so either constant names the same key.
     */
    public static final String KEY_USER_INFO = "userinfo";
    public static final String JSON_KEY_TOKEN = "token";
    public static final String JSON_KEY_TOKEN_V = "vToken";
    public static final String JSON_KEY_ACCOUNT = "vAccount";
    public static final String JSON_KEY_PASSWORD = "vPassword";
    public static final String JSON_KEY_USER_ACCOUNT = "account";
    public static final String JSON_KEY_IS_OS = "vOS";
    public static final String JSON_KEY_IS_TELECOM = "vProvider";
    public static final String JSON_KEY_IS_UID = "vUID";
    public static final String JSON_KEY_IS_CHOSEN_APP = "bTop";
    public static final String JSON_KEY_IS_VERSION = "vVersion";
    public static final String JSON_KEY_VERIFICATION = "vVerification";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_SESSION_ID = "session";
    public static final String JSON_KEY_RESPONSE_TOKEN = "userToken";
    public static final String JSON_KEY_IP = "vIP";
    public static final String JSON_KEY_MODEL = "vModel";
    public static final String JSON_KEY_DEVICE_TYPE = "iType";
    public static final String JSON_KEY_FILE_TRANSFER_TIME = "iSendSecond";
    public static final String JSON_KEY_USAGE_TIME = "iUseSecond";
    public static final String JSON_KEY_USAGE_TYPE = "bType";
    public static final String JSON_KEY_FILE_FORMAT = "vFileFormat";
    public static final String JSON_KEY_FILE_SIZE = "iFileSize";
    /**
     * "status" here and "iStatus" in JSON_KEY_STATUS below are two separate fields.
     */
    public static final String JSON_KEY_RESPONSE_STATUS = "status";

    public static final String JSON_KEY_SENDER_ID = "vUIDSource";
    public static final String JSON_KEY_RECEIVER_ID = "vUIDReceive";
    public static final String JSON_KEY_SENDER_OS = "vOSSource";
    public static final String JSON_KEY_RECEIVER_OS = "vOSReceive";
    public static final String JSON_KEY_TRANS_ID = "vTransId";
    public static final String JSON_KEY_STATUS = "iStatus";
    public static final String JSON_KEY_STEP = "iStep";
    public static final String JSON_KEY_OFFLINE_MSG_CONTENT = "vMessage";
    public static final String JSON_KEY_TOP_APP_NAME = "vAppName";
    public static final String JSON_KEY_USER_GAS_CONTRIBUTION_ACCOUNT = "GAS";
    public static final String JSON_KEY_USER_IOEX_WALLET_ADDRESS = "IOEX";


    public static final String USAGE_TYPE_START = "1";
    public static final String USAGE_TYPE_USING = "2";

    public static final String DEVICE_OS_ANDROID = "android";

    public static final String IS_CHOSEN = "1";
    public static final String NOT_CHOSEN = "0";
    public static final String TIME_UNKNOWN = "-1";
    /**
     * Here success is "1" and fail "0", while push-server success is "0"; compare each response
     * with the constant of its own group.
     */
    public static final String RESPONSE_VALUE_STATUS_FAIL = "0";
    public static final String RESPONSE_VALUE_STATUS_SUCCESS = "1";
    public static final String RESPONSE_VALUE_TARGET_NOT_SUPPORT_FCM = "110";
    public static final String RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS = "0";
    public static final String RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS_BLOCK_TARGET = "1001";
    public static final String RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS_BLOCK_BY_TARGET = "1002";
    public static final String OFFLINE_MSG_NOT_READ = "0";

    /**
     * A third scheme: "0" unknown, "1" success, "2" fail, so "0" means fail under
     * RESPONSE_VALUE_STATUS_FAIL but unknown here.
     */
    public static final String STATUS_UNKNOWN ="0";
    public static final String STATUS_SUCCESS ="1";
    public static final String STATUS_FAIL = "2";

    public static final String KEY_CARRIER_ID = "carrierid";
    public static final String KEY_USER_ID = "userid";

    public static final String KEY_QR_SCANED_ID = "qr_id";
    public static final String KEY_QR_SCANED_ADDRESS = "qr_address";

    /**
     * Intent extra names; the adapter puts an int message code under EXTRA_KEY_MSG and the clicked
     * row's position under EXTRA_KEY_SELECTED_POSITION.
     */
    public static final String EXTRA_KEY_SELECTED_POSITION = "extra_selected_position";
    public static final String EXTRA_KEY_MSG = "extra_msg";
    public static final String EXTRA_KEY_RECEIVED_FRIEND_CONTENT = "extra_received_friend_content";
    public static final String EXTRA_KEY_RECEIVED_FRIEND_NAME = "extra_received_friend_name";
    public static final String EXTRA_KEY_FILE_NAME = "extra_file_name";
    public static final String EXTRA_KEY_FILE_ID = "extra_file_id";
    public static final String EXTRA_KEY_FRIEND_NAME = "extra_friend_name";
    public static final String EXTRA_KEY_FRIEND_ID = "extra_friend_id";
    public static final String EXTRA_KEY_FILE_SIZE = "extra_file_size";
    public static final String EXTRA_KEY_FILE_PROGRESS = "extra_file_progress";
    public static final String EXTRA_KEY_FILE_PATH = "extra_file_path";
    public static final String EXTRA_KEY_TASK_MSG = "extra_task_msg";

    /**
     * Broadcast action strings; a receiver gets the adapter's button Intents only if it registers
     * for FILE_LIST_MSG_FILTER, and CARRIER_MSG_FILTER is a separate action.
     */
    public static final String CARRIER_MSG_FILTER = "carrier_msg_broadcast_receiver_intent_filter";
    public static final String FILE_LIST_MSG_FILTER = "file_list_msg_broadcast_receiver_intent_filter";
    public static final int REQUEST_CODE_CARRIER_HELPER_TASK = 501;
    public static final String EXTRA_VALUE_MSG_CARRIER_HELPER_TASK = "extra_get_offline_msg";
    public static final int XTALK_GET_OFFLINE_MSG_INTERVAL = 150000;

    public static final String ROW_FRIEND_ID = "id";
    public static final String ROW_FRIEND_NAME = "name";
    public static final String ROW_FILE_ID = "fileid";
    public static final String ROW_FILE_NAME = "filename";
    public static final String ROW_ICON = "icon";
    public static final String ROW_PROGRESS = "progress";
    public static final String ROW_SENDER_STATUS = "sender_status";
    public static final String ROW_RECEIVER_STATUS = "receiver_status";


    /**
     * Marker strings, used exactly as written; TRANSFER_FILE_HEADER_SPLITER holds a comma. These
     * markers contain "$", which is a regex metacharacter, so pass them through Pattern.quote
     * before using them with String.split or replaceAll.
     */
    public static final String TRANSFER_FILE_START = "$1A#";
    public static final String TRANSFER_FILE_REPLY_OK = "$2B#";
    public static final String TRANSFER_FILE_END = "$9Z#";
    public static final String TRANSFER_FILE_DATA = "$3K#";
    public static final String TRANSFER_FILE_HEADER_SPLITER = ",";
    /**
     * Step and role codes are the strings "1" and "2": start and sender are "1", end and receiver
     * are "2".
     */
    public static final String STEP_START = "1";
    public static final String STEP_END = "2";
    public static final String ROLE_TYPE_SENDER = "1";
    public static final String ROLE_TYPE_RECEIVER = "2";

    public static final String MSG_ASK_MARK = "1@eX";
    public static final String MSG_ASK_FILE_TREE = "IOEX_PCCMD_ASK_FILE_TREE";
    public static final String MSG_ASK_UPLOAD_FILE = "IOEX_PCCMD_UPLOAD_FILE";
    public static final String MSG_ACCEPTED_UPLOAD_FILE = "IOEX_PCCMD_UPLOAD_FILE_ACCEPTED";
    public static final String MSG_ASK_DOWNLOAD_FILE = "IOEX_PCCMD_DOWNLOAD_FILE";
    public static final String MSG_CREATE_FOLDER = "IOEX_PCCMD_CREATE_FOLDER";
    public static final String MSG_DELETE_FILE_FOLDER = "IOEX_PCCMD_DELETE_FILE_FOLDER";
    public static final String MSG_GET_BOX_INFO = "IOEX_PCCMD_GET_BOX_INFO";
    /**
     * MSG_GET_BOX_INFO_RESULT begins with MSG_GET_BOX_INFO, and MSG_ACCEPTED_UPLOAD_FILE begins
     * with MSG_ASK_UPLOAD_FILE. A startsWith or contains test on the shorter tag therefore also
     * matches the longer one, so test equality or check the longer tag first.
     */
    public static final String MSG_GET_BOX_INFO_RESULT = "IOEX_PCCMD_GET_BOX_INFO_RESULT";
    public static final String MSG_SET_BOX_SUCCESS = "IOEX_PCCMD_SET_BOX_SUCCESS";
    public static final String MSG_SET_BOX_FAIL = "IOEX_PCCMD_SET_BOX_FAIL";
    public static final String MSG_SET_BOX_INFO = "IOEX_PCCMD_SET_BOX_INFO";

    public static final String BOX_DESCRIPTION = "Category:IOEXBox";

    public static final String IOEX_PC_FILE_TREE = "IoexFileTree.json";
    /**
     * Non-final and starting at 1, so it is shared mutable state, unlike JOB_ID below, which is
     * final.
     */
    public static int backToMainpage = 1;
    public static final int JOB_ID = 1;

    /**
     * Connection state as strings: "1" connected, "0" disconnected.
     */
    public static final String INTERNET_CONNECTED = "1";
    public static final String INTERNET_DISCONNECTED = "0";
    public static final String QR_TAG_DEV = "idev";
    public static final String QR_TAG_FRI = "ifri";
    /**
     * Both splitters contain regex metacharacters. As a raw regex "*$%" fails to compile with a
     * dangling-metacharacter error, and "$@" compiles but its "$" is an end anchor, so wrap them
     * in Pattern.quote before calling String.split.
     */
    public static final String QRCODE_SPLITER = "*$%";
    public static final String QR_TAG_SPLITTER = "$@";
}

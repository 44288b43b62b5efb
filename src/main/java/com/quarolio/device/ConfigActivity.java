/*
 * Settings screen for where and how much the app saves, and for whether the private cloud is on,
 * all backed by the "userconfig" shared preferences. onCreate binds views in setUI, then setData
 * loads stored values into them and attaches listeners. initUI then picks the save-area radio from
 * the stored root path and sizes a three-part storage bar after the first layout pass. Tab clicks
 * and tab focus changes swap the visible panel and rerun setData, while the back tab closes a
 * sub-panel or returns to MainActivity. Choosing the SD card opens the system folder picker, and
 * onActivityResult checks its result before storing the tree URI as rootPath.
 */
package com.quarolio.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Registered as focus listener on the four tab buttons in setUI, so moving focus onto a tab
 * switches panels just as clicking does.
 */
public class ConfigActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Three top-level panels (main, private cloud, file cloud) share the tab bar; the sector,
     * space and bandwidth sub-panels replace the tab bar while open, and spaceView holds the
     * storage bar.
     */
    private LinearLayout layoutMainConfig, layoutTabBar, layoutPrivateCloud, layoutSector, layoutSpace, layoutFileCloud, layoutBandwidth, spaceView;
    private Button tabBack, tabMain, tabPrivateCloud, tabFileCloud,
            fileCloudBtn, privateCloudBtn, saveAreaBtn, spaceBtn, bandwidthBtn, blueSpaceBtn, lightBlueSpaceBtn, whiteSpaceBtn;
    private ImageView  navFriends, navHome, navFile, navAbout;
    private RadioGroup rgSaveArea;
    private RadioButton rbSystem, rbSata, rbUsb, rbSDCard;
    private TextView txtSpace, txtSettingStorageSpace;
    /**
     * Save space value shown in txtSpace and stored as "save_space"; changed in steps of 100 by
     * onSpaceBtnClick and never below 0.
     */
    private float space;
    private Switch xcloudStatus;
    private Boolean isFileCloudOn, isPrivateCloudOn;
    private SharedPreferences userInfoPref, userConfigPref;
    /**
     * Kept as a field so the same save-area listener object stays attached to rgSaveArea after
     * setData builds it.
     */
    private RadioGroup.OnCheckedChangeListener listener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // The order matters: setData and initUI read the view fields that setUI assigns, and
        // initUI reads userConfigPref, which setData opens.
        setUI();
        setData();
        initUI();


    }


    private void setUI(){

        tabBack = (Button) findViewById(R.id.config_tab_back);
        navHome = (ImageView) findViewById(R.id.btn_home);
        navFriends = (ImageView) findViewById(R.id.btn_friends);
        navAbout = (ImageView) findViewById(R.id.btn_about);
        navFile = (ImageView) findViewById(R.id.btn_file);
        tabMain = (Button) findViewById(R.id.config_tab_main);
        tabPrivateCloud = (Button) findViewById(R.id.config_tab_private_cloud);
        tabFileCloud = (Button) findViewById(R.id.config_tab_file_cloud);
        layoutSector = (LinearLayout) findViewById(R.id.layout_sector);
        layoutSpace = (LinearLayout) findViewById(R.id.layout_space);
        layoutBandwidth = (LinearLayout)findViewById(R.id.layout_bandwidth);
        layoutTabBar = (LinearLayout) findViewById(R.id.view_tab_bar);
        layoutMainConfig = (LinearLayout) findViewById(R.id.view_main_config);
        layoutPrivateCloud = (LinearLayout) findViewById(R.id.view_private_cloud);
        layoutFileCloud = (LinearLayout)findViewById(R.id.view_file_cloud);
        txtSpace = (TextView) findViewById(R.id.txt_space);
        saveAreaBtn = (Button) findViewById(R.id.config_btn_set_save_area);
        rgSaveArea = (RadioGroup) findViewById(R.id.rg_save_area);
        rbSystem = (RadioButton) findViewById(R.id.rb_system_default);
        rbSata = (RadioButton) findViewById(R.id.rb_sata);
        rbUsb = (RadioButton) findViewById(R.id.rb_usb);
        rbSDCard = (RadioButton) findViewById(R.id.rb_sdcard);
        spaceBtn = (Button) findViewById(R.id.config_btn_set_save_space);
        bandwidthBtn = (Button)findViewById(R.id.config_btn_set_bandwidth);
        // The bandwidth entry is hidden as well as disabled below, so the bandwidth sub-panel
        // cannot be opened from this button.
        bandwidthBtn.setVisibility(View.GONE);
        fileCloudBtn = (Button) findViewById(R.id.config_btn_switch_file_cloud);
        privateCloudBtn = (Button) findViewById(R.id.config_btn_switch_private_cloud);
        tabBack.setOnFocusChangeListener(this);
        tabMain.setOnFocusChangeListener(this);
        tabFileCloud.setOnFocusChangeListener(this);
        tabPrivateCloud.setOnFocusChangeListener(this);
        // A null transformation method shows the tab labels as written instead of in the all-caps
        // form that button styles apply.
        tabBack.setTransformationMethod(null);
        tabMain.setTransformationMethod(null);
        tabFileCloud.setTransformationMethod(null);
        tabPrivateCloud.setTransformationMethod(null);


        // These three buttons start disabled and gray, and nothing in this class enables them
        // again.
        fileCloudBtn.setEnabled(false);
        spaceBtn.setEnabled(false);
        bandwidthBtn.setEnabled(false);
        fileCloudBtn.setTextColor(Color.GRAY);
        spaceBtn.setTextColor(Color.GRAY);
        bandwidthBtn.setTextColor(Color.GRAY);
        txtSettingStorageSpace = (TextView)findViewById(R.id.config_setting_storage_space);
        blueSpaceBtn = (Button)findViewById(R.id.btn_blue_space);
        lightBlueSpaceBtn = (Button)findViewById(R.id.btn_light_blue_space);
        whiteSpaceBtn = (Button)findViewById(R.id.btn_white_space);
        spaceView = (LinearLayout)findViewById(R.id.view_space);
        xcloudStatus = (Switch)findViewById(R.id.xcloud_status);



    }

    private void setData(){

        // setData runs again on every tab switch, so it must be safe to repeat: each call re-reads
        // the preferences and re-attaches fresh listeners.
        userInfoPref = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        userConfigPref = getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        // A missing key counts as on for both cloud switches.
        isFileCloudOn = userConfigPref.getBoolean("file_cloud_switch", true);
        if(isFileCloudOn){
            // The label resource's closing bracket is replaced by the on/off word plus the
            // bracket, so the state shows just inside it.
            fileCloudBtn.setText(getString(R.string.config_btn_file_cloud).replace("\u300b", getString(R.string.config_btn_on) + "\u300b"));
        }else{
            fileCloudBtn.setText(getString(R.string.config_btn_file_cloud).replace("\u300b", getString(R.string.config_btn_off) + "\u300b"));
        }
        isPrivateCloudOn = userConfigPref.getBoolean("private_cloud_switch",true);
        if(isPrivateCloudOn){
            xcloudStatus.setChecked(true);
        }else {
            xcloudStatus.setChecked(false);
        }
        // Turning the switch off does not store anything by itself; it only opens the
        // confirmation, whose OK stores false and whose Cancel turns the switch back on.
        xcloudStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(!b){
                    showXCloudCloseDialog();
                }else {
                    // Turning it on is stored at once without asking. The same path runs when the
                    // confirmation's Cancel re-checks the switch.
                    userConfigPref.edit().putBoolean("private_cloud_switch",true).commit();
                }
            }
        });

        // Both a missing key and a stored 0 are treated as unset and give 100, so a space stepped
        // down to 0 reads back as 100 the next time setData runs.
        if(userConfigPref.getFloat("save_space", 0) == 0){
            space = 100;
        }else{
            space = userConfigPref.getFloat("save_space", 0);
        }
        // String.valueOf on a float keeps one decimal, so 100 displays as "100.0 MB".
        txtSpace.setText(String.valueOf(space) + " MB");
        // Two ideographic spaces and the closing bracket in the label act as a placeholder; for
        // space 200 they become "200.0 MB" followed by the bracket.
        spaceBtn.setText(getString(R.string.config_btn_file_cloud_space).replace("\u3000\u3000\u300b", String.valueOf(space) + " MB\u300b"));

        Log.d("JJ", "save_area = " + userConfigPref.getInt("save_area", 0));
        // save_area holds the view id of a radio button, so 0 (no value stored) falls back to the
        // system default button.
        if(userConfigPref.getInt("save_area", 0) == 0){
            rgSaveArea.check(R.id.rb_system_default);
        }else{
            // When the group's listener is already attached from an earlier setData call, this
            // check call also runs that listener.
            rgSaveArea.check(userConfigPref.getInt("save_area", R.id.rb_system_default));
        }

        listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("JJ", "onCheckedChanged = " + checkedId);
                // The checked id is stored first for every button; the cases below then store
                // their own id again along with their side effects.
                userConfigPref.edit().putInt("save_area", checkedId).commit();
                switch (checkedId){
                    case R.id.rb_sdcard:
                        // ask for a document tree only if no tree URI has been granted yet
                        if(!userConfigPref.getString("rootPath", "").contains(Constants.externalStorageUrl)){
                            // Request code 42 starts the document tree picker; its result is
                            // handled in onActivityResult.
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
                        }
                        // The SD card choice is stored before the picker returns. If the picker is
                        // cancelled, onActivityResult changes nothing, and this stored choice
                        // stays.
                        userConfigPref.edit().putInt("save_area", R.id.rb_sdcard).commit();
                        break;
                    case R.id.rb_system_default:
                        // Choosing the system default replaces any stored tree URI with the plain
                        // external storage directory path, so initUI later sees no SD card.
                        userConfigPref.edit().putString("rootPath", Environment.getExternalStorageDirectory().getPath()).commit();
                        // Five ideographic spaces and the closing bracket act as the placeholder
                        // that the save area name replaces.
                        saveAreaBtn.setText(getString(R.string.config_btn_save_space).replace("\u3000\u3000\u3000\u3000\u3000\u300b", (getString(R.string.config_system_save_area) + "\u300b")));
                        userConfigPref.edit().putInt("save_area", R.id.rb_system_default).commit();
                        break;
                    default:
                        break;
                }
            }
        };
        rgSaveArea.setOnCheckedChangeListener(listener);

        saveAreaBtn.setTransformationMethod(null);

        Log.d("JJ", "save_area: ");
        // Sets the save-area button label from the stored radio id. initUI then overwrites it when
        // the stored rootPath is an SD card tree URI.
        switch (userConfigPref.getInt("save_area", R.id.rb_system_default)){
            case R.id.rb_system_default:
                saveAreaBtn.setText(getString(R.string.config_btn_save_space).replace("\u3000\u3000\u3000\u3000\u3000\u300b", (getString(R.string.config_system_save_area) + "\u300b")));
                break;
            case R.id.rb_sata:
                saveAreaBtn.setText(getString(R.string.config_btn_save_space).replace("\u3000\u3000\u3000\u3000\u3000\u300b", (getString(R.string.config_sata_save_area) + "\u300b")));
                break;
            case R.id.rb_usb:
                saveAreaBtn.setText(getString(R.string.config_btn_save_space).replace("\u3000\u3000\u3000\u3000\u3000\u300b", (getString(R.string.config_usb_save_area) + "\u300b")));
                break;
            case R.id.rb_sdcard:
                saveAreaBtn.setText(getString(R.string.config_btn_save_space).replace("\u3000\u3000\u3000\u3000\u3000\u300b", (getString(R.string.config_sdcard_save_area) + "\u300b")));
                break;
            default:
                break;
        }

    }


    /**
     * Runs once from onCreate, after setData, to show the main panel and size the storage bar.
     */
    void initUI(){

        layoutTabBar.setVisibility(View.VISIBLE);
        layoutMainConfig.setVisibility(View.VISIBLE);
        tabMain.setTextColor(Color.WHITE);

        // With USB and SATA disabled, only the system default and SD card choices can be picked on
        // screen.
        rbUsb.setEnabled(false);
        rbSata.setEnabled(false);
        final StorageSpaceUtils storageSpaceUtils = new StorageSpaceUtils();
        // rootPath is either a plain file path (system default) or a document tree URI string (SD
        // card), told apart by the Constants.externalStorageUrl prefix.
        String rootPath = userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath());
        Log.d("JJ", "initUI: rootPath" + rootPath);
        if (rootPath.contains(Constants.externalStorageUrl)) {
            // Stripping the prefix and the encoded colon "%3A" leaves the volume name. For
            // example, prefix plus "1234-ABCD%3A" gives "1234-ABCD".
            saveAreaBtn.setText(getString(R.string.config_set_save_area) + " : " + getString(R.string.config_sdcard_save_area) + " (" + rootPath.replace(Constants.externalStorageUrl, "").replace("%3A", "") + ")");
            rbSDCard.setText(getString(R.string.config_sdcard_save_area) + " (" + rootPath.replace(Constants.externalStorageUrl, "").replace("%3A", "") + ")");
            // If this changes which button is checked, the group listener stores the SD card id;
            // it does not start the picker because rootPath already holds the prefix.
            rbSDCard.setChecked(true);
            // The tree URI is turned into a file path with FileUtil.getFullPathFromTreeUri so the
            // space utility can measure that volume.
            storageSpaceUtils.setInternalPath(FileUtil.getFullPathFromTreeUri(Uri.parse(rootPath), this));
        }else {
            // If this changes the checked button, the listener fires and rewrites rootPath to the
            // external storage directory and save_area to the system default id.
            rbSystem.setChecked(true);
            Log.d("JJ", "rootPath = " + userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath()));
            storageSpaceUtils.setInternalPath(userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath()));
        }
        // Total space is read once here and captured by the layout listener, while free space is
        // read inside the listener.
        final Float totalSpace =  storageSpaceUtils.getInternalStorageSpace();
        // Bar widths need spaceView's measured width, which is only known after layout. The
        // listener therefore waits for the first global layout and removes itself.
        spaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    spaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    spaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Here you can get the size :)
                int callViewWidth = spaceView.getMeasuredWidth();
                // Defaults to 100 here, matching the 100 that setData shows when nothing is
                // stored.
                Float saveArea = userConfigPref.getFloat("save_space", 100);
                Float whiteSpaceFloat =  storageSpaceUtils.getInternalFreeSpace() - saveArea ;
                // The three parts add up to the total. With total 1000, free 600 and save space
                // 100: white is 500, light blue is 1000 - 100 - 500 = 400 and blue is 100.
                Float lightBlueSpaceFloat = totalSpace - saveArea - whiteSpaceFloat;
                // Each width is that part's share of the total times the bar width. With the
                // numbers above and a 1000 px bar, the widths are 100, 400 and 500 px.
                blueSpaceBtn.getLayoutParams().width = Math.round((saveArea / totalSpace) * callViewWidth);
                lightBlueSpaceBtn.getLayoutParams().width = Math.round((lightBlueSpaceFloat / totalSpace) * callViewWidth);
                whiteSpaceBtn.getLayoutParams().width = Math.round((whiteSpaceFloat / totalSpace) * callViewWidth);
                txtSettingStorageSpace.setText(String.valueOf(Math.round(totalSpace)) + "MB");
            }
        });

    }

    /**
     * Only hands the change to the superclass; no view or preference state is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //==============================================//
    //      Name:        onFocusChange             //
    //      Description: tab 之焦點事件            //
    //      參數:        v; hasFocus               //
    //==============================================//
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus loss is ignored, and the newly focused view alone decides the colors and panel.
        if(hasFocus){
            switch (v.getId()){
                case R.id.config_tab_back:
                    tabBack.setTextColor(Color.WHITE);
                    tabMain.setTextColor(Color.GRAY);
                    tabPrivateCloud.setTextColor(Color.GRAY);
                    tabFileCloud.setTextColor(Color.GRAY);
                    break;
                case R.id.config_tab_main:
                    // Unlike onTabClick, focus on the private cloud tab does not open the info
                    // dialog.
                    setData();
                    tabBack.setTextColor(Color.GRAY);
                    tabMain.setTextColor(Color.WHITE);
                    tabPrivateCloud.setTextColor(Color.GRAY);
                    tabFileCloud.setTextColor(Color.GRAY);
                    layoutMainConfig.setVisibility(View.VISIBLE);
                    layoutPrivateCloud.setVisibility(View.GONE);
                    layoutFileCloud.setVisibility(View.GONE);
                    break;
                case R.id.config_tab_private_cloud:
                    setData();
                    tabBack.setTextColor(Color.GRAY);
                    tabMain.setTextColor(Color.GRAY);
                    tabPrivateCloud.setTextColor(Color.WHITE);
                    tabFileCloud.setTextColor(Color.GRAY);
                    layoutMainConfig.setVisibility(View.GONE);
                    layoutPrivateCloud.setVisibility(View.VISIBLE);
                    layoutFileCloud.setVisibility(View.GONE);
                    break;
                case R.id.config_tab_file_cloud:
                    setData();
                    // The file cloud tab always shows the system message toast, on focus as well
                    // as on click.
                    Toast.makeText(this, getString(R.string.system_msg), Toast.LENGTH_LONG).show();
                    tabBack.setTextColor(Color.GRAY);
                    tabMain.setTextColor(Color.GRAY);
                    tabPrivateCloud.setTextColor(Color.GRAY);
                    tabFileCloud.setTextColor(Color.WHITE);
                    layoutMainConfig.setVisibility(View.GONE);
                    layoutPrivateCloud.setVisibility(View.GONE);
                    layoutFileCloud.setVisibility(View.VISIBLE);
                    break;
                // The non-tab ids here only gray the back tab.
                case R.id.space_up_btn:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                case R.id.space_down_btn:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                case R.id.rb_system_default:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                case R.id.rb_sata:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                case R.id.rb_usb:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                case R.id.rb_sdcard:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                case R.id.rg_save_area:
                    tabBack.setTextColor(Color.GRAY);
                    break;
                default:
                    break;
            }
        }
    }

    //==============================================//
    //      Name:        onSpaceBtnClick           //
    //      Description: 存檔空間之加減空間設定     //
    //      參數:        v                         //
    //==============================================//
    public void onSpaceBtnClick(View v){
        switch (v.getId()){
            case R.id.space_up_btn:
                // There is no upper limit when stepping up, while stepping down clamps at 0. For
                // example, 150 goes to 50, then to -50, which is clamped to 0.
                space += 100;
                txtSpace.setText(String.valueOf(space) + " MB");
                break;
            case R.id.space_down_btn:
                space -= 100;
                if(space <= 0){
                    space = 0;
                }
                txtSpace.setText(String.valueOf(space) + " MB");
                break;
        }
        // Uses the same two-space placeholder as setData, so the file cloud button shows the new
        // value straight away.
        spaceBtn.setText(getString(R.string.config_btn_file_cloud_space).replace("\u3000\u3000\u300b", String.valueOf(space) + " MB\u300b"));

        // Each step is committed at once, so the value survives even if the screen is left without
        // pressing back.
        userConfigPref.edit().putFloat("save_space", space).commit();

    }

    //==============================================//
    //      Name:        onTabClick                //
    //      Description: 左方功能選項之點擊事件     //
    //      參數:        v                         //
    //==============================================//
    public void onTabClick(View v){
        // One handler serves the three tabs, the back tab, the buttons that open sub-panels and
        // the private cloud switch button, chosen by view id.
        switch (v.getId()){
            case R.id.config_tab_main:
                setData();
                tabBack.setTextColor(Color.GRAY);
                tabMain.setTextColor(Color.WHITE);
                tabPrivateCloud.setTextColor(Color.GRAY);
                tabFileCloud.setTextColor(Color.GRAY);
                layoutMainConfig.setVisibility(View.VISIBLE);
                layoutPrivateCloud.setVisibility(View.GONE);
                layoutFileCloud.setVisibility(View.GONE);
                break;
            case R.id.config_tab_private_cloud:
                setData();
                tabBack.setTextColor(Color.GRAY);
                tabMain.setTextColor(Color.GRAY);
                tabPrivateCloud.setTextColor(Color.WHITE);
                tabFileCloud.setTextColor(Color.GRAY);
                layoutMainConfig.setVisibility(View.GONE);
                layoutPrivateCloud.setVisibility(View.VISIBLE);
                layoutFileCloud.setVisibility(View.GONE);
                // Only a click on the private cloud tab shows the informational dialog; focus
                // alone does not.
                showXCloudDialog();
                break;
            case R.id.config_tab_file_cloud:
                setData();
                Toast.makeText(this, getString(R.string.system_msg), Toast.LENGTH_LONG).show();
                tabBack.setTextColor(Color.GRAY);
                tabMain.setTextColor(Color.GRAY);
                tabPrivateCloud.setTextColor(Color.GRAY);
                tabFileCloud.setTextColor(Color.WHITE);
                layoutMainConfig.setVisibility(View.GONE);
                layoutPrivateCloud.setVisibility(View.GONE);
                layoutFileCloud.setVisibility(View.VISIBLE);
                break;
            case R.id.config_tab_back:
                // Back closes whichever sub-panel is open. The sector panel is checked first, then
                // space or bandwidth, and only when none is open does it leave for MainActivity.
                if(layoutSector.getVisibility() == View.VISIBLE){
                    tabBack.setTextColor(Color.GRAY);
                    // Stores the checked radio id. If no button is checked, RadioGroup returns -1,
                    // which setData later passes to check, clearing the selection.
                    userConfigPref.edit().putInt("save_area", rgSaveArea.getCheckedRadioButtonId()).commit();
                    layoutTabBar.setVisibility(View.VISIBLE);
                    layoutMainConfig.setVisibility(View.VISIBLE);
                    layoutSector.setVisibility(View.GONE);
                }else if(layoutSpace.getVisibility() == View.VISIBLE || layoutBandwidth.getVisibility() == View.VISIBLE){
                    // Space and bandwidth open from the file cloud panel, so closing them returns
                    // to that panel and not to the main one.
                    userConfigPref.edit().putFloat("save_space", space).commit();
                    layoutTabBar.setVisibility(View.VISIBLE);
                    layoutFileCloud.setVisibility(View.VISIBLE);
                    layoutSpace.setVisibility(View.GONE);
                    layoutBandwidth.setVisibility(View.GONE);
                }else{
                    // setFlags replaces all intent flags with NO_ANIMATION, so MainActivity opens
                    // with no transition animation.
                    Intent intent = new Intent().setClass(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                break;
            // Opening a sub-panel hides the tab bar and its parent panel; the back tab restores
            // them.
            case R.id.config_btn_set_save_space:
                layoutSpace.setVisibility(View.VISIBLE);
                layoutTabBar.setVisibility(View.GONE);
                layoutFileCloud.setVisibility(View.GONE);
                break;
            case R.id.config_btn_set_save_area:
                layoutSector.setVisibility(View.VISIBLE);
                layoutTabBar.setVisibility(View.GONE);
                layoutMainConfig.setVisibility(View.GONE);
                break;
            case R.id.config_btn_set_bandwidth:
                layoutBandwidth.setVisibility(View.VISIBLE);
                layoutTabBar.setVisibility(View.GONE);
                layoutFileCloud.setVisibility(View.GONE);
                break;
            case R.id.config_btn_switch_private_cloud:
                // This always opens the turn-off confirmation: a switch that is on is turned off,
                // and its listener asks, so that OK leaves the switch and the setting alike.
                if (xcloudStatus.isChecked()) {
                    xcloudStatus.setChecked(false);
                } else {
                    showXCloudCloseDialog();
                }
                break;
            default:
                break;
        }
    }

    //==============================================//
    //      Name:        onBtnClick                //
    //      Description: 底部導航 tab 之點擊事件    //
    //      參數:        v                         //
    //==============================================//
    public void onBtnClick(View v) {

        // Records which bottom navigation button was pressed, as 1 to 4, in a static field before
        // opening MainActivity. Any other id leaves the earlier value unchanged.
        switch (v.getId()) {
            case R.id.btn_home:
                Constants.backToMainpage = 1;
                break;
            case R.id.btn_friends:
                Constants.backToMainpage = 2;
                break;
            case R.id.btn_about:
                Constants.backToMainpage = 3;
                break;
            case R.id.btn_file:
                Constants.backToMainpage = 4;
                break;
            default:
                break;
        }
        Intent intent = new Intent().setClass(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Every OK result is handled here whatever the request code, and any other result changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = resultData.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

            // Asks for read and write access together; takePersistableUriPermission keeps that
            // grant across app restarts.
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            grantUriPermission(getPackageName(), treeUri, takeFlags);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            Log.d("JJ", "Uri: " + treeUri.toString());
            Log.d("JJ", "=== pickedDir getName === " + pickedDir.getName());
            Log.d("JJ", "=== pickedDir getType === " + pickedDir.getType());
            Log.d("JJ", "=== pickedDir getParentFile === " + pickedDir.getParentFile());
            Log.d("JJ", "=== pickedDir getUri === " + pickedDir.getUri());
            Log.d("JJ", "=== pickedDir canWrite === " + pickedDir.canWrite());
            Log.d("JJ", "=== pickedDir canRead === " + pickedDir.canRead());
            Log.d("JJ", "=== pickedDir path === " + FileUtil.getFullPathFromTreeUri(treeUri, this));
            // only the root of a storage volume is accepted
            if (treeUri.toString().equalsIgnoreCase(Constants.externalStorageUrl + pickedDir.getName() + "%3A")) {
                Log.d("JJ", "=== get root path === ");
                // The accepted tree URI becomes rootPath, which initUI later recognizes by its
                // prefix.
                userConfigPref.edit().putString("rootPath", treeUri.toString()).commit();
                Log.d("JJ", "onActivityResult: getString rootPath" + userConfigPref.getString("rootPath", Environment.getExternalStorageDirectory().getPath()));
                rbSDCard.setText(getString(R.string.config_sdcard_save_area) + " (" + pickedDir.getName() + ")");
                saveAreaBtn.setText(getString(R.string.config_sdcard_save_area) + " (" + pickedDir.getName() + ")");
            }else {
                Log.d("JJ", "=== not root path === ");
                // Checking the system default button triggers the group listener, which resets
                // rootPath and save_area to the system default.
                rbSystem.setChecked(true);
                Toast.makeText(this, "user should allow root path permission of write external storage", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Informational dialog for the private cloud tab: Cancel is hidden and OK only dismisses it.
     */
    private void showXCloudDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.xcloud_dialog,null);
        TextView textView   =  (TextView)view.findViewById(R.id.dialog_info);
        Button btnOK        =  (Button) view.findViewById(R.id.dialog_btn_ok);
        Button btnCancel    =  (Button) view.findViewById(R.id.dialog_btn_cancel);
        // INVISIBLE rather than GONE keeps the Cancel button's space in the layout, so OK stays in
        // place.
        btnCancel.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // builder.show() both builds and shows the dialog, and the returned dialog is kept so the
        // OK listener can dismiss it.
        final AlertDialog dialog = builder.show();
        textView.setText(getString(R.string.xcloud_dialog_content));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    dialog.dismiss();

            }
        }) ;

    }

    /**
     * Confirmation shown whenever the private cloud switch is turned off. Only OK stores the off
     * state, and Cancel turns the switch back on.
     */
    private void showXCloudCloseDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.xcloud_dialog,null);
        TextView textView   =  (TextView)view.findViewById(R.id.dialog_info);
        Button btnOK        =  (Button) view.findViewById(R.id.dialog_btn_ok);
        Button btnCancel    =  (Button) view.findViewById(R.id.dialog_btn_cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        textView.setText(getString(R.string.xcloud_turnoff_dialog_content));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this path writes false to private_cloud_switch; turning the switch off
                // alone stores nothing.
                userConfigPref.edit().putBoolean("private_cloud_switch",false).commit();
                dialog.dismiss();
            }
        }) ;
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-checking the switch runs its listener with true, which stores true again, so
                // switch and preference agree after Cancel.
                xcloudStatus.setChecked(true);
                dialog.dismiss();
            }
        });
    }
}

/*
 * A mutable settings holder for one device: the storage source, two account strings and the CB
 * options (on or off, a storage size and a bandwidth limit). The constructor sets all six fields
 * at once, and each field has a getter and setter. Nothing is checked, so null enums or strings
 * pass through unchanged.
 */
package com.quarolio.device;

public class IoexDeviceInfo {

    /**
     * Limit tiers in rising order after AUTO; anything relying on ordinal() or values() order
     * changes meaning if entries are reordered or inserted.
     */
    enum CBBandwidth {
        CB_BANDWIDTH_AUTO,
        CB_BANDWIDTH_SMALLER_THAN_10KB,
        CB_BANDWIDTH_SMALLER_THAN_100KB,
        CB_BANDWIDTH_SMALLER_THAN_500KB,
        CB_BANDWIDTH_SMALLER_THAN_1MB,
        CB_BANDWIDTH_LARGER_THAN_1MB
    }

    /**
     * Package-private, like CBBandwidth, so only code in this package can name these values.
     */
    enum StorageSource {
        STORAGE_SYSTEM,
        STORAGE_SDCARD,
        STORAGE_SATA,
        STORAGE_USB
    }

    private StorageSource mStorageSource;
    private String mGasAccount;
    private String mWalletAddress;
    private boolean mIsCBEnabled;
    /**
     * A plain int with no unit stated here; neither the constructor nor the setter checks its sign
     * or range.
     */
    private int mCBStorageSize;
    private CBBandwidth mCBBandwidthLimitation;

    public IoexDeviceInfo(String gas, String wallet, StorageSource source,  boolean isCBEnabled, int cbStorageSize, CBBandwidth cbBandwidthLimitation) {
        this.mGasAccount = gas;
        this.mWalletAddress = wallet;
        this. mStorageSource = source;
        this.mIsCBEnabled = isCBEnabled;
        this.mCBStorageSize  = cbStorageSize;
        this.mCBBandwidthLimitation = cbBandwidthLimitation;
    }

    public void setStorageSource(StorageSource source) {
        this.mStorageSource = source;
    }

    public StorageSource getStorageSource() {
        return this.mStorageSource;
    }

    public String getGasAccount() {
        return this.mGasAccount;
    }

    public void setGasAccount(String gasAccount) {
        this.mGasAccount = gasAccount;
    }

    public String getWalletAddress() {
        return this.mWalletAddress;
    }

    public void setWalletAddress(String walletAddress) {
        this.mWalletAddress = walletAddress;
    }

    public boolean isCBEnabled() {
        return this.mIsCBEnabled;
    }

    public void setCBEnabled(boolean enabled) {
        this.mIsCBEnabled = enabled;
    }

    public int getCBStorageSize() {
        return this.mCBStorageSize;
    }

    public void setCBStorageSize(int size) {
        this.mCBStorageSize = size;
    }

    public CBBandwidth getCBBandwidthLimitation() {
        return this.mCBBandwidthLimitation;
    }

    public void setCBBandwidthLimitation(CBBandwidth cbBandwidthLimitation) {
        this.mCBBandwidthLimitation = cbBandwidthLimitation;
    }

}

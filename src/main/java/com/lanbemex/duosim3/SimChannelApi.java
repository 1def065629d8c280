/*
 * Keeps one logical channel to a card applet open through a DuoSIM object, sends APDUs over it,
 * and turns the replies into strings, CardInfo, SlotInfo and KingInfo values. Connect stores the
 * AID and TAR and calls checkDuoSim, which opens a fresh DuoSIM and listens for SIM_STATE_CHANGED.
 * The DuoSIM support callback posts SC_SUPPORTED or SC_NO_SUPPORT to the handler, which answers
 * whichever one-shot callback is pending. A slot switch or reset sends its command, persists
 * "onSwitch" as true and closes the channel. The next LOADED broadcast then starts doReConnect,
 * whose retries back off until the channel comes up or the delay passes its limit. Background
 * threads for reset, king info and data download report back through handler messages, and the
 * last constructed instance is kept in a static field.
 */
package com.lanbemex.duosim3;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.internal.telephony.IIccPhoneBook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SimChannelApi {
    /**
     * Used as handler message codes by the checkDuoSim callback and by execSwitchSlot, so their
     * values 0 and 1 must stay distinct from the other message codes 10, 11, 21 and 31.
     */
    public final int SC_SUPPORTED = 0;
    public final int SC_NO_SUPPORT = 1;
    private final String TAG = "SCApi";

    /**
     * Set by doReConnect so that only one reconnect sequence is pending; the support callback
     * clears it on success or once it gives up.
     */
    private boolean isReconnecting;

    /**
     * Static, so it applies to every instance: when true, the OTI type reported by a successful
     * DuoSIM is kept and passed to the next DuoSIM that checkDuoSim builds.
     */
    private static boolean useBackupOTIType = false;

    private boolean isSupported;

    private boolean isConnecting;

    private static SimChannelApi mInstance = null;

    /**
     * Poll interval for CheckSimReady and for the download status loop in DownloadAPDU.
     */
    private static final long CheckTime = 1000; //ms

    /**
     * Upper bound on how long DownloadAPDU keeps polling checkDownloadOK before it gives up and
     * reports failure.
     */
    private static final long timeOut = 30 * 1000; //30s

    /**
     * Wait before the reset in execSwitchSlot, used only when the OTI type is neither 0 nor 1.
     */
    private static final long mDoResetDelayTime = 5000; //ms

    /**
     * Delay in ms of the next reconnect attempt; 0 means no retry sequence is running, which the
     * support callback reads as "report failure now".
     */
    private long reConnectingTimer;

    private DuoSIM mDuoSIM;

    private Context mContext;

    private String mAid;

    private String mTAR;

    /**
     * Starts at -1 and is handed to each new DuoSIM; it changes only when useBackupOTIType is set.
     */
    private int mOTIType = -1;

    private boolean mustCheckSimState = true;

    private long mSwitchTimeout;

    private long mSwitchStartTime;

    private long mInterval;

    /**
     * Replaced by every sendDownloadData call, so only the latest download's caller receives the
     * DATADOWNLOAD messages.
     */
    private DownloadCallback mDownloadCallback = null;

    private final static int DATADOWNLOAD_FAIL = 10;

    private final static int DATADOWNLOAD_SUCCESS = 11;

    private final static int KINGINFO_RESPONSE = 21;

    private final static int SIMISREADY = 31;

    /**
     * Set by the SIMISREADY message and cleared whenever a LOADED broadcast starts a reconnect.
     */
    private boolean mSimIsReady = false;

    private CheckSimReady mCheckSimReady = null;

    /**
     * Tracks receiver registration, because unregisterReceiver throws for a receiver that is not
     * registered and checkDuoSim must not register twice.
     */
    private boolean isRegister = false;

    /**
     * Set when a switch or reset runs past its timeout; while set, a failed connect schedules no
     * backoff and the next reload broadcast is ignored once.
     */
    private boolean isSwitchTimeout;

    /**
     * The slot last passed to changeSlot, compared with the card's current slot after the
     * reconnect that follows a switch.
     */
    private int mSwitchSlot = -1;

    /**
     * These setters write static flags of DuoSIM, so they are shared by every DuoSIM and every
     * SimChannelApi in the process.
     */
    public static void setOpenMobileUsed(boolean b) {
        DuoSIM.OpenMobileUsed = b;
    }

    public static void setCarrierSerivceUsed(boolean b) {
        DuoSIM.CarrierServiceUsed = b;
    }

    public static void setSmsUsed(boolean b) {
        DuoSIM.SmsUsed = b;
    }

    public static void setAdnUsed(boolean b) {
        DuoSIM.AdnUsed = b;
    }

    /**
     * Writes the DuoSIM static flag, not the instance field of the same name in this class.
     */
    public static void setMustCheckSimState(boolean b) {
        DuoSIM.mustCheckSimState = b;
    }

    public static void setUseBackupOTIType(boolean b) {
        useBackupOTIType = b;
    }

    /**
     * Returns the most recently constructed instance, or null before any constructor has run.
     */
    public static SimChannelApi getInstance() {
        return mInstance;
    }

    public static void setCheckCardFound(boolean b) {
        DuoSIM.setCheckCardFound(b);
    }

    /**
     * Only stored here; the values take effect at the next checkDuoSim and do not change an
     * already open channel.
     */
    public void setApplicationId(String AID, String tar) {
        mAid = AID;
        mTAR = tar;
    }

    /**
     * Both ADN helpers get the same limit; the constructor starts with 14.
     */
    public void setADNTagLen(int maxLen) {
        ADNHelper.setTagMaxLen(maxLen);
        ADNHelper2.setTagMaxLen(maxLen);
    }

    /**
     * Does not open a channel; the default AID comes from SmartCardUtils and TAR stays null until
     * Connect or setApplicationId supplies one.
     */
    public SimChannelApi(Context context) {
        mContext = context;
        isReconnecting = false;
        isSupported = false;
        isConnecting = true;
        reConnectingTimer = 0;
        mSwitchTimeout = 0;
        mInterval = 0;
        isSwitchTimeout = false;
        mSwitchSlot = -1;
        mSCSupported = null;
        mSwitchCallback = null;
        mResetCallback = null;
        mOnSwitchCompleted = null;
        mAid = SmartCardUtils.getSEAIDWithString();
        mTAR = null;
        setADNTagLen(14);
        mInstance = this;
        mOTIType = -1;

        // Clears any persisted switch flag left from an earlier run, so that the first LOADED
        // broadcast is not taken as the end of a switch.
        setSwitch(false);
        isRegister = false;
    }

    /**
     * Same as the plain constructor followed by Connect, so the support result arrives later
     * through the handler.
     */
    public SimChannelApi(Context context,String aid, String tar, SCSupported scSupported) {
        this(context);
        Connect(aid, tar, scSupported);
    }

    public void Connect(String aid, String tar, SCSupported scSupported) {
        setSCSupported(scSupported);
        Connect(aid, tar);
    }

    private SCSupported mSCSupported;

    public void setSCSupported(SCSupported scSupported) {
        mSCSupported = scSupported;
    }

    /**
     * Returns before the channel is known to work; the outcome reaches the SCSupported callback,
     * or a pending one-shot callback, through the handler.
     */
    public void Connect(String aid, String tar) {
        setApplicationId(aid, tar);
        checkDuoSim();
    }

    /**
     * Decides whether a SIM state broadcast should reopen the channel: LOADED while the persisted
     * switch flag is true, or LOADED right after a stored state of "IMSI".
     */
    private BroadcastReceiver simStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
                String ss = intent.getExtras().getString("ss");
                SmartCardUtils.printLog("sim state=" + ss);
                boolean reLoad = false;

                if (ss.equals("LOADED") && getSwitch()) {
                    if (mInterval > 0) {
                        SmartCardUtils.printLog("Sim Loaded Time=" + (System.currentTimeMillis() - mInterval));
                        mInterval = System.currentTimeMillis();
                    }
                    SmartCardUtils.printLog("reconnecting");
                    reLoad = true;
                }
                else if (getSimState().equals("IMSI")
                        && ss.equals("LOADED")) {
                    reLoad = true;
                }

                // After a timeout switchTimeOutRunnable has already called checkDuoSim, so one
                // reload is swallowed here and the flag is cleared.
                if (isSwitchTimeout) {
                    reLoad = false;
                    isSwitchTimeout = false;
                }

                setSimState(ss);
                if (reLoad) {
                    mSimIsReady = false;
                    // The reconnect now decides the result, so the pending switch timeout is
                    // dropped to avoid a second checkDuoSim.
                    handler.removeCallbacks(switchTimeOutRunnable);
                    doReConnect();
                }
            }
        }
    };

    private void registerSimChange() {
        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.SIM_STATE_CHANGED");
        mContext.registerReceiver(simStateChange, intentFilter);
        isRegister = true;
        SmartCardUtils.printLog("Registed SIM_CHANGED");
    }

    private void unRegisterSimChange() {
        if (isRegister) {
            mContext.unregisterReceiver(simStateChange);
            isRegister = false;
            SmartCardUtils.printLog("UnRegister SIM_CHANGED");
        }
    }

    /**
     * The first attempt runs after 1000 ms; calls made while a sequence is pending are ignored
     * until the support callback clears isReconnecting.
     */
    public void doReConnect() {
        if (isReconnecting == false) {
            SmartCardUtils.printLog("reConnecting.....");
            isReconnecting = true;
            reConnectingTimer = 1000;

            handler.postDelayed(reConnectingRunnable, reConnectingTimer);
        }


    }

    /**
     * Persisted in the default SharedPreferences and written with commit, so the value is on disk
     * before the broadcast handler continues.
     */
    private void setSimState(String state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putString("simState", state).commit();
    }

    public String getSimState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getString("simState","");
    }

    /**
     * Persisted rather than kept in a field, so the switch flag lives in the same preferences file
     * the receiver reads.
     */
    private void setSwitch(Boolean bol) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putBoolean("onSwitch", bol).commit();
    }

    public boolean getSwitch() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getBoolean("onSwitch",false);
    }

    /**
     * -1 when no DuoSIM is open.
     */
    public int getCardType() {
        return (mDuoSIM != null) ? mDuoSIM.getCardType() : -1;
    }

    private void getSimInfo() {
        Uri uri = Uri.parse("content://telephony/siminfo");
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[]{
                        "_id",
                        "icc_id",
                        "sim_id",
                        "display_name",
                        "carrier_name",
                        "name_source",
                        "color", "number",
                        "display_number_format",
                        "data_roaming", "mcc",
                        "mnc"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int simId = cursor.getInt(cursor.getColumnIndex("sim_id"));
                if (simId > -1) {
                    SmartCardUtils.printLog("SIM _id=" + cursor.getString(cursor.getColumnIndex("_id")));
                    SmartCardUtils.printLog("SIM icc_id=" + cursor.getString(cursor.getColumnIndex("icc_id")));
                    SmartCardUtils.printLog("SIM sim_id=" + cursor.getString(cursor.getColumnIndex("sim_id")));
                    SmartCardUtils.printLog("SIM carrier_name=" + cursor.getString(cursor.getColumnIndex("carrier_name")));
                    SmartCardUtils.printLog("SIM display_name=" + cursor.getString(cursor.getColumnIndex("display_name")));
                    SmartCardUtils.printLog("SIM number=" + cursor.getString(cursor.getColumnIndex("number")));
                }
            }
            cursor.close();
        }
    }

    /**
     * Closes any current channel before building a new one, so only one DuoSIM is open at a time,
     * and registers the receiver only once. The result arrives in the ServiceSupported callback,
     * which drives both the backoff and the handler messages SC_SUPPORTED and SC_NO_SUPPORT.
     */
    private void checkDuoSim() {
        SmartCardUtils.printLog("check duosim");
        internalClose();
        if (!isRegister)
            registerSimChange();
        isSupported = false;
        // Stays true until the DuoSIM support callback runs, whatever its result.
        isConnecting = true;

        // The callback below is the only place that sets isSupported to true and the only source
        // of SC_SUPPORTED or SC_NO_SUPPORT from a connect.
        mDuoSIM = new DuoSIM(mContext, mOTIType, mAid, mTAR, new DuoSIM.ServiceSupported() {
            @Override
            public void isSupported(boolean insupported, int OtiType) {
                SmartCardUtils.printLog("duosim supported=" + insupported);
                isConnecting = false;
                if (insupported == true) {

                    // A successful connect ends any backoff, so a later failure starts again from
                    // a fresh doReConnect.
                    reConnectingTimer = 0;
                    isSupported = true;
                    isReconnecting = false;

                    if (useBackupOTIType)
                        mOTIType = OtiType;
                    SmartCardUtils.printLog("OTIType=" + OtiType);

                    if (mInterval > 0) {
                        SmartCardUtils.printLog("Bind Channel Time=" + (System.currentTimeMillis() - mInterval));
                    }
                    // The switch or reset is complete once the channel is back, so later LOADED
                    // broadcasts no longer count as its end.
                    setSwitch(false);
                    isSwitchTimeout = false;

                    // Posted to the handler instead of calling the callbacks here, so all result
                    // callbacks run from the handler.
                    Message.obtain(handler, SC_SUPPORTED).sendToTarget();
                }
                else if (reConnectingTimer > 0 && !isSwitchTimeout) {
                    SmartCardUtils.printLog("reConnecting Timer=" + reConnectingTimer);
                    if (reConnectingTimer < 65000) {
                        SmartCardUtils.printLog("post reconnecting");
                        handler.postDelayed(reConnectingRunnable, reConnectingTimer);
                    }
                    else
                        reConnectingTimer = 0;
                }
                else reConnectingTimer = 0;

                // Reached both when no retry was scheduled and when the backoff gave up. It
                // reports failure as SC_NO_SUPPORT and clears the reconnect, timeout and persisted
                // switch state, so a later LOADED broadcast is not taken as the end of a switch.
                if (insupported == false && reConnectingTimer == 0) {
                    isSupported = false;
                    isReconnecting = false;
                    isSwitchTimeout = false;
                    setSwitch(false);
                    Message.obtain(handler, SC_NO_SUPPORT).sendToTarget();
                }
            }
        });
    }

    /**
     * Grows the delay and reconnects; for example the delays run 1000, 2000, 4000, 8000, 16000,
     * 32000 and 64000 ms, then 74000 exceeds the 65000 limit in the callback, so after seven
     * attempts and about 127 s of waiting SC_NO_SUPPORT is sent.
     */
    private Runnable reConnectingRunnable = new Runnable() {
        @Override
        public void run() {

            if (reConnectingTimer > 60000)
                reConnectingTimer += 10000;
            else
                reConnectingTimer = reConnectingTimer * 2;

            SmartCardUtils.printLog("Reconning Timer=" + reConnectingTimer);
            checkDuoSim();

        }
    };

    public boolean isReConnecting() {
        return isReconnecting;
    }

    public int getOtiType() {
        return mDuoSIM.getOTIType();
    }

    /**
     * Blocks on DuoSIM and gives null when no supported channel is open; the proc methods below
     * turn that null into null or -1.
     */
    public byte[] sendAPDU(byte[] Apdu) {
        if (isSupported == true)
            return mDuoSIM.sendAPDU(Apdu);
        else return null;
    }

    public void sendAPDUOnly(byte[] Apdu) {
        if (isSupported)
            mDuoSIM.sendAPDUOnly(Apdu);
    }

    /**
     * Without a supported channel the callback is answered at once with null instead of being
     * dropped.
     */
    public void sendAPDU(byte[] Apdu, ApduResponse apduResponse) {
        if (isSupported)
            mDuoSIM.sendAPDU(Apdu, apduResponse);
        else apduResponse.apduResponse(null);
    }

    public boolean isSupported() {
        return isSupported;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Closes and forgets the DuoSIM but keeps the receiver and any pending runnables.
     */
    private void internalClose() {
        if (mDuoSIM != null) {
            mDuoSIM.close();
            mDuoSIM = null;
        }
    }

    public void close() {
        // Pending runnables are removed first, so none of them can call checkDuoSim and reopen the
        // channel after close.
        handler.removeCallbacks(reConnectingRunnable);
        handler.removeCallbacks(switchTimeOutRunnable);
        internalClose();
        unRegisterSimChange();


    }

    /**
     * Unregisters the receiver and drops a pending reconnect or switch timeout, but leaves the
     * channel open; close does both.
     */
    public void Destroy() {
        handler.removeCallbacks(reConnectingRunnable);
        handler.removeCallbacks(switchTimeOutRunnable);
        unRegisterSimChange();

    }

    /**
     * These getters delegate to the current DuoSIM, so they need a channel opened by checkDuoSim.
     */
    public int getADNTagLen() {
        return mDuoSIM.getADNTagLen();
    }


    public int getADNWriteMode() {
        return mDuoSIM.getADNWriteMode();
    }

    public int getSMSWriteMode() {
        return mDuoSIM.getSMSWriteMode();
    }

    public int getWorkSlot() {
        return mDuoSIM.getWorkSlot();
    }


    public interface StringResponse {
        void stringResponse(String inResult);
    }

    public interface IntegerResponse {
        void integerResponse(int inResult);

    }

    public interface SCSupported {
        void isSupported(boolean inSupported);
    }
    public interface OnSwitchCompleted {
        void SwitchCompleted(int slot);
    }
    /**
     * One-shot callbacks: each is set by a switch or reset call and cleared by the handler once it
     * has been answered.
     */
    private OnSwitchCompleted mOnSwitchCompleted;
    public interface ResetCallback {
        void OnResetCallback(boolean isSuccess);
    }
    private ResetCallback mResetCallback;

    public interface SwitchCallback {
        void OnSwitchCallback(boolean isSuccess);
    }

    private SwitchCallback mSwitchCallback;


    /**
     * Messages SC_SUPPORTED (success) and SC_NO_SUPPORT (failure) go to exactly one pending
     * callback, in this order: reset, switch, switch completed, then SCSupported. Each one-shot
     * callback is cleared after use, so later reconnects fall through to SCSupported.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Example: SwitchSlot(2) stores 2, and a card status whose current slot byte is 2
                // gives true; for SwithHome both sides are 255, since 0xFF is stored and the slot
                // byte is read unsigned.
                case SC_SUPPORTED: // success
                    if (mResetCallback != null) {
                        mResetCallback.OnResetCallback(true);
                        mResetCallback = null;
                    }
                    else if (mSwitchCallback != null) {
                        getCardStatus(new CardInfoResponse() {
                            @Override
                            public void cardInfoResponse(CardInfo inCardInfo) {
                                if (inCardInfo != null && mSwitchSlot == inCardInfo.getCurrentUsedSlot())
                                    mSwitchCallback.OnSwitchCallback(true);
                                else
                                    mSwitchCallback.OnSwitchCallback(false);

                                mSwitchCallback = null;
                            }
                        });
                    }
                    else if (mOnSwitchCompleted != null) {
                        // Reports the slot the card now uses, or -1 when the status query fails.
                        getCardStatus(new CardInfoResponse() {
                            @Override
                            public void cardInfoResponse(CardInfo inCardInfo) {
                                if (inCardInfo != null)
                                    mOnSwitchCompleted.SwitchCompleted(inCardInfo.getCurrentUsedSlot());
                                else
                                    mOnSwitchCompleted.SwitchCompleted(-1);
                                mOnSwitchCompleted = null;
                            }
                        });
                    }
                    else if (mSCSupported != null)
                        mSCSupported.isSupported(true);
                    break;
                case SC_NO_SUPPORT: // failure
                    if (mResetCallback != null) {
                        mResetCallback.OnResetCallback(false);
                        mResetCallback = null;
                    }
                    else if (mSwitchCallback != null) {
                        mSwitchCallback.OnSwitchCallback(false);
                        mSwitchCallback = null;
                    }
                    else if (mOnSwitchCompleted != null) {
                        mOnSwitchCompleted.SwitchCompleted(-1);
                        mOnSwitchCompleted = null;
                    }
                    else if (mSCSupported != null)
                        mSCSupported.isSupported(false);

                    break;

                // Download results from DownloadAPDU; the success message carries the decoded text
                // in obj.
                case DATADOWNLOAD_FAIL:
                    if (mDownloadCallback != null)
                        mDownloadCallback.downloadCallback(false, null);
                    break;
                case DATADOWNLOAD_SUCCESS:
                    if (mDownloadCallback != null)
                        mDownloadCallback.downloadCallback(true, (String) msg.obj);
                    break;
                // Posted by getKingQuadInfo with a KingInfo, or with null when all its rounds
                // failed.
                case KINGINFO_RESPONSE:
                    if (mKingInfoCallback != null)
                        mKingInfoCallback.OnKingInfoCallback((KingInfo) msg.obj);
                    break;
                // Posted by CheckSimReady once the phone book service returns a record list.
                case SIMISREADY:
                    mSimIsReady = true;

                    SmartCardUtils.printLog("ADN Ready");
                    break;
            }
        }
    };

    /**
     * Needs a status word accepted by isOKSW and at least 10 data bytes; the last two bytes are
     * dropped and the rest hex-encoded, so a 12-byte reply gives 20 hex characters.
     */
    public String procMasterIdResponse(byte[] response) {
        String inResult = null;

        if (response == null)
            return inResult;

        SmartCardUtils.printLog("MasterID:" + SmartCardUtils.ByteArrayToHexString(response));

        if (SmartCardUtils.isOKSW(response)) {
            int iLen = response.length - 2;
            if (iLen >= 10) {
                byte[] byResponse = new byte[iLen];

                System.arraycopy(response, 0, byResponse, 0, iLen);

                inResult = SmartCardUtils.ByteArrayToHexString(byResponse);
            }
        }

        return inResult;

    }

    /**
     * With fewer than 10 bytes the result is null; when the last two bytes are both 0xFF the first
     * hex digit is dropped and filterFF is applied, otherwise the full hex string is returned.
     */
    private String parStringIMSI(byte[] byResponse) {
        String inResult = null;
        int iLen = byResponse.length;

        if (iLen >= 10) {
            if ((byResponse[iLen - 1] & 0xFF) == 0xFF && (byResponse[iLen - 2] & 0xFF) == 0xFF) {
                String imsi = SmartCardUtils.ByteArrayToHexString(byResponse);
                inResult = SmartCardUtils.filterFF(imsi.substring(1));
            }
            else
                inResult = SmartCardUtils.ByteArrayToHexString(byResponse);
        }

        return inResult;
    }

    /**
     * The mode changes only the log label; parsing is the same for both IMSI queries.
     */
    public String procIMSIResponse(byte[] response, int mode) {
        String inResult = null;

        if (response == null)
            return inResult;

        if (mode == 0)
            SmartCardUtils.printLog("Queen IMSI:" + SmartCardUtils.ByteArrayToHexString(response));
        else
            SmartCardUtils.printLog("Current King IMSI:" + SmartCardUtils.ByteArrayToHexString(response));

        if (SmartCardUtils.isOKSW(response)) {
            int iLen = response.length - 2;
            if (iLen >= 10) {
                byte[] byResponse = new byte[iLen];

                System.arraycopy(response, 0, byResponse, 0, iLen);

                inResult = parStringIMSI(byResponse);
            }
        }

        return inResult;

    }

    /**
     * Layout: byte 0 equal to 1 marks the slot in use, bytes 1 to 8 hold the IMSI, byte 9 is a
     * length L that counts a type byte at 10, and L - 1 digit bytes follow from byte 11, reversed
     * before hex encoding.
     */
    private SlotInfo parsingSlotInfo(byte[] byResponse) {

        SlotInfo slotInfo = new SlotInfo();
        if (byResponse[0] == 1)
            slotInfo.setInUsed(true);

        byte[] b_imsi = new byte[8];
        System.arraycopy(byResponse, 1, b_imsi, 0, 8);
        String sImsi;

        if ((b_imsi[7] & 0xFF) == 0xFF &&
                (b_imsi[6] & 0xFF) == 0xFF)
            sImsi = SmartCardUtils.filterFF(SmartCardUtils.ByteArrayToHexString(b_imsi).substring(1));
        else
            sImsi = SmartCardUtils.ByteArrayToHexString(b_imsi).substring(1);

        slotInfo.setIMSI(sImsi);

        // Read as a signed byte, so a value of 0x80 or more is negative and gives an empty MSISDN;
        // with L = 6 the digits are bytes 11 to 15.
        int msisdnLen = byResponse[9];
        if (msisdnLen > 0) {
            byte msisdnType = byResponse[10];
            byte[] b_msisdn = new byte[msisdnLen - 1];
            System.arraycopy(byResponse, 11, b_msisdn, 0, (msisdnLen - 1));
            String sMsisdn = SmartCardUtils.ByteArrayToHexString(SmartCardUtils.reBytes(b_msisdn));
            slotInfo.setMSISDN(SmartCardUtils.filterF(sMsisdn));
        }
        else {
            slotInfo.setMSISDN("");
        }


        return slotInfo;
    }

    /**
     * Requires 21 data bytes, enough for the 11 fixed bytes plus an MSISDN block with L up to 11.
     */
    public SlotInfo procSlotInfoResponse(byte[] response) {
        SlotInfo slotInfo = null;
        if (response == null)
            return slotInfo;

        SmartCardUtils.printLog("Slot Info:" + SmartCardUtils.ByteArrayToHexString(response));

        if (SmartCardUtils.isOKSW(response)) {
            int iLen = response.length - 2;
            if (iLen >= 21) {
                byte[] byResponse = new byte[iLen];

                System.arraycopy(response, 0, byResponse, 0, iLen);

                slotInfo = parsingSlotInfo(byResponse);
            }
        }

        return slotInfo;

    }

    /**
     * Byte 0 equal to 1 marks the card activated, bytes 1 and 2 are used and total slots, byte 3
     * is the current slot (0xFF marks the Queen), and byte 4 is the preload status; every byte is
     * read unsigned.
     */
    private CardInfo parsingCardInfo(byte[] byResponse) {
        CardInfo cardInfo = new CardInfo();
        if ((byResponse[0] & 0xFF) == 0x01)
            cardInfo.setActivated(true);
        cardInfo.setUsedSlot(byResponse[1] & 0xFF);
        cardInfo.setTotalSlot(byResponse[2] & 0xFF);
        int iSlot = byResponse[3] & 0xFF;
        SmartCardUtils.logv("curSlot=" + iSlot);
        cardInfo.setCurrentUsedSlot(iSlot);

        if (cardInfo.getCurrentUsedSlot() == 0xFF || cardInfo.getCurrentUsedSlot() == -1)
            cardInfo.setQueen(true);
        cardInfo.setPreloadStatus(byResponse[4] & 0xFF);

        return cardInfo;
    }

    /**
     * Needs at least the five bytes that parsingCardInfo reads, after the two-byte status is
     * removed.
     */
    public CardInfo proCardInfoResponse(byte[] response) {
        CardInfo cardInfo = null;
        if (response == null)
            return cardInfo;

        SmartCardUtils.printLog("Card Info:" + SmartCardUtils.ByteArrayToHexString(response));

        if (SmartCardUtils.isOKSW(response)) {
            int iLen = response.length - 2;
            if (iLen >= 5) {
                byte[] byResponse = new byte[iLen];

                System.arraycopy(response, 0, byResponse, 0, iLen);

                cardInfo = parsingCardInfo(byResponse);
            }
        }

        return cardInfo;
    }

    /**
     * Returns the first data byte as a signed value, or -1 when the reply is null, fails isOKSW or
     * has no data; execSwitchSlot treats 1 or more as a refusal and anything else as accepted.
     */
    public int procChangeSlotResponse(byte[] response) {
        int return_slot = -1;
        if (response == null) {
            SmartCardUtils.printLog("Change Slot response NULL");
            return return_slot;
        }

        SmartCardUtils.printLog("Change Slot:" + SmartCardUtils.ByteArrayToHexString(response));

        if (SmartCardUtils.isOKSW(response)) {
            int iLen = response.length - 2;
            if (iLen >= 1) {
                byte[] byResponse = new byte[iLen];

                System.arraycopy(response, 0, byResponse, 0, iLen);

                return_slot = byResponse[0];
                SmartCardUtils.printLog("change Slot response value=" + return_slot);
            }
        }
        return return_slot;

    }

    /**
     * The asynchronous queries send on the current DuoSIM without checking isSupported, and each
     * passes its reply through the matching proc method before calling back.
     */
    public void getMasterId(final StringResponse stringResponse) {
        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x01, 0x0A};
        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] inResponse) {
                stringResponse.stringResponse(procMasterIdResponse(inResponse));
            }
        });
    }

    public void getQueenIMSI(final StringResponse stringResponse) {

        // Only the longer of the two Queen IMSI commands is tried here; the blocking getQueenIMSI
        // also tries the shorter one.
        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x05, 0x0A};
        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] inResponse) {
                stringResponse.stringResponse(procIMSIResponse(inResponse, 0));
            }
        });


    }

    public void getCurrentIMSI(final StringResponse stringResponse) {
        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x06, 0x0A};
        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] inResponse) {
                stringResponse.stringResponse(procIMSIResponse(inResponse, 1));
            }
        });
    }

    /**
     * The slot number replaces the third command byte, so slot 3 sends 91 B0 03 03 15.
     */
    public void getSlotInfo(final int slot, final SlotInfoResponse slotInfoResponse) {

        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x03, 0x15};
        apdu[2] = (byte) slot;

        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] inResponse) {
                slotInfoResponse.slotInfoResponse(procSlotInfoResponse(inResponse));
            }
        });
    }

    public void getCardStatus(final CardInfoResponse cardInfoResponse) {

        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x02, 0x05};

        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] inResponse) {
                cardInfoResponse.cardInfoResponse(proCardInfoResponse(inResponse));
            }
        });

    }

    /**
     * 0xFF is the same value parsingCardInfo treats as the Queen slot.
     */
    public void changeHomeSlot(final IntegerResponse integerResponse) {
        changeSlot(0xFF, integerResponse);
    }

    public void changeSlot(int slot, final IntegerResponse integerResponse) {

        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x04, 0x01};
        apdu[2] = (byte) slot;
        // Stored before sending, so the SC_SUPPORTED branch can compare it with the slot the card
        // reports after the reconnect.
        mSwitchSlot = slot;
        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] inResponse) {
                integerResponse.integerResponse(procChangeSlotResponse(inResponse));
            }
        });
    }

    public interface SlotInfoResponse {
        void slotInfoResponse(SlotInfo inSlotInfo);
    }

    public interface CardInfoResponse {
        void cardInfoResponse(CardInfo inCardInfo);
    }

    /**
     * Reconnects at once instead of waiting for LOADED; with isSwitchTimeout set, a failed attempt
     * schedules no backoff and goes straight to SC_NO_SUPPORT.
     */
    private Runnable switchTimeOutRunnable = new Runnable() {
        public void run() {
            SmartCardUtils.printLog("<<<<<<<<>>>>>>>>>>>>>>>>> switch Time Out!!!!!!");
            isSwitchTimeout = true;
            checkDuoSim();
        }
    };

    /**
     * Needs the isOKSW status and some data; the fields are then parsed by the same helpers as the
     * separate queries.
     */
    private KingInfo procBigKingResponse(byte[] response) {
        KingInfo kingInfo = null;
        if (response == null)
            return kingInfo;

        SmartCardUtils.printLog("BigKing Info:" + SmartCardUtils.ByteArrayToHexString(response));

        if (SmartCardUtils.isOKSW(response)) {
            int iLen = response.length - 2;
            if (iLen > 0) {
                byte[] byResponse = new byte[iLen];

                System.arraycopy(response, 0, byResponse, 0, iLen);

                // The reply carries four fields separated by 0x2C bytes: master id (kept as hex),
                // card info, last slot info and IMSI. Any other count gives null, which makes
                // getKingInfo fall back to the separate commands. ISO-8859-1 maps each byte to one
                // character, so the split falls on whole bytes only.
                String[] kingInfoArray = new String(byResponse, StandardCharsets.ISO_8859_1).split(",");
                // Each field keeps its raw bytes, so a comma byte inside a field changes the count
                // and sends getKingInfo to its fallback.
                if (kingInfoArray.length == 4) {
                    String masterId = SmartCardUtils.ByteArrayToHexString(kingInfoArray[0].getBytes(StandardCharsets.ISO_8859_1));
                    CardInfo queenCardInfo = parsingCardInfo(kingInfoArray[1].getBytes(StandardCharsets.ISO_8859_1));
                    SlotInfo lastSlotInfo = parsingSlotInfo(kingInfoArray[2].getBytes(StandardCharsets.ISO_8859_1));
                    String queenImsi = parStringIMSI(kingInfoArray[3].getBytes(StandardCharsets.ISO_8859_1));
                    kingInfo = new KingInfo();
                    kingInfo.setMasterId(masterId);
                    kingInfo.setCardInfo(queenCardInfo);
                    kingInfo.setLastSlotInfo(lastSlotInfo);
                    kingInfo.setCurrentImsi(queenImsi);
                }
            }
        }

        return kingInfo;

    }

    /**
     * The result is passed through the ApduResponse callback directly, not through the handler.
     */
    public void getBigKingInfo(final KingInfoCallback kingInfoCallback) {
        byte[] apdu = new byte[]{(byte) 0x91, (byte) 0xB0, 0x00, 0x07, 0x31};
        mDuoSIM.sendAPDU(apdu, new ApduResponse() {
            @Override
            public void apduResponse(byte[] response) {
                kingInfoCallback.OnKingInfoCallback(procBigKingResponse(response));
            }
        });
    }

    public void doReset() {
        // Set before the command is sent, so the LOADED broadcast that follows the reset starts
        // doReConnect.
        setSwitch(true);
        byte[] apdu = new byte[]{(byte) 0xB0, (byte) 0xF6, (byte) 0x07, 0x00, 0x00};
        // Sent without waiting for a reply; the channel is then closed and isSupported cleared, so
        // sendAPDU gives null until the reconnect succeeds.
        mDuoSIM.sendAPDUOnly(apdu);
        SmartCardUtils.printLog("doReset");
        internalClose();
        isSupported = false;
    }

    /**
     * Runs on a new thread. The result comes later as handler message SC_SUPPORTED or
     * SC_NO_SUPPORT, after the reconnect.
     */
    public void doReset(final ResetCallback resetCallback) {
        mResetCallback = resetCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doReset();
            }
        }).start();
    }

    /**
     * A positive timeout schedules switchTimeOutRunnable, so a result still comes if no LOADED
     * broadcast arrives.
     */
    public void doReset(long timeout, final ResetCallback resetCallback) {
        isSwitchTimeout = false;
        if (timeout > 0)
            handler.postDelayed(switchTimeOutRunnable, timeout);

        doReset(resetCallback);

    }

    /**
     * A refused change removes the timeout and reports failure; an accepted one resets the card on
     * a new thread and leaves the result to the reconnect.
     */
    private void execSwitchSlot(final int slot) {
        changeSlot(slot, new IntegerResponse() {
            @Override
            public void integerResponse(int inResult) {
                if (inResult >= 1) {
                    handler.removeCallbacks(switchTimeOutRunnable);
                    Message.obtain(handler, SC_NO_SUPPORT).sendToTarget();
                }
                else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // OTI types 0 and 1 reset at once; any other type first waits
                            // mDoResetDelayTime.
                            if (getOtiType() != 0 && getOtiType() != 1)
                                try {
                                    Thread.sleep(mDoResetDelayTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            doReset();
                        }
                    }).start();

                }
            }
        });

    }

    public void SwithHome(final SwitchCallback switchCallback) {
        SwitchSlot(0xFF, switchCallback);
    }

    /**
     * No timeout is scheduled here, so the callback is answered only after a reconnect succeeds or
     * its backoff gives up.
     */
    public void SwitchSlot(int slot, final SwitchCallback switchCallback) {
        mSwitchCallback = switchCallback;
        execSwitchSlot(slot);
    }

    /**
     * isSwitchTimeout is cleared before the timer is posted, so a timeout left from an earlier
     * switch does not suppress this one.
     */
    public void SwitchSlot(int slot, long timeout, final SwitchCallback switchCallback) {
        isSwitchTimeout = false;
        if (timeout > 0)
            handler.postDelayed(switchTimeOutRunnable, timeout);

        SwitchSlot(slot, switchCallback);

    }

    public void SwitchSlot(int slot, final OnSwitchCompleted switchCompleted) {
        mOnSwitchCompleted = switchCompleted;
        execSwitchSlot(slot);
    }

    public interface KingInfoCallback {
        void OnKingInfoCallback(KingInfo kingInfo);
    }

    private KingInfoCallback mKingInfoCallback;

    /**
     * Tries the single combined command first and falls back to getKingQuadInfo only when that
     * reply cannot be parsed.
     */
    public void getKingInfo(final KingInfoCallback kingInfoCallback) {
        getBigKingInfo(new KingInfoCallback() {
            @Override
            public void OnKingInfoCallback(KingInfo kingInfo) {
                if (kingInfo == null)
                    getKingQuadInfo(kingInfoCallback);
                else kingInfoCallback.OnKingInfoCallback(kingInfo);
            }
        });
    }

    /**
     * Runs up to 10 rounds one second apart; a round succeeds once master id, card status and the
     * last slot's info are all present, while the IMSI is fetched but not required. Example: 4
     * total slots query slot 3.
     */
    public void getKingQuadInfo(final KingInfoCallback kingInfoCallback) {
        mKingInfoCallback = kingInfoCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String masterId = null;
                CardInfo queenCardInfo = null;
                SlotInfo lastSlotInfo = null;
                String queenImsi = null;
                boolean loop = true;
                for (int i = 0; i < 10; i++) {
                    masterId = getMasterId();
                    if (!TextUtils.isEmpty(masterId)) {
                        queenCardInfo = getCardStatus();
                        if (queenCardInfo != null) {
                            lastSlotInfo = getSlotInfo(queenCardInfo.getTotalSlot() - 1);
                            if (lastSlotInfo != null) {
                                queenImsi = getCurrentIMSI();
                                loop = false;
                            }
                        }
                    }
                    // A failed round sleeps even on the last pass, so a total failure takes about
                    // 10 s plus command time.
                    if (!loop) break;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The result goes through the handler to mKingInfoCallback, which the next call to
                // this method replaces.
                Message msg = Message.obtain(handler, KINGINFO_RESPONSE);
                if (!TextUtils.isEmpty(masterId) && queenCardInfo != null && lastSlotInfo != null) {
                    KingInfo kingInfo = new KingInfo();
                    kingInfo.setMasterId(masterId);
                    kingInfo.setCardInfo(queenCardInfo);
                    kingInfo.setLastSlotInfo(lastSlotInfo);
                    kingInfo.setCurrentImsi(queenImsi);

                    msg.obj = kingInfo;

                }
                else msg.obj = null;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * The blocking variants below call sendAPDU, so they give null or -1 while no supported
     * channel is open.
     */
    public String getMasterId() {
        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x01, 0x0A};
        byte[] response = sendAPDU(apdu);
        return procMasterIdResponse(response);
    }

    public int changeHomeSlot() {
        return changeSlot(0xFF);
    }

    public int changeSlot(int slot) {
        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x04, 0x01};
        apdu[2] = (byte) slot;
        byte[] response = sendAPDU(apdu);
        return procChangeSlotResponse(response);
    }

    /**
     * Tries each command in the table and returns the first reply that parses; the table holds one
     * command.
     */
    public SlotInfo getSlotInfo(int slot) {

        byte[][] apdu = {
                {(byte) 0x91, (byte) 0xB0, 0x00, 0x03, 0x15},
        };

        SlotInfo slotInfo;

        for (int i = 0; i < apdu.length; i++) {
            apdu[i][2] = (byte) slot;
            byte[] response = sendAPDU(apdu[i]);
            if ((slotInfo = procSlotInfoResponse(response)) != null)
                return slotInfo;
        }


        return null;
    }

    /**
     * Tries the 10-byte form first and then the 8-byte form, returning the first reply that
     * procIMSIResponse accepts.
     */
    public String getQueenIMSI() {
        byte[][] apdu = {
                {(byte) 0x91, (byte) 0xB0, 0x00, 0x05, 0x0A},
                {(byte) 0x91, (byte) 0xB0, 0x00, 0x05, 0x08}
        };

        String imsi;

        for (int i = 0; i < apdu.length; i++) {
            byte[] response = sendAPDU(apdu[i]);
            if ((imsi = procIMSIResponse(response, 0)) != null)
                return imsi;
        }

        return null;

    }

    public String getCurrentIMSI() {
        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x06, 0x0A};
        byte[] response = sendAPDU(apdu);
        return procIMSIResponse(response, 1);

    }

    public CardInfo getCardStatus() {

        byte[] apdu = {(byte) 0x91, (byte) 0xB0, 0x00, 0x02, 0x05};
        byte[] response = sendAPDU(apdu);
        return proCardInfoResponse(response);
    }

    /**
     * Polls the phone book service every CheckTime until getAdnRecordsInEf returns a list, then
     * posts SIMISREADY and ends; an interrupt during the sleep also ends it.
     */
    private class CheckSimReady extends Thread {
        private Handler handler;
        private Context context;

        public CheckSimReady(Handler handler, Context context) {
            this.handler = handler;
            this.context = context;
        }

        @Override
        public void run() {

            while (true) {


                SmartCardUtils.printLog("Get IccPhoneBook");
                IIccPhoneBook mIccPhoneBook = getSimPhoneBook();
                if (mIccPhoneBook != null) {
                    try {
                        List adnList = mIccPhoneBook.getAdnRecordsInEf(0x6f3a);
                        if (adnList != null) {
                            SmartCardUtils.printLog("AdnRecord not null");
                            Message.obtain(handler, SIMISREADY).sendToTarget();
                            break;
                        }
                        else {
                            SmartCardUtils.printLog("IccPhoneBook List is null");
                        }
                    } catch (RemoteException e) {
                        SmartCardUtils.printStackElement(e.getStackTrace());
                    } catch (Exception e) {
                        SmartCardUtils.printStackElement(e.getStackTrace());
                    }
                }

                try {
                    Thread.sleep(CheckTime);
                } catch (InterruptedException e) {
                    break;
                }
            }

        }

        private IIccPhoneBook getSimPhoneBook() {

            IIccPhoneBook mIccPhoneBook = null;
            try {
                // ServiceManager is not part of the public SDK, so getService is looked up and
                // called by reflection.
                Class<?> serviceManager = Class.forName("android.os.ServiceManager");
                Method getService = serviceManager.getMethod("getService",
                        String.class);

                if (getService != null) {
                    // getService is static, so the receiver argument to invoke is ignored.
                    Object obj = getService.invoke(serviceManager, "simphonebook");
                    if (obj != null)
                        mIccPhoneBook = IIccPhoneBook.Stub.asInterface((IBinder) obj);
                }
            } catch (ClassNotFoundException e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
            } catch (NoSuchMethodException e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
            } catch (IllegalAccessException e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
            } catch (IllegalArgumentException e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
            } catch (InvocationTargetException e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
            }

            return mIccPhoneBook;

        }

    }

    /**
     * Sends a list of APDUs on its own thread and reports one DATADOWNLOAD message through the
     * handler; the path depends on the DuoSIM OTI type.
     */
    private class DownloadAPDU extends Thread {

        private Handler handler;

        private List<byte[]> lists;

        private boolean waitStatus;


        public DownloadAPDU(Handler handler, List<byte[]> lists, boolean waitStatus) {
            this.handler = handler;
            this.lists = lists;
            this.waitStatus = waitStatus;
        }


        @Override
        public void run() {
            boolean isOK = true;
            // Starts as a failure message and is replaced only when a success is seen.
            Message msg = Message.obtain(handler, DATADOWNLOAD_FAIL);
            if (lists != null) {
                while (true) {
                    for (int i = 0; i < lists.size(); i++) {
                        byte[] rawapdu = lists.get(i);

                        if (mDuoSIM.getOTIType() != 0 &&
                                mDuoSIM.getOTIType() != 1) {
                            SmartCardUtils.printLog("org=" + SmartCardUtils.ByteArrayToHexString(rawapdu));
                            String strapdu = SmartCardUtils.ByteArrayToHexString(rawapdu);
                            // For OTI types other than 0 and 1 each APDU is cut at the first
                            // "AABBDD" after the start and sent without a reply; example hex
                            // 0102AABBDD33 gives AABBDD33, and no match, or a match at the very
                            // start, sends nothing.
                            int n = strapdu.indexOf("AABBDD");
                            if (n > 0) {
                                strapdu = strapdu.substring(n);
                                SmartCardUtils.printLog("apdu len=" + strapdu.length() + ", apdu=" + strapdu);
                                byte[] apdu = SmartCardUtils.HexStringToByteArray(strapdu);

                                sendAPDUOnly(apdu);
                            }

                        }
                        else {
                            // For OTI types 0 and 1 the whole list is sent, and the first reply
                            // that fails isOKSW stops it as a failure.
                            byte[] bresult = sendAPDU(rawapdu);
                            if (SmartCardUtils.isOKSW(bresult) == false) {
                                isOK = false;
                                break;
                            }
                        }
                    }
                    boolean uLoop = false;
                    if (isOK == true) {
                        if (mDuoSIM.getOTIType() != 0 &&
                                mDuoSIM.getOTIType() != 1) {

                            byte[] rb = mDuoSIM.receiveData();
                            boolean receiveOK = false;

                            if (rb != null) {
                                String sms = SmartCardUtils.ByteArrayToHexString(rb);
                                if (SmartCardUtils.isOKSW(rb)) {
                                    // Four hex characters remove a two-byte status; the other form
                                    // removes eight, which is four bytes, and the rest is turned
                                    // back into bytes and into text.
                                    sms = sms.substring(0, sms.length() - 4);
                                    receiveOK = true;
                                }
                                else if (SmartCardUtils.isOKSWWithString(rb)) {
                                    sms = sms.substring(0, sms.length() - 8);
                                    receiveOK = true;
                                }

                                if (receiveOK)
                                    msg = Message.obtain(handler, DATADOWNLOAD_SUCCESS, new String(SmartCardUtils.HexStringToByteArray(sms)));
                            }

                            int adnWriteMode = mDuoSIM.getADNWriteMode();
                            // retry once more in ASCII write mode
                            if (!receiveOK && (mDuoSIM.getOTIType() == 4 || mDuoSIM.getOTIType() == 3)
                                    && adnWriteMode % 10 == 0) {
                                mDuoSIM.setADNWriteModeToAscii();
                                // uLoop makes the outer loop send the whole list again; only this
                                // branch sets it.
                                uLoop = true;
                            }

                        }
                        else {
                            // wait until the download status is OK
                            if (waitStatus) {
                                // Polls every CheckTime for up to timeOut, about 30 polls, and
                                // stops at the first non-null text.
                                long l_currTime = System.currentTimeMillis();
                                for (; ; ) {
                                    try {
                                        Thread.sleep(CheckTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    String inResult = checkDownloadOK();
                                    if (inResult != null) {
                                        msg = Message.obtain(handler, DATADOWNLOAD_SUCCESS, inResult);
                                        break;
                                    }
                                    else {
                                        //time out
                                        if ((System.currentTimeMillis() - l_currTime) > timeOut) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }

                    if (uLoop == false) break;
                }
            }

            msg.sendToTarget();
        }
    }

    /**
     * A first byte of 0xFF means not ready; otherwise the first byte gives the length of the text
     * that follows, so 03 41 42 43 with an accepted status gives "ABC".
     */
    private String checkDownloadOK() {
        String inResult = null;
        byte[] apdu = new byte[]{(byte) 0x91, (byte) 0xB0, 0x00, 0x00, 0x6F};
        byte[] bresult = sendAPDU(apdu);
        SmartCardUtils.printLog("check download:" + SmartCardUtils.ByteArrayToHexString(bresult));
        if (SmartCardUtils.isOKSW(bresult)) {
            if (bresult[0] == (byte) 0xFF)
                return null;
            int iLen = bresult[0];
            byte[] byResponse = new byte[iLen];

            System.arraycopy(bresult, 1, byResponse, 0, iLen);
            inResult = new String(byResponse);
        }
        return inResult;
    }


    /**
     * Runs on a new DownloadAPDU thread; the result arrives later through the handler.
     */
    public void sendDownloadData(List<byte[]> lists, boolean waitStatus, final DownloadCallback downloadCallback) {
        mDownloadCallback = downloadCallback;
        new DownloadAPDU(handler, lists, waitStatus).start();

    }

    private WriteDataResponse mWriteDataResponse = null;

    /**
     * When the input yields no APDUs the response is null right away; otherwise the download is
     * sent with status polling and a WriteData is built from the result.
     */
    public void writeDataToSim(String inData, final WriteDataResponse writeDataResponse) {
        mWriteDataResponse = writeDataResponse;
        final DownloadData downloadData = new DownloadData(inData);
        if (downloadData.getApdus() == null) {
            if (mWriteDataResponse != null)
                mWriteDataResponse.writeDataResponse(null);
        }
        else {
            sendDownloadData(downloadData.getApdus(), true, new DownloadCallback() {

                @Override
                public void downloadCallback(boolean ok, String inData) {
                    boolean isOK = ok;
                    // With text, success needs six comma-separated fields whose sixth parses as 4
                    // or 0, so "a,b,c,d,e,4" succeeds and "a,b,c,d,e,2" or five fields fail;
                    // without text the download flag is kept.
                    if (inData != null) {
                        String[] sstr = inData.split(",");
                        if (sstr.length == 6) {
                            try {
                                if (Integer.parseInt(sstr[5]) == 0x04 || Integer.parseInt(sstr[5]) == 0x00)
                                    isOK = true;
                                else isOK = false;
                            } catch (NumberFormatException e) {
                                isOK = false;
                            }
                        }
                        else isOK = false;

                    }

                    WriteData writeData = new WriteData();
                    writeData.setSuccess(isOK);
                    writeData.setActivateMessageId(downloadData.getActivateMessageId());
                    writeData.setMsisdn(downloadData.getMsisdn());
                    writeData.setServiceOrder(downloadData.getServiceOrder());
                    if (mWriteDataResponse != null)
                        mWriteDataResponse.writeDataResponse(writeData);
                }
            });
        }
    }

    public interface WriteDataResponse {

        void writeDataResponse(WriteData writeData);
    }

}

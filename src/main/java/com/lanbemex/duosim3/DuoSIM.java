/*
 * Opens one channel to the card's applet and moves command APDUs and their replies over it. The
 * constructor's worker thread tries the requested kinds in turn, opens each, optionally checks it
 * with the master id command, closes failed attempts and reports the outcome. After that, sendAPDU
 * dispatches on mOTIType: kinds 0 and 1 return the reply from the transmit call, while kinds 2 to
 * 4 write through sendAPDUOnly and then poll receiveData. The synchronized methods share the
 * fields that open sets, so calls run one at a time. close releases the Open Mobile and logical
 * channel resources.
 */
package com.lanbemex.duosim3;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The channel to the card's applet. The constructor returns at once and reports isSupported once,
 * from a worker thread. OTI types: 0 Open Mobile API, 1 the carrier logical channel of
 * TelephonyManager, 2 SMS in the SIM's message store, 3 ADN records through the icc provider
 * (ADNHelper), 4 ADN records through the IIccPhoneBook service (ADNHelper2). -1 tries the enabled
 * kinds in that order. Kinds 2 to 4 carry no reply with a command: receiveData reads it back.
 */
public class DuoSIM {
    /**
     * Static switches read by the constructor's worker thread through isUsed, so set them before
     * constructing. AdnUsed covers both kinds 3 and 4.
     */
    public static boolean OpenMobileUsed = true;
    public static boolean CarrierServiceUsed = true;
    public static boolean SmsUsed = true;
    public static boolean AdnUsed = true;
    /**
     * When true and the SIM is not ready, no kind is tried and false is reported.
     */
    public static boolean mustCheckSimState = true;
    private static boolean checkCardFound = false;

    /**
     * Probe command sent while opening a channel; it is five bytes, so on kind 1 it carries no
     * data field.
     */
    private static final byte[] MASTER_ID_APDU = {(byte) 0x91, (byte) 0xB0, 0x00, 0x01, 0x0A};
    /**
     * Twenty polls 500 ms apart: receiveData waits about 10 s, plus read time, before giving up.
     */
    private static final int RECEIVE_TRIES = 20;
    private static final long RECEIVE_INTERVAL = 500; //ms

    public interface ServiceSupported {
        void isSupported(boolean insupported, int OtiType);
    }

    private final Context mContext;
    private final String mAid;
    private final String mTar;
    private final TelephonyManager mTelephony;
    private int mOTIType;
    private int mCardType = -1;
    private int mWorkSlot = -1;
    /**
     * Tested with % 10, so only the last decimal digit picks hex or ASCII; the mode applies both
     * to writing and to decoding the reply.
     */
    private int mADNWriteMode = 0; // 0 hex text, 1 ASCII
    /**
     * Set by open(2) to the first mode that got a reply to the master id command.
     */
    private int mSMSWriteMode = 0; // 0 the command's bytes, 1 its hex text
    private SEService mSEService;
    private Session mSession;
    private Channel mChannel;
    /**
     * -1 means no carrier logical channel is open; close checks it before closing.
     */
    private int mLogicalChannel = -1;
    private SmsManager mSmsManager;
    /**
     * TAR plus payload of the last command written, kept so receiveData can skip the command
     * message, which also starts with the TAR.
     */
    private byte[] mLastSms;
    private ADNHelper mADNHelper;

    /** With it, a channel counts only once the card answers the master id command with 90 00. */
    public static void setCheckCardFound(boolean b) {
        checkCardFound = b;
    }

    public DuoSIM(Context context, final int otiType, String aid, String tar, final ServiceSupported serviceSupported) {
        mContext = context;
        mOTIType = otiType;
        mAid = aid;
        mTar = tar;
        mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Runs off the caller's thread because opening can block: up to 5 s for the SE service,
        // and about 10 s of polling per SMS or ADN attempt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean supported = false;
                if (!mustCheckSimState || mTelephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    // Example: otiType -1 tries 0, 1, 2, 3, 4 and stops at the first success;
                    // otiType 2 tries only 2.
                    int last = otiType == -1 ? 4 : otiType;
                    for (int type = otiType == -1 ? 0 : otiType; type <= last && !supported; type++) {
                        // Set before open because sendAPDU, which the probe uses, dispatches on
                        // mOTIType.
                        mOTIType = type;
                        // The && chain stops early: a disabled kind is never opened, and the 90 00
                        // check runs only when checkCardFound is set.
                        supported = isUsed(type) && open(type)
                                && (!checkCardFound || SmartCardUtils.isOKSW(sendAPDU(MASTER_ID_APDU)));
                        // Releases what a failed attempt left open before the next kind is tried.
                        if (!supported)
                            close();
                    }
                }
                // On failure, the requested value, possibly -1, is restored; sendAPDU then matches
                // no case and returns null.
                if (!supported)
                    mOTIType = otiType;
                // Called on the worker thread, so UI work must be moved to the main thread by the
                // listener.
                serviceSupported.isSupported(supported, mOTIType);
            }
        }).start();
    }

    /**
     * Any type besides 0, 1 and 2 maps to AdnUsed.
     */
    private static boolean isUsed(int type) {
        switch (type) {
            case 0: return OpenMobileUsed;
            case 1: return CarrierServiceUsed;
            case 2: return SmsUsed;
            default: return AdnUsed;
        }
    }

    private boolean open(int type) {
        // Slot of the default subscription; Open Mobile later replaces it with the slot taken from
        // the reader name.
        mWorkSlot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultSubscriptionId());
        try {
            switch (type) {
                case 0:
                    return openOpenMobile();
                case 1:
                    IccOpenLogicalChannelResponse response = mTelephony.iccOpenLogicalChannel(mAid, 0x00);
                    if (response == null || response.getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR)
                        return false;
                    // Kept for sendAPDU and close; the select response gives the card type.
                    mLogicalChannel = response.getChannel();
                    mCardType = cardType(response.getSelectResponse());
                    return true;
                case 2:
                    if (mTar == null)
                        return false;
                    mSmsManager = SmsManager.getDefault();
                    // The field itself is the loop counter because sendAPDU reads it through
                    // smsPdu and receiveData; the first mode that gets any reply stays set.
                    for (mSMSWriteMode = 0; mSMSWriteMode < 2; mSMSWriteMode++)
                        if (sendAPDU(MASTER_ID_APDU) != null)
                            return true;
                    mSMSWriteMode = 0;
                    return false;
                case 3:
                case 4:
                    // Created before the probe because sendAPDUOnly writes through it. Any reply
                    // counts here, without a 90 00 check.
                    mADNHelper = type == 3 ? new ADNHelper(mContext) : new ADNHelper2(mContext);
                    return sendAPDU(MASTER_ID_APDU) != null;
            }
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
        }
        return false;
    }

    /** A reader whose name starts with "SIM" (SIM1 is slot 0) holding the applet. */
    private boolean openOpenMobile() throws InterruptedException {
        // onConnected releases the latch; the executor runs that callback at once on the thread
        // that delivers it.
        final CountDownLatch connected = new CountDownLatch(1);
        mSEService = new SEService(mContext, new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        }, new SEService.OnConnectedListener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }
        });
        // The await result is ignored; isConnected decides, which also covers the 5-second
        // timeout.
        connected.await(5, TimeUnit.SECONDS);
        if (!mSEService.isConnected())
            return false;
        for (Reader reader : mSEService.getReaders()) {
            String name = reader.getName();
            if (!name.startsWith("SIM") || !reader.isSecureElementPresent())
                continue;
            try {
                Session session = reader.openSession();
                Channel channel = session.openLogicalChannel(SmartCardUtils.HexStringToByteArray(mAid));
                // No channel on this reader: its session is closed and the next SIM reader is
                // tried.
                if (channel == null) {
                    session.close();
                    continue;
                }
                mSession = session;
                mChannel = channel;
                // Example: "SIM2" gives slot 1; "SIM" alone or "SIMx" gives 0.
                mWorkSlot = name.matches("SIM\\d+") ? Integer.parseInt(name.substring(3)) - 1 : 0;
                mCardType = cardType(channel.getSelectResponse());
                return true;
            } catch (Exception e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
            }
        }
        return false;
    }

    /** The first byte that the applet answers to its selection, -1 when it gives none. */
    private static int cardType(byte[] selectResponse) {
        // Example: {02, 90, 00} gives 2; {90, 00} alone gives -1, since it holds no byte before
        // the status word.
        return SmartCardUtils.isOKSW(selectResponse) && selectResponse.length > 2 ? selectResponse[0] & 0xFF : -1;
    }

    public synchronized byte[] sendAPDU(byte[] apdu) {
        try {
            switch (mOTIType) {
                case 0:
                    // If no channel was opened, mChannel is null; the exception is caught and null
                    // returned.
                    return mChannel.transmit(apdu);
                case 1:
                    // Bytes 0 to 3 are the header, byte 4 is P3 and bytes 5 onward are the hex
                    // data. Example: the 5-byte master id sends data "" with P3 0x0A; a 4-byte
                    // command sends P3 -1.
                    String data = apdu.length > 5 ? SmartCardUtils.ByteArrayToHexString(Arrays.copyOfRange(apdu, 5, apdu.length)) : "";
                    String response = mTelephony.iccTransmitApduLogicalChannel(mLogicalChannel, apdu[0] & 0xFF,
                            apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, apdu.length > 4 ? apdu[4] & 0xFF : -1, data);
                    // The hex reply, status word included, is turned back into bytes.
                    return response == null ? null : SmartCardUtils.HexStringToByteArray(response);
                case 2:
                case 3:
                case 4:
                    // Null when the write fails; otherwise whatever the poll finds, which may also
                    // be null.
                    return sendAPDUOnly(apdu) ? receiveData() : null;
            }
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
        }
        // Reached for an unknown kind such as -1, or after an exception.
        return null;
    }

    /** Sends on a worker thread and calls back from it; null when the card gave no answer. */
    public void sendAPDU(final byte[] apdu, final ApduResponse apduResponse) {
        // One thread per call; the synchronized sendAPDU runs them in turn, but callbacks from
        // concurrent calls may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                apduResponse.apduResponse(sendAPDU(apdu));
            }
        }).start();
    }

    /** Sends without reading a reply; false when the command could not be written. */
    public synchronized boolean sendAPDUOnly(byte[] apdu) {
        try {
            switch (mOTIType) {
                case 0:
                case 1:
                    // Kinds 0 and 1 have no separate write, so the command is sent and the reply
                    // dropped.
                    return sendAPDU(apdu) != null;
                case 2:
                    // Stored as an unread message with no service-centre address; the result is
                    // whether the store took it.
                    return mSmsManager.copyMessageToIcc(null, smsPdu(apdu), SmsManager.STATUS_ON_ICC_UNREAD);
                case 3:
                case 4:
                    // Example: bytes 91 B0 become "91B0" in hex mode, or two ISO-8859-1 characters
                    // in ASCII mode. A 5-byte command as hex is 10 characters, one record at the
                    // default tag length of 14.
                    return mADNHelper.write(mADNWriteMode % 10 == 0 ? SmartCardUtils.ByteArrayToHexString(apdu)
                            : new String(apdu, StandardCharsets.ISO_8859_1));
            }
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
        }
        return false;
    }

    /**
     * An SMS-DELIVER for the SIM (PID 7F, data coding F6: 8-bit, class 2) whose user data is a
     * command packet header, the TAR, and the command as bytes or, in SMS write mode 1, hex text.
     */
    private byte[] smsPdu(byte[] apdu) {
        byte[] payload = mSMSWriteMode == 0 ? apdu
                : SmartCardUtils.ByteArrayToHexString(apdu).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] tar = SmartCardUtils.HexStringToByteArray(mTar);
        data.write(tar, 0, tar.length);
        data.write(payload, 0, payload.length);
        // Remembered before the PDU is built, so receiveData can recognise this exact text.
        mLastSms = data.toByteArray();
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0x44, 0x01, (byte) 0x81, (byte) 0xF0, 0x7F, (byte) 0xF6, 0, 0, 0, 0, 0, 0, 0};
        pdu.write(head, 0, head.length);
        // User-data length: the three header bytes below plus TAR and payload. Example: a 3-byte
        // TAR and a 5-byte command give 11 in mode 0, or 16 in mode 1, where the command is 10 hex
        // characters.
        pdu.write(3 + mLastSms.length);
        pdu.write(0x02);
        pdu.write(0x70);
        pdu.write(0x00);
        pdu.write(mLastSms, 0, mLastSms.length);
        return pdu.toByteArray();
    }

    /** The applet's reply on kinds 2 to 4, polled for a while; null when none comes. */
    public synchronized byte[] receiveData() {
        try {
            for (int i = 0; i < RECEIVE_TRIES; i++) {
                // Kind 2 rereads the whole SIM message store on each try.
                if (mOTIType == 2) {
                    byte[] tar = SmartCardUtils.HexStringToByteArray(mTar);
                    for (SmsMessage message : mSmsManager.getAllMessagesFromIcc()) {
                        byte[] data = message.getUserData();
                        // Skips messages without user data, shorter than the TAR, identical to the
                        // command just sent, or not starting with the TAR.
                        if (data == null || data.length < tar.length || Arrays.equals(data, mLastSms)
                                || !Arrays.equals(Arrays.copyOf(data, tar.length), tar))
                            continue;
                        // Deleted at once, so a later poll will not return the same reply again.
                        mSmsManager.deleteMessageFromIcc(message.getIndexOnIcc());
                        byte[] reply = Arrays.copyOfRange(data, tar.length, data.length);
                        return mSMSWriteMode == 0 ? reply
                                : SmartCardUtils.HexStringToByteArray(new String(reply, StandardCharsets.ISO_8859_1));
                    }
                } else if (mOTIType == 3 || mOTIType == 4) {
                    // Null until a reply appears; read then clears the reply and command records.
                    // An unreadable store throws, which ends the poll with null.
                    String text = mADNHelper.read();
                    if (text != null)
                        return mADNWriteMode % 10 == 0 ? SmartCardUtils.HexStringToByteArray(text)
                                : text.getBytes(StandardCharsets.ISO_8859_1);
                } else
                    return null;
                Thread.sleep(RECEIVE_INTERVAL);
            }
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
        }
        return null;
    }

    public synchronized void close() {
        // Closes from the inside out: channel, session, service, then the carrier logical channel.
        try {
            if (mChannel != null)
                mChannel.close();
            if (mSession != null)
                mSession.close();
            if (mSEService != null)
                mSEService.shutdown();
            if (mLogicalChannel >= 0)
                mTelephony.iccCloseLogicalChannel(mLogicalChannel);
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
        }
        // The fields are cleared even when a close call threw, so a later open starts fresh; the
        // SMS manager and ADN helper are kept.
        mChannel = null;
        mSession = null;
        mSEService = null;
        mLogicalChannel = -1;
    }

    public int getCardType() {
        return mCardType;
    }

    public int getOTIType() {
        return mOTIType;
    }

    public int getWorkSlot() {
        return mWorkSlot;
    }

    /**
     * A static value shared by every instance.
     */
    public int getADNTagLen() {
        return ADNHelper.getTagMaxLen();
    }

    public int getADNWriteMode() {
        return mADNWriteMode;
    }

    /**
     * Affects both how commands are written and how replies are decoded on kinds 3 and 4.
     */
    public void setADNWriteModeToAscii() {
        mADNWriteMode = 1;
    }

    public int getSMSWriteMode() {
        return mSMSWriteMode;
    }
}

/*
 * Stand-in for the multi-slot SIM card (stubs/, a device that can't be had here). It sits behind
 * Robolectric's secure element service (ShadowSecureElementService.addMockApplet) and computes every
 * answer of the card's applet from its own state: master id, slots with IMSI and MSISDN, the current
 * slot (FF = home), the home IMSI, a pending slot change and the download result.
 */
package simcard;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanbemex.duosim3.SmartCardUtils;

import org.robolectric.shadows.ShadowSecureElementService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CardStandIn extends ShadowSecureElementService.MockApplet {
    /** What the applet answers to its selection: the card type. */
    public static final int CARD_TYPE = 3;
    private static final byte[] SEPARATOR = {0x2C};

    private final Context context;
    private final byte[] masterId;
    private final String homeImsi;
    private final String[] imsi;
    private final String[] msisdn;
    private int currentSlot = 0xFF;
    private int pendingSlot = -1;
    private String downloadResult;

    public CardStandIn(Context context, String readerName, String aid, String masterId, String homeImsi, int slots) {
        super(readerName, SmartCardUtils.HexStringToByteArray(aid));
        setSelectResponse(new byte[]{CARD_TYPE, (byte) 0x90, 0x00});
        this.context = context;
        this.masterId = SmartCardUtils.HexStringToByteArray(masterId);
        this.homeImsi = homeImsi;
        imsi = new String[slots];
        msisdn = new String[slots];
    }

    public synchronized void setSlot(int slot, String slotImsi, String slotMsisdn) {
        imsi[slot] = slotImsi;
        msisdn[slot] = slotMsisdn;
    }

    @Override
    public synchronized byte[] processRequestApdu(byte[] apdu) {
        if (apdu.length > 8 && (apdu[5] & 0xFF) == 0xAA && (apdu[6] & 0xFF) == 0xBB && (apdu[7] & 0xFF) == 0xDD)
            return download(Arrays.copyOfRange(apdu, 8, apdu.length));
        if (apdu.length >= 4 && (apdu[0] & 0xFF) == 0xB0 && (apdu[1] & 0xFF) == 0xF6 && apdu[2] == 0x07)
            return reset();
        if (apdu.length < 5 || (apdu[0] & 0xFF) != 0x91 || (apdu[1] & 0xFF) != 0xB0)
            return new byte[]{0x6D, 0x00};
        int p1 = apdu[2] & 0xFF;
        switch (apdu[3]) {
            case 0x00:
                if (downloadResult == null)
                    return ok(new byte[]{(byte) 0xFF});
                return ok(new byte[]{(byte) downloadResult.length()}, downloadResult.getBytes());
            case 0x01:
                return ok(masterId);
            case 0x02:
                return ok(status());
            case 0x03:
                return p1 < imsi.length ? ok(slotRecord(p1)) : new byte[]{0x6A, (byte) 0x86};
            case 0x04:
                boolean accepted = p1 == 0xFF || (p1 < imsi.length && imsi[p1] != null);
                if (accepted)
                    pendingSlot = p1;
                return ok(new byte[]{(byte) (accepted ? 0 : 1)});
            case 0x05:
                return ok(imsi(homeImsi, 10));
            case 0x06:
                return ok(imsi(currentImsi(), 10));
            case 0x07:
                return ok(masterId, SEPARATOR, status(), SEPARATOR, slotRecord(imsi.length - 1), SEPARATOR,
                        imsi(currentImsi(), 10));
            default:
                return new byte[]{0x6D, 0x00};
        }
    }

    private String currentImsi() {
        return currentSlot == 0xFF ? homeImsi : imsi[currentSlot];
    }

    /** Activated, used slots, total slots, current slot, preload status. */
    private byte[] status() {
        int used = 0;
        for (String s : imsi)
            if (s != null)
                used++;
        return new byte[]{1, (byte) used, (byte) imsi.length, (byte) currentSlot, 0};
    }

    /** In use, IMSI (8 bytes), MSISDN length (with its type byte), type, swapped digits; 21 bytes. */
    private byte[] slotRecord(int slot) {
        byte[] record = new byte[21];
        Arrays.fill(record, (byte) 0xFF);
        record[0] = (byte) (imsi[slot] != null ? 1 : 0);
        record[9] = 0;
        if (imsi[slot] != null) {
            System.arraycopy(imsi(imsi[slot], 8), 0, record, 1, 8);
            String digits = msisdn[slot].length() % 2 == 0 ? msisdn[slot] : msisdn[slot] + "F";
            byte[] bcd = SmartCardUtils.reBytes(SmartCardUtils.HexStringToByteArray(digits));
            record[9] = (byte) (bcd.length + 1);
            record[10] = (byte) 0x91;
            System.arraycopy(bcd, 0, record, 11, bcd.length);
        }
        return record;
    }

    /** One leading digit, then the IMSI's digits, padded with F to the given length. */
    private static byte[] imsi(String digits, int length) {
        StringBuilder hex = new StringBuilder("9").append(digits);
        while (hex.length() < 2 * length)
            hex.append('F');
        return SmartCardUtils.HexStringToByteArray(hex.toString());
    }

    /** The slot change takes effect; then, as the phone would, the SIM is reported LOADED. */
    private byte[] reset() {
        if (pendingSlot != -1)
            currentSlot = pendingSlot;
        pendingSlot = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
                    }
                });
            }
        }).start();
        return ok();
    }

    /**
     * Stores the IMSI (8 bytes) and MSISDN (length, type, swapped digits) that follow the AABBDD
     * marker in the first free slot. The result text: master id, slot, IMSI, MSISDN, used slots and
     * a code, 0 when stored, 2 when no slot is free.
     */
    private byte[] download(byte[] payload) {
        String newImsi = SmartCardUtils.filterFF(SmartCardUtils.ByteArrayToHexString(Arrays.copyOf(payload, 8)).substring(1));
        String newMsisdn = SmartCardUtils.filterF(SmartCardUtils.ByteArrayToHexString(
                SmartCardUtils.reBytes(Arrays.copyOfRange(payload, 10, 10 + payload[8] - 1))));
        int slot = Arrays.asList(imsi).indexOf(null);
        if (slot >= 0)
            setSlot(slot, newImsi, newMsisdn);
        downloadResult = SmartCardUtils.ByteArrayToHexString(masterId) + "," + slot + "," + newImsi + ","
                + newMsisdn + "," + status()[1] + "," + (slot >= 0 ? 0 : 2);
        return ok();
    }

    private static byte[] ok(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }
}

/*
 * Robolectric tests that drive SimChannelApi against a CardStandIn registered as a mock applet of
 * the shadow secure-element service. They cover connect, reconnect after SIM state broadcasts,
 * reads, slot switching, reset, combined info, download writes, raw APDUs and closing. Every
 * asynchronous result, the support outcome sent to the constructor's listener included, goes into
 * one shared list. next() waits for the oldest entry and removes it, so a test must take results
 * in the order they arrive. setUp resets the shadow service and the static switches before each
 * test.
 */
package com.lanbemex.duosim3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanrovio.slimduet.Await;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSecureElementService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simcard.CardStandIn;

@RunWith(RobolectricTestRunner.class)
public class SimChannelApiTest {
    private static final String AID = SmartCardUtils.getSEAIDWithString();
    /** Its bytes 12 C4 put a 2C across a byte boundary in the hex text. */
    private static final String MASTER_ID = "0123456789ABDEF012C4";
    private static final String HOME_IMSI = "466920000000001";
    private static final String IMSI_1 = "466921111111111";
    private static final String IMSI_2 = "466922222222222";
    /** A download command: after the AABBDD marker, IMSI 466923333333333 and MSISDN 886933333333. */
    private static final String DOWNLOAD = "{\"activate_message_id\":\"A7\",\"msisdn\":\"886933333333\",\"service_order\":\"S9\","
            + "\"apdus\":[\"80E2000013AABBDD94669233333333330791889633333333\"]}";
    private Application app;
    private CardStandIn card;
    /**
     * Tolerates callbacks adding entries from another thread while next() removes them.
     */
    private final List<Object> results = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops any applet an earlier test added, so there is no card until a test adds one.
        ShadowSecureElementService.reset();
        SimChannelApi.setOpenMobileUsed(true);
        SimChannelApi.setCarrierSerivceUsed(true);
        SimChannelApi.setSmsUsed(true);
        SimChannelApi.setAdnUsed(true);
        SimChannelApi.setMustCheckSimState(true);
        // Off by default here; one test turns it on to show connect failing.
        SimChannelApi.setCheckCardFound(false);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The last argument is the slot count: readsTheCard sees three slots, and the two-slot
        // card in the king-info test has slot 1 as its last.
        card = new CardStandIn(app, "SIM1", AID, MASTER_ID, HOME_IMSI, 3);
        card.setSlot(0, IMSI_1, "886911111111");
        card.setSlot(1, IMSI_2, "886922222222");
    }

    /** Connects and takes the SCSupported result. */
    private SimChannelApi connect(boolean expected) {
        SimChannelApi api = new SimChannelApi(app, AID, null, results::add);
        assertEquals(expected, next());
        assertEquals(expected, api.isSupported());
        return api;
    }

    private Object next() {
        Await.until(() -> !results.isEmpty());
        return results.remove(0);
    }

    private void simState(String ss) {
        // Reaches whatever receiver the API registered; ss carries states such as IMSI or LOADED.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", ss));
    }

    @Test
    public void connectsToTheCardsApplet() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        assertEquals(0, api.getOtiType());
        assertEquals(CardStandIn.CARD_TYPE, api.getCardType());
        // The SIM1 applet pairs with work slot 0 here, and the SIM2 applet with 1 in the master-id
        // test.
        assertEquals(0, api.getWorkSlot());
    }

    @Test
    public void connectFailsWithoutAChannel() {
        // No applet is registered, so connect reports false.
        connect(false).close();
        ShadowSecureElementService.addMockApplet(card);
        // The applet is present but the SIM is absent while the state check is on: still false.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        connect(false).close();
        SimChannelApi.setMustCheckSimState(false);
        SimChannelApi.setOpenMobileUsed(false);
        // With the state check off but OpenMobile use also off, connect still fails. Each API is
        // closed before the next is built.
        connect(false).close();
    }

    @Test
    public void checkCardFoundNeedsTheMasterIdAnswer() {
        ShadowSecureElementService.MockApplet silent = new ShadowSecureElementService.MockApplet("SIM2",
                SmartCardUtils.HexStringToByteArray(AID));
        silent.addApduResponse(new byte[]{0x6D, 0x00});
        ShadowSecureElementService.addMockApplet(silent);
        SimChannelApi.setCheckCardFound(true);
        connect(false).close();
        SimChannelApi.setCheckCardFound(false);
        assertEquals(1, connect(true).getWorkSlot());
    }

    @Test
    public void simLoadedRunsTheReconnectBackoff() {
        SimChannelApi api = connect(false);
        simState("IMSI");
        // After LOADED the API begins reconnecting, as the wait below shows.
        simState("LOADED");
        Await.until(api::isReConnecting);
        // Within 1.5 s of main-looper time a retry has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(api.isConnecting());
        // With no applet the retry fails, yet the API keeps reconnecting.
        Await.until(() -> !api.isConnecting());
        assertTrue(api.isReConnecting());
        ShadowSecureElementService.addMockApplet(card);
        // The failed attempts added no result, so the first value now is the success.
        assertEquals(true, next());
        assertFalse(api.isReConnecting());
        assertEquals(MASTER_ID, api.getMasterId());
    }

    @Test
    public void readsTheCardSyncAndAsync() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        assertEquals(MASTER_ID, api.getMasterId());
        assertEquals(HOME_IMSI, api.getQueenIMSI());
        assertEquals(HOME_IMSI, api.getCurrentIMSI());
        assertEquals(IMSI_1, api.getSlotInfo(0).getIMSI());
        assertEquals("886922222222", api.getSlotInfo(1).getMSISDN());
        assertTrue(api.getSlotInfo(1).isInUsed());
        // Slot 2 exists but is empty; index 3 lies past the three slots and gives null.
        assertFalse(api.getSlotInfo(2).isInUsed());
        assertEquals("", api.getSlotInfo(2).getMSISDN());
        assertNull(api.getSlotInfo(3));
        CardInfo status = api.getCardStatus();
        assertEquals(3, status.getTotalSlot());
        assertEquals(2, status.getUsedSlot());
        assertEquals(0xFF, status.getCurrentUsedSlot());
        assertTrue(status.isQueen());

        // The async forms feed the same list and each is awaited in turn, so results come back in
        // call order.
        api.getMasterId(results::add);
        assertEquals(MASTER_ID, next());
        api.getQueenIMSI(results::add);
        assertEquals(HOME_IMSI, next());
        api.getCurrentIMSI(results::add);
        assertEquals(HOME_IMSI, next());
        api.getSlotInfo(0, info -> results.add(info.getMSISDN()));
        assertEquals("886911111111", next());
        api.getCardStatus(info -> results.add(info.getTotalSlot()));
        assertEquals(3, next());
    }

    @Test
    public void switchesSlots() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        // The cast picks the overload whose callback gets a Boolean; the OnSwitchCompleted form
        // below gets the slot number, 1 here.
        api.SwitchSlot(1, (SimChannelApi.SwitchCallback) results::add);
        assertEquals(true, next());
        assertEquals(IMSI_2, api.getCurrentIMSI());
        // The form with a timeout, 60000 here, reports success the same way.
        api.SwitchSlot(0, 60000, results::add);
        assertEquals(true, next());
        assertEquals(IMSI_1, api.getCurrentIMSI());
        api.SwithHome(results::add);
        assertEquals(true, next());
        assertEquals(HOME_IMSI, api.getCurrentIMSI());
        api.SwitchSlot(1, (SimChannelApi.OnSwitchCompleted) results::add);
        assertEquals(1, next());
        // After the switch to slot 1, changeHomeSlot gives 0 both through the callback and as a
        // return value.
        api.changeHomeSlot(results::add);
        assertEquals(0, next());
        assertEquals(0, api.changeHomeSlot());
    }

    @Test
    public void refusedSlotChangeFails() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        // changeSlot gives 1 for the empty slot 2, while resetsTheCard sees 0 for the used slots 0
        // and 1.
        assertEquals(1, api.changeSlot(2));
        api.SwitchSlot(2, (SimChannelApi.SwitchCallback) results::add);
        assertEquals(false, next());
        assertEquals(HOME_IMSI, api.getCurrentIMSI());

        // the refusal also drops the switch timeout, which would reconnect and report again
        api.SwitchSlot(2, 500, results::add);
        assertEquals(false, next());
        // Idling for twice the 500 timeout must add no result and leave the API supported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(api.isSupported());
        assertTrue(results.isEmpty());
    }

    @Test
    public void resetsTheCard() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        // The slot chosen here is the one current after the reset below, IMSI_2.
        assertEquals(0, api.changeSlot(1));
        api.doReset();
        // doReset drops support at once. With no callback given, the true read next comes from the
        // constructor's listener after reconnecting.
        assertFalse(api.isSupported());
        assertEquals(true, next());
        assertEquals(IMSI_2, api.getCurrentIMSI());
        assertEquals(0, api.changeSlot(0));
        api.doReset(results::add);
        assertEquals(true, next());
        assertEquals(IMSI_1, api.getCurrentIMSI());
        // There has been no changeSlot since, so this reset keeps IMSI_1.
        api.doReset(60000, results::add);
        assertEquals(true, next());
        assertEquals(IMSI_1, api.getCurrentIMSI());

        // closed while the reconnect waits, it stays closed
        api.doReset();
        Await.until(api::isReConnecting);
        api.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Empty receivers show that close unregistered them even mid-reconnect, and 2 s of idling
        // did not reconnect.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertFalse(api.isSupported());
    }

    @Test
    public void kingInfoFromTheCombinedCommandOrTheFallback() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        api.getKingInfo(results::add);
        KingInfo king = (KingInfo) next();
        assertEquals(MASTER_ID, king.getMasterId());
        assertEquals(3, king.getCardInfo().getTotalSlot());
        assertFalse(king.getLastSlotInfo().isInUsed());
        assertEquals(HOME_IMSI, king.getCurrentImsi());
        api.getBigKingInfo(results::add);
        assertEquals(MASTER_ID, ((KingInfo) next()).getMasterId());
        api.close();

        // a 2C inside the master id breaks the combined answer's split
        ShadowSecureElementService.reset();
        // Two slots with only slot 1 filled, so the last slot carries IMSI_2.
        card = new CardStandIn(app, "SIM1", AID, "2C23456789ABDEF01234", HOME_IMSI, 2);
        card.setSlot(1, IMSI_2, "886922222222");
        ShadowSecureElementService.addMockApplet(card);
        api = connect(true);
        api.getKingInfo(results::add);
        king = (KingInfo) next();
        // All fields still come out right, so the split failure takes the fallback path.
        assertEquals("2C23456789ABDEF01234", king.getMasterId());
        assertEquals(IMSI_2, king.getLastSlotInfo().getIMSI());
        assertEquals(HOME_IMSI, king.getCurrentImsi());
    }

    @Test
    public void writesDownloadDataToTheSim() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        api.writeDataToSim(DOWNLOAD, results::add);
        WriteData written = (WriteData) next();
        assertTrue(written.isSuccess());
        assertEquals("A7", written.getActivateMessageId());
        assertEquals("886933333333", written.getMsisdn());
        assertEquals("S9", written.getServiceOrder());
        assertEquals("466923333333333", api.getSlotInfo(2).getIMSI());
        assertEquals("886933333333", api.getSlotInfo(2).getMSISDN());

        api.writeDataToSim(DOWNLOAD, results::add);
        // Repeating it reports a WriteData without success, while JSON with no apdus array yields
        // null.
        assertFalse(((WriteData) next()).isSuccess());
        api.writeDataToSim("{\"msisdn\":\"1\"}", results::add);
        assertNull(next());

        // a result code followed by a space is no success
        api.close();
        ShadowSecureElementService.reset();
        ShadowSecureElementService.addMockApplet(new CardStandIn(app, "SIM1", AID, MASTER_ID, HOME_IMSI, 3) {
            @Override
            public synchronized byte[] processRequestApdu(byte[] apdu) {
                String text = MASTER_ID + ",0,466923333333333,886933333333,1,0 ";
                return (apdu[0] & 0xFF) == 0x91 && apdu[3] == 0x00
                        ? SmartCardUtils.HexStringToByteArray(String.format("%02X", text.length())
                                + SmartCardUtils.ByteArrayToHexString(text.getBytes()) + "9000")
                        : super.processRequestApdu(apdu);
            }
        });
        api = connect(true);
        api.writeDataToSim(DOWNLOAD, results::add);
        assertFalse(((WriteData) next()).isSuccess());
    }

    @Test
    public void sendsApdusAndCloses() {
        ShadowSecureElementService.addMockApplet(card);
        SimChannelApi api = connect(true);
        assertEquals("6D00", SmartCardUtils.ByteArrayToHexString(api.sendAPDU(new byte[]{0x00, (byte) 0xA4, 0, 0, 0})));
        api.sendAPDU(new byte[]{(byte) 0x91, (byte) 0xB0, 0x00, 0x01, 0x0A}, results::add);
        // For this command the async reply is the master id followed by 9000.
        assertEquals(MASTER_ID + "9000", SmartCardUtils.ByteArrayToHexString((byte[]) next()));
        api.sendAPDUOnly(new byte[]{(byte) 0x91, (byte) 0xB0, 0x01, 0x04, 0x01});
        assertEquals(0xFF, api.getCardStatus().getCurrentUsedSlot());
        api.setADNTagLen(20);
        assertEquals(20, api.getADNTagLen());

        api.Destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Destroy unregisters the receivers, yet getMasterId still returns MASTER_ID.
        assertEquals(MASTER_ID, api.getMasterId());
        api.close();
        api.setApplicationId("F000", null);
        api.Connect(AID, null);
        // After close, Connect reopens the same API: true goes to the original listener and one
        // receiver comes back.
        assertEquals(true, next());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        api.close();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}

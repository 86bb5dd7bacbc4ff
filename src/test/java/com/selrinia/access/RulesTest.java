/*
 * Unit checks of the rules the job tests lean on, each against a fixed input: BER-style lengths
 * and tags, APDU response splitting, account error bodies, push dispatch, MIFARE command JSON,
 * config matching and wearable identity. Only the push test uses AppTest's app.
 */
package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.cm.backend.push.Actions;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.device.ble.cipa.CipaDeviceInfo;
import com.selrinia.cm.device.nfc.MifareData;
import com.selrinia.cm.gson.GsonHelper;
import com.selrinia.cm.se.LV;
import com.selrinia.cm.se.TLV;
import com.selrinia.cm.se.apdu.ApduResponse;
import com.selrinia.cm.utils.HexUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The rules the jobs rest on: encodings, error bodies, push dispatch, configs, device identity. */
public class RulesTest extends AppTest {

    @Test
    public void tlvAndLvLengthsAndTags() {
        byte[] value = new byte[256];
        // The length prefix 82 says two length bytes follow; 0100 makes 256, more than one length
        // byte could hold.
        LV lv = LV.parse(HexUtils.hexToBytes("820100" + HexUtils.bytesToHex(value)), 0);
        assertEquals(256, lv.getLength());
        // 9F has its low five bits all set, so the tag runs into a second byte: tag 9F70, length
        // 03, value AABBCC.
        TLV tlv = TLV.parse(HexUtils.hexToBytes("9F7003AABBCC"));
        assertEquals("9F70", tlv.getTag().getHex());
        assertEquals("AABBCC", tlv.getValue().getHex());
        // concat wraps both built TLVs in tag 61; each child is 4 bytes (tag, length 02, two value
        // bytes), so the outer length is 08.
        TLV built = TLV.concat(0x61, Arrays.asList(TLV.build(0x43, new byte[]{0x7F, 0x21}), TLV.build(0x44, new byte[]{(byte) 0x90, 0})));
        assertEquals("61084302" + "7F21" + "44029000", HexUtils.bytesToHex(built.encode()));
    }

    @Test
    public void apduResponseSplitsDataAndStatus() throws Exception {
        // The last two bytes are the status word and the bytes before them are data; a two-byte
        // answer is all status.
        ApduResponse response = ApduResponse.fromHex("0102039000");
        assertEquals((short) 0x9000, response.getStatus());
        assertEquals("010203", response.getResponseHex());
        assertEquals((short) 0x6A82, ApduResponse.fromHex("6A82").getStatus());
    }

    @Test
    public void accountErrorBodies() {
        // A JSON error body gives back its code as sent.
        assertEquals(407, AccountsApi.parseError("{\"error\":{\"type\":\"BAD_CREDENTIALS\",\"message\":\"x\",\"code\":407}}").error.code);
        // A body that is not JSON, such as an HTML gateway page, is read as NO_RESPONSE with code
        // -1.
        AccountsApi.AccountsError noReply = AccountsApi.parseError("<html>gateway</html>");
        assertEquals(AccountsApi.AccountsError.NO_RESPONSE, noReply.error.type);
        assertEquals(-1, noReply.error.code);
    }

    @Test
    public void pushMessagesWithoutAHandlerAreDropped() throws Exception {
        // handle returns false for an action it has no handler for, for text that is not JSON, and
        // for null.
        assertFalse(Actions.handle(app, "{\"action\":\"SOMETHING_ELSE\"}"));
        assertFalse(Actions.handle(app, "not json"));
        // a push whose data holds no message
        assertFalse(Actions.handle(app, null));
    }

    @Test
    public void mifareDataNamesItsCommands() {
        // The Command type adapter must be registered on the builder; it turns each command's name
        // into a subclass, which the casts below rely on.
        Gson gson = GsonHelper.getGsonBuilder().registerTypeAdapter(MifareData.Command.class, new MifareData.Command.TypeAdapter()).create();
        MifareData data = gson.fromJson("{cardTechnology:'CLASSIC',commands:[{name:'CLASSIC_READ_BLOCK',data:{sector:2,block:1}},"
                + "{name:'DESFIRE_SELECT_APPLICATION',data:{aid:'F0A1B2'}}]}", MifareData.class);
        assertEquals(MifareData.CardTechnology.CLASSIC, data.cardTechnology);
        assertEquals(2, ((MifareData.Command.Classic.ReadBlock) data.commands.get(0)).sector);
        // The aid arrives as the hex string F0A1B2 and getAid gives the number 0xF0A1B2.
        assertEquals(0xF0A1B2, ((MifareData.Command.Desfire.SelectApplication) data.commands.get(1)).getAid());
        // Serializing through the Command type writes the name field back out, so the subclass is
        // named in the JSON.
        assertTrue(gson.toJson(data.commands.get(0), MifareData.Command.class).contains("\"name\":\"CLASSIC_READ_BLOCK\""));
    }

    @Test
    public void aConfigHoldsSmallerKeysOfItsVariantAndFormat() {
        // The held config: DESFire EV1, 8192 bytes, CIPA format, model SB-1.
        CardSpec.Config held = new CardSpec.Config(new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.DESFIRE_EV1, 8192),
                Collections.singletonList(CardSpec.Config.CommandFormat.CIPA), Collections.singletonList("SB-1"));
        // The same variant, format and model with a smaller size, 4096, is supported.
        assertTrue(held.supports(new CardSpec.Config(new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.DESFIRE_EV1, 4096),
                Collections.singletonList(CardSpec.Config.CommandFormat.CIPA), Collections.singletonList("SB-1"))));
        // Each failing case is labelled by what differs from the held config: size 16384 over
        // 8192, the CLASSIC variant, a null format list, model SW-2.
        assertFalse("bigger", held.supports(new CardSpec.Config(new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.DESFIRE_EV1, 16384),
                Collections.singletonList(CardSpec.Config.CommandFormat.CIPA))));
        assertFalse("variant", held.supports(new CardSpec.Config(new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.CLASSIC, 1024),
                Collections.singletonList(CardSpec.Config.CommandFormat.CIPA))));
        assertFalse("format", held.supports(new CardSpec.Config(new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.DESFIRE_EV1, 4096), null)));
        assertFalse("model", held.supports(new CardSpec.Config(new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.DESFIRE_EV1, 4096),
                Collections.singletonList(CardSpec.Config.CommandFormat.CIPA), Collections.singletonList("SW-2"))));
    }

    @Test
    public void wearablesAreTheSameByTheirAddress() {
        // Equality and hash code follow the address: a seven-argument and a two-argument instance
        // with one address but other names are equal, and changing the address's last byte makes
        // them unequal.
        CipaDeviceInfo registered = new CipaDeviceInfo("11:22:33:44:55:66", "Band", "SB-1", null, "5E1A0001", "BAND", "d1");
        assertEquals(registered, new CipaDeviceInfo("11:22:33:44:55:66", "My band"));
        assertEquals(registered.hashCode(), new CipaDeviceInfo("11:22:33:44:55:66", "My band").hashCode());
        assertNotEquals(registered, new CipaDeviceInfo("11:22:33:44:55:67", "Band"));
    }
}

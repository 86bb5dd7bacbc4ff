/*
 * Part of the backend stand-in: builds the MIFARE command sets (the Base64 MifareData JSON that the app's
 * NfcTagDeviceAdapter runs) for a key's DESFire EV1 or Classic config, and reads the card's responses
 * ("41 <uid> [40 <data>] 4E 02 <status>" as hex text) into a result. Each card gets its own application id,
 * sector keys and credential, which a read-back after the write checks.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class MifareCommands implements CommandSets.Builder {

    static final String DESFIRE_PICC_KEY = "00000000000000000000000000000000";
    static final String DESFIRE_APP_KEY = "00000000000000000000000000000000";
    static final String CLASSIC_DEFAULT_KEY = "FFFFFFFFFFFF";
    static final String CLASSIC_TRANSPORT_ACCESS = "FF078069";
    static final int CLASSIC_SECTOR = 1;

    @Override
    public JsonArray build(String name, JsonObject card, JsonObject config, JsonObject device) {
        String id = BackendServer.str(card, "id");
        JsonArray steps = new JsonArray();
        String technology;
        String verify = null;
        if (name.equals("SETUP")) {
            // Checks that the card can be used: its master key (DESFire) or sector key (Classic) is still the default.
            // One batch serves both families; the app skips the steps of the other one.
            technology = null;
            for (JsonElement c : card.getAsJsonObject("cardType").getAsJsonArray("configs")) {
                JsonObject mifare = c.getAsJsonObject().getAsJsonObject("mifare");
                if (mifare == null || !ndef(c.getAsJsonObject())) {
                    continue;
                }
                String variant = BackendServer.str(mifare, "variant");
                technology = technology != null ? technology : variant;
                if (variant.equals("DESFIRE_EV1")) {
                    steps.add(step("DESFIRE_SELECT_APPLICATION", "{aid:'000000'}"));
                    steps.add(step("DESFIRE_AUTHENTICATE", "{keyNum:0,keys:[{cryptoType:'2KTDES',data:'" + DESFIRE_PICC_KEY + "'}]}"));
                } else {
                    steps.add(step("CLASSIC_AUTHENTICATE", "{sector:" + CLASSIC_SECTOR + ",keysA:['" + CLASSIC_DEFAULT_KEY + "'],keysB:['" + CLASSIC_DEFAULT_KEY + "']}"));
                }
            }
            if (technology == null) {
                return null;
            }
        } else {
            JsonObject mifare = config.getAsJsonObject("mifare");
            if (mifare == null || !ndef(config)) {
                return null;
            }
            technology = BackendServer.str(mifare, "variant");
            String credential = secret(id, "credential", 32);
            if (technology.equals("DESFIRE_EV1")) {
                String aid = aid(id);
                steps.add(step("DESFIRE_SELECT_APPLICATION", "{aid:'000000'}"));
                steps.add(step("DESFIRE_AUTHENTICATE", "{keyNum:0,keys:[{cryptoType:'2KTDES',data:'" + DESFIRE_PICC_KEY + "'}]}"));
                if (name.equals("INSTALL")) {
                    steps.add(step("DESFIRE_CREATE_APPLICATION", "{aid:'" + aid + "',changeKeyAccess:0,configChangeable:true,createNeedsAuth:true,"
                            + "dirNeedsAuth:false,masterKeyChangeable:true,numKeys:1,isoFileSupported:false,cryptoType:'AES',noErrorIfExists:true}"));
                    steps.add(step("DESFIRE_SELECT_APPLICATION", "{aid:'" + aid + "'}"));
                    steps.add(step("DESFIRE_AUTHENTICATE", "{keyNum:0,keys:[{cryptoType:'AES',data:'" + DESFIRE_APP_KEY + "'}]}"));
                    steps.add(step("DESFIRE_CREATE_STD_FILE", "{fileNumber:1,commsMode:'MAC',readAccess:0,writeAccess:0,readWriteAccess:0,"
                            + "changeAccess:0,fileLength:32,noErrorIfExists:true}"));
                    steps.add(step("DESFIRE_WRITE_DATA", "{fileNumber:1,commsMode:'MAC',offset:0,data:'" + credential + "'}"));
                    steps.add(step("DESFIRE_READ_DATA", "{fileNumber:1,commsMode:'MAC',offset:0,length:32}"));
                } else if (name.equals("DELETE")) {
                    steps.add(step("DESFIRE_DELETE_APPLICATION", "{aid:'" + aid + "',noErrorIfNotExists:true}"));
                } else {
                    return null;
                }
            } else {
                String keyA = secret(id, "keyA", 6), keyB = secret(id, "keyB", 6);
                if (name.equals("INSTALL")) {
                    steps.add(step("CLASSIC_AUTHENTICATE", "{sector:" + CLASSIC_SECTOR + ",keysA:['" + CLASSIC_DEFAULT_KEY + "'],keysB:['" + CLASSIC_DEFAULT_KEY + "']}"));
                    steps.add(step("CLASSIC_WRITE_SECTOR", "{sector:" + CLASSIC_SECTOR + ",blockTrailer:{keyA:'" + keyA + "',accessRights:'"
                            + CLASSIC_TRANSPORT_ACCESS + "',keyB:'" + keyB + "'},blocks:[{block:0,data:'" + credential.substring(0, 32)
                            + "'},{block:1,data:'" + credential.substring(32) + "'}]}"));
                    steps.add(step("CLASSIC_READ_BLOCK", "{sector:" + CLASSIC_SECTOR + ",block:0}"));
                } else if (name.equals("DELETE")) {
                    steps.add(step("CLASSIC_AUTHENTICATE", "{sector:" + CLASSIC_SECTOR + ",keysA:['" + keyA + "'],keysB:['" + keyB + "']}"));
                    steps.add(step("CLASSIC_WRITE_SECTOR", "{sector:" + CLASSIC_SECTOR + ",blockTrailer:{keyA:'" + CLASSIC_DEFAULT_KEY + "',accessRights:'"
                            + CLASSIC_TRANSPORT_ACCESS + "',keyB:'" + CLASSIC_DEFAULT_KEY + "'},blocks:[{block:0,data:'" + zeros(16)
                            + "'},{block:1,data:'" + zeros(16) + "'}]}"));
                } else {
                    return null;
                }
            }
            if (name.equals("INSTALL")) {
                // what the read-back at the end must give
                verify = technology.equals("DESFIRE_EV1") ? "00" + credential : credential.substring(0, 32);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("cardTechnology", technology);
        data.add("commands", steps);
        JsonObject command = new JsonObject();
        command.addProperty("type", "MIFARE");
        command.addProperty("id", name.toLowerCase() + "-1");
        command.addProperty("data", Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8)));
        if (verify != null) {
            command.addProperty("verify", verify);
        }
        JsonArray commands = new JsonArray();
        commands.add(command);
        return commands;
    }

    @Override
    public JsonObject parse(JsonObject command, JsonObject response) {
        if (!"MIFARE".equals(BackendServer.str(command, "type"))) {
            return null;
        }
        String text = new String(Base64.getDecoder().decode(BackendServer.str(response, "data")), StandardCharsets.US_ASCII).trim();
        String uid = null, data = null, status = null;
        for (int i = 0; i + 4 <= text.length(); ) {
            String tag = text.substring(i, i + 2);
            int length = Integer.parseInt(text.substring(i + 2, i + 4), 16);
            String value = text.substring(i + 4, Math.min(text.length(), i + 4 + 2 * length));
            i += 4 + 2 * length;
            if (tag.equals("41")) {
                uid = value;
            } else if (tag.equals("40")) {
                data = value;
            } else if (tag.equals("4E")) {
                status = value;
            }
        }
        if ("9000".equals(status) && command.has("verify") && !BackendServer.str(command, "verify").equalsIgnoreCase(data)) {
            status = "6F03";
        }
        JsonObject mifare = new JsonObject();
        mifare.addProperty("statusCode", status);
        mifare.addProperty("uid", uid);
        JsonObject parsed = new JsonObject();
        parsed.add("mifare", mifare);
        parsed.addProperty("result", "9000".equals(status) ? "SUCCESS" : "FAILURE");
        return parsed;
    }

    /** Cards take the NDEF command format, which a config without formats means too. */
    private static boolean ndef(JsonObject config) {
        return !config.has("commandFormats") || config.getAsJsonArray("commandFormats").contains(new JsonPrimitive("NDEF"));
    }

    private static JsonObject step(String name, String json) {
        JsonObject step = new JsonObject();
        step.addProperty("name", name);
        step.add("data", com.google.gson.JsonParser.parseString(json));
        return step;
    }

    /** The card's DESFire application: F0 followed by two bytes of the card id. */
    static String aid(String cardId) {
        return "F0" + secret(cardId, "aid", 2);
    }

    /** Key material of one card, the same on every call. */
    static String secret(String cardId, String purpose, int bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((cardId + "/" + purpose).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes; i++) {
                sb.append(String.format("%02X", (digest[i % digest.length] ^ (i / digest.length)) & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String zeros(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append("00");
        }
        return sb.toString();
    }
}

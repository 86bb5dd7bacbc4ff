/*
 * Part of the backend stand-in: builds the CIPA_SCRIPT command sets for a key whose config uses the CIPA command
 * format (a wearable's secure element), and reads the script's responses (one response APDU a line) into a
 * result. An install first runs a loader-service (LS_SCRIPT) script that creates the key's instance on the secure
 * element: the loader's certificate (7F21), its signature (60) and the INSTALL command (40), which the element
 * answers with 6310 and a command for the host to run on its behalf. Then a CIPA script line "01 10 <key id>
 * <key>" puts the card's key in the CIPA applet; "01 20 <key id>" deletes it (the app sends a line's bytes after
 * the first as the data of a CIPA command).
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class CipaCommands implements CommandSets.Builder {

    @Override
    public JsonArray build(String name, JsonObject card, JsonObject config, JsonObject device) {
        if (config == null || !config.has("commandFormats") || !config.getAsJsonArray("commandFormats").contains(new JsonPrimitive("CIPA"))) {
            return null;
        }
        String id = BackendServer.str(card, "id");
        JsonArray commands = new JsonArray();
        if (name.equals("INSTALL")) {
            String instance = "A0000005590101" + keyId(id);
            String certificate = "7F21" + "9308" + MifareCommands.secret(id, "serial", 8) + "5F2008" + "53454C52494E4941"
                    + "5F2404" + "20991231" + "7F4943" + "8641" + "04" + MifareCommands.secret(id, "loader-key", 64);
            String signature = "6042" + "4140" + MifareCommands.secret(id, "signature", 64);
            String install = "80E60C00" + String.format("%02X", instance.length() / 2) + instance;
            String script = certificate + "\n" + signature + "\n" + "40" + String.format("%02X", install.length() / 2) + install;
            commands.add(command("LS_SCRIPT", name.toLowerCase() + "-1", script));
            commands.add(command("CIPA_SCRIPT", name.toLowerCase() + "-2", "0110" + keyId(id) + MifareCommands.secret(id, "credential", 16)));
        } else if (name.equals("DELETE")) {
            commands.add(command("CIPA_SCRIPT", name.toLowerCase() + "-1", "0120" + keyId(id)));
        } else {
            return null;
        }
        return commands;
    }

    private static JsonObject command(String type, String id, String text) {
        JsonObject command = new JsonObject();
        command.addProperty("type", type);
        command.addProperty("id", id);
        command.addProperty("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII)));
        return command;
    }

    /** The id the card's key has in the wearable's CIPA applet. */
    static String keyId(String cardId) {
        return MifareCommands.secret(cardId, "keyid", 4);
    }

    @Override
    public JsonObject parse(JsonObject command, JsonObject response) {
        String type = BackendServer.str(command, "type");
        if (!"CIPA_SCRIPT".equals(type) && !"LS_SCRIPT".equals(type)) {
            return null;
        }
        String text = new String(Base64.getDecoder().decode(BackendServer.str(response, "data")), StandardCharsets.US_ASCII).trim();
        String status = "6F00";
        boolean success = !text.isEmpty();
        for (String line : text.split("\\r?\\n")) {
            status = line.length() >= 4 ? line.substring(line.length() - 4) : "6F00";
            success &= status.equals("9000");
        }
        JsonObject parsed = new JsonObject();
        if (type.equals("LS_SCRIPT")) {
            // each loader command's answer ends in its status word, also inside 61 { 43 <type>, 44 <response> }
            parsed.add("loaderService", new JsonObject());
        } else {
            JsonObject cipa = new JsonObject();
            cipa.addProperty("statusCode", status);
            parsed.add("cipa", cipa);
        }
        parsed.addProperty("result", success ? "SUCCESS" : "FAILURE");
        return parsed;
    }
}

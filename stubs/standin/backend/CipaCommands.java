/*
 * Part of the backend stand-in: builds the CIPA_SCRIPT command sets for a key whose config uses the CIPA command
 * format (a wearable's secure element), and reads the script's responses (one response APDU a line) into a
 * result. A line "01 10 <key id> <key>" installs the card's key in the CIPA applet, "01 20 <key id>" deletes it
 * (the app sends a line's bytes after the first as the data of a CIPA command).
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
        String script;
        if (name.equals("INSTALL")) {
            script = "0110" + keyId(id) + MifareCommands.secret(id, "credential", 16);
        } else if (name.equals("DELETE")) {
            script = "0120" + keyId(id);
        } else {
            return null;
        }
        JsonObject command = new JsonObject();
        command.addProperty("type", "CIPA_SCRIPT");
        command.addProperty("id", name.toLowerCase() + "-1");
        command.addProperty("data", Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.US_ASCII)));
        JsonArray commands = new JsonArray();
        commands.add(command);
        return commands;
    }

    /** The id the card's key has in the wearable's CIPA applet. */
    static String keyId(String cardId) {
        return MifareCommands.secret(cardId, "keyid", 4);
    }

    @Override
    public JsonObject parse(JsonObject command, JsonObject response) {
        if (!"CIPA_SCRIPT".equals(BackendServer.str(command, "type"))) {
            return null;
        }
        String text = new String(Base64.getDecoder().decode(BackendServer.str(response, "data")), StandardCharsets.US_ASCII).trim();
        String status = "6F00";
        boolean success = !text.isEmpty();
        for (String line : text.split("\\r?\\n")) {
            status = line.length() >= 4 ? line.substring(line.length() - 4) : "6F00";
            success &= status.equals("9000");
        }
        JsonObject cipa = new JsonObject();
        cipa.addProperty("statusCode", status);
        JsonObject parsed = new JsonObject();
        parsed.add("cipa", cipa);
        parsed.addProperty("result", success ? "SUCCESS" : "FAILURE");
        return parsed;
    }
}

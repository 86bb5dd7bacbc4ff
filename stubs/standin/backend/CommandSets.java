/*
 * Part of the backend stand-in: the command sets of each card (SETUP, INSTALL, DELETE, ...), one list of versions
 * per name, built for the config that the card's device supports. A PUT of the responses is parsed into
 * parsedResponses and a parsedResult.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class CommandSets {

    /** Builds the commands of a command set for a card config, or gives null where it has none for that config. */
    interface Builder {
        JsonArray build(String name, JsonObject card, JsonObject config, JsonObject device);

        /** The result of one response: SUCCESS or FAILURE, with the details the app reads. */
        JsonObject parse(JsonObject command, JsonObject response);
    }

    private final BackendServer mServer;
    private final List<Builder> mBuilders = new java.util.ArrayList<>();

    CommandSets(BackendServer server) {
        mServer = server;
    }

    void addBuilder(Builder builder) {
        mBuilders.add(builder);
    }

    /**
     * The card now has a device: its INSTALL and DELETE command sets are built for the device's config. Gives the
     * name and version of each set made.
     */
    JsonArray prepare(BackendServer.Account account, String cardSelf, JsonObject card, JsonObject device) {
        JsonArray made = new JsonArray();
        JsonObject config = chooseConfig(card, device);
        if (config == null) {
            return made;
        }
        card.add("config", config);
        for (String name : new String[]{"INSTALL", "DELETE"}) {
            JsonObject set = addVersion(account, cardSelf, card, name, config, device);
            if (set != null) {
                JsonObject info = new JsonObject();
                info.add("name", set.get("name"));
                info.add("version", set.get("version"));
                made.add(info);
            }
        }
        return made;
    }

    /** A new key gets the SETUP command set that checks a card for it, where a builder has one for its configs. */
    void prepareSetup(BackendServer.Account account, String cardSelf, JsonObject card) {
        addVersion(account, cardSelf, card, "SETUP", null, null);
    }

    /** Versions run elsewhere: one per result, with the parsed responses given. */
    void record(BackendServer.Account account, String cardSelf, JsonObject card, String name, JsonArray results, JsonArray parsedResponses) {
        for (JsonElement result : results) {
            JsonObject set = newVersion(account, cardSelf, card, name, new JsonArray());
            set.addProperty("parsedResult", result.getAsString());
            set.add("parsedResponses", parsedResponses);
            setResult(card, set, result.getAsString());
        }
    }

    private JsonObject addVersion(BackendServer.Account account, String cardSelf, JsonObject card, String name, JsonObject config, JsonObject device) {
        for (Builder builder : mBuilders) {
            JsonArray commands = builder.build(name, card, config, device);
            if (commands != null) {
                return newVersion(account, cardSelf, card, name, commands);
            }
        }
        return null;
    }

    private JsonObject newVersion(BackendServer.Account account, String cardSelf, JsonObject card, String name, JsonArray commands) {
        JsonArray infos = card.getAsJsonArray("commandSets");
        JsonObject info = null;
        for (JsonElement e : infos) {
            if (name.equals(BackendServer.str(e.getAsJsonObject(), "name"))) {
                info = e.getAsJsonObject();
            }
        }
        if (info == null) {
            info = new JsonObject();
            info.addProperty("name", name);
            info.add("versions", new JsonArray());
            infos.add(info);
        }
        int version = info.getAsJsonArray("versions").size() + 1;
        JsonObject versionInfo = new JsonObject();
        versionInfo.addProperty("version", version);
        versionInfo.addProperty("parsedResult", "NONE");
        info.getAsJsonArray("versions").add(versionInfo);

        String self = cardSelf + "/command-sets/" + name + "/versions/" + version;
        JsonObject set = new JsonObject();
        set.addProperty("id", BackendServer.newId());
        set.addProperty("name", name);
        set.addProperty("version", version);
        set.add("commands", commands);
        set.addProperty("parsedResult", "NONE");
        JsonObject links = BackendServer.links(self);
        links.add("card", BackendServer.href(cardSelf));
        set.add("_links", links);
        BackendServer.stamp(set, true);
        mServer.put(self, set, account.userId);
        return set;
    }

    /** The first config of the key that the device's element supports: same tech, variant, size and a shared format. */
    private static JsonObject chooseConfig(JsonObject card, JsonObject device) {
        JsonArray wanted = card.getAsJsonObject("cardType").getAsJsonArray("configs");
        JsonObject element = device.getAsJsonObject("spec") != null ? device.getAsJsonObject("spec").getAsJsonObject("elementInfo") : null;
        if (element == null || !element.has("configs")) {
            return null;
        }
        for (JsonElement w : wanted) {
            for (JsonElement h : element.getAsJsonArray("configs")) {
                if (supports(h.getAsJsonObject(), w.getAsJsonObject())) {
                    return w.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** As CardSpec.Config.supports: the element's config can hold the key's. */
    static boolean supports(JsonObject held, JsonObject key) {
        if (!String.valueOf(BackendServer.str(held, "tech")).equals(BackendServer.str(key, "tech"))) {
            return false;
        }
        if ("MIFARE".equals(BackendServer.str(key, "tech"))) {
            JsonObject a = held.getAsJsonObject("mifare"), b = key.getAsJsonObject("mifare");
            if (!BackendServer.str(a, "variant").equals(BackendServer.str(b, "variant")) || a.get("size").getAsInt() < b.get("size").getAsInt()) {
                return false;
            }
        }
        JsonArray formatsA = held.has("commandFormats") ? held.getAsJsonArray("commandFormats") : ndef();
        JsonArray formatsB = key.has("commandFormats") ? key.getAsJsonArray("commandFormats") : ndef();
        for (JsonElement f : formatsB) {
            if (formatsA.contains(f)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray ndef() {
        JsonArray formats = new JsonArray();
        formats.add("NDEF");
        return formats;
    }

    /** GET a version; PUT its responses, which are parsed into the version's result. */
    JsonElement handle(BackendServer.Account account, String method, String path, JsonObject body) throws BackendServer.HttpError {
        JsonObject set = mServer.resources.get(path);
        if (set == null || !account.userId.equals(mServer.owners.get(path))) {
            throw BackendServer.error(404, "NOT_FOUND", "no such command set " + path, 0);
        }
        if (method.equals("GET")) {
            return set.deepCopy();
        }
        if (!method.equals("PUT")) {
            throw BackendServer.error(405, "METHOD", method, 0);
        }
        JsonArray responses = body.has("responses") ? body.getAsJsonArray("responses") : new JsonArray();
        JsonArray parsed = new JsonArray();
        String result = responses.size() == set.getAsJsonArray("commands").size() ? "SUCCESS" : "FAILURE";
        for (int i = 0; i < responses.size(); i++) {
            JsonObject response = responses.get(i).getAsJsonObject();
            JsonObject command = i < set.getAsJsonArray("commands").size() ? set.getAsJsonArray("commands").get(i).getAsJsonObject() : null;
            JsonObject p = null;
            for (Builder builder : mBuilders) {
                if (p == null && command != null) {
                    p = builder.parse(command, response);
                }
            }
            if (p == null) {
                p = new JsonObject();
                p.addProperty("result", "FAILURE");
            }
            p.add("type", response.get("type"));
            p.add("id", response.get("id"));
            if (!"SUCCESS".equals(BackendServer.str(p, "result"))) {
                result = "FAILURE";
            }
            parsed.add(p);
        }
        set.add("responses", responses);
        set.add("parsedResponses", parsed);
        set.addProperty("parsedResult", result);
        BackendServer.stamp(set, false);
        setResult(mServer.resources.get(set.getAsJsonObject("_links").getAsJsonObject("card").get("href").getAsString()), set, result);
        return set.deepCopy();
    }

    /** The card's list of versions follows the result of one. */
    private static void setResult(JsonObject card, JsonObject set, String result) {
        if (card != null) {
            for (JsonElement info : card.getAsJsonArray("commandSets")) {
                if (BackendServer.str(info.getAsJsonObject(), "name").equals(BackendServer.str(set, "name"))) {
                    for (JsonElement v : info.getAsJsonObject().getAsJsonArray("versions")) {
                        if (v.getAsJsonObject().get("version").getAsInt() == set.get("version").getAsInt()) {
                            v.getAsJsonObject().addProperty("parsedResult", result);
                        }
                    }
                }
            }
        }
    }
}

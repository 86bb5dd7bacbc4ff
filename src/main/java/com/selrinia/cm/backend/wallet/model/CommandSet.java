package com.selrinia.cm.backend.wallet.model;

import com.selrinia.cm.backend.model.Immutable;
import com.selrinia.cm.backend.model.Mutable;
import com.selrinia.cm.backend.model.RESTResource;
import com.selrinia.cm.gson.ReadOnly;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * An ordered set of commands to be executed against a {@link Card Card}.
 *
 * @see Card
 */
public class CommandSet extends RESTResource implements Immutable<CommandSet.MutableCommandSet> {

    /**
     * A {@link Card Card} relation used as the URI target for references to Card
     * objects, which are the owner of the CommandSet.
     *
     * @see RESTResource
     */
    public static final String REL_CARD = "card";

    /**
     * A static command set name used to install a Card.
     */
    public static final String NAME_INSTALL = "INSTALL";

    /**
     * A static command set name used to setup/initialize a Card.
     */
    public static final String NAME_SETUP = "SETUP";

    /**
     * A static command set name used to enable a Card.
     */
    public static final String NAME_ENABLE = "ENABLE";

    /**
     * A static command set name used to authorize a Card.
     */
    public static final String NAME_AUTHORIZE = "AUTHORIZE";

    /**
     * A static command set name used to disable a Card.
     */
    public static final String NAME_DISABLE = "DISABLE";

    /**
     * A static command set name used to delete/uninstall a Card.
     */
    public static final String NAME_DELETE = "DELETE";

    /**
     * Returns the URI of a CommandSet by name for a given command sets URI.
     *
     * @param commandSetsUri the command sets URI of a Card to build the CommandSet URI from.
     * @param name           the CommandSet name.
     * @return the CommandSet URI.
     */
    public static String getUriByName(String commandSetsUri, String name) {
        // Plain concatenation with no slash handling: "cs" and "SETUP" give "cs/SETUP", and a base
        // ending in "/" yields a doubled slash.
        return commandSetsUri + "/" + name;
    }

    /**
     * Returns the URI of a CommandSet by name and version for a given command sets URI.
     *
     * @param commandSetsUri the command sets URI of a Card to build the CommandSet URI from.
     * @param name           the CommandSet name.
     * @param version        the CommandSet version.
     * @return the CommandSet URI.
     */
    public static String getUriByName(String commandSetsUri, String name, int version) {
        // Example: "cs", "SETUP" and 2 give "cs/SETUP/versions/2". The version is used as given,
        // including 0 or negative values.
        return commandSetsUri + "/" + name + "/versions/" + version;
    }

    /**
     * Returns the URI of a CommandSet by name and version for a given Card.
     *
     * @param card    the card to get CommandSet URI from.
     * @param name    the CommandSet name.
     * @param version the CommandSet version.
     * @return the CommandSet URI.
     */
    public static String getUriByName(Card card, String name, int version) {
        // Takes the card's command sets URI from card.getUri(), then appends the name and version
        // segments.
        return getUriByName(Card.getCommandSetsUri(card.getUri()), name, version);
    }

    /**
     * Returns the URI of this CommandSet by name.
     *
     * @return this CommandSet URI.
     */
    public String getUriByName() {
        // Built from the "card" link plus this object's own name and version. A set made by
        // createLocal keeps version at 0, so the URI ends in "/versions/0".
        return getUriByName(Card.getCommandSetsUri(getLink(REL_CARD)), name, version);
    }

    /**
     * Result of the execution of a command set.
     */
    public enum Result {
        SUCCESS,
        FAILURE,
        UNKNOWN,
        NONE
    }

    @ReadOnly
    private String name;

    @ReadOnly
    private int version;

    // Known upgradable versions.
    @ReadOnly
    private List<Integer> upgradableVersions;

    @ReadOnly
    private List<Command> commands;

    /**
     * Represents a request to a specific platform module (e.g., mifare).
     */
    public static class Command {

        /**
         * The possible commands type.
         */
        public enum Type {
            /**
             * ParsedResponse has one constructor and payload class per type, so a new type here
             * also needs a matching constructor and payload there.
             */
            APDU, LS_SCRIPT, CIPA_SCRIPT, MIFARE
        }

        public final Type type;

        /**
         * ID that can be used to help execute an async command and later map to
         * the corresponding response.
         */
        public final String id;

        /**
         * Input data for the command. Underlying technology or platform module
         * may process this info. In case of APDU, for instance, this is the hex
         * content of the C-APDU.
         */
        public final String data;

        /**
         * Values are stored as given; none are checked for null.
         */
        public Command(Type type, String id, String data) {
            this.type = type;
            this.id = id;
            this.data = data;
        }

        @Override
        public String toString() {
            return "Command(" + type + "): id=" + id + ", data=" + data;
        }
    }

    /**
     * Represents a response from a specific platform module (e.g., mifare).
     */
    public static class Response {

        public final Command.Type type;

        // See the equivalent property in Command.
        public final String id;

        /**
         * Data from the response. Depending on the underlying technology or
         * platform module, this is a specific string (e.g., the hex content of
         * an R-APDU).
         */
        public final String data;

        public Response(Command.Type type, String id, String data) {
            this.type = type;
            this.id = id;
            this.data = data;
        }

        @Override
        public String toString() {
            return "Response(" + type + "): id=" + id + ", data=" + data;
        }
    }

    /**
     * Represents the result of the execution of a command from a specific
     * platform module (e.g., mifare).
     */
    public static class ParsedResponse {

        /**
         * Always fixed by the constructor to match the payload it was given.
         */
        public final Command.Type type;

        public final String id;

        // Specific modules context information; only the one matching the type is set.
        public final LoaderService loaderService;
        public final Mifare mifare;
        public final Cipa cipa;
        public final Apdu apdu;

        public final Result result;

        /**
         * Each constructor sets type from its payload parameter and nulls the other three
         * payloads, so at most one payload is non-null and it always agrees with type.
         */
        public ParsedResponse(String id, Result result, Mifare mifare) {
            this.type = Command.Type.MIFARE;
            this.id = id;
            this.result = result;
            this.mifare = mifare;
            loaderService = null;
            cipa = null;
            apdu = null;
        }

        public ParsedResponse(String id, Result result, LoaderService loaderService) {
            this.type = Command.Type.LS_SCRIPT;
            this.id = id;
            this.result = result;
            this.mifare = null;
            this.loaderService = loaderService;
            this.cipa = null;
            this.apdu = null;
        }

        public ParsedResponse(String id, Result result, Apdu apdu) {
            this.type = Command.Type.APDU;
            this.id = id;
            this.result = result;
            this.mifare = null;
            this.loaderService = null;
            this.cipa = null;
            this.apdu = apdu;
        }

        public ParsedResponse(String id, Result result, Cipa cipa) {
            this.type = Command.Type.CIPA_SCRIPT;
            this.id = id;
            this.result = result;
            this.mifare = null;
            this.loaderService = null;
            this.cipa = cipa;
            this.apdu = null;
        }

        @Override
        public String toString() {
            // Payloads are tested in a fixed order. When the supplied payload was null, only type,
            // id and result are printed.
            String string = "ParsedResponse(" + type + "): id=" + id + ", result=" + result;
            if (mifare != null) {
                string += ", mifare=" + mifare;
            } else if (loaderService != null) {
                string += ", loaderService=" + loaderService;
            } else if (cipa != null) {
                string += ", cipa=" + cipa;
            } else if (apdu != null) {
                string += ", apdu=" + apdu;
            }
            return string;
        }

        public static class Mifare {
            public final String statusCode;
            public final String uid;

            public Mifare(String statusCode, String uid) {
                this.statusCode = statusCode;
                this.uid = uid;
            }

            @Override
            public String toString() {
                return "(statusCode = " + statusCode + ", uid=" + uid + ")";
            }
        }

        public static class LoaderService {
            public final String rgk;
            public final String pkCertificate;

            public LoaderService(String rgk, String pkCertificate) {
                this.rgk = rgk;
                this.pkCertificate = pkCertificate;
            }

            @Override
            public String toString() {
                return "(rgk = " + rgk + ", pkCertificate=" + pkCertificate + ")";
            }
        }

        public static class Cipa {
            public final String statusCode;

            public Cipa(String statusCode) {
                this.statusCode = statusCode;
            }

            @Override
            public String toString() {
                return "(statusCode = " + statusCode + ")";
            }
        }

        public static class Apdu {
            public final String statusCode;

            public Apdu(String statusCode) {
                this.statusCode = statusCode;
            }

            @Override
            public String toString() {
                return "(statusCode = " + statusCode + ")";
            }
        }
    }

    /**
     * Read from and written to JSON under "parsedResult", not "result", so renaming the field
     * keeps that key.
     */
    @SerializedName("parsedResult")
    @ReadOnly
    private Result result;

    List<Response> responses;

    List<ParsedResponse> parsedResponses;

    /**
     * Used through MutableCommandSet, which starts from empty fields.
     */
    private CommandSet() {
    }

    private CommandSet(String name, List<Command> commands) {
        this.name = name;
        this.commands = commands;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns a read-only view, or null when the list is absent; callers must handle null rather
     * than an empty list.
     */
    public List<Integer> getUpgradableVersions() {
        if (upgradableVersions != null) {
            return Collections.unmodifiableList(upgradableVersions);
        }
        return null;
    }

    /**
     * Same null-or-view rule. The view reflects later changes to the stored list, which
     * createLocal keeps by reference.
     */
    public List<Command> getCommands() {
        if (commands != null) {
            return Collections.unmodifiableList(commands);
        }
        return null;
    }

    public List<Response> getResponses() {
        if (responses != null) {
            return Collections.unmodifiableList(responses);
        }
        return null;
    }

    public List<ParsedResponse> getParsedResponses() {
        if (parsedResponses != null) {
            return Collections.unmodifiableList(parsedResponses);
        }
        return null;
    }

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "CommandSet " + getName() + "(id=" + getId() + ")";
    }

    @Override
    public MutableCommandSet mutate() {
        // The copy starts with every field unset; it keeps the source only for getSource() and
        // getUri().
        return new MutableCommandSet(this);
    }

    /**
     * Creates a local CommandSet object by a name
     *
     * @param name     command set name
     * @param commands command set commands
     * @return local command set object with a given name and commands
     */
    public static CommandSet createLocal(String name, List<Command> commands) {
        // Stores the caller's list by reference and leaves version at 0 and result null.
        return new CommandSet(name, commands);
    }

    public static class MutableCommandSet extends CommandSet implements Mutable<CommandSet> {

        /**
         * transient keeps the source out of what Gson serializes.
         */
        private final transient CommandSet mSource;

        private MutableCommandSet(CommandSet source) {
            super();
            this.mSource = source;
        }

        @Override
        public CommandSet getSource() {
            return mSource;
        }

        @Override
        public String getUri() {
            // Returns null when there is no source, since the copy holds no URI of its own.
            if (mSource != null) {
                return mSource.getUri();
            }
            return null;
        }

        /**
         * Replaces the whole list; passing null clears it.
         */
        public MutableCommandSet setResponses(List<Response> responses) {
            this.responses = responses;
            return this;
        }
    }
}

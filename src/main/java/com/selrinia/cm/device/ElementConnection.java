/*
 * Base class for a connection to a device element that runs a batch of encoded commands and
 * returns encoded responses. runCommands passes each command through decodeCommandData, the
 * overridable runCommand(type, String) and encodeResponseData, so subclasses handle plain strings
 * while callers exchange Base64 payloads. The base runCommand rejects every type and disconnect
 * does nothing, so subclasses override what they support.
 */
package com.selrinia.cm.device;

import android.util.Base64;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.backend.wallet.model.CommandSet;

import java.util.List;

public abstract class ElementConnection {

    /**
     * Set once in the constructor and exposed by getElementId.
     */
    protected final String mElementId;
    private static final String TAG = "ElementConnection";

    public String getElementId() {
        return mElementId;
    }

    protected ElementConnection(String elementId) {
        mElementId = elementId;
    }

    /**
     * Unchecked, so it leaves runCommands without being declared, for a command lacking data or of
     * an unsupported type.
     */
    public static final class IllegalCommandException extends IllegalArgumentException {
        public IllegalCommandException(String cause) {
            super(cause);
        }
    }

    public void disconnect() {
    }

    /**
     * Rejects a command missing its type or its data before decoding, then turns the Base64
     * payload into a String using the platform default charset.
     */
    private String decodeCommandData(CommandSet.Command command) {
        if(command.type == null || command.data == null)
            throw new IllegalCommandException("Command has no data");

        byte[] decoded = Base64.decode(command.data, Base64.DEFAULT);
        return new String(decoded);
    }

    /**
     * Echoes the command's type and id so each response can be matched to its command; NO_WRAP
     * keeps the Base64 text on a single line.
     */
    private CommandSet.Response encodeResponseData(String response, CommandSet.Command command) {
        final String res_b64 = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
        return new CommandSet.Response(
                command.type,
                command.id,
                res_b64);
    }

    private CommandSet.Response runCommand(CommandSet.Command command) throws InterruptedException, DeviceIOException, ElementException {
        final String decoded = decodeCommandData(command);
        final String response = runCommand(command.type, decoded);

        return encodeResponseData(response, command);
    }

    // Subclasses override this for the command types they support.
    @Blocking
    protected String runCommand(CommandSet.Command.Type type, String command) throws InterruptedException, DeviceIOException, ElementException {
        throw new IllegalCommandException("Unsupported command type " + type);
    }

    // Responses are appended in the same order as the commands.
    @Blocking
    public List<CommandSet.Response> runCommands(List<CommandSet.Command> commands, List<CommandSet.Response> resp) throws InterruptedException, DeviceIOException, ElementException {
        for (CommandSet.Command command : commands) {
            CommandSet.Response response = runCommand(command);
            resp.add(response);
        }
        return resp;
    }

}

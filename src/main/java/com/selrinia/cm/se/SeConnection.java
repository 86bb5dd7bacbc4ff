/*
 * Routes command requests to secure element script runners. runCommand wraps the incoming text in
 * ScriptData, dispatches on the command type to the loader service, CIPA or APDU runner, and
 * returns the result text. Any other type goes to ElementConnection. Each runner here throws
 * IllegalCommandException, so a subclass supports a script kind by overriding its runner.
 */
package com.selrinia.cm.se;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.device.DeviceIOException;
import com.selrinia.cm.device.ElementConnection;
import com.selrinia.cm.device.ElementException;

public abstract class SeConnection extends ElementConnection {
    private static final String TAG = "SeConnection";


    @Override
    @Blocking
    public String runCommand(CommandSet.Command.Type type, String data) throws InterruptedException, DeviceIOException, ElementException {
        switch(type) {
            case LS_SCRIPT:
                return this.executeLsScript(ScriptData.fromData(data)).getData();
            case CIPA_SCRIPT:
                return this.executeCipaScript(ScriptData.fromData(data)).getData();
            case APDU:
                return this.executeApduScript(ScriptData.fromData(data)).getData();
            default:
                return super.runCommand(type, data);
        }
    }

    /**
     * Subclasses that support loader service scripts override this; left as is, an LS_SCRIPT
     * command fails here.
     */
    @Blocking
    public ScriptData executeLsScript(ScriptData data) throws InterruptedException, DeviceIOException, ElementException {
        throw new IllegalCommandException("Loader Service not supported");
    }


    @Blocking
    public ScriptData executeCipaScript(ScriptData data) throws InterruptedException, DeviceIOException, ElementException {
        throw new IllegalCommandException("CIPA not supported");
    }

    @Blocking
    public ScriptData executeApduScript(ScriptData data) throws ElementException {
        throw new IllegalCommandException("APDUs not supported");
    }

    protected SeConnection(String address) { super(address); }
}

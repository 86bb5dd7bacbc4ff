package com.selrinia.cm.backend.push.model;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.wallet.model.CommandSet;

import java.util.Collections;
import java.util.List;

@Internal
public class CommandSetsChangedMessage extends Message {

    /**
     * Gson fills this by reflection despite the final null initializer.
     */
    private final List<CommandSet> commandSets = null;

    private CommandSetsChangedMessage() {
    }

    public List<CommandSet> getCommandSets() {
        return Collections.unmodifiableList(commandSets);
    }
}

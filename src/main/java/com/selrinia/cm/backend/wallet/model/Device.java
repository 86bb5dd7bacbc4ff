/*
 * Models a device record as a REST resource, with Device offering only getters and MutableDevice
 * acting as its builder. A MutableDevice comes either from mutate() on an existing device or from
 * create() with no source, and its setters return the same object so calls can be chained.
 * Device's own fields are not copied from the source by mutate(), so a new mutable copy starts
 * with them unset. The source is kept only to answer getSource() and getUri().
 */
package com.selrinia.cm.backend.wallet.model;

import com.selrinia.cm.backend.model.Immutable;
import com.selrinia.cm.backend.model.Mutable;
import com.selrinia.cm.backend.model.RESTResource;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a device that hosts Card entities.
 */
public class Device extends RESTResource implements Immutable<Device.MutableDevice> {

    /**
     * A {@link Card Card} relation used to link to Card objects
     * hosted by a Device.
     */
    public static final String REL_CARDS = "cards";

    /**
     * Pairs a connection kind with the address used to reach the device over it; both fields are
     * final.
     */
    public static class Bearer {

        public enum Type {
            BT, WIFI, NFC, LOCAL
        }

        public final Type type;
        public final String address;

        public Bearer(Type type, String address) {
            this.type = type;
            this.address = address;
        }
    }

    public static class OsInfo {

        public final String name;
        public final String version;

        public OsInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    /**
     * Package-private so the MutableDevice subclass can assign them directly; on a plain Device
     * they stay null unless set by other code in the package.
     */
    DeviceSpec spec;
    String name;
    String elementId;
    String hostId;
    Host host;
    List<Bearer> bearers;
    OsInfo osInfo;

    private Device() {
    }

    public DeviceSpec getSpec() {
        return spec;
    }

    public String getName() {
        return name;
    }

    public String getElementId() {
        return elementId;
    }

    public String getHostId() {
        return hostId;
    }

    public Host getHost() {
        return host;
    }

    /**
     * Wraps the live list rather than a copy, so later addBearer calls on the same object show
     * through; null when no bearer was ever added.
     */
    public List<Bearer> getBearers() {
        if (bearers != null) {
            return Collections.unmodifiableList(bearers);
        }
        return null;
    }

    /**
     * Searches the bearers for one whose type equals the argument; returns null without searching
     * when no list was ever created.
     */
    public Bearer getBearer(Bearer.Type type) {
        if (bearers != null) {
            return CollectionUtils.find(bearers, input -> input.type.equals(type));
        }
        return null;
    }

    public OsInfo getOsInfo() {
        return osInfo;
    }

    @Override
    public String toString() {
        return "Device " + getName() + " (" + getId() + ")";
    }

    @Override
    public MutableDevice mutate() {
        return new MutableDevice(this);
    }

    /**
     * Builds a mutable device with no source, so getSource() and getUri() on it return null.
     */
    public static MutableDevice create() {
        return new MutableDevice(null);
    }

    public static class MutableDevice extends Device implements Mutable<Device> {

        private transient Device mSource;

        private MutableDevice(Device source) {
            super();
            this.mSource = source;
        }

        public MutableDevice setSpec(DeviceSpec spec) {
            this.spec = spec;
            return this;
        }

        public MutableDevice setName(String name) {
            this.name = name;
            return this;
        }

        public MutableDevice setElementId(String elementId) {
            this.elementId = elementId;
            return this;
        }

        public MutableDevice setHostId(String hostId) {
            this.hostId = hostId;
            return this;
        }

        /**
         * The list is created lazily on the first add; insertion order is kept and the same type
         * may be added more than once.
         */
        public MutableDevice addBearer(Bearer bearer) {
            if (bearers == null) {
                bearers = new ArrayList<>();
            }
            bearers.add(bearer);
            return this;
        }

        public MutableDevice setOsInfo(OsInfo osInfo) {
            this.osInfo = osInfo;
            return this;
        }

        @Override
        public Device getSource() {
            return mSource;
        }

        @Override
        public String getUri() {
            // The URI always comes from the source device, since this copy is not a stored
            // resource itself.
            if (mSource != null) {
                return mSource.getUri();
            }
            return null;
        }
    }
}

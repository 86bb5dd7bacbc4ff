/*
 * Immutable description of a device's hardware, covering its form factor, the secure element it
 * carries, and optional manufacturer and model strings. The two-argument constructors on
 * DeviceSpec and ElementInfo delegate to the full ones with null manufacturer and model.
 * ElementInfo keeps its card configurations private and hands them out only as a read-only view.
 */
package com.selrinia.cm.backend.wallet.model;

import java.util.Collections;
import java.util.List;

public class DeviceSpec {

    public enum FormFactor {
        PHONE, TABLET, WATCH, BAND, FOB, WEARABLE, PASSIVE_CARD, UNKNOWN
    }

    public static class ElementInfo {

        public enum Type {
            EMBEDDED_SE, UICC, HCE
        }

        public final Type type;
        public final String manufacturer;
        public final String model;
        /**
         * Stored as passed, so changes made later through the caller's own reference still appear
         * in getConfigs().
         */
        private final List<CardSpec.Config> configs;

        public ElementInfo(Type type, List<CardSpec.Config> configs,
                           String manufacturer, String model) {
            this.type = type;
            this.configs = configs;
            this.manufacturer = manufacturer;
            this.model = model;
        }

        public ElementInfo(Type type, List<CardSpec.Config> configs) {
            this(type, configs, null, null);
        }

        /**
         * Returns null, not an empty list, when the element was built with null configs.
         */
        public List<CardSpec.Config> getConfigs() {
            if (configs != null) {
                return Collections.unmodifiableList(configs);
            }
            return null;
        }
    }

    public final FormFactor formFactor;

    public final ElementInfo elementInfo;

    public final String manufacturer;
    public final String model;

    public DeviceSpec(FormFactor formFactor, ElementInfo elementInfo, String manufacturer, String model) {
        this.formFactor = formFactor;
        this.elementInfo = elementInfo;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public DeviceSpec(FormFactor formFactor, DeviceSpec.ElementInfo elementInfo) {
        this(formFactor, elementInfo, null, null);
    }
}

/*
 * Describes a card type with its localized name, category, description, attributes and technical
 * configurations. Config ties one tech variant, Mifare or Javacard, to command formats and
 * optional device models. Its supports() decides whether one config can serve another by checking
 * device overlap, tech compatibility and a shared command format. List getters hand out read-only
 * views, or null where a list is absent.
 */
package com.selrinia.cm.backend.wallet.model;

import com.selrinia.cm.backend.model.LocalizedString;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Data class representing a cardspec data object, which is a description of a card
 * provided by a Brand/Issuer.
 */
public class CardSpec extends AssetResource {

    public static final String ASSET_PRIMARY_ICON = "primaryIcon";
    public static final String ASSET_BACKGROUND_IMAGE= "backgroundImage";

    /**
     * If the card is personalized, the field contains a "Personal number" which can be displayed
     * to the user for his/her convenience.
     */
    public static final String ATTRIBUTE_KEY_PNO = "pno";

    private final List<Attribute> attributes = null;

    public final LocalizedString name;
    public final String category;
    public final LocalizedString description;
    private final List<Config> configs;

    /**
     * Wraps the plain strings in LocalizedString and leaves configs null, so getConfigs returns
     * null for specs built here.
     */
    protected CardSpec(String name, String category, String description) {
        this.name = new LocalizedString(name);
        this.category = category;
        this.description = new LocalizedString(description);
        this.configs = null;
    }

    public List<Attribute> getAttributes() {
        return attributes != null ? Collections.unmodifiableList(attributes) : null;
    }

    public List<Config> getConfigs() {
        return configs != null ? Collections.unmodifiableList(configs) : null;
    }

    //Inner data classes

    public enum Category {
        PAYMENT,
        TRANSPORT,
        LOYALTY,
        ACCESS,
        EVENT
    }

    public static final class Config {
        public final Tech tech;
        public final Mifare mifare;
        public final Javacard javacard;
        private final List<CommandFormat> commandFormats;
        private final List<String> deviceModels;

        /**
         * Returns the stored list itself rather than a read-only view. A null list means supports
         * applies no device restriction.
         */
        public final List<String> getDeviceModels() {
            return deviceModels;
        }

        public enum Tech {
            JAVACARD,
            MIFARE
        }

        public enum CommandFormat {
            NDEF,
            CIPA,
            DIRECT_SD
        }

        /**
         * Chooses tech from the runtime class of techData and keeps only the matching field; any
         * other TechData, including null, throws IllegalArgumentException.
         */
        public Config(TechData techData, List<CommandFormat> commandFormats, List<String> deviceModels) {
            this.commandFormats = commandFormats;
            this.deviceModels = deviceModels;
            if (techData instanceof Mifare) {
                tech = Tech.MIFARE;
                mifare = (Mifare) techData;
                javacard = null;
            } else if (techData instanceof Javacard) {
                tech = Tech.JAVACARD;
                javacard = (Javacard) techData;
                mifare = null;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public Config(TechData techData, List<CommandFormat> commandFormats) {
            this(techData, commandFormats, null);
        }

        public final TechData getTechData(){
            switch (tech){
                case MIFARE:{
                    return mifare;
                }
                case JAVACARD:{
                    return javacard;
                }
            }
            return null;
        }

        public final List<CommandFormat> getCommandFormats() {
            // A missing format list counts as NDEF only, so such a config shares a format only
            // with configs that accept NDEF.
            return commandFormats != null ? Collections.unmodifiableList(commandFormats) : Arrays.asList(CommandFormat.NDEF);
        }

        /**
         * Device models are compared only when both sides list them; if either is null, that check
         * passes. For example, [a, b] against [c] gives false, while [a] against null moves on to
         * the tech and format checks.
         */
        public final boolean supports(Config other) {
            List<String> deviceModels = getDeviceModels();
            if (deviceModels != null && other.deviceModels != null && !CollectionUtils.intersects(deviceModels, other.deviceModels)) {
                return false;
            }
            TechData techData = getTechData();
            // Tech support is asked of this config's TechData with the other's as argument, so the
            // check runs in one direction, as the Mifare size rule shows.
            return techData != null && techData.supports(other.getTechData()) && CollectionUtils.intersects(getCommandFormats(), other.getCommandFormats());
        }

        public static class Javacard extends TechData {
            @Override
            public boolean supports(TechData other) {
                // Any Javacard supports any other Javacard; no fields are compared.
                return other instanceof Javacard;
            }
        }

        public static abstract class TechData {
            public abstract boolean supports(TechData other);
        }

        public static final class Mifare extends TechData{

            public static final int SIZE_1K = 1024;
            public static final int SIZE_4K = 4096;
            public static final int SIZE_8K = 8192;

            public final Variant variant;
            public final int size;

            public Mifare(Variant variant, int size) {
                this.variant = variant;
                this.size = size;
            }

            @Override
            public final boolean supports(TechData other) {
                if (other instanceof Mifare) {
                    Mifare that = (Mifare) other;
                    // Needs the same variant and at least the other's size. A CLASSIC 4096
                    // supports a CLASSIC 1024 but not the reverse, and never supports a
                    // DESFIRE_EV1.
                    return this.variant.equals(that.variant) && this.size >= that.size;
                } else {
                    return false;
                }
            }

            public enum Variant {
                CLASSIC,
                DESFIRE_EV1
            }
        }

    }
}

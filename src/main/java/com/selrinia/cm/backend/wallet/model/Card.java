package com.selrinia.cm.backend.wallet.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrinia.cm.backend.model.Immutable;
import com.selrinia.cm.backend.model.LocalizedString;
import com.selrinia.cm.backend.model.Mutable;
import com.selrinia.cm.gson.ReadOnly;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Data class representing a card resource served by the wallet service.
 */
public class Card extends AssetResource implements Immutable<Card.MutableCard> {

    public static final String ASSET_PRIMARY_ICON = "primaryIcon";
    public static final String ASSET_SMALL_ICON = "smallIcon";
    public static final String ASSET_BACKGROUND_IMAGE = "backgroundImage";

    public static final String ATTRIBUTE_KEY_BALANCE = "balance";
    public static final String ATTRIBUTE_RESOURCE_IDENTIFIER = "resource_identifier";
    public static final String ATTRIBUTE_RESOURCE_NAME = "resource_name";
    public static final String ATTRIBUTE_RESOURCE_PROVIDER = "resource_provider";
    /**
     * Indicates when the card becomes active.
     */
    public static final String ATTRIBUTE_VALIDITY_PERIOD_FROM = "validity_period_from";
    /**
     * Indicates when the card becomes invalid/expired.
     */
    public static final String ATTRIBUTE_VALIDITY_PERIOD_TO = "validity_period_to";
    /**
     * Indicates if the payment account(s) are automatically renewed (credit)
     * or the funds must be replenished (debit).
     */
    public static final String ATTRIBUTE_VALIDITY_RENEWAL = "validity_renewal";

    public static final String REL_COMMAND_SETS = "command-sets";
    public static final String REL_DEVICE = "device";
    public static final String REL_TRANSACTIONS = "transactions";

    @ReadOnly
    private List<Attribute> attributes;
    @ReadOnly
    LocalizedString description;
    @ReadOnly
    LocalizedString name;
    @ReadOnly
    private Provider provider;
    @ReadOnly
    Issuer issuer;
    /**
     * As last received from the wallet server.
     *
     * @see #getStatus()
     */
    Status status;
    /**
     * As last received from the wallet server.
     *
     * @see #getApprovalStatus()
     */
    ApprovalStatus approvalStatus;
    CardSpec.Config config;
    String deviceId;
    @ReadOnly
    private Device device;
    /**
     * Masked card number. Format not specified, may vary from card to card.
     */
    @SerializedName("retractedNumber")
    String displayNumber;
    @ReadOnly
    @SerializedName("cardType")
    private CardSpec cardSpec;
    @ReadOnly
    private Error error;
    @ReadOnly
    private Map<String, Brand> brands;
    @ReadOnly
    private ElementData elementData;
    @ReadOnly
    private List<CommandSetInfo> commandSets;
    @ReadOnly
    private ActivationStatus activationStatus;
    /**
     * Stays 0 when the data omits it.
     */
    @ReadOnly
    private int cardGroup;
    @ReadOnly
    private boolean authorizable;
    /**
     * Indicates if the card is allowed to be used for transactions.
     */
    boolean enabled;
    @ReadOnly
    Validity validity;

    /**
     * Appends without normalizing: "…/cards/7/" would give "…/cards/7//command-sets".
     */
    public static String getCommandSetsUri(String cardUri) {
        return cardUri+"/"+ REL_COMMAND_SETS;
    }

    private Card() {
        //Card constructor is private because it's only deserialized by GSON.
    }

    /**
     * Never returns null. An unknown name yields an info with null versions, which the install
     * checks read as "never run". With duplicate names the first entry wins. When commandSets is
     * set, name must not be null.
     */
    public CommandSetInfo getCommandSetInfo(String name) {
        if (commandSets != null) {
            for (CommandSetInfo info : commandSets) {
                if (name.equals(info.name)) {
                    return info;
                }
            }
        }
        return new CommandSetInfo(name, null);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public CardSpec.Config getConfig() {
        return config;
    }

    public LocalizedString getName() {
        return name;
    }

    public LocalizedString getDescription() {
        return description;
    }

    /**
     * Get the displayable (masked) version of the card number.
     *
     * @return A masked card number or {@code null} if not set. No format specified. May vary from card to card.
     */
    public String getDisplayNumber() {
        return displayNumber;
    }

    public Issuer getIssuer() {
        return issuer;
    }

    /**
     * A stored approvalStatus wins; only without it is the value derived from status.
     */
    public ApprovalStatus getApprovalStatus() {
        ApprovalStatus status = approvalStatus;
        if (status != null) {
            return status;
        }
        // Switching on an enum throws NullPointerException when it is null, so this requires
        // status whenever approvalStatus is null.
        switch (this.status) {
            case PENDING_USER_APPROVAL: {
                status = ApprovalStatus.PENDING_USER_APPROVAL;
                break;
            }
            case USER_APPROVED: {
                status = ApprovalStatus.USER_APPROVED;
                break;
            }
            case USER_REJECTED: {
                status = ApprovalStatus.USER_REJECTED;
                break;
            }
            // PENDING_INSTALLATION, INSTALLED and FAILED have no approval counterpart and map
            // here.
            default: {
                status = ApprovalStatus.NOT_APPLICABLE;
            }
        }
        return status;
    }

    /**
     * Status of a card. Some of the card statuses can be inferred from last {@code INSTALL}
     * command set run result of the card.
     */
    public Status getStatus() {
        // Uses the last version that has a result, not the latest version: [v1 SUCCESS, v2 NONE]
        // still gives INSTALLED.
        CommandSet.Result installResult = getCommandSetInfo(CommandSet.NAME_INSTALL).getLastRunResult();
        if (installResult == CommandSet.Result.SUCCESS) {
            return Status.INSTALLED;
        } else if (installResult == CommandSet.Result.FAILURE) {
            return Status.FAILED;
        }
        if (approvalStatus != null) {
            switch (approvalStatus) {
                case PENDING_USER_APPROVAL: {
                    return Status.PENDING_USER_APPROVAL;
                }
                case USER_REJECTED: {
                    return Status.USER_REJECTED;
                }
                case USER_APPROVED: {
                    // Only a MutableCard reports USER_APPROVED; a card as received reports
                    // PENDING_INSTALLATION for the same approval.
                    return this instanceof MutableCard ? Status.USER_APPROVED : Status.PENDING_INSTALLATION;
                }
                // NOT_APPLICABLE lands here, so cards needing no approval read as pending
                // installation.
                default: {
                    return Status.PENDING_INSTALLATION;
                }
            }
        }
        // Reached only when INSTALL has no run result and approvalStatus is null.
        return status;
    }

    public Validity getValidity() {
        return validity;
    }

    /**
     * Get the group identifier of this card, this can be used to enforce
     * client side allowed combinations of cards.
     *
     * @return The group identifier of this card.
     */
    public int getCardGroup() {
        return cardGroup;
    }

    public ActivationStatus getActivationStatus() {
        return activationStatus;
    }

    public CardSpec getCardSpec() {
        return cardSpec;
    }

    public Error getError() {
        return error;
    }

    public ElementData getElementData() {
        return elementData;
    }

    public Provider getProvider() {
        return provider;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Looks at deviceId only; the device field is not consulted and may still be null.
     */
    public boolean hasDevice() {
        return getDeviceId() != null;
    }

    public List<Attribute> getAttributes() {
        return attributes != null ? Collections.unmodifiableList(attributes) : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Indicates whether the card is authorized for transactions.
     *
     * @return {@code true} if the card has been authorized for transactions.
     */
    public boolean isAuthorizable() {
        return authorizable;
    }

    /**
     * usage is a key such as Brand.PRIMARY; null when there are no brands or no entry.
     */
    public Brand getBrand(String usage) {
        return brands != null ? brands.get(usage) : null;
    }

    /**
     * True whenever the card lists the use case, even with an empty version list.
     */
    public boolean hasCommandSet(String useCase) {
        return getCommandSetInfo(useCase).versions != null;
    }

    /**
     * Check if the card is installable which means that the latest version of the `install`
     * command set exists and has not been executed successfully.
     *
     * @return {@code true} if the card has not been (successfully) installed yet.
     */
    public boolean isInstallable() {
        // Looks only at the latest version, so [v1 SUCCESS, v2 NONE] is installable even though
        // getStatus reports INSTALLED.
        CommandSetInfo installCommand = getCommandSetInfo(CommandSet.NAME_INSTALL);
        CommandSetInfo.Version installVersion = installCommand.getLatestVersion();
        return installVersion != null && installVersion.result != CommandSet.Result.SUCCESS;
    }

    @Override
    public String toString() {
        return "Card " + (getName() != null ? getName().getValue() : null) + " (" + getId() + ")";
    }

    @Override
    public MutableCard mutate() {
        // The mutable card starts with default fields, not copies of this card's. Only getUri
        // forwards to the source, so other getters return null or defaults until set.
        return new MutableCard(this);
    }

    /**
     * A mutable version of this card on which mutating calls can be made and then persisted
     * to the wallet service.
     *
     * @see #getSource()
     * @see Card
     */
    public static class MutableCard extends Card implements Mutable<Card> {
        /**
         * GSON skips transient fields, so serializing the mutable card leaves out the source.
         */
        private final transient Card mSource;

        private MutableCard(Card source) {
            mSource = source;
        }

        /**
         * Set the card approval status. {@link ApprovalStatus#PENDING_USER_APPROVAL} is not allowed here.
         *
         * @param approvalStatus A user approval status. Can not be {@link ApprovalStatus#PENDING_USER_APPROVAL}.
         * @return This instance.
         * @throws IllegalArgumentException if a not allowed {@code approvalStatus} value is used.
         */
        public MutableCard setApprovalStatus(ApprovalStatus approvalStatus) {
            // A null argument throws NullPointerException. NOT_APPLICABLE and
            // PENDING_USER_APPROVAL throw before either field changes.
            switch (approvalStatus) {
                case USER_REJECTED: {
                    this.status = Card.Status.USER_REJECTED;
                    break;
                }
                case USER_APPROVED: {
                    this.status = Status.USER_APPROVED;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid user approval status");
                }
            }
            // Both fields are set together so that getStatus, which prefers approvalStatus, agrees
            // with status.
            this.approvalStatus = approvalStatus;
            return this;
        }

        /**
         * Set the card status.
         *
         * @param status A card status.
         * @return This instance
         */
        public MutableCard setStatus(Status status) {
            // Leaves approvalStatus alone. Since getStatus prefers approvalStatus, a status set
            // here is overridden once an approval status is present.
            this.status = status;
            return this;
        }

        public MutableCard setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public MutableCard setConfig(CardSpec.Config config) {
            this.config = config;
            return this;
        }

        public MutableCard setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public String getUri() {
            // The URI comes from the source so the mutation addresses the same resource; it is
            // null when there is no source.
            return mSource != null ? mSource.getUri() : null;
        }

        @Override
        public Card getSource() {
            return mSource;
        }
    }

    public static class CommandSetInfo {

        public static final int NO_VERSION = -1;

        private final String name;
        private final List<Version> versions;

        private CommandSetInfo(String name, List<Version> versions) {
            this.name = name;
            this.versions = versions;
        }

        private CommandSetInfo() {
            //Used by GSON for default initialization
            this(null, null);
        }

        public List<Version> getVersions() {
            return versions != null ? Collections.unmodifiableList(versions) : null;
        }

        /**
         * Get the latest (by version) version this command set.
         *
         * @return The last available version of this command set or {@code null} if none available.
         */
        public Version getLatestVersion() {
            // Takes the last element without comparing version numbers, so the list must already
            // be in ascending order.
            return (versions == null || versions.isEmpty()) ? null : versions.get(versions.size() - 1);
        }

        /**
         * Last version that has a run result.
         *
         * @return The version last run or {@code null} if none has a result.
         */
        public Version getLastRunVersion() {
            // Scans the whole list and keeps the last version with a result, whatever its outcome:
            // [SUCCESS, FAILURE, NONE] returns the FAILURE version.
            Version lastRunVersion = null;
            if (versions != null) {
                for (Version version : versions) {
                    if (version.result != CommandSet.Result.NONE) {
                        lastRunVersion = version;
                    }
                }
            }
            return lastRunVersion;
        }

        /**
         * The result of last version execution.
         *
         * @return A result of this command set's last run or {@link CommandSet.Result#NONE} if not run.
         */
        public CommandSet.Result getLastRunResult() {
            Version lastRunVersion = getLastRunVersion();
            return lastRunVersion != null ? lastRunVersion.result : CommandSet.Result.NONE;
        }

        public static class Version {
            public final int version;
            /**
             * Result of the command set run.
             */
            @SerializedName("parsedResult")
            public final CommandSet.Result result;

            /**
             * A version delivered without "parsedResult" keeps NONE and counts as never run.
             */
            private Version() {
                //Used by GSON for default initialization
                version = 0;
                result = CommandSet.Result.NONE;
            }

        }

    }

    public static class Brand {

        public static final String PRIMARY = "primary";
        public static final String SECONDARY = "secondary";

        private final String name = null;

        private Brand() {
        }

        public String getName() {
            return name;
        }

    }

    /**
     * GSON uses the private constructor and leaves assets null; the public one builds an issuer
     * locally.
     */
    public static final class Issuer implements AssetHolder {

        public static final String ASSET_PRIMARY_ICON = "primaryIcon";

        private final String name;
        private Map<String, Asset> assets;

        private Issuer() {
            name = null;
        }

        public Issuer(String name, Asset primaryIcon) {
            this.name = name;
            // assets is still null here, so a new map holds only the primary icon. A null icon is
            // stored as a key with a null value.
            this.assets = AssetDelegate.addAsset(assets, ASSET_PRIMARY_ICON, primaryIcon);
        }

        public final String getName() {
            return name;
        }

        @NonNull
        @Override
        public final Map<String, Asset> getAssets() {
            return AssetDelegate.getAssets(assets);
        }

        @Nullable
        @Override
        public final Asset getAsset(String key) {
            return AssetDelegate.getAsset(assets, key);
        }

        @Nullable
        @Override
        public final String getAssetUri(String key) {
            return AssetDelegate.getAssetUri(assets, key);
        }

    }

    /**
     * Data class implementing the representation of a card transaction
     * when the transaction has been parsed to some structured information.
     */
    public static class Transaction {

        /**
         * The monetary amount (positive or negative) of the transaction, which must
         * include a {@code currency} attribute normally.
         */
        public static final String ATTRIBUTE_KEY_AMOUNT = "amount";

        /**
         * The monetary currency of the transaction. The {@link #ATTRIBUTE_KEY_AMOUNT} attribute may also
         * contain the currency.
         */
        public static final String ATTRIBUTE_KEY_CURRENCY = "currency";

        /**
         * If the transaction relates to transport, this attribute should
         * be the destination/end stop of the transport.
         *
         * @see #ATTRIBUTE_KEY_ORIGIN
         */
        public static final String ATTRIBUTE_KEY_DESTINATION = "destination";

        /**
         * if the transaction relates to shopping, this attribute should contain
         * the detailed items and their quantity.
         */
        public static final String ATTRIBUTE_KEY_ITEM_LIST = "item_list";

        /**
         * Name of the merchandiser that the card transaction has been issued to.
         */
        public static final String ATTRIBUTE_KEY_MERCHANT_NAME = "merchant_name";

        /**
         * Name of the operator.
         */
        public static final String ATTRIBUTE_KEY_OPERATOR = "operator";

        /**
         * If the transaction relates to transport, this attribute should
         * be the origin/starting stop.
         *
         * @see #ATTRIBUTE_KEY_DESTINATION
         */
        public static final String ATTRIBUTE_KEY_ORIGIN = "origin";

        public static final String ATTRIBUTE_KEY_RESOURCE_NAME = "resource_name";
        public static final String ATTRIBUTE_KEY_RESOURCE_PROVIDER = "resource_provider";

        /**
         * Name of the vessel (boat/ferry) that transport transaction relates to.
         */
        public static final String ATTRIBUTE_KEY_VESSEL_NAME = "vessel_name";

        private final List<Attribute> attributes = null;
        public final Date date = null;
        public final String action = null;
        public final String location = null;

        private Transaction() {
            //Used by GSON for default initialization
        }

        public List<Attribute> getAttributes() {
            return attributes != null ? Collections.unmodifiableList(attributes) : null;
        }
    }

    /**
     * code stays 0 when absent, and 0 matches none of the constants below.
     */
    public static class Error {

        public static final int CARD_DATA_MISSING = 1;
        public static final int COMMAND_SET_GENERATION_FAILED = 2;
        public static final int CUSTOM = 99;

        public final int code;
        public final String reason;

        protected Error() {
            code = 0;
            reason = null;
        }

    }

    public static class ElementData {

        public final Spsd spsd = null;
        public final Javacard javacard = null;
        public final Mifare mifare = null;

        protected ElementData() {

        }

        public static class Mifare {
            public final String uid = null;

            private Mifare() {
            }

        }

        public static class Spsd {
            public final String aid = null;

            private Spsd() {
            }

        }

        public static class Javacard {
            private final List<Applet> applets = null;

            private Javacard() {
            }

            public List<Applet> getApplets() {
                return applets != null ? Collections.unmodifiableList(applets) : null;
            }

            public static class Applet {
                public final String aid = null;
                public final String name = null;

                /**
                 * Sequence number of this applet.
                 */
                public final int sequenceNumber;
                public final Rank rank;

                private Applet() {
                    sequenceNumber = 0;
                    rank = null;
                }

                public enum Rank {
                    PRIMARY,
                    ALTERNATE
                }

            }
        }

    }

    /**
     * Card is valid (can be used for transactions) or invalid if it has expired.
     *
     * @see #ATTRIBUTE_VALIDITY_PERIOD_TO
     */
    public enum Validity {
        VALID,
        INVALID,
        EXPIRED;
    }

    public enum ActivationStatus {
        NOT_APPLICABLE,
        PENDING_USER_AUTHENTICATION,
        PENDING_PROVIDER_ACTIVATION,
        ACTIVATED,
        SUSPENDED,
        DEACTIVATED
    }

    /**
     * There are some differences between approval status and status parameter.
     * Approval status is used to keep latest user approval status made for the card.
     * Approval status carries NOT_APPLICABLE value as well in cases when
     * we create cards without requiring user approval.
     * <p>
     * In protocol status means:
     * Status is INSTALLED or FAILED if the latest result of INSTALL command set is either
     * successful or failure.
     * <p>
     * Card can have status PENDING_USER_APPROVAL | PENDING_INSTALLATION | USER_REJECTED | USER_APPROVED, if it has execution attempt,
     * but the command set is not executed successfully yet.
     *
     */
    public enum Status {
        /**
         * The card has not (yet) been approved for installation by the user,
         * do user approve this card?
         */
        PENDING_USER_APPROVAL,

        /**
         * The card has been approved
         */
        USER_APPROVED,
        /**
         * The card installation has been rejected by the user.
         */
        USER_REJECTED,

        /**
         * The card has been approved for installation but the
         * install command set has not been run to completion.
         */
        PENDING_INSTALLATION,

        /**
         * The card's last install command set run succeeded.
         */
        INSTALLED,

        /**
         * The card's last install command set run failed (regardless of earlier attempts).
         */
        FAILED
    }

    public enum ApprovalStatus {
        /**
         * There are no user-approval for the card installation required
         */
        NOT_APPLICABLE,

        /**
         * The card is awaiting user approval
         */
        PENDING_USER_APPROVAL,

        /**
         * The card has been approved
         */
        USER_APPROVED,

        /**
         * The card installation has been rejected by the user.
         */
        USER_REJECTED
    }
}

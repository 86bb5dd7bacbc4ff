package com.selrinia.cm.ui.card;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selrinia.cm.backend.model.LocalizedString;
import com.selrinia.cm.backend.wallet.model.Attribute;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Provider;
import com.selrinia.cm.utils.CollectionUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CardUtils {

    private static final String TAG = "CardUtils";

    private CardUtils() {
        // Not instantiable
    }

    /**
     * Returns card issuer information.
     *
     * @param card The card
     * @return the card issuer information
     */
    public static Card.Issuer getCardIssuer(Card card) {
        Card.Issuer issuer = card.getIssuer();
        if (issuer != null) {
            return issuer;
        }

        // Fall back to provider information when no issuer is set.
        Provider provider = card.getProvider();
        // The provider name and its primary icon stand in for the issuer, and a new Issuer is
        // built on each call.
        return new Card.Issuer(provider.getName(), provider.getAsset(Provider.ASSET_PRIMARY_ICON));
    }

    /**
     * Returns the card description
     *
     * @param card The card
     * @return the card description, or the spec description if undefined
     */
    public static LocalizedString getCardDescription(Card card) {
        // If the card description is undefined, fallback to spec value
        LocalizedString description = card.getDescription();

        // A description object whose value is null also falls back to the spec description.
        if (description == null || description.getValue() == null) {
            description = card.getCardSpec().description;
        }
        return description;
    }

    /**
     * Returns the card short description
     *
     * @param card The card
     * @return the card name, or the spec name if undefined
     */
    public static LocalizedString getCardName(Card card) {
        // If the card name is undefined, fallback to spec value
        LocalizedString shortName = card.getName();

        // A name object whose value is null also falls back to the spec name.
        if (shortName == null || shortName.getValue() == null) {
            shortName = card.getCardSpec().name;
        }
        return shortName;
    }

    /**
     * Searches for an attribute matching a specific key (case-insensitive).
     *
     * @param key        Key to match
     * @param attributes Attributes
     * @return The first attribute with the key specified or null if none were found
     */
    public static Attribute findAttribute(List<Attribute> attributes, String key) {
        // Each attribute key is dereferenced, so attributes must have non-null keys. A null search
        // key matches nothing.
        return CollectionUtils.find(attributes, a -> a.getKey().equalsIgnoreCase(key));
    }


    /**
     * Formats the transaction date to a String according to the current locale.
     *
     * @param date Transaction date
     * @return The formatted date
     */
    public static String formatTransactionDate(Date date) {
        if (date != null) {
            Locale locale = Locale.getDefault();
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            // HH is the 24-hour clock, so 14:05 prints as 14:05.
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm", locale);
            return df.format(date) + " " + tf.format(date);
        } else {
            // A null date yields an empty string, never null.
            return "";
        }
    }

    /**
     * Formats the attribute value to a String that can be displayed in the transaction details screen.
     *
     * @param attribute  Attribute to format
     * @param attributes All attributes, used to look up the currency of an amount
     * @return formatted value
     */
    public static String formatAttributeValue(Attribute attribute, List<Attribute> attributes) {
        String value = attribute.getValue().getValue();

        // Only the amount key is reformatted. Every other value is returned as stored.
        switch (attribute.getKey().toLowerCase()) {
            case Card.Transaction.ATTRIBUTE_KEY_AMOUNT:
                // The currency comes from a sibling attribute. Without one, the raw amount is
                // returned.
                value = formatAmount(value, findAttribute(attributes, Card.Transaction.ATTRIBUTE_KEY_CURRENCY));
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * Formats an amount into a user-friendly currency representation.
     *
     * @param amount            Raw amount
     * @param currencyAttribute Currency attribute, may be null
     * @return formatted amount
     */
    private static String formatAmount(String amount, Attribute currencyAttribute) {
        if (currencyAttribute != null) {
            try {
                // Currency.getInstance throws IllegalArgumentException for a code that is not a
                // known ISO 4217 code, which the outer catch handles.
                Currency currency = Currency.getInstance(currencyAttribute.getValue().getValue());
                // Symbol placement and separators follow the default locale. For example, 12.5
                // with EUR in a German locale gives "12,50 €".
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                formatter.setCurrency(currency);
                // NumberFormatException extends IllegalArgumentException, so this inner catch
                // keeps a bad amount from being logged as a bad currency.
                try {
                    // Double.parseDouble expects a dot as decimal separator whatever the locale,
                    // e.g. "12.5".
                    amount = formatter.format(Double.parseDouble(amount));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Could not parse and convert amount into currency format, using raw value '" + amount + "'");
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid currency attribute, using raw amount value '" + amount + "'");
            }
        }

        return amount;
    }

    /**
     * Formats the attribute name to a String that can be displayed in the transaction details screen.
     *
     * @param context   Context
     * @param attribute Attribute
     * @return formatted name
     */
    public static String formatAttributeName(Context context, Attribute attribute) {
        String name = getDefaultAttributeName(context, attribute.getKey());

        // The resource string takes precedence over the attribute's own name. The result is null
        // if neither exists.
        if (TextUtils.isEmpty(name) && attribute.getName() != null) {
            name = attribute.getName().getValue();
        }

        return name;
    }

    /**
     * Gets the default attribute name.
     *
     * @param context      Context
     * @param attributeKey Attribute key
     * @return name from string resources, or null if none exists
     */
    private static String getDefaultAttributeName(Context context, String attributeKey) {
        // The key maps to a resource name, e.g. key "Amount" gives
        // transaction_attribute_name_amount. getIdentifier returns 0 when no such string exists.
        int attributeNameId = context.getResources().getIdentifier("transaction_attribute_name_" + attributeKey.toLowerCase(),
                "string", context.getPackageName());
        if (attributeNameId != 0) {
            return context.getString(attributeNameId);
        }
        return null;
    }

    /**
     * Returns information on last known install status.
     *
     * @param card Card
     * @return Install status
     */
    public static InstallInfo getInstallInfo(Card card) {
        return new InstallInfo(card.getCommandSetInfo(CommandSet.NAME_INSTALL));
    }

    public static class InstallInfo {

        private final Card.CommandSetInfo.Version mLatestVersion;
        private final int[] mResultCount;
        private final Card.CommandSetInfo.Version mLastRunVersion;

        private InstallInfo(Card.CommandSetInfo commandSetInfo) {
            Card.CommandSetInfo.Version lastRunVersion = null;
            Card.CommandSetInfo.Version latestVersion = null;
            // There is one counter per Result constant, indexed by ordinal.
            int[] resultCount = new int[CommandSet.Result.values().length];

            List<Card.CommandSetInfo.Version> versions = commandSetInfo.getVersions();

            // With no versions, both stay null, so the card is neither installed nor failed and
            // both version getters return -1.
            if (versions != null) {
                // Latest is the last listed version; last run is the last one with a result
                for (Card.CommandSetInfo.Version version : versions) {
                    // Example: for versions [1 SUCCESS, 2 FAILURE, 3 NONE], latest is 3 and last
                    // run is 2. So isFailed is true and isInstalled is false.
                    resultCount[version.result.ordinal()]++;
                    if (version.result != CommandSet.Result.NONE) {
                        lastRunVersion = version;
                    }
                    latestVersion = version;
                }
            }

            mLatestVersion = latestVersion;
            mLastRunVersion = lastRunVersion;
            mResultCount = resultCount;
        }

        public boolean isInstalled() {
            return mLastRunVersion != null && mLastRunVersion.result == CommandSet.Result.SUCCESS;
        }

        public boolean isUpdated() {
            // Successes are counted across all versions, so this is true once at least two runs
            // succeeded, e.g. an install and one update.
            return mResultCount[CommandSet.Result.SUCCESS.ordinal()] > 1;
        }

        public boolean isFailed() {
            return mLastRunVersion != null && mLastRunVersion.result == CommandSet.Result.FAILURE;
        }

        public int getInstalledVersion() {
            // This returns -1 whenever the last run did not succeed, even if an earlier run did.
            if (isInstalled()) {
                return mLastRunVersion.version;
            } else {
                return -1;
            }
        }

        public int getLatestVersion() {
            // This is the last listed version whether or not it has run. It is -1 when there are
            // no versions.
            if (mLatestVersion != null) {
                return mLatestVersion.version;
            } else {
                return -1;
            }
        }
    }
}

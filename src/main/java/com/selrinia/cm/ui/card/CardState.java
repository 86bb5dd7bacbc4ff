/*
 * Derives one display state for a card from its fields and the command handler. An install in
 * progress overrides everything else; otherwise the checks run in a fixed order and the first
 * match wins, so a card meeting several conditions gets only the earliest state.
 */
package com.selrinia.cm.ui.card;

import android.content.Context;

import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.command.CommandHandler;

public enum CardState {
    PENDING_USER_APPROVAL,
    PENDING_DEVICE_SELECTION,
    PENDING_USER_AUTHENTICATION,
    PENDING_PROVIDER_ACTIVATION,
    PENDING_COMMANDS,
    PENDING_INSTALLATION,
    INSTALLING,
    PENDING_UPDATE,
    INSTALL_FAILED,
    SERVICE_ERROR,
    EXPIRED,
    INVALID,
    SUSPENDED,
    DEACTIVATED,
    ACTIVE;

    public static CardState from(Context context, Card card) {
        CardState cardState;

        boolean installing = CommandHandler.isInstallingCard(context, card);

        if (installing) {
            cardState = INSTALLING;
        } else {
            Device device = card.getDevice();
            // A missing activation status counts as NOT_APPLICABLE, so none of the activation
            // checks below match it.
            Card.ActivationStatus activationStatus = card.getActivationStatus() != null
                    ? card.getActivationStatus()
                    : Card.ActivationStatus.NOT_APPLICABLE;
            CardUtils.InstallInfo installInfo = CardUtils.getInstallInfo(card);
            Card.Validity validity = card.getValidity();

            // Expiry is checked first, so an expired card shows EXPIRED even if it also awaits
            // approval or failed to install.
            if (Card.Validity.EXPIRED.equals(validity)) {
                cardState = EXPIRED;
            } else if (Card.ApprovalStatus.PENDING_USER_APPROVAL.equals(card.getApprovalStatus())) {
                cardState = PENDING_USER_APPROVAL;
            } else if (device == null) {
                cardState = PENDING_DEVICE_SELECTION;
            } else if (installInfo.isFailed()) {
                cardState = INSTALL_FAILED;
            } else if (Card.ActivationStatus.PENDING_USER_AUTHENTICATION.equals(activationStatus)) {
                cardState = PENDING_USER_AUTHENTICATION;
            } else if (card.isInstallable()) {
                if (installInfo.isInstalled()) {
                    cardState = PENDING_UPDATE;
                } else {
                    cardState = PENDING_INSTALLATION;
                }
            } else if (Card.ActivationStatus.PENDING_PROVIDER_ACTIVATION.equals(activationStatus)) {
                cardState = PENDING_PROVIDER_ACTIVATION;
            } else if (Card.ActivationStatus.SUSPENDED.equals(activationStatus)) {
                cardState = SUSPENDED;
            } else if (Card.ActivationStatus.DEACTIVATED.equals(activationStatus)) {
                cardState = DEACTIVATED;
            } else if (Card.Validity.INVALID.equals(validity)) {
                cardState = INVALID;
            } else if (installInfo.isInstalled()) {
                cardState = ACTIVE;
            } else if (card.getError() != null) {
                cardState = SERVICE_ERROR;
            } else {
                cardState = PENDING_COMMANDS;
            }
        }

        return cardState;
    }
}

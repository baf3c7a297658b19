/*
 * Receives the lock's answer to the confirm packet that CardModifyCall sends for a new card.
 * Acceptance reports the card number to the caller. Rejection deletes the card record that was
 * just stored, then passes the error on.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.LockExpandInfoType;
import SDK.error.Error;

import app.ble.frame.Packet;
import app.record.RecordUploader;

public final class CardAddCall extends BleDeviceCall {
    public final CardModifyCall owner;
    public final String cardNumber;

    public CardAddCall(CardModifyCall owner, String cardNumber) {
        this.owner = owner;
        this.cardNumber = cardNumber;
    }

    @Override
    public void success(Object val) {
        owner.callback.success(cardNumber);
    }

    @Override
    public void fail(Error error) {
        // The delete uses the card number, the same value CardModifyCall stored as the record's
        // content.
        RecordUploader.deleteExpandInfo(owner.manager.deviceAddress, LockExpandInfoType.Card, cardNumber);
        owner.callback.fail(error);
    }
}

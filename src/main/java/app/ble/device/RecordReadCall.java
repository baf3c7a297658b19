package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.DeviceRecord;
import SDK.error.Error;
import SDK.net.NetResponse;

import app.api.ApiClient;
import app.ble.frame.Packet;
import errors.CommonErrors;
import app.record.RecordUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Handles one page of records. It requests the next page until the lock reports none left, then
 * uploads everything collected.
 */
public final class RecordReadCall extends BleDeviceCall<Packet> {
    public final BleDeviceImpl owner;
    public final List records;
    public final int index;
    public final BleDeviceCall call;

    public RecordReadCall(int i, BleDeviceCall bleDeviceCall, BleDeviceImpl bleDeviceImpl, List list) {
        this.owner = bleDeviceImpl;
        this.records = list;
        this.index = i;
        this.call = bleDeviceCall;
    }

    @Override
    public final void success(Packet packet) {
        Integer[] numArr = packet.payload;
        int length = numArr.length;
        // the last two bytes hold the number of records still on the lock
        int remaining = (numArr[length - 2].intValue() << 8) + numArr[length - 1].intValue();
        String substring = packet.payloadHex();
        String hex = substring.substring(0, substring.length() - 4);
        // Each record is 16 hex digits. For example, "0102000365000000" splits into "01", "02",
        // "0003" and 0x65000000.
        int i = hex.length() / 16;
        ArrayList arrayList = new ArrayList();
        for (int i2 = 0; i2 < i; i2++) {
            String substring2 = hex.substring(i2 * 16, (i2 * 16) + 16);
            DeviceRecord deviceRecord = new DeviceRecord(substring2.substring(0, 2), substring2.substring(2, 4), substring2.substring(4, 8), Long.parseLong(substring2.substring(8), 16));
            arrayList.add(deviceRecord);
        }
        records.addAll(arrayList);
        if (remaining > 0) {
            // The next page reuses the same page size and list, so records from every page end up
            // together.
            owner.readRecords(index, records, call);
        } else {
            // The upload is a blocking request, so it runs on the owner's executor.
            owner.executor.execute(() -> uploadRecords(records, call));
        }
    }

    private void uploadRecords(List list, BleDeviceCall bleDeviceCall) {
        String address = owner.deviceAddress;
        ExecutorService executors = RecordUploader.executor;
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", address);
        params.put("list", list);
        NetResponse response = ApiClient.request("/api/v2/device/slock/upload/record", false, ApiClient.gson.toJson(params));
        Error error = new Error(response.getCode(), response.getError());
        if (error.code == CommonErrors.success.code) {
            bleDeviceCall.success(list);
        } else {
            bleDeviceCall.fail(error);
        }
    }

    @Override
    public final void fail(Error error) {
        this.call.fail(error);
    }
}

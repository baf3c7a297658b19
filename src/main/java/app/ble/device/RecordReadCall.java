/*
 * Handles one page of the lock's record read. It decodes the page and appends it to the shared
 * list. It then either asks BleDeviceImpl.readRecords for the next page or, once the lock reports
 * none left, uploads the whole list to the server on the executor.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.DeviceRecord;
import SDK.error.Error;
import SDK.net.NetResponse;

import app.api.ApiClient;
import app.ble.frame.Packet;
import errors.CommonErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RecordReadCall extends BleDeviceCall<Packet> {
    public final BleDeviceImpl owner;
    public final List<DeviceRecord> records;
    public final int pageSize;
    public final BleDeviceCall call;

    public RecordReadCall(int pageSize, BleDeviceCall call, BleDeviceImpl owner, List<DeviceRecord> records) {
        this.owner = owner;
        this.records = records;
        this.pageSize = pageSize;
        this.call = call;
    }

    @Override
    public final void success(Packet packet) {
        Integer[] payload = packet.payload;
        // For example, final bytes 0x01 and 0x02 mean 258 records remain.
        int length = payload.length;
        // the last two bytes hold the number of records still on the lock
        int remaining = (payload[length - 2] << 8) + payload[length - 1];
        String payloadHex = packet.payloadHex();
        // Dropping the last four hex characters removes the remaining-count bytes. Each record is
        // 16 hex characters, so a 34-byte payload leaves 64 characters, which is 4 records.
        String hex = payloadHex.substring(0, payloadHex.length() - 4);
        int count = hex.length() / 16;
        List<DeviceRecord> page = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String record = hex.substring(i * 16, (i * 16) + 16);
            // The fields are split into 2, 2, 4 and 8 hex characters, and the last is parsed as a
            // hex number.
            DeviceRecord deviceRecord = new DeviceRecord(record.substring(0, 2), record.substring(2, 4), record.substring(4, 8), Long.parseLong(record.substring(8), 16));
            page.add(deviceRecord);
        }
        records.addAll(page);
        if (remaining > 0) {
            owner.readRecords(pageSize, records, call);
        } else {
            owner.executor.execute(() -> uploadRecords(records, call));
        }
    }

    private void uploadRecords(List<DeviceRecord> list, BleDeviceCall bleDeviceCall) {
        String address = owner.deviceAddress;
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", address);
        params.put("list", list);
        NetResponse response = ApiClient.request("/api/v2/device/slock/upload/record", false, ApiClient.gson.toJson(params));
        Error error = new Error(response.getCode(), response.getError());
        // The caller receives the full accumulated list only when the upload succeeds.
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

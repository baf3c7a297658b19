/*
 * Holds one device frame and serializes it. toBytes first sets length and checksum, then writes
 * marker, two-byte length, group, code, subCode, errorCode, payload and checksum, leaving out any
 * null field. Short frames, with a marker above 230, therefore carry no length. Payload values are
 * kept as Integers and written as their low byte.
 */
package app.ble.frame;

import android.util.Log;

// 帧
public final class Packet {
    public Integer marker = 0xE1;  // 标识值  正确反馈 225 异常反馈 232

    public Integer length = null;  // 数据长度 (group + code + subCode + errorCode + payload + checksum 的字节数)
    public Integer group = null;   // 分组
    public Integer code = null;    // 指令码

    public Integer subCode = null; // 子指令
    public Integer errorCode = null; // 错误代码
    public Integer[] payload = null; // 载荷 (参数项)

    public Integer checksum = null;  // 校验码  由 updateChecksum 计算

    public final void updateChecksum() {
        int sum = marker;

        if (length == null) {
            updateLength();
        }
        if (length != null) {
            sum += length;
        }
        if (group != null) {
            sum += group;
        }
        if (code != null) {
            sum += code;
        }
        if (subCode != null) {
            sum += subCode;
        }
        if (errorCode != null) {
            sum += errorCode;
        }
        if (payload != null) {
            for (int i : payload) {
                sum += i;
            }
        }

        // The checksum is the sum of all set fields modulo 256. For example, marker 225, length 6,
        // group 3, code 1, subCode 2 and payload 0x10 0x20 sum to 285, giving 29 (0x1D).
        checksum = sum > 255 ? sum % 256 : sum;
    }

    // 标识值 > 230 时不设定数据长度
    public final void updateLength() {
        // Short frames keep length as it is, null for a new packet, and toBytes then omits it.
        if (marker > 230) {
            return;
        }

        // Four counts group, code, subCode and checksum, so two payload bytes without an errorCode
        // give 6.
        int len = 4 ;
        if (errorCode != null) {  // 带错误代码
            len++;
        }
        if (payload != null) {
            len += payload.length;
        }
        length = len;
    }

    // 输出字节
    public final byte[] toBytes() {
        updateLength();
        updateChecksum();

        // The size follows the same null checks as the writes below, so every slot is filled.
        int len = 1;
        if (length != null) {
            len = len + 2;
        }
        if (group != null) {
            len++;
        }
        if (code != null) {
            len++;
        }
        if (subCode != null) {
            len++;
        }
        if (errorCode != null) {
            len++;
        }
        if (payload != null) {
            len += payload.length;
        }
        if (checksum != null) {
            len++;
        }

        final byte[] bytes = new byte[len];
        int i = 0;

        bytes[i++] = marker.byteValue();
        if (length != null) {
            // Length is written big-endian, e.g. 6 becomes 0x00 0x06.
            bytes[i++] = (byte)(length / 256);
            bytes[i++] = (byte)(length % 256);
        }
        if (group != null) {
            bytes[i++] = group.byteValue();
        }
        if (code != null) {
            bytes[i++] = code.byteValue();
        }
        if (subCode != null) {
            bytes[i++] = subCode.byteValue();
        }
        Log.i("TAG", "toByteArray: 长度所以还好？？？？？？？？？？？？？？？" + i);

        StringBuilder str = new StringBuilder("toByteArray: 长度所以还好？？？？？？？？？？？？？？？");
        updateLength();
        updateChecksum();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%02X", marker));
        sb.append(String.format("%04X", length));
        sb.append(String.format("%02X", group));
        sb.append(String.format("%02X", code));
        sb.append(String.format("%02X", subCode));

        if (errorCode != null) {
            sb.append(String.format("%02X", errorCode));
        }
        if (payload != null) {
            for (int pay : payload) {
                sb.append(String.format("%02X", pay));
            }
        }
        sb.append(String.format("%02X", checksum));

        Log.i("TAG", str.append(sb).toString());

        if (errorCode != null) {
            bytes[i++] = errorCode.byteValue();
        }
        if (payload != null) {
            for (int pay : payload) {
                bytes[i++] = (byte)pay;
            }
        }

        // checksum is never null here because updateChecksum always assigns it.
        bytes[i] = checksum.byteValue();

        return bytes;
    }

    // 载荷的十六进制字符串
    public final String payloadHex() {
        StringBuilder sb = new StringBuilder();
        // Requires payload to be set.
        for (int pay : payload) {
            sb.append(String.format("%02X", pay));
        }
        return sb.toString();
    }

    // 十六进制字符串 -> 载荷
    public final void setPayloadHex(String hex) {
        // An odd-length string gets a leading zero, so "ABC" yields 0x0A, 0xBC; non-hex characters
        // make parseInt throw.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        payload = new Integer[hex.length()/2];
        for (int i = 0; i < hex.length(); i += 2) {
            payload[i/2] = Integer.parseInt(hex.substring(i, i + 2), 16);
        }
    }
}

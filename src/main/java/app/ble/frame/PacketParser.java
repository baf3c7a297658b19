/*
 * Converts raw reply bytes into a Packet and builds outgoing command packets from hex payloads.
 */
package app.ble.frame;

public final class PacketParser {
    /**
     * Any failure, such as a null or too-short array, returns null instead of throwing.
     */
    public static Packet parse(byte[] array) {  // 解析字节
        try {
            final Packet packet = new Packet();
            int i = 0;

            packet.marker = array[i++] & 0xFF;
            if (packet.marker > 230) {  // 短帧：无数据长度、分组与指令码
                packet.subCode = array[i++] & 0xFF;
                if (packet.marker == 232) {  // 异常返回附带有错误代码
                    packet.errorCode = array[i++] & 0xFF;
                }

                // Everything between the header and the last byte is payload. For example, E8 02
                // 05 0F gives subCode 2, errorCode 5, an empty payload and checksum 0x0F.
                packet.payload = new Integer[array.length - i - 1]; // 载荷长度
                for (int j = 0; j < packet.payload.length; j++) {
                    packet.payload[j] = array[i++] & 0xFF;
                }
                packet.checksum = array[i] & 0xFF;
            } else {
                // The length field is stored but not used here; the payload size comes from the
                // array length.
                packet.length = (array[i++] & 0xFF) * 256 + (array[i++] & 0xFF);  // 数据长度
                packet.group = array[i++] & 0xFF;  // 分组
                packet.code = array[i++] & 0xFF;   // 指令码

                packet.subCode = array[i++] & 0xFF;  // 子指令
                // Long frames carry an errorCode when the marker is even.
                if (packet.marker % 2 == 0) {  // 异常返回附带有错误代码
                    packet.errorCode = array[i++] & 0xFF;
                }
                packet.payload = new Integer[array.length - i - 1]; // 载荷长度
                for (int j = 0; j < packet.payload.length; j++) {
                    packet.payload[j] = array[i++] & 0xFF;
                }
                packet.checksum = array[i] & 0xFF;
            }

            return packet;
        } catch (Exception ex) {
            return null;
        }
    }

    // 由十六进制载荷构建帧
    public static Packet create(String payloadHex, int code, int subCode) {
        // Marker stays at its default 0xE1; length and checksum are filled in by toBytes.
        final Packet packet = new Packet();
        packet.group = 3;
        packet.code = code;
        packet.subCode = subCode;
        packet.setPayloadHex(payloadHex);
        return packet;
    }
}

package app.util;

/**
 * 字节与十六进制字符串转换
 */
public final class HexUtil {

    /**
     * Upper-case hex, two digits a byte: {0x0A, (byte) 0xBC} gives "0ABC".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

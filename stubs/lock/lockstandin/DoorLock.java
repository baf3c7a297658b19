/*
 * Stand-in for the door lock (a device, which can't be had here): it keeps its own key, owner,
 * settings, clock, log and credentials, and answers each frame the phone writes from that state,
 * in the lock's frame format. The Robolectric shadows beside it put the locks in range into the
 * phone's Bluetooth world; nothing in the app knows of it.
 */
package lockstandin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import app.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the lock's whole state in memory and answers each frame written to FF01 from that state:
 * short E7 frames for pairing and unlocking, long E1 frames for settings, log, credentials and
 * firmware. The answers are returned as a list at once for the Gatt shadow to notify on FF02.
 * Unlike a real lock, nothing is sensed or moved, and the fields are public so a test can set or
 * read them directly.
 */
public final class DoorLock {
    public static final UUID SERIAL_SERVICE = uuid("FFF1");
    public static final UUID WRITE = uuid("FF01");
    public static final UUID NOTIFY = uuid("FF02");
    public static final UUID TOKEN = uuid("FF03");
    public static final UUID INFO_SERVICE = uuid("180A");
    public static final UUID BATTERY = uuid("2A23");
    public static final UUID MODEL = uuid("2A24");
    public static final UUID VERSION = uuid("2A26");

    /** Error codes of the lock's answers. */
    static final int DONE = 0, VERIFY_FAILED = 1, FAILED = 2, REPEATED = 4, NOT_NEW = 6, UPGRADE_FAILED = 21, UNPROCESSABLE = 255;

    private static final Map<String, DoorLock> IN_RANGE = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String deviceId;
    public final String address;
    /** Hardware mask (keyboard, card, fingerprint, face, ...) and liveness block, as 2A24 gives it. */
    public byte[] model = {2, 0x03, (byte) 0xF8, 1, 0};
    public byte[] version = {0x01, 0x02};
    /**
     * Fixed at 87 unless a test assigns another value; a real lock reports its measured charge,
     * which changes.
     */
    public int battery = 87;
    /** The 12 settings bytes, in DeviceStatusInfo's order. */
    public byte[] settings = {0, 1, 1, 5, 0, 10, 60, -1, -1, -1, -1, -1};
    /** The number of the card held to the reader when a card is added; random when unset. */
    public Integer cardOnReader;

    public byte[] key;
    public boolean owned;
    public long clockOffset;
    /** The log, oldest first: event, mode, user id (2 bytes), UTC seconds (4 bytes). */
    public final List<byte[]> log = new ArrayList<>();
    /** Kept credentials by "code/id", the value true when frozen. */
    public final Map<String, Boolean> credentials = new LinkedHashMap<>();
    /** Firmware parts received whole, their CRC checked. */
    public final List<byte[]> firmwareParts = new ArrayList<>();
    public int opened;
    /** The long frames the lock has heard, as "code/subCode". */
    public final List<String> heard = new ArrayList<>();
    /** Radio loss: the next firmware chunk written never arrives. */
    public boolean loseChunk;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private boolean linked;
    private boolean authenticated;
    private byte[] token;
    private int mtu = 23;
    private String pending;
    private int nextId = 1;
    private TreeMap<Integer, byte[]> chunks;

    /**
     * @param deviceId a five-character lock type and the 12 hex digits of its MAC
     */
    public DoorLock(String deviceId) {
        this.deviceId = deviceId;
        this.address = deviceId.substring(5).replaceAll("(..)(?!$)", "$1:");
        BluetoothGattService serial = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        serial.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        serial.addCharacteristic(new BluetoothGattCharacteristic(TOKEN, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{BATTERY, MODEL, VERSION}) {
            info.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        }
        services.add(serial);
        services.add(info);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }

    /** Puts the lock in the phone's range. */
    public static DoorLock place(String deviceId) {
        DoorLock lock = new DoorLock(deviceId);
        synchronized (IN_RANGE) {
            IN_RANGE.put(lock.address, lock);
        }
        return lock;
    }

    public static DoorLock at(String address) {
        synchronized (IN_RANGE) {
            return address == null ? null : IN_RANGE.get(address.toUpperCase());
        }
    }

    public static Collection<DoorLock> inRange() {
        synchronized (IN_RANGE) {
            return new ArrayList<>(IN_RANGE.values());
        }
    }

    public static void clearRange() {
        synchronized (IN_RANGE) {
            IN_RANGE.clear();
        }
    }

    /** What the lock advertises: its deviceId as name and the FFF1 service. */
    public ScanResult advertisement() {
        byte[] name = deviceId.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF1, (byte) 0xFF}, 0, 7);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        // The signal strength is always -60 and the timestamp is the current nanoTime, whereas a
        // real advertisement's strength varies with distance.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, System.nanoTime());
    }

    public synchronized List<BluetoothGattService> services() {
        return services;
    }

    public synchronized boolean linked() {
        return linked;
    }

    synchronized void connect() {
        linked = true;
        authenticated = false;
        mtu = 23;
        // A transfer that the last link left unfinished is dropped with it.
        chunks = null;
        token = new byte[16];
        RANDOM.nextBytes(token);
    }

    synchronized void disconnect() {
        linked = false;
        authenticated = false;
    }

    synchronized int mtu(int asked) {
        mtu = Math.min(asked, 247);
        return mtu;
    }

    synchronized byte[] read(UUID characteristic) {
        if (characteristic.equals(TOKEN)) {
            return token.clone();
        } else if (characteristic.equals(BATTERY)) {
            return new byte[]{(byte) battery};
        } else if (characteristic.equals(MODEL)) {
            return model.clone();
        } else if (characteristic.equals(VERSION)) {
            return version.clone();
        }
        return new byte[0];
    }

    /** Takes what the phone wrote to FF01 and gives the lock's answers, to be notified on FF02. */
    synchronized List<byte[]> write(byte[] value) {
        List<byte[]> answers = new ArrayList<>();
        int marker = value[0] & 0xFF;
        if (chunks != null && !isLongFrame(value)) {
            // Drops exactly one chunk without any answer, then clears the flag, so a test can make
            // a single radio loss happen on demand.
            if (loseChunk) {
                loseChunk = false;
                return answers;
            }
            chunks.put(((value[0] & 0xFF) << 8) | (value[1] & 0xFF), Arrays.copyOfRange(value, 2, value.length));
        } else if (marker == 0xE7 && value.length >= 2) {
            shortFrame(value, answers);
        } else if (isLongFrame(value)) {
            heard.add((value[4] & 0xFF) + "/" + (value[5] & 0xFF));
            longFrame(value[3] & 0xFF, value[4] & 0xFF, value[5] & 0xFF, Arrays.copyOfRange(value, 6, value.length - 1), answers);
        }
        return answers;
    }

    private static boolean isLongFrame(byte[] value) {
        return value.length >= 7 && (value[0] & 0xFF) == 0xE1
                && ((value[1] & 0xFF) << 8 | (value[2] & 0xFF)) == value.length - 3
                && checksum(value, 0, value.length - 1, value[1] & 0xFF) == (value[value.length - 1] & 0xFF);
    }

    /** The sum of the bytes, the two length bytes counted as one value, kept to one byte. */
    private static int checksum(byte[] bytes, int from, int to, int lengthHigh) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (sum - lengthHigh + lengthHigh * 256) % 256;
    }

    private void shortFrame(byte[] value, List<byte[]> answers) {
        int subCode = value[1] & 0xFF;
        if (subCode == 0x01) {
            if (owned) {
                answers.add(shortAnswer(subCode, NOT_NEW));
            } else {
                key = new byte[16];
                RANDOM.nextBytes(key);
                answers.add(shortAnswer(subCode, DONE, key));
            }
        } else if (subCode == 0x02 && value.length == 11) {
            if (key == null) {
                answers.add(shortAnswer(subCode, VERIFY_FAILED));
            } else {
                setClock(Arrays.copyOfRange(value, 2, 6));
                owned = true;
                answers.add(shortAnswer(subCode, DONE));
            }
        } else if ((subCode == 0x03 || subCode == 0x04) && value.length == 19) {
            if (key != null && Arrays.equals(encrypt(token), Arrays.copyOfRange(value, 3, 19))) {
                authenticated = true;
                open();
                answers.add(shortAnswer(subCode, DONE, (byte) battery));
            } else {
                answers.add(shortAnswer(subCode, VERIFY_FAILED));
            }
        } else {
            answers.add(shortAnswer(subCode, UNPROCESSABLE));
        }
    }

    private void longFrame(int group, int code, int subCode, byte[] payload, List<byte[]> answers) {
        if (code == 0x04 && subCode == 0x1C) {
            answers.add(longAnswer(group, code, subCode, DONE));
        } else if (!authenticated) {
            answers.add(longAnswer(group, code, subCode, VERIFY_FAILED));
        } else if (code == 0x0B && subCode == 0x08) {
            open();
            answers.add(longAnswer(group, code, subCode, DONE, (byte) battery));
        } else if (code == 0x20) {
            data(group, code, subCode, payload, answers);
        } else if (code == 0x22 && subCode == 0x0C && payload.length == 1) {
            int count = Math.min(Math.min(payload[0] & 0xFF, (mtu - 3 - 10) / 8), log.size());
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                byte[] record = log.remove(0);
                records.write(record, 0, record.length);
            }
            records.write(log.size() >> 8);
            records.write(log.size() & 0xFF);
            answers.add(longAnswer(group, code, subCode, DONE, records.toByteArray()));
        } else if (code >= 6 && code <= 9) {
            credential(group, code, subCode, payload, answers);
        } else if (code == 0x03 && subCode == 0x0D) {
            chunks = new TreeMap<>();
            answers.add(longAnswer(group, code, subCode, DONE));
        } else if (code == 0x03 && subCode == 0x0E && chunks != null && payload.length == 4) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            chunks.values().forEach(chunk -> part.write(chunk, 0, chunk.length));
            chunks = null;
            CRC32 crc = new CRC32();
            crc.update(part.toByteArray());
            boolean whole = crc.getValue() == toLong(payload);
            if (whole) {
                firmwareParts.add(part.toByteArray());
            }
            answers.add(longAnswer(group, code, subCode, whole ? DONE : UPGRADE_FAILED));
        } else {
            answers.add(longAnswer(group, code, subCode, UNPROCESSABLE));
        }
    }

    private void data(int group, int code, int subCode, byte[] payload, List<byte[]> answers) {
        if (subCode == 0x09 && payload.length == 8) {
            setClock(Arrays.copyOfRange(payload, 0, 4));
            answers.add(longAnswer(group, code, subCode, DONE));
        } else if (subCode == 0x0A) {
            answers.add(longAnswer(group, code, subCode, DONE, settings));
        } else if (subCode == 0x0B && payload.length == 12) {
            settings = payload;
            answers.add(longAnswer(group, code, subCode, DONE));
        } else if (subCode == 0x0F) {
            key = null;
            owned = false;
            credentials.clear();
            log.clear();
            pending = null;
            answers.add(longAnswer(group, code, subCode, DONE));
        } else {
            answers.add(longAnswer(group, code, subCode, UNPROCESSABLE));
        }
    }

    private void credential(int group, int code, int subCode, byte[] payload, List<byte[]> answers) {
        if (subCode == 0x01) {
            byte[] id;
            if (code == 6) {
                String digits = HexUtil.toHex(Arrays.copyOfRange(payload, payload.length - 6, payload.length)).replaceAll("F+$", "");
                id = bytes(digits.length() % 2 == 0 ? digits : digits + "F");
            } else if (code == 7) {
                // No physical card is read: the number comes from cardOnReader, or from
                // SecureRandom when it is null, so two adds with it unset almost surely give
                // different ids.
                int card = cardOnReader != null ? cardOnReader : RANDOM.nextInt();
                id = new byte[]{(byte) (card >> 24), (byte) (card >> 16), (byte) (card >> 8), (byte) card};
            } else {
                // Fingerprint and face ids are just a running counter starting at 1, so the first
                // enrolment gets id bytes 00 01. No finger or face is scanned, and the three or
                // five progress answers below are all sent at once.
                id = new byte[]{(byte) (nextId >> 8), (byte) nextId};
                nextId++;
            }
            if (credentials.containsKey(code + "/" + HexUtil.toHex(id))) {
                answers.add(longAnswer(group, code, subCode, REPEATED));
                return;
            }
            pending = code + "/" + HexUtil.toHex(id);
            if (code == 6 || code == 7) {
                answers.add(longAnswer(group, code, subCode, DONE, id));
            } else {
                // A finger placed three times; a face turned through five actions.
                int total = code == 8 ? 3 : 5;
                for (int step = 1; step <= total; step++) {
                    answers.add(code == 8 ? longAnswer(group, code, subCode, DONE, (byte) total, (byte) step, id[0], id[1])
                            : longAnswer(group, code, subCode, DONE, (byte) total, (byte) step, (byte) step, id[0], id[1]));
                }
            }
        } else if (subCode == 0x02) {
            boolean known = pending != null && pending.startsWith(code + "/");
            if (known) {
                credentials.put(pending, false);
                pending = null;
            }
            answers.add(longAnswer(group, code, subCode, known ? DONE : FAILED));
        } else if (subCode == 0x03) {
            pending = null;
        } else if (subCode >= 0x04 && subCode <= 0x06) {
            String id = code + "/" + HexUtil.toHex(payload);
            if (!credentials.containsKey(id)) {
                answers.add(longAnswer(group, code, subCode, FAILED));
                return;
            }
            if (subCode == 0x06) {
                credentials.remove(id);
            } else {
                credentials.put(id, subCode == 0x04);
            }
            answers.add(longAnswer(group, code, subCode, DONE));
        } else {
            answers.add(longAnswer(group, code, subCode, UNPROCESSABLE));
        }
    }

    private void open() {
        // Unlocking here only counts the opening and appends a log record: event 1, mode 3, user
        // 0, and the lock's clock in UTC seconds. No bolt moves.
        opened++;
        // The lock's clock is the phone's clock shifted by the offset that setClock stored. For
        // example, if setClock received 1000 seconds while the phone read 1600, the offset is
        // -600, and an unlock at phone time 1700 is logged as 1100.
        long now = System.currentTimeMillis() / 1000 + clockOffset;
        log.add(new byte[]{0x01, 0x03, 0, 0, (byte) (now >> 24), (byte) (now >> 16), (byte) (now >> 8), (byte) now});
    }

    private void setClock(byte[] utcSeconds) {
        clockOffset = toLong(utcSeconds) - System.currentTimeMillis() / 1000;
    }

    private byte[] encrypt(byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] shortAnswer(int subCode, int error, byte... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xE8;
        frame[1] = (byte) subCode;
        frame[2] = (byte) error;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = (byte) checksum(frame, 0, frame.length - 1, 0);
        return frame;
    }

    private static byte[] longAnswer(int group, int code, int subCode, int error, byte... payload) {
        int length = payload.length + 5;
        byte[] frame = new byte[length + 3];
        frame[0] = (byte) 0xE2;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) group;
        frame[4] = (byte) code;
        frame[5] = (byte) subCode;
        frame[6] = (byte) error;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        frame[frame.length - 1] = (byte) checksum(frame, 0, frame.length - 1, frame[1] & 0xFF);
        return frame;
    }

    private static long toLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}

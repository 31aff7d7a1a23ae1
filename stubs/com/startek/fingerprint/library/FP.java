package com.startek.fingerprint.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.fingerprintio.iso19794p2v2005.Iso19794p2v2005Template;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for Startek's native FM220 library and the FM220 scanner that it drives, neither of
 * which can be had here. Its state is the scanner's. Templates are made and matched for real by
 * SourceAFIS, at 500 dpi.
 *
 * Settings, Java system properties read by InitialSDK:
 * fm220.serial, the serial number programmed into the scanner (unset: none, all zero bytes);
 * fm220.fingers, a comma-separated list of image files (PNG or BMP, 8-bit grayscale, 500 dpi),
 * each one press of a finger on the sensor, in the order that they come.
 *
 * No WSQ encoder can be had, and one would outgrow its callers: GetWsqData and GetWsqLen hand back
 * the press's raw 8-bit pixels and their count.
 */
public class FP {
    private static final int FRAME_MS = 40;
    private static final int NO_FINGER = 0x2000;
    private static final int LIGHT_CONTACT = 96;
    private static final int NOT_CONNECTED = -2;
    /** SourceAFIS's documented threshold. */
    private static final double MATCH_THRESHOLD = 40;
    private static final String KEY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final byte[] serialNumber = new byte[16];
    private static final byte[] key = new byte[8];
    private static final boolean[] registration = new boolean[32];
    private static boolean connected;
    private static String[] fingers = new String[0];
    private static int nextFinger;
    /** The ISO record of the press on the sensor, null while it is blank. */
    private static byte[] press;
    /** The last frame captured: the press, or a blank (white) sensor. */
    private static byte[] frame;
    private static int width = 256;
    private static int height = 320;
    private static double score;
    /** Presses taken by the enroll handle so far. */
    private static int enrolledPresses;

    /**
     * Nothing to load: the stand-in has no native part.
     */
    public static void SetFPLibraryPath(String path)
    {
    }

    public static void InitialSDK()
    {
        Arrays.fill(serialNumber, (byte) 0);
        byte[] serial = System.getProperty("fm220.serial", "").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, serialNumber, 0, Math.min(serial.length, serialNumber.length));

        SecureRandom random = new SecureRandom();
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) KEY_CHARACTERS.charAt(random.nextInt(KEY_CHARACTERS.length()));
        }

        String list = System.getProperty("fm220.fingers", "").trim();
        fingers = list.isEmpty() ? new String[0] : list.split("\\s*,\\s*");
        nextFinger = 0;
        press = null;
        frame = new byte[width * height];
        Arrays.fill(frame, (byte) 0xFF);
    }

    public static int ConnectCaptureDriver(UsbDeviceConnection connection, UsbDevice device, boolean telecom)
    {
        connected = connection != null && device != null;
        return connected ? 0 : -1;
    }

    public static void DisconnectCaptureDriver(UsbDeviceConnection connection, UsbInterface usbInterface)
    {
        connected = false;
    }

    public static void GetPreAllocatedKey(byte[] buffer)
    {
        System.arraycopy(key, 0, buffer, 0, key.length);
    }

    public static void GetSerialNumber(byte[] buffer)
    {
        System.arraycopy(serialNumber, 0, buffer, 0, serialNumber.length);
    }

    public static void SetSerialNumber(byte[] buffer)
    {
        System.arraycopy(buffer, 0, serialNumber, 0, serialNumber.length);
    }

    public static int SetRegistration(int offset)
    {
        if (!inMemory(offset)) return -1;
        registration[offset] = true;
        return 0;
    }

    public static boolean GetRegistration(int offset)
    {
        return inMemory(offset) && registration[offset];
    }

    public static int ResetRegistration(int offset)
    {
        if (!inMemory(offset)) return -1;
        registration[offset] = false;
        return 0;
    }

    /**
     * One frame. The next press in the list lands during it, answered with light contact; it stays
     * on the sensor, answered with 0, until its template is read.
     */
    public static int Capture() throws InterruptedException
    {
        Thread.sleep(FRAME_MS);
        if (!connected) return NOT_CONNECTED;
        if (press != null) return 0;
        if (nextFinger == fingers.length) {
            Arrays.fill(frame, (byte) 0xFF);
            return NO_FINGER;
        }

        String file = fingers[nextFinger++];
        Bitmap image = BitmapFactory.decodeFile(file);
        if (image == null) throw new IllegalArgumentException("Cannot read the finger image " + file);
        width = image.getWidth();
        height = image.getHeight();
        int[] argb = new int[width * height];
        image.getPixels(argb, 0, width, 0, 0, width, height);
        frame = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) frame[i] = (byte) argb[i];

        FingerprintTemplate template = new FingerprintTemplate(
                new FingerprintImage(width, height, frame, new FingerprintImageOptions().dpi(500)));
        press = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template);
        return LIGHT_CONTACT;
    }

    public static int CheckBlank()
    {
        return press != null ? -1 : 0;
    }

    /**
     * The last frame as an 8-bit grayscale BMP.
     */
    public static void GetImageBuffer(byte[] buffer)
    {
        int row = (width + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(1078 + row * height).putInt(0).putInt(1078);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8);
        bmp.putInt(0).putInt(row * height).putInt(19685).putInt(19685).putInt(256).putInt(256);
        for (int gray = 0; gray < 256; gray++) bmp.putInt(gray * 0x010101);
        for (int y = height - 1; y >= 0; y--) {
            bmp.put(frame, y * width, width).position(bmp.position() + row - width);
        }
    }

    public static byte[] GetWsqData(int option)
    {
        return frame;
    }

    public static int GetWsqLen()
    {
        return frame.length;
    }

    /**
     * 1 (best) to 5 (worst) by the press's minutiae, the fewer the worse; 0 with no press.
     */
    public static int GetNFIQ()
    {
        if (press == null) return 0;
        return Math.max(1, 5 - (press[27] & 0xFF) / 10);
    }

    /**
     * The press's ISO 19794-2:2005 record, with as many minutiae as fit the buffer. Reading it
     * lifts the finger.
     */
    public static int GetTemplate(byte[] buffer)
    {
        if (press == null) return -1;
        byte[] record = press;
        if (record.length > buffer.length) {
            Iso19794p2v2005Template iso = new Iso19794p2v2005Template(record);
            List<?> minutiae = iso.fingerprints.get(0).minutiae;
            minutiae.subList((buffer.length - 30) / 6, minutiae.size()).clear();
            record = iso.toByteArray();
        }
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(record, 0, buffer, 0, record.length);
        press = null;
        return 0;
    }

    /**
     * 0 where the two records match, below 0 where they don't or can't be read.
     */
    public static int ISOminutiaMatch360Ex(byte[] probe, byte[] candidate)
    {
        score = 0;
        try {
            score = new FingerprintMatcher(FingerprintCompatibility.importTemplate(probe))
                    .match(FingerprintCompatibility.importTemplate(candidate));
        } catch (RuntimeException e) {
            return -1;
        }
        return score >= MATCH_THRESHOLD ? 0 : -1;
    }

    public static int Score()
    {
        return (int) Math.round(score);
    }

    public static void CreateEnrollHandle()
    {
        enrolledPresses = 0;
    }

    /**
     * The first press becomes the enrolled record. Each later one is graded by its match with it:
     * 'A' at the threshold, 'B' at half of it, 0 below.
     */
    public static int ISOminutiaEnroll(byte[] pressRecord, byte[] enrolled)
    {
        if (enrolledPresses++ == 0) {
            System.arraycopy(pressRecord, 0, enrolled, 0, Math.min(pressRecord.length, enrolled.length));
            return 0;
        }
        ISOminutiaMatch360Ex(enrolled, pressRecord);
        return score >= MATCH_THRESHOLD ? 'A' : score >= MATCH_THRESHOLD / 2 ? 'B' : 0;
    }

    public static void DestroyEnrollHandle()
    {
        enrolledPresses = 0;
    }

    private static boolean inMemory(int offset)
    {
        return offset >= 0 && offset < registration.length;
    }
}

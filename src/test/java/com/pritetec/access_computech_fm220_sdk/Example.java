/*
 * Drives the SDK the way an app would, under Robolectric: it registers a scanner with the shadowed
 * UsbManager and opens it. It then runs enroll, capture, the three stored-template matches, a live
 * verify, the registration flags and unInit in that order, printing each outcome. The SDK answers
 * on its own thread through this class's callbacks, which drop each result into a blocking queue
 * that the test thread drains one step at a time. Each capture-like call is followed by next()
 * before the next call, so results stay paired with their steps.
 */
package com.pritetec.access_computech_fm220_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays an app that uses the SDK, under Robolectric, which stands in for the phone. The scanner
 * is the stand-in in stubs/, its presses the images named by -Dfm220.fingers:
 * mvn -B test -Dtest=Example -Dfm220.fingers=a.png,b.png,... [-Dfm220.serial=...] [-Dtelecom=true -Dkeys="K1, K2"]
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements FM220_Scanner_Interface {
    /**
     * ScanCompleteFM220 and ScanMatchFM220 both feed this queue, because each step is awaited for
     * one result; it hands that result from the SDK's thread to the test thread.
     */
    private final BlockingQueue<fm220_Capture_Result> results = new LinkedBlockingQueue<>();

    /**
     * A USB connection as Android has it, where releasing an interface that is not claimed answers
     * false; Robolectric's own throws. robolectric.properties names it.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Records whether the last claim succeeded; one flag is enough because the scanner has a
         * single interface.
         */
        private boolean claimed;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force)
        {
            claimed = super.claimInterface(usbInterface, force);
            return claimed;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface)
        {
            // Answers false without asking the superclass when nothing is claimed, so that path
            // never throws.
            return claimed && super.releaseInterface(usbInterface);
        }
    }

    /**
     * The host's part: a scanner plugged into the USB bus, with or without the app's permission.
     */
    static UsbDevice attachScanner(UsbManager manager, boolean permission)
    {
        // Class 255 marks a vendor-specific USB interface; it has no endpoints and is the
        // configuration's only interface.
        UsbInterface usbInterface = new UsbInterface(0, 0, "FM220", 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "FM220", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0, 0, 0, 0, 0, "FM220", "FM220", "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "";
                    }
                });
        // Registers the device with Robolectric's UsbManager and sets whether the app holds
        // permission for it; without permission, init is expected to fail with error 102.
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = attachScanner(usbManager, true);

        // Boolean.getBoolean reads the system property telecom, so it is true only for
        // -Dtelecom=true; the keys come from -Dkeys.
        acpl_FM220_SDK sdk = acpl_FM220_SDK.getInstance(context, this, Boolean.getBoolean("telecom"));
        fm220_Init_Result init = sdk.InitScannerFM220(usbManager, device, System.getProperty("keys", ""));
        System.out.println("InitScannerFM220: result " + init.getResult() + ", error \"" + init.getError()
                + "\", serial number \"" + init.getSerialNo() + "\"");
        // The run stops after printing why init failed.
        if (!init.getResult()) return;

        sdk.EnrollFM220(true, true);
        // Each next() waits for the step just started, so the enrolled template is in hand before
        // the capture begins.
        byte[] enrolled = next("EnrollFM220").getISO_Template();
        sdk.CaptureFM220(3, true, true);
        byte[] captured = next("CaptureFM220").getISO_Template();

        System.out.println("MatchFM220(byte[], byte[]): " + sdk.MatchFM220(enrolled, captured));
        System.out.println("MatchFM220Score: " + sdk.MatchFM220Score(enrolled, captured));
        System.out.println("MatchFM220String: " + sdk.MatchFM220String(base64(enrolled), base64(captured)));

        // Live verify of a new press against the enrolled template; its result arrives through
        // ScanMatchFM220.
        sdk.MatchFM220(3, true, true, enrolled);
        next("MatchFM220");

        System.out.println("SetRegistration(1): " + sdk.SetRegistration(1));
        System.out.println("GetRegistration(1): " + sdk.GetRegistration(1));
        System.out.println("ResetRegistration(1): " + sdk.ResetRegistration(1));
        System.out.println("GetRegistration(1): " + sdk.GetRegistration(1));

        sdk.unInitFM220();
        System.out.println("unInitFM220, then FM220Initialized(): " + sdk.FM220Initialized());
    }

    /**
     * Waits for the step's result and prints its values.
     */
    private fm220_Capture_Result next(String step) throws InterruptedException
    {
        fm220_Capture_Result res = results.poll(2, TimeUnit.MINUTES);
        Bitmap image = res.getScanImage();
        // Prints every field, so a value that the step left unset shows as none, 0 or false.
        System.out.println(step + ": result " + res.getResult() + ", error \"" + res.getError()
                + "\", serial number \"" + res.getSerialNo() + "\", NFIQ " + res.getNFIQ()
                + ", template " + length(res.getISO_Template()) + ", WSQ " + length(res.getWsqImage())
                + ", bitmap " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight())
                + ", FP array " + length(res.getFPArray()) + ", enroll " + res.getEnroll()
                + ", score " + res.getFingermatchScore());
        return res;
    }

    private static String length(byte[] data)
    {
        return data == null ? "none" : data.length + " bytes";
    }

    private static String base64(byte[] data)
    {
        // NO_WRAP keeps the Base64 on one line; null becomes an empty string.
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Override
    public void ScanCompleteFM220(fm220_Capture_Result result)
    {
        System.out.println("ScanCompleteFM220");
        results.add(result);
    }

    @Override
    public void ScanMatchFM220(fm220_Capture_Result result)
    {
        System.out.println("ScanMatchFM220");
        results.add(result);
    }

    @Override
    public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage)
    {
        // Flattens the message to one line, so " \n Press Hard " prints as "Press Hard", and
        // appends the preview's size when an image came.
        System.out.println("  " + statusMessage.replace('\n', ' ').trim()
                + (ScanImage == null ? "" : "  [preview " + ScanImage.getWidth() + "x" + ScanImage.getHeight() + "]"));
    }
}

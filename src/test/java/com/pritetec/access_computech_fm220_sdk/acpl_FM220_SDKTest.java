/*
 * Checks the SDK's public calls against a scanner whose presses are image files. Each test
 * registers a USB scanner, sets the serial number and the list of presses as system properties,
 * builds a fresh SDK and waits on queues for what the callbacks report. Completed captures and
 * enrolls land in one queue, live verifies in another and progress text in a third, so each can be
 * asserted on separately. Presses are consumed in list order, so the order of files given to
 * open() decides which finger each successive call sees.
 */
package com.pritetec.access_computech_fm220_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK as an app calls it, on the stand-in scanner, whose presses come from src/test/resources.
 */
@RunWith(RobolectricTestRunner.class)
public class acpl_FM220_SDKTest {
    /**
     * Two presses of finger 1 that should match each other, and one of finger 2 that should match
     * neither.
     */
    private static final String FINGER1_PRESS1 = "src/test/resources/finger1_press1.png";
    private static final String FINGER1_PRESS2 = "src/test/resources/finger1_press2.png";
    private static final String FINGER2_PRESS1 = "src/test/resources/finger2_press1.png";

    private final BlockingQueue<fm220_Capture_Result> completed = new LinkedBlockingQueue<>();
    private final BlockingQueue<fm220_Capture_Result> matched = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Called on the SDK's thread; the queues pass each value to the test thread.
     */
    private final FM220_Scanner_Interface app = new FM220_Scanner_Interface() {
        @Override
        public void ScanCompleteFM220(fm220_Capture_Result result)
        {
            completed.add(result);
        }

        @Override
        public void ScanMatchFM220(fm220_Capture_Result result)
        {
            matched.add(result);
        }

        @Override
        public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage)
        {
            messages.add(statusMessage);
        }
    };
    private Context context;
    private UsbManager usbManager;
    private UsbDevice device;

    @Before
    public void attachScanner()
    {
        context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        device = Example.attachScanner(usbManager, true);
        // FP.InitialSDK reads this when the scanner is opened; the init test expects it back as
        // the serial number.
        System.setProperty("fm220.serial", "FM220001");
    }

    /**
     * A new SDK on the scanner, with these presses to come.
     */
    private acpl_FM220_SDK open(String... presses)
    {
        // FP.InitialSDK reads the list of presses, so the property is set before the SDK opens the
        // scanner.
        System.setProperty("fm220.fingers", String.join(",", presses));
        acpl_FM220_SDK sdk = new acpl_FM220_SDK(context, app, false);
        assertTrue(sdk.InitScannerFM220(usbManager, device, "").getResult());
        return sdk;
    }

    private static fm220_Capture_Result next(BlockingQueue<fm220_Capture_Result> results) throws InterruptedException
    {
        // Sixty seconds bounds a test whose callback never comes; poll then gives null and the
        // assert fails with "no result".
        fm220_Capture_Result result = results.poll(60, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    private byte[] capture(acpl_FM220_SDK sdk) throws InterruptedException
    {
        // Uses the one-argument form and takes the template from the completed result, consuming
        // the next press.
        sdk.CaptureFM220(3);
        return next(completed).getISO_Template();
    }

    @Test
    public void getInstanceGivesOneInstanceForAllCallers() throws Exception
    {
        acpl_FM220_SDK first = acpl_FM220_SDK.getInstance(context, app, false);
        // The second call's null callback and telecom flag are ignored; it returns the instance
        // made first.
        assertSame(first, acpl_FM220_SDK.getInstance(context, null, true));
    }

    @Test
    public void initOpensTheScannerAndReadsItsSerialNumber()
    {
        acpl_FM220_SDK sdk = new acpl_FM220_SDK(context, app, false);
        fm220_Init_Result res = sdk.InitScannerFM220(usbManager, device, "");

        assertTrue(res.getResult());
        assertEquals("", res.getError());
        assertEquals("FM220001", res.getSerialNo());
        assertTrue(sdk.FM220Initialized());
        assertFalse(sdk.FM220isTelecom());
    }

    @Test
    public void initReportsEachFailure()
    {
        acpl_FM220_SDK sdk = new acpl_FM220_SDK(context, app, false);
        // A null device is reported as error 100 and a null manager as 101.
        assertEquals("100 :- Usb Device connection not completed.", sdk.InitScannerFM220(usbManager, null, "").getError());
        assertEquals("101 :- Usb Manager not configured.", sdk.InitScannerFM220(null, device, "").getError());

        // the form without Telecom takes every scanner for a telecom one, whose key is checked
        acpl_FM220_SDK telecom = new acpl_FM220_SDK(context, app);
        // The scanner's key is drawn at random each time the scanner is opened, so no key in the
        // list is expected to match, and init fails with 104.
        fm220_Init_Result res = telecom.InitScannerFM220(usbManager, device, "A1b2C3d4, 00000000");
        assertTrue(telecom.FM220isTelecom());
        assertFalse(res.getResult());
        assertEquals("104 :- DeviceKey does not match!!", res.getError());
        assertFalse(telecom.FM220Initialized());

        // A second device registered without permission; init on it fails with 102 and leaves the
        // SDK closed.
        UsbDevice refused = Example.attachScanner(usbManager, false);
        assertEquals("102 :- Usb permission not granted.", sdk.InitScannerFM220(usbManager, refused, "").getError());
        assertFalse(sdk.FM220Initialized());
    }

    @Test
    public void captureGivesTheTemplateAndImagesOfThePress() throws Exception
    {
        acpl_FM220_SDK sdk = open(FINGER1_PRESS1, FINGER2_PRESS1);
        sdk.CaptureFM220(3, true, true);
        fm220_Capture_Result res = next(completed);

        assertTrue(res.getError(), res.getResult());
        assertEquals("FM220001", res.getSerialNo());
        // NFIQ is 5 minus a tenth of the minutiae count, at least 1: 25 minutiae give 5 − 2 = 3,
        // so 1 to 3 needs at least 20.
        assertTrue(res.getNFIQ() >= 1 && res.getNFIQ() <= 3);
        byte[] iso = res.getISO_Template();
        // An ISO 19794-2:2005 record opens with the format identifier and version, eight bytes in
        // all.
        assertEquals("FMR\0 20\0", new String(iso, 0, 8, "US-ASCII"));
        // Bytes 10 and 11 are read big-endian as a length: 0x01 and 0x2C give 300, which must
        // equal the array's size.
        assertEquals(iso.length, (iso[10] & 0xFF) * 256 + (iso[11] & 0xFF));
        // The WSQ data is the press's raw 8-bit pixels, so its length is width times height, 81920
        // for a 256 by 320 image.
        assertEquals(256 * 320, res.getWsqImage().length);
        assertEquals(256, res.getScanImage().getWidth());
        assertEquals(320, res.getScanImage().getHeight());
        assertTrue(messages.contains(" \n Press Hard "));
        assertTrue(messages.contains("Success"));

        // a kept result's FP array stays as it was after the next capture
        byte[] kept = res.getFPArray().clone();
        assertEquals(308278, kept.length);
        sdk.CaptureFM220(3, true, true);
        fm220_Capture_Result second = next(completed);
        assertTrue(second.getResult());
        // The first result's array is unchanged, so each result gets its own buffer; the second
        // differs because it holds finger 2's press.
        assertArrayEquals(kept, res.getFPArray());
        assertFalse(Arrays.equals(kept, second.getFPArray()));
    }

    @Test
    public void captureTakesAPoorPressOnItsFourthFrame() throws Exception
    {
        // A press graded poor by its minutiae count; the test expects three "Improving quality.."
        // messages before the SDK accepts it with NFIQ above 3.
        acpl_FM220_SDK sdk = open("src/test/resources/finger1_poor.png");
        sdk.CaptureFM220(3, true, false);
        fm220_Capture_Result res = next(completed);

        assertTrue(res.getResult());
        assertTrue(res.getNFIQ() > 3);
        assertEquals(3, messages.stream().filter("Improving quality.."::equals).count());
    }

    @Test
    public void enrollTakesPressesOfOneFinger() throws Exception
    {
        // Enough presses for the enroll and the capture below, with the presses of finger 1 first.
        acpl_FM220_SDK sdk = open(FINGER1_PRESS1, FINGER1_PRESS2, "src/test/resources/finger1_press3.png",
                "src/test/resources/finger1_press4.png", FINGER2_PRESS1);
        sdk.EnrollFM220(true, true);
        fm220_Capture_Result res = next(completed);

        assertTrue(res.getError(), res.getResult());
        assertTrue(res.getEnroll());
        assertTrue(messages.contains("Enroll Success"));
        // The template fills a 512-byte buffer; a longer record is cut to (512 − 30) / 6 = 80
        // minutiae and the rest of the buffer is zero-filled.
        assertEquals(512, res.getISO_Template().length);
        // the NFIQ of its own presses, not one left by an earlier capture
        assertTrue(res.getNFIQ() >= 1 && res.getNFIQ() <= 3);

        byte[] kept = res.getFPArray().clone();
        sdk.CaptureFM220(3, true, true);
        assertTrue(next(completed).getResult());
        // As with captures, the enroll result's FP array is not overwritten by the next capture.
        assertArrayEquals(kept, res.getFPArray());
    }

    @Test
    public void enrollOverPressesOfTwoFingersFails() throws Exception
    {
        // The first press, finger 1, becomes the enrolled record; each finger 2 press after it is
        // expected to score below half the threshold and so grade 0.
        acpl_FM220_SDK sdk = open(FINGER1_PRESS1, FINGER2_PRESS1, FINGER2_PRESS1, FINGER2_PRESS1, FINGER2_PRESS1,
                FINGER2_PRESS1);
        sdk.EnrollFM220(false, false);
        fm220_Capture_Result res = next(completed);

        assertFalse(res.getResult());
        assertFalse(res.getEnroll());
        assertEquals("500 :- Capture fail or Timeout.", res.getError());
        assertNull(res.getISO_Template());
    }

    @Test
    public void verifyPassesOnlyTheEnrolledFinger() throws Exception
    {
        acpl_FM220_SDK sdk = open(FINGER1_PRESS1, FINGER1_PRESS2, FINGER2_PRESS1);
        // Consumes FINGER1_PRESS1, so the two verifies below see finger 1's second press, then
        // finger 2.
        byte[] stored = capture(sdk);

        // the setNFIQ that capture takes lets a good press through
        sdk.MatchFM220(3, true, false, stored);
        fm220_Capture_Result res = next(matched);
        assertTrue(res.getError(), res.getResult());
        // 40 is the matcher's threshold: a pass comes with a score of at least 40 and the wrong
        // finger with less.
        assertTrue(res.getFingermatchScore() >= 40);

        sdk.MatchFM220(3, true, false, stored);
        res = next(matched);
        assertFalse(res.getResult());
        assertEquals("Please put right finger", res.getError());
        assertTrue(res.getFingermatchScore() < 40);
    }

    @Test
    public void compareStoredTemplates() throws Exception
    {
        acpl_FM220_SDK sdk = open(FINGER1_PRESS1, FINGER1_PRESS2, FINGER2_PRESS1);
        // Three captures take the three presses in order: finger 1, finger 1 again, finger 2.
        byte[] first = capture(sdk);
        byte[] same = capture(sdk);
        byte[] other = capture(sdk);

        assertTrue(sdk.MatchFM220(first, same));
        assertFalse(sdk.MatchFM220(first, other));
        assertTrue(sdk.MatchFM220Score(first, same) >= 40);
        assertTrue(sdk.MatchFM220Score(first, other) < 40);
        // The string form takes Base64; DEFAULT inserts line breaks, and the match still succeeds
        // with them.
        assertTrue(sdk.MatchFM220String(Base64.encodeToString(first, Base64.DEFAULT), Base64.encodeToString(same, Base64.DEFAULT)));
        assertFalse(sdk.MatchFM220String(Base64.encodeToString(first, Base64.DEFAULT), Base64.encodeToString(other, Base64.DEFAULT)));

        // Null or undecodable input gives false or a score of 0, not an exception.
        assertFalse(sdk.MatchFM220(null, same));
        assertEquals(0, sdk.MatchFM220Score(first, null));
        assertFalse(sdk.MatchFM220String("not Base64!", Base64.encodeToString(same, Base64.DEFAULT)));
    }

    @Test
    public void stopCaptureAndUnInit() throws Exception
    {
        acpl_FM220_SDK sdk = open();
        sdk.CaptureFM220(3, true, false);
        // The loop drains progress until the scanner waits for a finger; with no presses listed it
        // stays there, and a 10-second gap with no message fails the assert.
        String message;
        while (!"Pl place Finger".equals(message = messages.poll(10, TimeUnit.SECONDS))) assertNotNull(message);

        sdk.CaptureFM220(3);
        // A second call while one runs is answered with 502 through ScanCompleteFM220, while the
        // first capture goes on until the stop.
        assertEquals("502 :- Capturing Finger. This call is ignored!", next(completed).getError());

        sdk.stopCaptureFM220();
        fm220_Capture_Result res = next(completed);
        assertFalse(res.getResult());
        assertEquals("500 :- Aborted..", res.getError());
        // a stop leaves the scanner open
        assertTrue(sdk.FM220Initialized());

        // Opening a scanner that is already open succeeds.
        assertTrue(sdk.InitScannerFM220(usbManager, device, "").getResult());
        sdk.unInitFM220();
        assertFalse(sdk.FM220Initialized());
        // After unInit, a capture is refused with 501 through the same callback.
        sdk.CaptureFM220(3);
        assertEquals("501 :- FM220 not initialised!", next(completed).getError());
    }

    @Test
    public void registrationFlags()
    {
        acpl_FM220_SDK sdk = open();
        // FP keeps flags at offsets 0 to 31; 3 is in range, so both calls return 0.
        assertEquals(0, sdk.SetRegistration(3));
        assertTrue(sdk.GetRegistration(3));
        assertEquals(0, sdk.ResetRegistration(3));
        assertFalse(sdk.GetRegistration(3));
    }

    @Test
    public void captureWithNoFingerEndsAtTheTimeout() throws Exception
    {
        acpl_FM220_SDK sdk = open();
        try {
            // Settimeout takes seconds and Gettimeout reports milliseconds, so 1 becomes 1000.
            sdk.Settimeout(1);
            assertEquals(1000, sdk.Gettimeout());
            long start = System.currentTimeMillis();
            sdk.CaptureFM220(3);
            fm220_Capture_Result res = next(completed);
            long took = System.currentTimeMillis() - start;

            assertFalse(res.getResult());
            assertEquals("500 :- Capture fail or Timeout.", res.getError());
            // An upper bound of 5 seconds shows that the one-second limit ended the wait.
            assertTrue("took " + took, took >= 1000 && took < 5000);
            // a time-out leaves the scanner open
            assertTrue(sdk.FM220Initialized());
        } finally {
            // Runs even when an assertion fails, so the SDK is left with a 10-second timeout.
            sdk.Settimeout(10);
        }
    }
}

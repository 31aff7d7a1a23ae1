/*
 * Drives a USB fingerprint scanner through the static methods of FP. getInstance hands out one
 * shared instance, and InitScannerFM220 opens and claims the USB device. On the telecom path it
 * also checks a device key and repairs a bad serial number. Capture, enrollment and live matching
 * each run on their own background thread and report only through the FM220_Scanner_Interface
 * callback given at construction, never as return values. Every worker first requires initSuccess
 * from a completed InitScannerFM220, and the CaptureProgress flag lets one worker use the scanner
 * at a time. stopCaptureFM220 or unInitFM220 end a running capture, while template-to-template
 * matching and the timeout setting are plain synchronous calls.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Base64;

import com.startek.fingerprint.library.FP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one USB connection and one claimed interface at a time. Capture state lives in instance
 * fields that the caller's thread and the worker threads both read and write; only the
 * check-and-set of CaptureProgress runs under the instance lock.
 */
public  class acpl_FM220_SDK {
    /**
     * Current connection, replaced on each InitScannerFM220 call and closed by unInitFM220; it is
     * passed with usbIf to every FP connect and disconnect call.
     */
    private UsbDeviceConnection usbConn;
    /**
     * Device last passed to InitScannerFM220; it is stored before any check, so it is set even
     * when init then fails.
     */
    private UsbDevice USBDEV;
    private UsbInterface usbIf;
    /**
     * Created lazily by getInstance; the public constructors can still build further instances
     * that do not share it.
     */
    private static acpl_FM220_SDK mInstance = null;
    /**
     * True only after InitScannerFM220 completes. It is cleared by unInitFM220, by the start of a
     * new init attempt, and by CaptureFM220 when FP.Capture returns -2.
     */
    private boolean initSuccess=false;
    /**
     * Stop request read by the capture loops; stopCaptureFM220 and unInitFM220 set it, and each
     * capture, enrollment and match resets it to false near its start.
     */
    private boolean stopCapture=false;
    /**
     * Serial copied into each result while initSuccess holds; results carry an empty string
     * otherwise.
     */
    private String DeviceSerialNo="";
    /**
     * Busy flag set under the instance lock before a worker touches the scanner and cleared when
     * it finishes or fails. While it is true, new capture calls report 502, InitScannerFM220
     * reports 103, and unInitFM220 keeps waiting.
     */
    private boolean CaptureProgress=false;
    /**
     * Preview buffer filled by FP.GetImageBuffer and decoded with BitmapFactory; one array serves
     * every worker thread and is cloned into successful results.
     */
    private byte[] bMapArray = new byte[308278];
    /**
     * Grades compared against the value FP.ISOminutiaEnroll returns during enrollment: 'A' is 65
     * and 'B' is 66.
     */
    final int U_CLASS_A = 'A';// 0x41;
    final int U_CLASS_B = 'B';// 0x42;
    /**
     * Quality of the most recent good frame, written by the worker threads and copied into their
     * results.
     */
    private int NFIQ;
    private FM220_Scanner_Interface FM220_Interface;
    /**
     * Chooses the InitScannerFM220 path with the key check and serial repair, and is passed on to
     * FP.ConnectCaptureDriver.
     */
    private Boolean TelecomDevice;
    /**
     * Capture deadline in milliseconds, 10000 by default. Being static, it is shared by every
     * instance, and only CaptureFM220 reads it: enrollment uses its own 30 s and live matching
     * counts attempts instead.
     */
    private static int TimeOut_value=10*1000;
    private Date currDate=new Date();
    private Date endDate;

    /**
     * Stores the callback and the telecom flag, then sets the FP library path and calls
     * FP.InitialSDK(). A null callback throws into the catch below, which, like any setup failure,
     * only prints a stack trace, so the constructor itself does not throw for these.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack, Boolean Telecom)
    {
        try{
            if (fm220CallBack==null)
            {throw new Exception("FM220 SDK init failed: Can not find handler!");}

            this.TelecomDevice=Telecom;
            FM220_Interface=fm220CallBack;
            // The path is the parent of the app's files directory plus "/lib/"; for example a
            // files directory of <app dir>/files gives <app dir>/lib/.
            FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        }
        catch(Exception ex){
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the three-argument constructor, but the telecom flag is always true here.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack)
    {
        try{
            if (fm220CallBack==null)
            {throw new Exception("FM220 SDK init failed: Can not find handler!");}
            this.TelecomDevice=true;
            FM220_Interface=fm220CallBack;
            FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        }
        catch(Exception ex){
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the first instance ever created here; later calls ignore their context, callback and
     * flag. Being synchronized, two threads calling at once cannot both build an instance.
     */
    public static synchronized acpl_FM220_SDK getInstance(Context m_Context, FM220_Scanner_Interface callback, Boolean Telecom)
            throws Exception {

        if (mInstance == null) {
            mInstance = new acpl_FM220_SDK(m_Context,callback,Telecom);
        }
        return mInstance;
    }

    /**
     * Opens the device, claims interface 0 and connects the capture driver, returning a result
     * whose serial number is set only on success. The checks run in a fixed order, and the first
     * failure returns its code: 100 no device, 101 no manager, 102 no permission, 201 no
     * interface, 103 capture running. Any exception, such as a null DeviceKey on the telecom path,
     * becomes an "Exception:-" result rather than being thrown.
     */
    public fm220_Init_Result InitScannerFM220(UsbManager manager,  UsbDevice usb_Dev, String DeviceKey)

    {
        fm220_Init_Result res=new fm220_Init_Result();        // fm220 init result
        // Receives the pre-allocated key as eight bytes; it is later replaced by a 16-byte buffer
        // when a generated serial is written.
        byte[] pak = new byte[8];

        USBDEV=usb_Dev;
        try
        {

            // Reset before any check, so a failed attempt leaves the instance uninitialised with
            // no serial, even after an earlier successful init.
            res.setSerialNo("");
            DeviceSerialNo="";
            initSuccess=false;
            if (usb_Dev == null) {
                res.setResult(false);
                res.setError("100 :- Usb Device connection not completed.");
                return res;
            }

            if (manager == null) {

                res.setResult(false);
                res.setError("101 :- Usb Manager not configured.");
                return res;
            }

            if (manager.hasPermission(usb_Dev) == false) {
                res.setResult(false);
                res.setError("102 :- Usb permission not granted.");
                return res;
            }

            if (usb_Dev.getInterfaceCount() <= 0) {

                res.setResult(false);
                res.setError("201 :- USB Interface failed.");
                return res;
            }


            // Tested before the connection is torn down, so a worker that is still capturing keeps
            // its connection.
            if(CaptureProgress==true)
            {
                 res.setResult(false);
                 res.setError("103 :- Capturing in progress. This should not be called.");
                 return res;
            }

            // open the device and claim its first interface
            FP.DisconnectCaptureDriver(usbConn, usbIf);
            // Any earlier driver session and connection are disconnected and closed first, so
            // repeated init calls start from a fresh connection.
            if (usbConn != null)
                usbConn.close();
            usbConn = null;
            usbIf = usb_Dev.getInterface(0);
            usbConn = manager.openDevice(usb_Dev);
            // A descriptor of -1 means the open gave no usable connection, and init stops with
            // 202.
            if (usbConn.getFileDescriptor() == -1) {
                res.setResult(false);
                res.setError("202 :- USB Connection Failed.");
                return res;
            }
            // Claiming with force set to true detaches a kernel driver from the interface if one
            // holds it, as UsbDeviceConnection defines.
            usbConn.releaseInterface(usbIf);
            usbConn.claimInterface(usbIf, true);

            String SrNoStr;

            // The telecom path adds the device key check and serial repair; the else branch only
            // connects and reads the serial.
            if(this.TelecomDevice) {
                int FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV, this.TelecomDevice);
                // A negative status is a connect failure; the driver is disconnected before the
                // 203 result is returned.
                if (FM220_Connect_Status < 0) {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    res.setResult(false);
                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return res;
                }

                // The eight key bytes are decoded as UTF-8. If the text fails the character
                // pattern, the key is read once more after 100 ms.
                FP.GetPreAllocatedKey(pak);
                String KeyStr = new String(pak, "UTF-8");
                boolean validKey = true;
                boolean validSr = true;
                if (!KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {
                    Thread.sleep(100);
                    FP.GetPreAllocatedKey(pak);
                    KeyStr = new String(pak, "UTF-8");
                }

                // Only a key that passes the pattern is compared; an unreadable one skips the
                // comparison, sets validKey to false and forces the reconnect below.
                if (KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*"))
                {

                    // DeviceKey is a comma list with spaces around the commas ignored; for example
                    // "K1 , K2" gives "K1" and "K2", and the key read from the device must equal
                    // one of them exactly.
                    List<String> keys = Arrays.asList(DeviceKey.split("\\s*,\\s*"));
                    boolean keyMatch = false;
                    for (String DevKey : keys) {

                        if (DevKey.trim().equals(KeyStr))
                        {
                            keyMatch = true;
                            break;// break if key found matching
                        }

                    }

                    // A readable key that matches no entry ends init with 104, while the driver is
                    // left connected and initSuccess stays false.
                    if (keyMatch == false)
                    {

                        res.setResult(false);
                        res.setError("104 :- DeviceKey does not match!!");
                        return res;
                    }
                } else {
                    validKey = false;
                }

                // The serial is read at most twice; GetDeviceSerialNumber gives an empty string
                // when the reads are blank or disagree.
                SrNoStr = GetDeviceSerialNumber();

                if (SrNoStr.equals("")) {
                    SrNoStr = GetDeviceSerialNumber();
                }

                // Only serials longer than three characters are tested against the pattern; a
                // shorter or empty serial counts as valid.
                if (SrNoStr.length() >3)
                {
                    if(!SrNoStr.matches("^*[a-zA-Z0-9]*")) {
                        validSr = false;
                    }
                }

                // Either an unreadable key or a bad serial leads to a full close, reopen, claim
                // and reconnect before init can succeed.
                if(validKey ==false || validSr==false)
                {
                    // invalid serial number: write a generated one before reconnecting
                    if(validSr==false)
                    {
                        // The new serial is "BK" followed by month, day and hour as two digits
                        // each, eight ASCII characters that fill bytes 0 to 7, with bytes 8 to 15
                        // set to zero. SrNoStr keeps this value, so it becomes the serial reported
                        // on success.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHH", Locale.UK);
                        Date date = new Date();

                        SrNoStr = "BK" + dateFormat.format(date);

                        byte[] srno = SrNoStr.getBytes("UTF-8");
                        pak = new byte[16];
                        for (int i = 0; i < srno.length && i < 8; i++) {
                            pak[i] = srno[i];
                        }
                        for (int i = 8; i < 16; i++) {
                            pak[i] = 0x00;
                        }
                        FP.SetSerialNumber(pak);
                    }

                    // The connection is closed and reopened with a 100 ms gap, so the driver is
                    // connected again on a fresh connection.
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();

                    Thread.sleep(100);

                    usbConn = null;
                    usbIf = usb_Dev.getInterface(0);
                    usbConn = manager.openDevice(usb_Dev);
                    if (usbConn.getFileDescriptor() == -1) {
                        res.setResult(false);
                        res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                        return res;
                    }

                    usbConn.releaseInterface(usbIf);
                    usbConn.claimInterface(usbIf, true);


                    // The driver is disconnected on the new connection before connecting, the same
                    // order used at the start of init.
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV, this.TelecomDevice);
                    if (FM220_Connect_Status < 0) {
                        FP.DisconnectCaptureDriver(usbConn, usbIf);
                        res.setResult(false);
                        res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                        return res;
                    }

                }
            }
            else{
                // Non-telecom path: no key check and no serial repair, and an empty serial after
                // two reads still counts as success.
                int FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV, this.TelecomDevice);
                if (FM220_Connect_Status < 0) {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    res.setResult(false);
                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return res;
                }

                SrNoStr = GetDeviceSerialNumber();
                if (SrNoStr.equals("")) {
                    SrNoStr = GetDeviceSerialNumber();
                }

            }

            // Success resets the busy and stop flags, so a stale stop request does not end the
            // first capture.
            initSuccess=true;
            CaptureProgress=false;
            stopCapture=false;
            DeviceSerialNo=SrNoStr;
            res.setSerialNo(SrNoStr);
            res.setResult(true);
            res.setError("");
            return  res;
        }
        catch (Exception ex)
        {
            res.setResult(false);
            res.setError("Exception:-"+ex.getMessage());
            return  res;
        }
    }

    /**
     * These three pass the offset straight to the FP registration calls and return their values
     * unchanged.
     */
    public int SetRegistration(int offset)
    {
        return FP.SetRegistration(offset);
    }
    public boolean GetRegistration(int offset)
    {
        return FP.GetRegistration(offset);
    }
    public int ResetRegistration(int offset)
    {
        return FP.ResetRegistration(offset);
    }

    /**
     * Reads the 16-byte serial with 20 ms pauses and accepts it only when two reads give the same
     * bytes. It then clears trailing bytes and returns the rest as a trimmed UTF-8 string, or ""
     * when the serial is blank or unstable.
     */
    private String GetDeviceSerialNumber() throws UnsupportedEncodingException
    {
        final int Sr_no_Size=16;
        byte[] srno = new byte[Sr_no_Size];
        int index;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FP.GetSerialNumber(srno);

        // The first seven bytes all being zero means no serial is stored, and no further reads are
        // made.
        if((srno[0]==0) &&(srno[1]==0) &&(srno[2]==0) &&(srno[3]==0) &&(srno[4]==0) &&(srno[5]==0) &&(srno[6]==0) )
        {
            return  "";
        }


        // A zero in any of the first four bytes triggers one more read into the same buffer; at
        // most one retry is made, whichever byte was zero.
        for (index = 0; index < 4; index++) {
            if (srno[index] == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FP.GetSerialNumber(srno);
                break;
            }
        }

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A read into a separate buffer must match the first read byte for byte; otherwise the
        // value counts as unstable and "" is returned.
        byte[] dsrno = new byte[Sr_no_Size];
        FP.GetSerialNumber(dsrno);

        if(Arrays.equals(srno, dsrno)&&(srno.length==dsrno.length))
        {
            // clear trailing bytes: nothing after the ninth byte, and the ninth only if it is a digit
            for (index =Sr_no_Size-1; index >= 0; index--)
            {
                // Negative bytes count as empty too. For example, with "ABC12345" in bytes 0 to 7,
                // '6' at byte 8 and 0xFF after it, bytes 15 down to 9 are zeroed and the digit at
                // 8 stops the walk, giving "ABC123456". With 'X' at byte 8, that byte is zeroed
                // and the result is "ABC12345".
                if(srno[index]<=0)
                {
                    srno[index]=0;
                }
                else
                {   if(index >8 )
                    {
                        srno[index]=0;
                    }
                    else if(index==8)
                    {
                        if(!( (srno[index] >=0x30) && (srno[index]<=0x39)    ))
                        {
                            srno[index]=0;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

            // String.trim strips every character up to U+0020, so the zeroed tail disappears from
            // the result.
            String SrNoStr =new String (srno,"UTF-8").trim();
            // Each branch below returns the trimmed string as it is; only an empty string is
            // reported as no serial.
            if(SrNoStr.length()==0)
            {
                return  "";
            }
            else if(SrNoStr.length()<7)
            {
                return  SrNoStr;
            }
            else if(!SrNoStr.matches("^*[a-zA-Z0-9]*"))
            {
                return  SrNoStr;
            }
            else if(SrNoStr.substring(0,2).equals("BK"))
            {
                return  SrNoStr;
            }
            else {
                return  SrNoStr;
           }
        }
        else
        {
            return "";
        }
    }

    /**
     * Only sets the flag. The running worker sees it on its next loop pass and reports
     * "Aborted..".
     */
    public void stopCaptureFM220()
    {
        stopCapture=true;
    }

    /**
     * Reflects initSuccess, which CaptureFM220 also clears when it loses the device.
     */
    public  boolean FM220Initialized()
    {
        return initSuccess;
    }

    public boolean FM220isTelecom()
    {

        return TelecomDevice ;
    }

    /**
     * Stops any capture and waits for it: it sets stopCapture, clears the init state, waits 150
     * ms, polls CaptureProgress every 50 ms until the worker clears it, waits another 150 ms and
     * then disconnects the driver. The close has its own try, so it still runs if the wait or the
     * disconnect throws. The calling thread is blocked for the whole wait.
     */
    public  void unInitFM220()
    {
        try{
            stopCapture=true;
            DeviceSerialNo="";
            initSuccess=false;
            Thread.sleep(300/2);
            while(CaptureProgress==true)
            {
                Thread.sleep(100/2);
            }
            Thread.sleep(300/2);
            FP.DisconnectCaptureDriver(usbConn, usbIf);
        }
        catch(Exception ex)
        {
            ex.getMessage();
        }
        try {
            usbConn.close();
        }
        catch (Exception ex){ex.getMessage();}
    }

    /**
     * Plain capture with no progress callbacks; only ScanCompleteFM220 is called.
     */
    public  void CaptureFM220(final int setNFIQ)
    {
        CaptureFM220(setNFIQ,false,false);
    }

    /**
     * Starts a worker that loops on FP.Capture until a good frame, the TimeOut_value deadline, a
     * stop request or device loss. On success it sends the WSQ data and a template trimmed to its
     * stored length through ScanCompleteFM220. setNFIQ is the worst quality accepted without
     * retries, and Msg_Mode and Preview_Mode choose whether ScannerProgressFM220 gets messages and
     * preview bitmaps. The call returns at once, and every outcome, including 501, 502 and
     * exceptions, arrives through ScanCompleteFM220 on the worker thread.
     */
    public  void CaptureFM220(final int setNFIQ, final boolean Msg_Mode, final boolean Preview_Mode)
    {

        new Thread()
        {
            @Override
            public void run()
            {
                super.run();

                int CaptureOk=0;
                byte[] ISO_code=null;
                byte[] Wsq_Image = null;
                Bitmap scanImage = null;
                fm220_Capture_Result res=new fm220_Capture_Result();

                res.setResult(false);
                res.setSerialNo("");

                try
                {
                    // Checked outside the lock, so the 501 result reaches the callback before the
                    // busy flag is touched.
                    if (initSuccess == false)
                    {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                        return;
                    }

                    // The lock covers only the test and set of CaptureProgress, so of two workers
                    // started together only one runs the scanner; the other reports 502 without
                    // changing the flag.
                    synchronized (acpl_FM220_SDK.this)
                    {
                        if (CaptureProgress == true)
                        {
                            res.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                            return;
                        }

                        CaptureProgress = true;         // capture started
                    }

                    String CaptureResult = "Place Finger.";

                    // The opening prompt goes out with a null bitmap before any frame is read.
                    if (Preview_Mode || Msg_Mode) {
                        FM220_Interface.ScannerProgressFM220(Preview_Mode, null, Msg_Mode, CaptureResult);
                    }

                    stopCapture = false;
                    int rtn = -1;
                    long ctime=0;
                    long timeout=0;

                    System.gc();
                    Thread.sleep(50);

                    // The deadline is fixed once at the start; with the default of 10000 ms the
                    // whole loop gets about ten seconds, however many frames it takes.
                    timeout =System.currentTimeMillis()+TimeOut_value;
                    while (true) {
                        rtn = FP.Capture();                         //starts capturing here......................................
                        ctime =System.currentTimeMillis();
                        // The loop ends on -2, lost init, the deadline passing or a stop request.
                        // Only -2 (the device lost) leaves the SDK uninitialised. Capture is only
                        // counted as successful when rtn is 0 after the loop.
                        if (rtn == -2 || initSuccess == false||ctime>timeout||stopCapture) {
                            initSuccess=(initSuccess&&rtn!=-2);
                            break;
                        }
                        // A good frame with NFIQ 0 or above setNFIQ is retried, but the fourth
                        // good frame is kept whatever its quality. For example, with setNFIQ 3 and
                        // NFIQ values 5, 4, 5, 5, the loop ends on the fourth frame with rtn 0 and
                        // NFIQ 5.
                        if (rtn == 0) {
                            NFIQ=FP.GetNFIQ();
                            CaptureOk=CaptureOk+1;
                            if((NFIQ==0)||(NFIQ>setNFIQ))
                            {
                            if(CaptureOk<4) {
                                CaptureResult = "Improving quality..";
                            }
                            else {
                                break;
                            }
                            }
                            else {
                                break;
                            }
                        }

                        // Only non-zero codes become hints; a retried good frame keeps the
                        // "Improving quality.." text.
                        if (rtn != 0)
                            CaptureResult = decodeCaptureResult(rtn);

                        // Each preview decodes the whole shared buffer again; a null Bitmap adds a
                        // note to the message and does not end the capture.
                        if (Preview_Mode) {
                            // image buffer -> bitmap conversion
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                            if (scanImage == null)
                                CaptureResult += "Bitmap not create";
                            else
                                CaptureResult += "";
                        }
                        if (Preview_Mode || Msg_Mode) {
                            FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);
                        }
                    }

                    if (rtn == 0)
                    {
                        CaptureResult = "Success";
                        if (Preview_Mode || Msg_Mode) {
                            FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);
                        }

                        // The WSQ bytes are copied into an array of exactly GetWsqLen bytes.
                        int olen = 0;
                        byte wsqData[] = FP.GetWsqData(0);
                        olen = FP.GetWsqLen();
                        Wsq_Image = new byte[olen];
                        System.arraycopy(wsqData, 0, Wsq_Image, 0, olen);
                        byte[] minu_code = new byte[512];
                        rtn = FP.GetTemplate(minu_code);
                        // Bytes 10 and 11 of the template buffer hold its length, high byte first.
                        // Java bytes are signed, so a negative low byte gets 256 added. For
                        // example, 0x01 and 0x2C give 256 + 44 = 300 bytes copied, and 0x00 with
                        // (byte)0xF0 gives -16 + 256 = 240.
                        int un = minu_code[10];
                        int ln = minu_code[11];
                        if (ln < 0) ln = ln + 256;
                        if (un < 0) ln = ln + 256;
                        int sz = un * 256 + ln;
                        ISO_code = new byte[sz];
                        System.arraycopy(minu_code, 0, ISO_code, 0, sz);
                    }
                    else
                    {
                        // The reason is chosen in order: a stop request, then a device still
                        // initialised (a timeout), else device loss.
                        if(stopCapture)
                            CaptureResult = "Aborted..";
                        else if(initSuccess)
                            CaptureResult = "Capture fail or Timeout.";
                        else
                            CaptureResult = "Pl check device";

                        ISO_code = null;
                        Wsq_Image = null;
                    }

                    if (Preview_Mode || Msg_Mode )
                        FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cleared before the callback, so a capture started from inside
                    // ScanCompleteFM220 is not rejected with 502.
                    CaptureProgress = false;         //capture stopped
                    // scan completed provide call back...

                    if(initSuccess)
                    {
                        res.setSerialNo(DeviceSerialNo);
                    }
                    else
                    {
                        res.setSerialNo("");
                    }

                    // Failures go out with code 500 and the last message; any preview bitmap is
                    // still included.
                    if (ISO_code == null && Wsq_Image == null)
                    {
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setWsqImage(null);
                        res.setResult(false);
                        res.setError("500 :- " + CaptureResult);
                        FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                        return;
                    }

                      // A copy of the shared preview buffer, so the next capture leaves it as it is.
                      byte[] sendfp = bMapArray.clone();

                    res.setNFIQ(NFIQ);
                    res.setScanImage(scanImage);
                    res.setISO_Template(ISO_code);
                    res.setWsqImage(Wsq_Image);
                    res.setResult(true);
                    res.setFPArray(sendfp);
                    res.setError("");
                    FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                }

                catch(Exception ex)
                 {
                     CaptureProgress = false;
                     res.setSerialNo("");
                     res.setNFIQ(0);
                     res.setScanImage(null);
                     res.setISO_Template(null);
                     res.setWsqImage(null);
                     res.setResult(false);
                     res.setError("Exception :- " + ex.getMessage());
                     FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                 }
                  finally {
                    System.gc();
                }


            }
        }.start();
    }

    /**
     * Builds one enrolled template from up to six presses on a worker thread, all within 30 s. For
     * each press it pauses 500 ms, captures until rtn is 0, takes the template and passes it to
     * FP.ISOminutiaEnroll, then loops on FP.CheckBlank until it returns something other than -1.
     * The result goes to ScanCompleteFM220, and setEnroll tells whether enrollment succeeded.
     */
    public void EnrollFM220(final boolean Msg_Mode, final boolean Preview_Mode) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                byte[] minu_code1 = new byte[512];
                byte[] minu_code2 = new byte[512];

                byte[] ISO_code=null;
                byte[] Wsq_Image = null;
                Bitmap scanImage = null;
                fm220_Capture_Result res=new fm220_Capture_Result();

                res.setResult(false);
                res.setSerialNo("");

                try
                {
                    if (initSuccess == false)
                    {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                        return;
                    }

                    synchronized (acpl_FM220_SDK.this)
                    {
                        if (CaptureProgress == true)
                        {
                            res.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                            return;
                        }
                        CaptureProgress = true;         // capture started
                    }

                    String CaptureResult = "Place finger for Enrollment";
                    if (Preview_Mode || Msg_Mode) {
                        FM220_Interface.ScannerProgressFM220(Preview_Mode, null, Msg_Mode, CaptureResult);
                    }

                    stopCapture = false;
                    int rtn = -1;
                    long ctime =0;
                    System.gc();

                    final long timeOut =30000;// 30 sec for the whole enrollment
                    // One deadline covers all six presses; presses taking 8 s each pass it during
                    // the fourth press.
                    long timeout=System.currentTimeMillis()+timeOut;

                    // The handle is created before the loop and destroyed after it. minu_code2 is
                    // passed to every ISOminutiaEnroll call and is the buffer returned as the
                    // template.
                    FP.CreateEnrollHandle();

                    boolean breakallloops = false;
                    // i counts presses from 0; success is only possible from i = 3 with grade 'A'
                    // or from i = 4 with grade 'B'.
                    for (int i = 0; i < 6; i++) {

                        SystemClock.sleep(500);      // delay of 500 ms before each capture
                        while (true) {
                            rtn = FP.Capture();         //starts capturing here......................................


                            // Unlike CaptureFM220, any good frame is taken at once, whatever its
                            // NFIQ.
                            if (rtn == 0) {
                                NFIQ = FP.GetNFIQ();
                                break;
                            }

                            // The deadline and stop checks come after the capture, so a good frame
                            // is kept even if it arrives after the deadline.
                            ctime =System.currentTimeMillis();
                            if (initSuccess == false  || stopCapture  || rtn == -2||ctime>timeout) {
                                break;
                            }

                            if(i==0)
                                CaptureResult="Please press finger !!";
                            else
                                CaptureResult="Please press finger again!!";

                            if (Preview_Mode || Msg_Mode)
                                FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                            // The code's hint replaces the press prompt that was just sent, so
                            // each failed pass makes two progress calls.
                            CaptureResult = decodeCaptureResult(rtn);
                            if (Preview_Mode) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                                if (scanImage == null)
                                    CaptureResult += "Bitmap not create";
                                else
                                    CaptureResult += "";

                            }

                            if (Preview_Mode || Msg_Mode)
                                FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                            Thread.sleep(20);
                        }

                        // capture stopped without a finger
                        if (rtn != 0)
                        {
                            if (stopCapture)
                            {
                                CaptureResult = "Aborted..";
                            }
                            // Later checks override earlier ones: lost init wins, then a timeout
                            // or -2, and otherwise a stop leaves "Aborted..".
                            if (initSuccess == false)
                            {
                                CaptureResult = "Capture fail or Disconnected.";
                            }
                            else if (ctime>timeout||rtn==-2)
                            {
                                CaptureResult = "Capture fail or Timeout.";

                            }
                            breakallloops = true;
                            if (Preview_Mode || Msg_Mode)
                                FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);
                        }
                        //in case any error break from all loops
                        if(breakallloops)
                        {
                            ISO_code = null;
                            Wsq_Image = null;
                            break;
                        }

                        // The first return value is overwritten; only the ISOminutiaEnroll result
                        // decides the grade tested below.
                        rtn = FP.GetTemplate(minu_code1);
                        rtn = FP.ISOminutiaEnroll(minu_code1, minu_code2);

                        // wait until the finger is removed
                        int checkRes = -1;

                        // A stop, device loss or deadline in this wait aborts the whole
                        // enrollment, even after a good press.
                        while(true)
                        {
                            checkRes = FP.CheckBlank();
                            ctime =System.currentTimeMillis();

                            if (initSuccess == false  || stopCapture || breakallloops||ctime>timeout) {
                                breakallloops = true;
                                CaptureResult = "Capture fail or timeour";
                                break;//in case any error break from all loops
                            }

                            CaptureResult="Please remove your finger";

                            if (Preview_Mode) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage= BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                                if (scanImage == null)
                                    CaptureResult += "Bitmap not create";
                                else
                                    CaptureResult += "";

                            }
                            else {
                                scanImage = null;
                                Wsq_Image = null;
                            }

                            if (Preview_Mode || Msg_Mode)
                                FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                            if(checkRes != -1)
                                break;
                        }

                        // For example, 'B' on the fourth press (i = 3) is not enough, so another
                        // press follows, while 'A' on the fourth or 'B' on the fifth (i = 4)
                        // succeeds. The whole 512-byte minu_code2 buffer becomes the template; it
                        // is not trimmed by a length field as in CaptureFM220.
                        if ((i > 2 && rtn == U_CLASS_A) || (i >= 4 && rtn == U_CLASS_B)) {
                            CaptureResult = "Enroll Success";

                            int olen = 0;

                            byte wsqData[] = FP.GetWsqData(0);
                            olen = FP.GetWsqLen();

                            Wsq_Image = new byte[olen];

                            System.arraycopy(wsqData, 0, Wsq_Image, 0, olen);
                            ISO_code = minu_code2;

                            if (Preview_Mode || Msg_Mode)
                                FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                            break;
                        }
                        else if (i == 5) {
                            if(initSuccess)
                                CaptureResult = "Capture fail or Timeout.";
                            else if(stopCapture)
                                CaptureResult = "Aborted..";
                            else
                                CaptureResult = "Pl check device connection";

                            breakallloops = true;

                            ISO_code = null;
                            Wsq_Image = null;

                            if (Preview_Mode || Msg_Mode)
                                FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                            Thread.sleep(20);
                            break;
                        }
                    }

                    // Releases the enroll handle once the press loop ends, after both successful
                    // and failed enrollments.
                    FP.DestroyEnrollHandle();
                    System.gc();

                    if (Preview_Mode || Msg_Mode)
                        FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                    CaptureProgress = false;

                    if(initSuccess)
                    {
                        res.setSerialNo(DeviceSerialNo);
                    }
                    else
                    {
                        res.setSerialNo("");
                    }

                    // breakallloops marks every failure, so on its own it sends 500, even if a
                    // template was set earlier.
                    if ((ISO_code == null && Wsq_Image == null) || breakallloops)
                    {
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setWsqImage(null);
                        res.setResult(false);
                        res.setError("500 :- " + CaptureResult);
                        res.setEnroll(false);
                        FM220_Interface.ScanCompleteFM220(res);   //send control back to scan complete
                        return;
                    }

                    // A copy of the shared preview buffer, so the next capture leaves it as it is.
                    byte[] sendfp = bMapArray.clone();

                    // The NFIQ of the last press captured.
                    res.setNFIQ(NFIQ);
                    res.setScanImage(scanImage);
                    res.setISO_Template(ISO_code);
                    res.setWsqImage(Wsq_Image);
                    res.setResult(true);
                    res.setFPArray(sendfp);
                    res.setError("");
                    res.setEnroll(true);
                    FM220_Interface.ScanCompleteFM220(res);  //send control back to scan complete

                }
                catch(Exception ex)
                {
                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setWsqImage(null);
                    res.setResult(false);
                    res.setError("Exception :- " + ex.getMessage());
                    FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                }
                finally {
                    System.gc();
                }

            }
        }.start();
    }

    /**
     * Captures a live finger on a worker thread and compares its trimmed template with temp
     * through FP.ISOminutiaMatch360Ex, reporting through ScanMatchFM220 rather than
     * ScanCompleteFM220. It counts loop passes instead of using TimeOut_value. A non-negative
     * match return counts as a match, and FP.Score() is sent either way.
     */
    public  void MatchFM220(final int setNFIQ, final boolean Msg_Mode, final boolean Preview_Mode, final byte[] temp) {

        try{
        new Thread() {
            @Override
            public void run() {
                super.run();
                int CaptureOk=0;
                byte[] ISO_code=null;
                Bitmap scanImage = null;
                fm220_Capture_Result res=new fm220_Capture_Result();

                res.setResult(false);
                res.setSerialNo("");

                try
                {
                    if (initSuccess == false)
                    {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);   //send control back to scan complete
                        return;
                    }

                    synchronized (acpl_FM220_SDK.this)
                    {
                        if (CaptureProgress == true)
                        {
                            res.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanCompleteFM220(res);                  //send control back to scan complete
                            return;
                        }

                        CaptureProgress = true;         // capture started
                    }

                    String CaptureResult = "Place Finger.";
                    if (Preview_Mode || Msg_Mode) {
                        FM220_Interface.ScannerProgressFM220(Preview_Mode, null, Msg_Mode, CaptureResult);
                    }

                    stopCapture = false;
                    int rtn = -1;
                    int TimeOut_Counter = 0;

                    System.gc();

                    while (true)
                    {
                        // The counter is checked before capturing, so the 41st pass ends the loop
                        // after at most 40 FP.Capture calls. The -2 test sees the code from the
                        // previous pass.
                        TimeOut_Counter = TimeOut_Counter + 1;
                        if (rtn == -2 || TimeOut_Counter > 40 || stopCapture || initSuccess == false)
                        {
                            if (stopCapture)
                                CaptureResult = "Aborted..";
                            else if (initSuccess == false)
                                CaptureResult = "Capture fail or Disconneted!!";
                            else
                                CaptureResult = "Capture fail or Timeout.";
                            break;
                        }
                        rtn = FP.Capture();

                        CaptureResult = decodeCaptureResult(rtn);
                        if (Preview_Mode) {
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                        }

                        if (rtn == 0)
                        {
                            NFIQ = FP.GetNFIQ();
                            // As in CaptureFM220, an NFIQ of 0 or above setNFIQ is the poor case;
                            // here it resets the streak. Two consecutive frames within setNFIQ are
                            // needed before a template is taken.
                            if((NFIQ==0)||(NFIQ>setNFIQ))
                            {
                                CaptureResult = "Improving quality..";
                                CaptureOk=0;
                            }
                            else
                            {
                                CaptureOk = CaptureOk + 1;
                                if(CaptureOk >= 2)
                                {
                                    byte[] minu_code = new byte[512];
                                    CaptureResult = "Success";
                                    rtn = FP.GetTemplate(minu_code);
                                    int un = minu_code[10];
                                    int ln = minu_code[11];
                                    if (ln < 0) ln = ln + 256;
                                    if (un < 0) ln = ln + 256;
                                    int sz = un * 256 + ln;
                                    ISO_code = new byte[sz];
                                    System.arraycopy(minu_code, 0, ISO_code, 0, sz);
                                    break;
                                }
                            }
                        }
                        if (Preview_Mode || Msg_Mode)
                            FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);
                    }

                    // The busy flag is cleared before the comparison, so the match call runs after
                    // another capture could already have started.
                    CaptureProgress = false;
                    if (Preview_Mode || Msg_Mode)
                        FM220_Interface.ScannerProgressFM220(Preview_Mode, scanImage, Msg_Mode, CaptureResult);

                    if(initSuccess)
                    {
                        res.setSerialNo(DeviceSerialNo);
                    }
                    else
                    {
                        res.setSerialNo("");
                    }

                    // No template means the capture failed; the error here uses code 502, the same
                    // code as the busy case.
                    if(ISO_code != null) {
                        rtn = FP.ISOminutiaMatch360Ex(temp, ISO_code);
                        int FingerScore = FP.Score();

                        // The template is not put into the result in either case; only quality,
                        // image, verdict and score are set.
                        if (rtn >= 0) {
                            res.setNFIQ(NFIQ);
                            res.setScanImage(scanImage);
                            res.setResult(true);
                            res.setError("");
                            res.setFingermatchScore(FingerScore);
                            FM220_Interface.ScanMatchFM220(res);  //send control back to Match complete

                        } else {
                            CaptureResult = "Please put right finger";
                            res.setNFIQ(0);
                            res.setScanImage(scanImage);
                            res.setResult(false);
                            res.setError(CaptureResult);
                            res.setFingermatchScore(FingerScore);
                            FM220_Interface.ScanMatchFM220(res);  //send control back to Match complete

                        }

                    }
                    else
                    {
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("502 :- " + CaptureResult);
                        FM220_Interface.ScanMatchFM220(res);  //send control back to Match complete
                        return;
                    }
                }
                catch(Exception e)
                {
                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- " + e.getMessage());
                    FM220_Interface.ScanMatchFM220(res);
                }
                finally
                {
                    System.gc();
                }
            }
        }.start();
        }
        catch (Exception e)
        {
            // Only an exception while creating or starting the thread reaches here; failures
            // inside run go to the callback.
            e.printStackTrace();
        }
    }

    /**
     * Synchronous comparison of two stored templates: null input gives false without calling FP,
     * and an exception also gives false.
     */
    public     boolean MatchFM220(byte[] Ftemp,byte[] Stemp)
    {
        try {
            if(Ftemp==null||Stemp==null)
                return false;

            int rtn = FP.ISOminutiaMatch360Ex(Ftemp, Stemp);
            if(rtn >= 0)
                return true;
            else
                return false;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally {
            System.gc();
        }
    }

    /**
     * Returns FP.Score() after the comparison, whatever the match verdict; null input or an
     * exception gives 0, the same value as a zero score.
     */
    public int MatchFM220Score(byte[] Ftemp,byte[] Stemp)
    {
        try {

            if(Ftemp==null||Stemp==null)  return 0;

            FP.ISOminutiaMatch360Ex(Ftemp, Stemp);
            return FP.Score();

        }
        catch (Exception ex)
        {
            return 0;
        }
        finally {
            System.gc();
        }
    }

    /**
     * Decodes both Base64 strings, then compares them as MatchFM220(byte[], byte[]) does. Invalid
     * Base64 makes Base64.decode throw IllegalArgumentException, which lands in the catch and
     * gives false.
     */
    public   boolean MatchFM220String(String Ftemp,String Stemp)
    {
        try {
            byte[] firstTemp = Base64.decode(Ftemp, Base64.DEFAULT);
            byte[] secondTemp = Base64.decode(Stemp, Base64.DEFAULT);

            if(firstTemp==null||secondTemp==null)
                return false;

            int rtn = FP.ISOminutiaMatch360Ex(firstTemp,secondTemp);
            if(rtn >= 0)
            {
                return true;
            }
            else
                return false;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Takes seconds and stores milliseconds in the static field, so it changes the timeout for
     * every instance; for example, 15 becomes 15000. CaptureFM220 reads it at the start of each
     * capture.
     */
    public void Settimeout(int val)
    {
        try {
            TimeOut_value = val * 1000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns milliseconds, not the seconds that Settimeout takes.
     */
    public  int Gettimeout()
    {
        return TimeOut_value;
    }


    /**
     * Turns a non-zero FP.Capture code into a hint by reading two separate bit fields, position
     * and density, and joining their messages.
     */
    private  String decodeCaptureResult(int result)
    {
        // Combined position values are sums of single ones; for example 1280 is 256 + 1024, too
        // low and too right.
        final int U_POSITION_CHECK_MASK = 12032;
        final int U_POSITION_NO_FP = 8192;
        final int U_POSITION_TOO_LOW = 256;
        final int U_POSITION_TOO_TOP = 512;
        final int U_POSITION_TOO_RIGHT = 1024;
        final int U_POSITION_TOO_LEFT = 2048;
        final int ENROLL_PLEASE_PRESS = 6;
        final int REMOVE_FINGER = 8;
        final int U_POSITION_TOO_LOW_RIGHT = 1280;
        final int U_POSITION_TOO_LOW_LEFT = 2304;
        final int U_POSITION_TOO_TOP_RIGHT = 1536;
        final int U_POSITION_TOO_TOP_LEFT = 2560;
        final int U_DENSITY_CHECK_MASK = 224;
        final int U_DENSITY_TOO_DARK = 32;
        final int U_DENSITY_TOO_LIGHT = 64;
        final int U_DENSITY_LITTLE_LIGHT = 96;
        final int U_DENSITY_AMBIGUOUS = 128;
        String HelpMessage = "";

        // U_POSITION_CHECK_MASK keeps the finger-position bits, and the second switch keeps the
        // density bits. Each adds its own part, for example 0x2020 gives "Pl place Finger" plus "
        // Press Lightly or wipe finger".
        switch (result & U_POSITION_CHECK_MASK) {
            case U_POSITION_TOO_LOW:
                HelpMessage = "Move UP..  Too down";
                break;
            case U_POSITION_TOO_TOP:
                HelpMessage = "Move down..  Too Up";
                break;
            case U_POSITION_TOO_RIGHT:
                HelpMessage = "Move finger to Left";
                break;
            case U_POSITION_TOO_LEFT:
                HelpMessage = "Move Finger to Right";
                break;
            case U_POSITION_TOO_TOP_LEFT:
                HelpMessage = "Move Finger to Bottom-Right";
                break;
            case U_POSITION_TOO_LOW_RIGHT:
                HelpMessage = "Move finger to Top-Left";
                break;
            case U_POSITION_TOO_LOW_LEFT:
                HelpMessage = "Move Finger to Top-Right";
                break;
            case U_POSITION_TOO_TOP_RIGHT:
                HelpMessage = "Move finger to Bottom-Left";
                break;
            case REMOVE_FINGER:
                HelpMessage = "Please remove finger";
                break;
            case ENROLL_PLEASE_PRESS:
                HelpMessage = "Enroll : Please press finger.";
                break;
            case U_POSITION_NO_FP:
                HelpMessage = "Pl place Finger";
                break;
            default:
                HelpMessage = "";
                break;
        }

        // For example, 0x0460 gives 0x0400 from the position mask, "Move finger to Left", and 0x60
        // from the density mask, which adds " \n Press Hard ".
        switch (result & U_DENSITY_CHECK_MASK) {
            case U_DENSITY_LITTLE_LIGHT:
                HelpMessage += " \n Press Hard ";
                break;
            case U_DENSITY_AMBIGUOUS:
                HelpMessage += " \n Clean Finger ";
                break;
            case U_DENSITY_TOO_LIGHT:
                HelpMessage += " \n Press Hard or Moist finger";
                break;
            case U_DENSITY_TOO_DARK:
                HelpMessage += " \n Press Lightly or wipe finger";
                break;
        }

        // A code with neither a listed position nor a listed density, such as 0x0010 where both
        // masks give 0, falls back to "Pl Wait..".
        if (HelpMessage.length() == 0)
            HelpMessage = "Pl Wait..";

        return HelpMessage;
    }

}

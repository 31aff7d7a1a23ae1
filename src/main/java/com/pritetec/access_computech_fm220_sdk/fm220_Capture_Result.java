/*
 * Carries one operation's outcome from the SDK's capture thread to the app's callbacks, as plain
 * fields behind getters and setters with no checks or copying. In the tests, a capture fills the
 * template, images and NFIQ, an enroll also sets Enroll, and a live verify sets FingermatchScore.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * What ScanCompleteFM220 and ScanMatchFM220 receive. Values that an operation does not set stay
 * null, 0 or false.
 */
public class fm220_Capture_Result {
    private boolean Result;
    private String Error;
    private String SerialNo;
    /**
     * Quality grade: the tests expect 1 to 3 for a good press and above 3 for a poor one.
     */
    private int NFIQ;
    private Bitmap ScanImage;
    private byte[] ISO_Template;
    private byte[] WsqImage;
    private byte[] FPArray;
    private boolean Enroll;
    /**
     * The tests compare this with 40; a verify passes at or above it.
     */
    private int FingermatchScore;

    public boolean getResult()
    {
        return Result;
    }

    public void setResult(boolean result)
    {
        Result = result;
    }

    public String getError()
    {
        return Error;
    }

    public void setError(String error)
    {
        Error = error;
    }

    public String getSerialNo()
    {
        return SerialNo;
    }

    public void setSerialNo(String serialNo)
    {
        SerialNo = serialNo;
    }

    public int getNFIQ()
    {
        return NFIQ;
    }

    public void setNFIQ(int nfiq)
    {
        NFIQ = nfiq;
    }

    public Bitmap getScanImage()
    {
        return ScanImage;
    }

    public void setScanImage(Bitmap scanImage)
    {
        ScanImage = scanImage;
    }

    /**
     * The ISO 19794-2:2005 template.
     */
    public byte[] getISO_Template()
    {
        return ISO_Template;
    }

    /**
     * Array setters keep the caller's reference, so a later change to that array shows through the
     * getter.
     */
    public void setISO_Template(byte[] iso_Template)
    {
        ISO_Template = iso_Template;
    }

    public byte[] getWsqImage()
    {
        return WsqImage;
    }

    public void setWsqImage(byte[] wsqImage)
    {
        WsqImage = wsqImage;
    }

    /**
     * The preview image as an 8-bit BMP, in a buffer of 308278 bytes.
     */
    public byte[] getFPArray()
    {
        return FPArray;
    }

    public void setFPArray(byte[] fpArray)
    {
        FPArray = fpArray;
    }

    public boolean getEnroll()
    {
        return Enroll;
    }

    public void setEnroll(boolean enroll)
    {
        Enroll = enroll;
    }

    public int getFingermatchScore()
    {
        return FingermatchScore;
    }

    public void setFingermatchScore(int fingermatchScore)
    {
        FingermatchScore = fingermatchScore;
    }
}

package com.pritetec.access_computech_fm220_sdk;

/**
 * What InitScannerFM220 returns: the scanner's serial number, or an error such as
 * "100 :- Usb Device connection not completed.".
 */
public class fm220_Init_Result {
    private boolean Result;
    private String Error;
    private String SerialNo;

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
}

/*
 * Turns a device error code into an exception: checkMessage returns 0 when code is 0 and throws
 * DeviceException for any other code, without using device.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;

public class ErrorMessage {
    static int checkMessage(int code, DeviceZfnzsim device) throws DeviceException, LoginException,ConnectionException {
          
        if(code != 0)
        	throw new DeviceException();
        
        return 0;
    }
}

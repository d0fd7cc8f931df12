/*
 * Turns a device error code into an exception, checking cases in order. Code 0 returns 0, and -18
 * through -1 disconnect the device and throw ConnectionException. Two single codes give a
 * DeviceException and a PasswordException, 0x63C0 to 0x63CF give a LoginException, and any other
 * code gives a plain DeviceException.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {
	
	static int checkMessage(int errorCode, DeviceLmotg device) throws DeviceException, LoginException, ConnectionException {
		if (0 == errorCode) {
		    return 0;
		}
		
		if (errorCode < 0 && errorCode >= -18) {
			if (device != null) {
				device.disconnect();
			}
			
		     throw new ConnectionException();
		}

		if (errorCode == 0x6A8B) {
			throw new DeviceException("设备异常,找不到指定的应用", null);
		}

		if (errorCode == 0x6983) {
			PasswordException passwordException = new PasswordException();
			passwordException.setDetailMessage("设备已锁定！");
			throw passwordException;
		}

		if (errorCode >= 0x63C0 && errorCode <= 0x63CF) {
			LoginException loginException = new LoginException();
			// The low four bits are the retries left, so 0x63C3 reports 3.
			loginException.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", errorCode - 0x63C0));
			throw loginException;
		}
		
		throw new DeviceException();
	}

}

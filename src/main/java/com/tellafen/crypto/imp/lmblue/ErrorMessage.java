/*
 * Turns a device error code into a typed exception; only zero returns, and every other code
 * throws.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {

	/**
	 * Codes -18 to -1 first disconnect the device when one is given, then throw
	 * ConnectionException. For 0x63C0 to 0x63CF the retries left are the low nibble, so 0x63C3
	 * reports three. Any code not listed throws a plain DeviceException.
	 */
	static int checkMessage(int error, DeviceLmblue device) throws DeviceException, LoginException, ConnectionException {
		if (error == 0)
			return 0;
                 if ( error >= -18 && error < 0 ){
                     //连接错误
                     if ( device != null )
					  device.disconnect();
                     throw new ConnectionException();
                 }
		else if (error == 0x6A8B) {// 找不到指定的应用
			throw new DeviceException("设备异常,找不到指定的应用", null);

		} else if (error == 0x6983) {

			PasswordException ex = new PasswordException();
			ex.setDetailMessage("设备已锁定！");

			throw ex;
		} else if (error >= 0x63C0 && error <= 0x63CF) {
			LoginException ex = new LoginException();
			ex.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", error - 0x63C0));
			throw ex;

		} else {
			// 其它错误
			throw new DeviceException();
		}

	}
}

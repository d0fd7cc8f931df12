/*
 * Turns a device status code into a result: 0 is returned as is, and every other code raises an
 * exception chosen by its value or range.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage
{
	static int checkMessage(int status , DeviceLmtf device) throws DeviceException, LoginException, ConnectionException
	{
		if (status == 0)
		{
			return 0;
		} else if (-18 <= status && status < 0) {
			// Negative codes down to -18 mean a lost connection, so a non-null device is
			// disconnected before the throw.
			if (device != null)
			{
				device.disconnect();
			}
			throw new ConnectionException();
		} else if (status == 0x6A8B) {
			throw new DeviceException("设备异常,找不到指定的应用", null);
		} else if (status == 0x6983) {
			PasswordException e = new PasswordException();
			e.setDetailMessage("设备已锁定！");
			throw e;
		} else if (0x63C0 <= status && status <= 0x63CF) {
			// 低4位为剩余重试次数
			LoginException e = new LoginException();
			// For example, 0x63C3 reports 3 retries left.
			e.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", status-0x63C0));
			throw e;
		}else
		{
			throw new DeviceException();
		}
	}
}

/*
 * Turns a status code from the token library into 0 for success, an exception for the codes it
 * recognises, or 1 for any other code.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {
	public static int checkMessage(int state,DeviceLmkj device) throws DeviceException, LoginException, ConnectionException{
		switch (state) {
		case 0:
			return 0;
		case 27275:
			throw new DeviceException("设备异常,找不到指定的应用", null);
		case 27011:
			PasswordException pwdEx = new PasswordException();
			pwdEx.setDetailMessage("设备已锁定！");
			throw pwdEx;
		default:
			// Codes from -1 to -18 drop the device connection first, when a device is given.
			if(state<0 && state >=-18){
				if(device!=null){
					device.disconnect();
				}
				throw new ConnectionException();
			}
			// The retry count shown is the offset from 25536: for example, 25539 reports 3 tries
			// left.
			if(state>=25536 && state <= 25551){
				LoginException l = new LoginException();
				l.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",(state-25536)));
				throw l;
			}
			// 其他错误
			return 1;
		}
    }

}

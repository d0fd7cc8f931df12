/*
 * Wraps a mobile-shield SDK behind one facade: a post model handles server-side account and
 * certificate calls (register, record, fetch and delete certificates or keys), and a business
 * model handles on-device key work (key generation, encryption, PIN checks, CSR and signing). Most
 * user operations first look the name up in the device's user list and, if it is absent, show a
 * toast and return a failure. Every public operation turns exceptions into a Result whose code is
 * success, failed or an SDK error code and whose message is either the payload or error text.
 * UserRegister must come before the other user calls, and setPin must be called before decrypt,
 * getCSR and sign, because those read the stored pin field rather than taking one as a parameter.
 */
package com.tellafen.crypto.imp.sansec;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tellafen.crypto.util.LocalSharedPreference;
import com.tellafen.crypto.util.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sansec.saas.mobileshield.sdk.business.sync.define.SyncBusinessModel;
import sansec.saas.mobileshield.sdk.business.sync.define.SyncBusinessModelRSAimpl;
import sansec.saas.mobileshield.sdk.business.sync.define.SyncBusinessModelSM2impl;
import sansec.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import sansec.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModel;
import sansec.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModelimpl;

public class SanSecSynManager {
	private Context mContext;
	// 字段
	private int algLength = 256;
	private boolean isStore = false;
	private String username; // 注册用户名
	private String pin; // pin码
	private CertInfoDataBean.Info cert; // 将获取的证书存放
	private String hashAlg = "SM3";// hash算法
	private int EncryptMode = 0;// 非对称加密
	private int DecryptMode = 1;// 非对称解密
	/**
	 * Passed unchanged as the mode argument of SM4SymEnDecrypt.
	 */
	private int ECBModel = 48;
	private String pubKey = "";// 用户公钥
	/**
	 * Overwritten from the business model on every getNameList call, so a list given to
	 * setNameList only lasts until the next read.
	 */
	private List<String> nameList = new ArrayList<String>();// 本地用户组成列表
	/**
	 * Result codes; on SDK exceptions the SDK's own code is stored instead, so callers should test
	 * for success rather than for failed.
	 */
	public static final String failed = "0x80000001";
	public static final String success = "0x00000000";
	/**
	 * Fixed subject string passed into every generateCSR call; it does not change with the user
	 * name.
	 */
	private final String dn = "O=ExampleOrg,CN=test,OU=ExampleOrg,L=Shijiazhuang,ST=河北省,C=CN,STREET=xxx";

	private SyncPostModel postModel;
	private SyncBusinessModel model;
	private LocalSharedPreference mLocalSharedPreference;
	private ErrorMessage errorMessage;

	/**
	 * Both models are built with the same appId and appSecret; only the device-side model depends
	 * on isSm2.
	 */
	public SanSecSynManager(Context mContext, boolean isSm2, String appId,
			String appSecret) {
		this.mContext = mContext;
		postModel = new SyncPostModelimpl(this.mContext, appId, appSecret);
		// Choosing RSA here changes only the business model, while the server calls below still
		// pass "SM2" and 256.
		if (isSm2)
			model = new SyncBusinessModelSM2impl(this.mContext, appId,
					appSecret);// 是否为sm2密钥形式
		else
			model = new SyncBusinessModelRSAimpl(this.mContext, appId,
					appSecret);
		errorMessage = new ErrorMessage();
	}

	public String getPubKey() {
		return pubKey;
	}

	public void setPubKey(String pubKey) {
		this.pubKey = pubKey;
	}

	public CertInfoDataBean.Info getCertInfo() {
		return cert;
	}

	public void setCertInfo(CertInfoDataBean.Info cert) {
		this.cert = cert;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public List<String> getNameList() {
		// Queries the model on every call, so each lookup reflects the device's current user list.
		nameList = model.getUserList(mContext);
		return nameList;
	}

	public void setNameList(List<String> nameList) {
		this.nameList = nameList;
	}

	/* 存储是否有保存的用户名 */
	private boolean getStoreState() {
		// True when either stored field is non-empty; username and pin must both be set first,
		// because equals on a null field throws NullPointerException.
		boolean tag = false;
		if (!username.equals("") || !pin.equals(""))
			tag = true;
		return tag;
	}

	/**
	 * Exact, case-sensitive match against the device list, so a list holding "alice" does not
	 * match "Alice"; an empty list returns false without looping.
	 */
	private boolean LocalInList(String userName) {
		boolean tag = false;
		if (getNameList().size() == 0) {
			return tag;
		}
		for (String inlocal : getNameList()) {
			if (inlocal.equals(userName)) {
				tag = true;
				break;
			}
		}
		return tag;
	}

	/* 检查设备内用户是否注册 */
	private boolean CheckRegister(String userName) {
		if (!LocalInList(userName)) {
			showToast(mContext, "请先注册");
			return false;
		}
		return true;
	}

	/* 注册用户，并在设备中生成密钥 */
	public Result UserRegister(String userName, String password, String pin) {
		Result errormsg = new Result();
		// This runs before the empty check, so a null userName throws here instead of returning a
		// Result.
		if (userName.contains("注册")) {
			errormsg.setCode(failed);
			errormsg.setMsg("系统保留字段，请更换其它文字");
			return errormsg;
		}
		if (userName.equals("")) {
			errormsg.setCode(failed);
			errormsg.setMsg("用户名不能为空");
			return errormsg;
		}
		// 查询是否注册
		try {
			// An unavailable name is reported by an exception, not by the ignored return value, so
			// register runs only when this call returns normally.
			postModel.canRegisterUser(userName);
			// 未注册
			postModel.register(userName, password, "示例机构", "18888888888",
					"demo@shield.example");

			return addToDevice(userName, algLength, pin);
		} catch (Exception e2) {
			if (e2 instanceof SyncMobileShieldException) {
				SyncMobileShieldException e = (SyncMobileShieldException) e2;// 获取错误码
				String errorCode = e.getErrorCode();

				// An account that already exists on the server still gets a device key. If
				// addToDevice fails, the Result carries this registration code with a blank
				// message, not addToDevice's own code.
				if (errorCode.equals("0X08000000")) {// 已注册
					Result result = addToDevice(userName, algLength, pin);
					if (result.getCode().equals(success)) {
						errormsg.setCode(success);
						errormsg.setMsg(result.getMsg().toString());
					} else {
						errormsg.setCode(errorCode);
						errormsg.setMsg("");
					}
				} else {
					errormsg.setCode(errorCode);
					errormsg.setMsg("");
				}
			} else {
				// Unlike the other methods, a non-SDK exception here yields an empty message
				// rather than the exception text.
				errormsg.setCode(failed);
				errormsg.setMsg("");
			}
			return errormsg;
		}
	}

	/* 上传证书 */
	public Result CoypCertAndEnvToServer(String userName, String certText,
			String certText2, String pfxPassword) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		Log.e("c111111", "11111111");
		try {
			postModel.recordCert(userName, 256, "SM2", 0, certText, certText2,
					pfxPassword);

			errormsg.setCode(success);
			errormsg.setMsg("证书已上传服务器");
			return errormsg;
		} catch (Exception e2) {
			// SDK codes are mapped to text through ErrorMessage, while other exceptions pass
			// getMessage, which may be null.
			if (e2 instanceof SyncMobileShieldException) {
				SyncMobileShieldException e = (SyncMobileShieldException) e2;// 获取错误码
				String errorCode = e.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e2.getMessage());
			}
			return errormsg;
		}
	}

	/* 上传证书 */
	public Result CoypCertToServer(String userName, String certText,
			String certText2, String pfxPassword) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		Log.e("c111111", "11111111");
		try {
			postModel.recordCert(userName, 256, "SM2", 4, certText, certText2,
					pfxPassword);

			errormsg.setCode(success);
			errormsg.setMsg("证书已上传服务器");
			return errormsg;
		} catch (Exception e2) {
			if (e2 instanceof SyncMobileShieldException) {
				SyncMobileShieldException e = (SyncMobileShieldException) e2;// 获取错误码
				String errorCode = e.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e2.getMessage());
			}
			return errormsg;
		}
	}

	/* 加密数据 */
	public Result encrypt(String userName, byte[] buff) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			byte[] out = model.encData(256, userName, buff);
			errormsg.setCode(success);
			errormsg.setMsg(out);
			return errormsg;
		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}

			return errormsg;
		}
	}

	/* 解密数据 */
	public Result decrypt(String userName, byte[] buff) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			byte[] out = model.decData(256, userName, pin, buff);
			errormsg.setCode(success);

			errormsg.setMsg(out);
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 对称解密数据 */
	public Result SM4SymDecrypt(byte[] key, byte[] cipherData) {
		Result errormsg = new Result();

		try {
			byte[] out = model.SM4SymEnDecrypt(DecryptMode, ECBModel, key,
					cipherData, null);
			errormsg.setCode(success);

			errormsg.setMsg(out);
			return errormsg;

		} catch (Exception e) {
			errormsg.setCode(failed);
			errormsg.setMsg(e.getMessage());
			return errormsg;
		}
	}

	/* 非对称加解密数据 true 加密，false 解密 */
	public Result SM2ASymEnDecrypt(boolean isencrypt, byte[] key,
			byte[] cipherData) {
		Result errormsg = new Result();

		if (isencrypt) {
			try {
				byte[] out = model.SM2ASymEnDecrypt(EncryptMode, key,
						cipherData);
				errormsg.setCode(success);

				errormsg.setMsg(out);
				return errormsg;

			} catch (Exception e) {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
				return errormsg;
			}

		} else {
			try {
				byte[] out = model.SM2ASymEnDecrypt(DecryptMode, key,
						cipherData);
				errormsg.setCode(success);

				errormsg.setMsg(out);
				return errormsg;

			} catch (Exception e) {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
				return errormsg;
			}
		}
	}

	/* 更改pin码 */
	public Result ChangePin(String userName, String originalPin, String newPin) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			boolean state = model.changePin(256, userName, originalPin, newPin);

			if (state) {
				errormsg.setCode(success);

				errormsg.setMsg(state);
				return errormsg;
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(state);

				return errormsg;
			}
		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 校验pin码 */
	public Result CheckPin(String userName, String pin) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			boolean state = model.checkPin(256, userName, pin);

			if (state) {
				errormsg.setCode(success);

				errormsg.setMsg(state);
				return errormsg;
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(state);

				return errormsg;
			}
		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}

			return errormsg;
		}
	}

	/* 获取用户公钥 */
	public Result getPubKey(String userName, int keyLen) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			String PubKey = model.getPublicKey(keyLen, userName);
			errormsg.setCode(success);

			errormsg.setMsg(PubKey);
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 获取用户证书申请 */
	public Result getCSR(String userName, int keyLen) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			String PubKey = model.generateCSR(keyLen, userName, pin, dn,
					hashAlg);// hash算法 dn格式"O=...,CN=...,C=CN"
			errormsg.setCode(success);

			errormsg.setMsg(PubKey);
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 用户签名 */
	public Result sign(String userName, byte[] data, byte[] pubkey) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		Log.e("getsignkey", Arrays.toString(data) + "buff0"
				+ Arrays.toString(pubkey) + userName);
		try {

			byte[] buff0 = model.SM3DataWithPublicKey(pubkey, data);// 计算sm3

			String sign = model.sign(algLength, userName, pin, buff0);
			errormsg.setCode(success);

			errormsg.setMsg(sign);
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 添加到客户端 */
	public Result addToDevice(String userName, int keyLen, String pin) {
		Result errormsg = new Result();
		if (pin.equals("")) {
			showToast(mContext, "pin码不能为空");
			errormsg.setCode(failed);
			errormsg.setMsg("pin码不能为空");
			return errormsg;
		}
		try {
			String result = model.generateKey(keyLen, userName, pin, null);

			errormsg.setCode(success);
			errormsg.setMsg(result);

			return errormsg;
		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 获取用户证书 */
	public Result getCert(String userName) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			CertInfoDataBean cert = postModel.getCert(userName, 256, "SM2");
			errormsg.setCode(success);
			errormsg.setMsg(cert);
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 获取用户证书信息 */
	public Result getCertInfo(String userName) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			CertBaseDataBean cert = postModel.getCertInfo(userName, 256, "SM2");
			errormsg.setCode(success);
			errormsg.setMsg(cert);
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	/* 删除用户 */
	public Result deleteKey(String userName) {
		Result errormsg = new Result();
		if (!CheckRegister(userName)) {
			errormsg.setCode(failed);
			errormsg.setMsg("请先注册");
			return errormsg;
		}
		try {
			postModel.deleteKey(userName, 256, "SM2");
			errormsg.setCode(success);
			errormsg.setMsg("删除用户成功");
			return errormsg;

		} catch (Exception e) {
			if (e instanceof SyncMobileShieldException) {
				SyncMobileShieldException e2 = (SyncMobileShieldException) e;// 获取错误码
				String errorCode = e2.getErrorCode();
				errormsg.setCode(errorCode);
				errormsg.setMsg(errorMessage.getErrorMsg(errorCode));
			} else {
				errormsg.setCode(failed);
				errormsg.setMsg(e.getMessage());
			}
			return errormsg;
		}
	}

	// 公用函数
	public static void showToast(Context v, String tip) {
		Toast.makeText(v, tip, Toast.LENGTH_SHORT).show();
	}

}

/*
 * Abstract base for a key container held on a Device: subclasses supply the key-type-specific work
 * (key generation, import, certificates, signers, crypters), while this class adds the shared
 * login flows and a per-certificate public-device flag. A login either prompts for a fingerprint
 * through the provider's BiometricPromptManager or falls back to the device's default Login,
 * depending on API level, manager presence, hardware, enrolment and the device's biometric
 * setting. Biometric callbacks report their outcome through static code and msg fields on
 * BiometricPromptManager and resume it with ContinueLoop. The public-device flag lives in SPUtils
 * under a key built from the given-name item of certificate 0, and isPubDev and setPubDev build it
 * the same way.
 */
package com.tellafen.crypto.imp;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.fingerprint.BiometricPromptManager;
import com.tellafen.crypto.fingerprint.SPUtils;

public abstract class ContainerBase implements Container {
	
	/**
	 * Monitor that the handler below notifies when it receives message 0.
	 */
	Object lock = new Object();

	/**
	 * Callback type taken by the listener-accepting login overload.
	 */
	public interface LoginResultListener{
		void onError(String msg);
	}
	/**
	 * Set once in the constructor; every login, certificate and listener lookup in this class
	 * reaches the provider and manager through it.
	 */
	private Device device;
	public ContainerBase(Device device) {
		this.device=device;

	}
	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public abstract String getType() ;

	@Override
	public abstract byte[] getPubKey(boolean sign) throws ContainerException;

	@Override
	public abstract void generateKeyPair(int bits)
			throws GenKeyPairException, LoginException, DeviceException, NoCertExistException,
			InterruptedException, CertException;

	@Override
	public abstract void importKeyPair(byte[] cipherPublicKey, byte[] cipherPrivateKey)
			throws ImportKeyPairException, LoginException, DeviceException, InterruptedException,
			NoCertExistException, CertException;

	@Override
	public abstract void importWappedKeyPair(String wrapAlg, byte[] wrappedKey, byte[] cipherPublicKey,
			byte[] cipherPrivateKey)
			throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException,
			DeviceException, NoCertExistException, InterruptedException, CertException;

	@Override
	public abstract void setCert(boolean sign, Cert c)
			throws ImportCertException, LoginException, DeviceException, NoCertExistException, CertException;

	@Override
	public abstract Cert getCert(boolean sign) throws NoCertExistException;

	@Override
	public Signer createSigner()
			throws SignException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {

		// Chooses a default algorithm from the key type by exact, case-sensitive match: "RSA"
		// gives "SHA1WithRSA", "SM2" gives "SM3WithSM2", and any other type, for example "rsa",
		// throws SignException before a subclass is asked.
		if (getType().equals("RSA"))
			return createSigner("SHA1WithRSA");
		else if (getType().equals("SM2"))
			return createSigner("SM3WithSM2");
		else
			throw new SignException();
	}

	@Override
	public abstract Signer createSigner(String algorithm)
			throws SignException, DeviceException, LoginException, InterruptedException, NoCertExistException, CertException;

	@Override
	public abstract AsymCrypter createAsymCrypter(boolean reverse)
			throws AsymCryptException, DeviceException, LoginException, InterruptedException, NoCertExistException, CertException;

	@Override
	public abstract String[] supportSignAlgs() ;

	@Override
	public boolean isSupportSignAlg(String algorithm) {
		// Linear scan with case-sensitive equals; an empty array from supportSignAlgs yields
		// false.
		for (String alg : supportSignAlgs()) {
			if (alg.equals(algorithm))
				return true;
		}
		return false;
	}

	@Override
	public byte[] signHash(byte[] hash)
			throws SignException, ConnectionException, LoginException, NoCertExistException, InterruptedException {
		// At this level no signature is produced and callers receive null unless a subclass
		// overrides the method.
		return null;
	}

	@Override
	public void login(Login login) throws LoginException, ConnectionException {
		// Ends any existing session first so the Login starts from a logged-out device; it then
		// gets the provider's context and receives both the device and this container.
		if (getDevice().isLogined())
			getDevice().logout();
		login.setContext(getDevice().getProvider().getContext());
		login.login(getDevice(), this);
	}

	/**
	 * Same as the overload above, but the Login gets the caller's context instead of the
	 * provider's.
	 */
	public void login(Login login,Context context) throws LoginException,ConnectionException {
		if (getDevice().isLogined())
			getDevice().logout();
		login.setContext(context);
		login.login(getDevice(), this);
	}

	// Wakes up whoever is waiting on lock when message 0 arrives
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any other message code only reaches the default handling; notify wakes at most one
			// thread waiting on lock.
			if(msg.what==0){
				synchronized (lock){
					lock.notify();
				}
			}
		}
	};

	@Override
	public void login(LoginResultListener listener) throws LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
		try {

			// Below API 23 (M) the fingerprint path is never tried and the default Login runs
			// directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				login(getDevice().getDefaultLogin());
			} else {
				if (getDevice().getProvider().getManager().getBManager()!=null){
					// When no fingerprints are enrolled, this overload falls back to the default
					// password login.
					if (getDevice().getProvider().getManager().getBManager().hasEnrolledFingerprints()) {
						if (getDevice().isBiometricSettingEnable(getDevice().getProvider().getContext())) {
							getDevice().setFpon(true);
							// A one-element array lets the anonymous callback write a flag, since
							// it can only capture effectively final locals; only onUsePassword
							// sets it.
							final boolean[] isPwd = {false};
							// Each callback publishes its status through setStatus; every path
							// except onFailed and onCancel also calls ContinueLoop on the manager.
							getDevice().getProvider().getManager().getBManager().authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
								@Override
								public void onUsePassword() throws LoginException, ConnectionException {
									// login(Login) logs the device out first if it is logged in,
									// so this callback restarts the session with the default
									// password login.
									login(getDevice().getDefaultLogin());
									isPwd[0] =true;
									setStatus("",0);
									getDevice().getProvider().getManager().getBManager().ContinueLoop();
									return;
								}

								@Override
								public void onCancel() {

								}

								@Override
								public void onSucceeded() throws Exception {
									// The device password is obtained from exportPwd using the
									// given-name item (index 0) of the signing certificate, then
									// used for a direct device login.
									getDevice().login(getDevice().exportPwd(getCert(true).getSubjectItem(DN.ID_GIVEN_NAME,0)));
									setStatus("",0);
									getDevice().getProvider().getManager().getBManager().ContinueLoop();
								}

								@Override
								public void onFailed() {
									// Records an empty status with code 0 but does not call
									// ContinueLoop, unlike the success, password and error paths.
									setStatus("",0);
								}

								@Override
								public void onError(int code, String error) {
									setStatus(error,code);
									getDevice().getProvider().getManager().getBManager().ContinueLoop();
								}

								@Override
								public void setStatus(String status, int code) {
									// These are static fields, so the latest status written by any
									// container's callback is what every reader of
									// BiometricPromptManager sees.
									BiometricPromptManager.code =code;
									BiometricPromptManager.msg =status;
								}
							});



						} else {
							getDevice().setFpon(false);
							login(getDevice().getDefaultLogin());
						}


					} else {
						getDevice().setFpon(false);
						login(getDevice().getDefaultLogin());
					}
				}else {
					getDevice().setFpon(false);
					login(getDevice().getDefaultLogin());
				}
			}
		} catch (LoginException | DeviceException | CertException e){
			// The listed exceptions are passed on unchanged; nothing is wrapped or translated.
			throw e;
		}
	}



	@Override
	public void login() throws LoginException, DeviceException, NoCertExistException,
			InterruptedException, CertException {
		// Returns at once when already logged in; a device flagged as public then logs in with
		// getCryptPwd and never shows a prompt.
		if (getDevice().isLogined())
			return;
		if (isPubDev(getDevice().getProvider().getContext())) {
			getDevice().login(getDevice().getCryptPwd());
		} else {
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					login(getDevice().getDefaultLogin());
				} else {
					if (getDevice().getProvider().getManager().getBManager() != null) {

						// Unlike the listener overload, this one also needs detected hardware;
						// here and in the no-enrolment branch setFpon is left unchanged, while a
						// missing manager sets it false.
						if (getDevice().getProvider().getManager().getBManager().isHardwareDetected()) {
							if (getDevice().getProvider().getManager().getBManager().hasEnrolledFingerprints()) {
								if (getDevice().isBiometricSettingEnable(getDevice().getProvider().getContext())) {
									getDevice().setFpon(true);
									boolean[] isPwd = {false};
									getDevice().getProvider().getManager().getBManager().authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
										@Override
										public void onUsePassword() throws LoginException, ConnectionException {
											// The guard turns a late callback into a no-op when
											// the device is already logged in, which also stops
											// login(Login) from logging that session out.
											if (getDevice().isLogined())
												return;
											login(getDevice().getDefaultLogin());
											setStatus("",0);
											getDevice().getProvider().getManager().getBManager().ContinueLoop();
										}

										@Override
										public void onCancel() {

										}

										@Override
										public void onSucceeded() throws Exception {
											if (getDevice().isLogined())
												return;
											getDevice().login(getDevice().exportPwd(getCert(true).getSubjectItem(DN.ID_GIVEN_NAME,0)));
											setStatus("",0);
											getDevice().getProvider().getManager().getBManager().ContinueLoop();
										}

										@Override
										public void onFailed() {

										}

										@Override
										public void onError(int code, String error) {
											setStatus(error,code);
											getDevice().getProvider().getManager().getBManager().ContinueLoop();
										}

										@Override
										public void setStatus(String status, int code) {
											BiometricPromptManager.code =code;
											BiometricPromptManager.msg =status;
										}
									});

								} else {
									getDevice().setFpon(false);
									// Re-checked because login(Login) would otherwise log out an
									// active session before logging in again.
									if (getDevice().isLogined())
										return;
									login(getDevice().getDefaultLogin());
								}
							} else {
								if (getDevice().isLogined())
									return;
								login(getDevice().getDefaultLogin());
							}
						} else {
							if (getDevice().isLogined())
								return;
							login(getDevice().getDefaultLogin());
						}

					} else {
						getDevice().setFpon(false);
						if (getDevice().isLogined())
							return;
						login(getDevice().getDefaultLogin());
					}
				}

			} catch (LoginException | DeviceException | CertException e){
				throw e;
			}
		}
	}

	/**
	 * Unlike login(), this has no initial already-logged-in return, so a public device logs in
	 * with getCryptPwd every time; the public-device check reads the provider's context, not the
	 * argument.
	 */
	public void login(Context context) throws LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
		if (isPubDev(getDevice().getProvider().getContext())) {
			getDevice().login(getDevice().getCryptPwd());
		} else {
			try {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					if (getDevice().isLogined())
						return;
					// Default logins go through login(Login, Context), so the Login receives the
					// caller's context rather than the provider's.
					login(getDevice().getDefaultLogin(), context);
				} else {
					if (getDevice().getProvider().getManager().getBManager() != null) {
						if (getDevice().getProvider().getManager().getBManager().isHardwareDetected()) {
							if (getDevice().getProvider().getManager().getBManager().hasEnrolledFingerprints()) {
								if (getDevice().isBiometricSettingEnable(getDevice().getProvider().getContext())) {
									getDevice().setFpon(true);
									boolean[] isPwd = {false};
									getDevice().getProvider().getManager().getBManager().authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
										@Override
										public void onUsePassword() throws LoginException, ConnectionException {
											if (getDevice().isLogined())
												return;
											// Uses the caller's context, captured from the method
											// parameter; the guard above prevents a second login
											// over an active session.
											login(getDevice().getDefaultLogin(), context);
											setStatus("",0);
											getDevice().getProvider().getManager().getBManager().ContinueLoop();
										}

										@Override
										public void onCancel() {

										}

										@Override
										public void onSucceeded() throws Exception {
											if (getDevice().isLogined())
												return;
											getDevice().login(getDevice().exportPwd(getCert(true).getSubjectItem(DN.ID_GIVEN_NAME,0)));
											setStatus("",0);
											getDevice().getProvider().getManager().getBManager().ContinueLoop();
										}

										@Override
										public void onFailed() {

										}

										@Override
										public void onError(int code, String error) {
											setStatus(error,code);
											getDevice().getProvider().getManager().getBManager().ContinueLoop();
										}

										@Override
										public void setStatus(String status, int code) {
											BiometricPromptManager.code =code;
											BiometricPromptManager.msg =status;
										}
									});


								} else {
									getDevice().setFpon(false);
									if (getDevice().isLogined())
										return;
									login(getDevice().getDefaultLogin(), context);
								}
							} else {
								if (getDevice().isLogined())
									return;
								login(getDevice().getDefaultLogin(), context);
							}
						} else {
							// In this overload, missing hardware also clears the fingerprint flag
							// before the default login.
							getDevice().setFpon(false);
							if (getDevice().isLogined())
								return;
							login(getDevice().getDefaultLogin(), context);
						}
					} else {
						getDevice().setFpon(false);

							if (getDevice().isLogined())
								return;

							login(getDevice().getDefaultLogin(), context);

					}
				}
			}catch (LoginException | DeviceException | CertException e){
				throw e;
			}
		}

	}
	protected void notifyContainerChanged(Container container) {

		// The change is forwarded only when the manager has a DeviceListener registered; otherwise
		// nothing happens.
		DeviceListener devLis = device.getProvider().getManager().getDeviceListener();
		if (devLis != null)
			devLis.onContainerDataChanged(container);

	}
	// The flag is stored per certificate subject item under "<item>_pub"
	@Override
	public boolean isPubDev(Context context) {
		// The key is the given-name item of certificate 0 plus "_pub", so an item "A1" reads
		// "A1_pub"; the result is false when certificate 0 is null, when the key is absent, or
		// when any of the three caught exceptions occurs.
		try {
            if (getDevice().getCert(0)!=null){
                return SPUtils.getBoolean(context,
                        getDevice().getCert(0).getSubjectItem(DN.ID_GIVEN_NAME,0)+"_pub", false);
            }
		} catch (DeviceException e) {
			e.printStackTrace();
		} catch (NoCertExistException e) {
			e.printStackTrace();
		} catch (CertException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setPubDev(Context context, boolean isPubDev) throws DeviceException, CertException, NoCertExistException, LoginException {
		// Forces a fresh device login with the given context before reading certificate 0, then
		// writes the flag under the same "<item>_pub" key that isPubDev reads; unlike isPubDev,
		// exceptions reach the caller.
		if (getDevice().isLogined()){
			getDevice().logout();
		}
		getDevice().login(context);
		SPUtils.put(context,
                getDevice().getCert(0).getSubjectItem(DN.ID_GIVEN_NAME,0)+"_pub", isPubDev);
	}

}

/*
 * Shows the identity-card fields handed over by the previous screen, lets the user correct the
 * name and number, and then sends the user on to the next step. Tapping next first runs a second
 * check through VerifyStateManager. A valid result calls next(), and any other result goes to
 * VerifyStateActivity. next() either forwards all card data to a local capture activity when the
 * mode is "1", or, on a background thread, posts an encrypted, MAC-signed request to the
 * configured server and opens the returned URL in an external app. That thread talks to the UI
 * only through handler, whose message codes map to dialog ids built in onCreateDialog.
 */
package com.tellafen.identity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.Interface.VerifyStateManager;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRMessageTestActivity extends BaseActivity {

	/**
	 * Filled from the extras in onCreate, then overwritten from the input boxes on each tap of
	 * next, so edits made by the user are what get sent onward.
	 */
	private String name = "";
	private String num = "";
	/**
	 * Base64 portrait from the "cardhead" extra, forwarded unchanged by next().
	 */
	private String headimgbase64 = "";
	private String takeimg = "";

	private EditText nametext = null;
	private EditText numtext = null;
	private TextView addresstext = null;
	private TextView sextext = null;
	private TextView nationtext = null;
	private TextView birthtext = null;

	private ImageView headimage = null;

	private Button returnBtn = null;
	private Button nextBtn = null;
	/**
	 * Text for dialog 5; the background thread sets it before sending message 5, so it must be
	 * assigned before the send.
	 */
	private String messagestr = "";

	private String interface_url_base = "";
	private String interface_appID = "";
	private String interface_appMacKey = "";
	/**
	 * Copied from TxSDKActivity.rzleixing; "1" selects the local capture path in next(), any other
	 * value the server path.
	 */
	private String iszmrz = "";
	/**
	 * Value 2 means a CorpInfoModel came with the intent and must be passed along as ITT_MODEL.
	 */
	private int type = 0;

	private CorpInfoModel corpInfoModel;

	// 服务器通讯包
	private String deCodeData = null;
	AlertDialog.Builder builder = null;
	/**
	 * The progress dialog; alert buttons and onResume dismiss this field, not the alert they sit
	 * on.
	 */
	ProgressDialog dialog = null;
	/**
	 * Created on the UI thread, so it runs its messages there; this lets the worker thread in
	 * next() show dialogs.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes and results: 1 asks to install the external app, 4 shows the progress dialog
			// (id 1), 3 and 2 show the connection error (ids 3 and 4, same text), and 5 shows
			// messagestr.
			switch (msg.what) {
				case 1:// 提示下载支付宝
					// The positive button opens a download page in a browser; the negative one
					// only closes the progress dialog.
					new AlertDialog.Builder(OCRMessageTestActivity.this).setMessage("是否下载并安装支付宝完成认证?").setPositiveButton("好的", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 打开支付宝网站下载
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://m.alipay.com"));
							startActivity(intent);
						}
					}).setNegativeButton("算了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (OCRMessageTestActivity.this.dialog != null) {
								OCRMessageTestActivity.this.dialog.dismiss();
							}
						}
					}).show();
					break;
				case 2:
					showDialog(4);
					break;
				case 3:
					showDialog(3);
					break;
				case 4:
					showDialog(1);
					break;
				case 5:
					showDialog(5);
					break;

			}
		}

	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_message_test);
		// Endpoint from resources, while app ID and MAC key are read from static fields of
		// TxSDKActivity, so that activity must have set them first.
		this.interface_url_base = getResources().getString(R.string.interface_url_base);
		this.iszmrz = TxSDKActivity.rzleixing;
		this.interface_appID = TxSDKActivity.interface_appID;
		this.interface_appMacKey = TxSDKActivity.interface_appMacKey;
		Intent intent = getIntent();
		this.type = intent.getIntExtra("ITT_TYPE", 0);
		// Only type 2 carries a model; for other types corpInfoModel stays null.
		if (this.type == 2) {
			this.corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
		}


		Bundle bundle = intent.getExtras();
		this.name = bundle.getString("name");
		this.num = bundle.getString("num");
		String address = bundle.getString("address");
		String sex = bundle.getString("sex");
		String nation = bundle.getString("nation");
		String birth = bundle.getString("birth");
		//head	照片base64
		String base64 = bundle.getString("cardhead");
		// The portrait is shown only if this decode returns a bitmap; the raw string is kept for
		// forwarding either way.
		Bitmap bitmap = BitmapManager.base64ToBitmap(base64);
		this.headimgbase64 = bundle.getString("cardhead");
		takeimg = bundle.getString("takeimg");

		this.nametext = findViewById(R.id.peoplename);
		this.numtext = findViewById(R.id.peoplecardnum);
		this.addresstext = findViewById(R.id.address);
		this.sextext = findViewById(R.id.sex);
		this.nationtext = findViewById(R.id.nation);
		this.birthtext = findViewById(R.id.birth);
		this.headimage = findViewById(R.id.peopleheadimg);

		this.nametext.setText(this.name);
		this.numtext.setText(this.num);
		this.addresstext.setText(address);
		this.nationtext.setText(nation);
		this.sextext.setText(sex);
		this.birthtext.setText(birth);
		if (bitmap != null)
			headimage.setImageBitmap(bitmap);

		returnBtn = findViewById(R.id.return_firsh);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens TxSDKActivity without finishing this one, so this screen stays on the back
				// stack.
				Intent intent = new Intent(OCRMessageTestActivity.this, TxSDKActivity.class);
				startActivity(intent);
			}
		});

		nextBtn = findViewById(R.id.next_message);
		if (iszmrz.equals("1")) {
			nextBtn.setText("下一步");
		}
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot start another check; each path below that stays
				// on this screen enables it again.
				nextBtn.setEnabled(false);
				//读取姓名 身份证号输入框里面的文本
				name = nametext.getText().toString();
				num = numtext.getText().toString();
				//二次校验
				try {
					JSONObject data = new JSONObject();
					data.put("idcard", num);
					Context context = getApplicationContext();
					VerifyStateManager verifyStateManager = new VerifyStateManager(context);
					// Sends only the card number; the returned object decides the route below.
					JSONObject result = verifyStateManager.getSecondVerifyResult(data, interface_appMacKey, interface_appID);
					String resultcode = result.getString("returnCode");
					String desc = result.getString("returnMessage");
					// Any missing key read here (returnCode, returnMessage, message, mcode) throws
					// JSONException, which ends in the catch and keeps the user on this page.
					if (result.has("valid")) {
						boolean valid = result.getBoolean("valid");
						String message = result.getString("message");
						int mcode = result.getInt("mcode");
						// Only the valid case stays in this activity; both failure routes finish
						// it after opening the status page.
						if (valid) {
							nextBtn.setEnabled(true);
							next();
						} else {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							//执行跳转操作
							Intent intent = new Intent(OCRMessageTestActivity.this, VerifyStateActivity.class);
							intent.putExtra("message", message);
							startActivity(intent);
							finish();
						}
					} else {
						//没有valid字段时跳转到认证状态页
						Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
						// Without a valid field, the server's returnMessage becomes the text shown
						// on the status page.
						String message = desc;
						Intent intent = new Intent(OCRMessageTestActivity.this, VerifyStateActivity.class);
						intent.putExtra("message", message);
						startActivity(intent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					//出错时提示并停留在本页
					nextBtn.setEnabled(true);
					Toast.makeText(getApplicationContext(), "二次校验失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	//检测并跳转
	private void next() {

		String address = OCRMessageTestActivity.this.addresstext.getText().toString();
		String sex = "";
		String sextext_str = OCRMessageTestActivity.this.sextext.getText().toString();
		// Only the exact text "男" maps to "1"; anything else, including an empty field, maps to
		// "0".
		if (sextext_str.equals("男")) {
			sex = "1";
		} else {
			sex = "0";
		}
		String nation = OCRMessageTestActivity.this.nationtext.getText().toString();
		String birth = OCRMessageTestActivity.this.birthtext.getText().toString();
		if (iszmrz.equals("1")) {
			Intent intent;
			// The cardback resource picks the next screen: "1" goes to the back-of-card capture,
			// anything else straight to the face check.
			if (getApplication().getString(R.string.cardback).equals("1")) {
				intent = new Intent(OCRMessageTestActivity.this, IdCardBackgroundActivity.class);
			} else {
				intent = new Intent(OCRMessageTestActivity.this, FaceLiveActivity.class);
			}
			intent.putExtra("name", OCRMessageTestActivity.this.name);
			intent.putExtra("num", OCRMessageTestActivity.this.num);
			intent.putExtra("address", address);
			intent.putExtra("sex", sex);
			intent.putExtra("nation", nation);
			intent.putExtra("birth", birth);
			intent.putExtra("cardhead", OCRMessageTestActivity.this.headimgbase64);
			intent.putExtra("takeimg", OCRMessageTestActivity.this.takeimg);
			// Sent empty, since no card-back image exists yet at this step.
			intent.putExtra("cardback", "");
			intent.putExtra("ITT_TYPE", this.type);
			if (this.type == 2) {
				intent.putExtra("ITT_MODEL", this.corpInfoModel);
			}
			startActivity(intent);
		} else {
			// Network work runs off the UI thread; results come back as handler messages, except
			// doVerify, which is called from this thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 发送一个消息，主Activity可以显示等待提示
					Message msgmessage = new Message();
					// Code 4 shows the progress dialog before the request starts.
					msgmessage.what = 4;
					handler.sendMessage(msgmessage);

					JSONObject subObject = new JSONObject();
					try {
						subObject.put("cert_name", OCRMessageTestActivity.this.name);
						subObject.put("cert_no", OCRMessageTestActivity.this.num);
						subObject.put("verifyModel", "10010");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						// Request chain: URL-encode the inner JSON, DES-encrypt it with the fixed
						// key, then sign the ciphertext with the MAC key; the server checks
						// macValue against data.
						String json = HttpUtil.json_urlencode(subObject);
						String submitdata = DES.encrypt(json, "aGViY2E=");
						JSONObject upObject = new JSONObject();
						upObject.put("data", submitdata);

						upObject.put("appId", interface_appID);
						upObject.put("interfaceCode", "0002");
						upObject.put("codeType", HbTxConfig.codeType);
						String macValue = SHA256.getHmacMd5Str(interface_appMacKey, submitdata).toLowerCase();
						upObject.put("macValue", macValue);

						JSONObject jsonObject = null;
						// The whole outer object is URL-encoded again and posted as the body.
						String str = HttpUtil.httpPost(interface_url_base, HttpUtil.json_urlencode(upObject));
						OCRMessageTestActivity.this.deCodeData = str;

						// The bare replies "1" and "2" are treated as failures before any JSON
						// parsing; both end in the same connection error text.
						if (str.equals("1")) {
							Message msg = new Message();
							msg.what = 3;
							handler.sendMessage(msg);
						} else if (str.equals("2")) {
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
						} else {
							// Otherwise the reply must be JSON with data and macValue.
							JSONObject acceptObject = new JSONObject(str);
							String md5data = acceptObject.getString("macValue");
							String newString = SHA256.getHmacMd5Str(interface_appMacKey, acceptObject.getString("data")).toLowerCase();
							// The reply is decrypted only when the digest of its data under the
							// same MAC key matches macValue, in lowercase.
							if (newString.equals(md5data)) {
								String decode = DES.decrypt(acceptObject.getString("data"), "aGViY2E=");
								decode = URLDecoder.decode(decode, "utf-8");
								jsonObject = new JSONObject(decode);
							} else {
								Message message = new Message();
								message.what = 5;
								OCRMessageTestActivity.this.messagestr = "安全性检验失败";
								handler.sendMessage(message);
							}
							String reslutCode = jsonObject.getString("returnCode");
							// "0000" is the only success code; any other code shows the server's
							// returnMessage in dialog 5.
							if (!reslutCode.equals("0000")) {
								Message message = new Message();
								message.what = 5;
								OCRMessageTestActivity.this.messagestr = jsonObject.getString("returnMessage");
								handler.sendMessage(message);
							} else {
								String linkurl = jsonObject.getString("returnUrl");
								doVerify(linkurl);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	//参数非空检测
	private String parameterNotEmpty(String name, String num, String address, String nation, String birth, String headimg) {
		String message = "";
		// Collects the label of each empty field in order; for example, empty name and birth give
		// "用户名出生日期" plus the suffix, and all fields filled give "".
		if (name.equals("")) {
			message += "用户名";
		}
		if (num.equals("")) {
			message += "身份证号";
		}
		if (address.equals("")) {
			message += "住址";
		}
		if (nation.equals("")) {
			message += "民族";
		}
		if (birth.equals("")) {
			message += "出生日期";
		}
		if (headimg.equals("")) {
			message += "证件照";
		}
		// The suffix is added only when at least one field is empty.
		if (!message.equals("")) {
			message += "为空，请重新拍摄";
		}
		return message;
	}

	//跳转到支付宝 实名认证
	private void doVerify(String tempurl) {
		// Falls back to handler message 1, the install prompt, when no app handles the scheme.
		if (hasApplication()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			StringBuilder sb = new StringBuilder();
			sb.append("alipays://platformapi/startapp?appId=20000067&url=");
			// URLEncoder.encode(String) uses the platform default charset, and the whole URL
			// becomes one query value.
			sb.append(URLEncoder.encode(tempurl));
			intent.setData(Uri.parse(sb.toString()));
			startActivity(intent);// 完成认证
		} else {
			Message msgmessage = new Message();
			msgmessage.what = 1;
			handler.sendMessage(msgmessage);
		}

	}

	private boolean hasApplication() {
		PackageManager manager = getPackageManager();
		Intent action = new Intent(Intent.ACTION_VIEW);
		action.setData(Uri.parse("alipays://"));
		List<ResolveInfo> list = manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
		// True when at least one activity resolves a VIEW intent on the alipays scheme.
		return list != null && list.size() > 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called for each id the first time showDialog uses it; any visible progress dialog is
		// closed first so two are never stacked.
		if (dialog != null) {
			dialog.dismiss();
		}
		Dialog dialog = null;
		switch (id) {
			case 1:
				if (OCRMessageTestActivity.this.dialog != null)
					OCRMessageTestActivity.this.dialog.dismiss();
				// Stored in the field so later alert buttons and onResume can dismiss it.
				OCRMessageTestActivity.this.dialog = new ProgressDialog(this);
				OCRMessageTestActivity.this.dialog.setTitle("请稍候");
				OCRMessageTestActivity.this.dialog.setIndeterminate(true);
				OCRMessageTestActivity.this.dialog.setMessage("认证中，请稍候···");
				OCRMessageTestActivity.this.dialog.setCancelable(true);

				dialog = OCRMessageTestActivity.this.dialog;
				break;

			// No handler message maps to id 2.
			case 2:
				if (OCRMessageTestActivity.this.dialog != null)
					OCRMessageTestActivity.this.dialog.dismiss();
				OCRMessageTestActivity.this.builder = new AlertDialog.Builder(OCRMessageTestActivity.this);
				OCRMessageTestActivity.this.builder.setMessage("请求超时，请重新认证");
				OCRMessageTestActivity.this.builder.setTitle("错误信息");
				// The OK button closes the progress dialog; the alert itself closes as a normal
				// button click.
				OCRMessageTestActivity.this.builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OCRMessageTestActivity.this.dialog.dismiss();
					}
				});

				dialog = OCRMessageTestActivity.this.builder.create();
				break;
			// Ids 3 and 4 share one body, so codes 3 and 2 show the same message.
			case 3:
			case 4:
				if (OCRMessageTestActivity.this.dialog != null)
					OCRMessageTestActivity.this.dialog.dismiss();
				OCRMessageTestActivity.this.builder = new AlertDialog.Builder(OCRMessageTestActivity.this);
				OCRMessageTestActivity.this.builder.setMessage("连接不到服务器，请检查网络或者联系服务商");
				OCRMessageTestActivity.this.builder.setTitle("错误信息");
				OCRMessageTestActivity.this.builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OCRMessageTestActivity.this.dialog.dismiss();
					}
				});
				dialog = OCRMessageTestActivity.this.builder.create();
				break;
			case 5:
				if (OCRMessageTestActivity.this.dialog != null)
					OCRMessageTestActivity.this.dialog.dismiss();
				OCRMessageTestActivity.this.builder = new AlertDialog.Builder(OCRMessageTestActivity.this);
				// Reads messagestr as it is when this dialog is built.
				OCRMessageTestActivity.this.builder.setMessage(OCRMessageTestActivity.this.messagestr);
				OCRMessageTestActivity.this.builder.setTitle("友情提示");
				OCRMessageTestActivity.this.builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OCRMessageTestActivity.this.dialog.dismiss();
					}
				});

				dialog = OCRMessageTestActivity.this.builder.create();
				break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears a leftover progress dialog when the user returns, for example from the external
		// app opened by doVerify.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

}

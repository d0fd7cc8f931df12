/*
 * Shows the outcome screen of an identity check and hands the collected data onward when the user
 * leaves. onCreate reads the images, name, card number and the JSON result string from the
 * launching intent. It parses returnCode and returnMessage from that JSON, then picks the icon and
 * text using the ITT_TYPE extra. The exit button forwards everything to CorpActivity, to
 * CorpAuthActivity, to an action-named intent or to a broadcast, depending on the type and a
 * string resource. showMyToast and the static httpPost are standalone helpers that do not touch
 * the activity's state.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.corp.context.CorpActivity;
import com.tellafen.identity.corp.context.CorpAuthActivity;
import com.tellafen.identity.model.CorpInfoModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HTSdkEndActivity extends BaseActivity {

	/**
	 * ITT_TYPE extra, 0 when absent; 1 and 2 choose the dedicated exit routes, and 2 also switches
	 * to a different code table.
	 */
	private int type;
	private ImageView imageView;
	/**
	 * returnCode and returnMessage joined by two spaces, reset to "" if any key in the parse block
	 * is missing.
	 */
	String result = "";
	TextView txt1,txt2,txt3;
	private TextView txt4;
	/**
	 * secondVerifyCode from the result JSON; it is only forwarded on the type-2 exit route.
	 */
	String svcStr = "";
	private Button secoenBtn = null;
	private Button exitapp;
	/**
	 * Stays null if jbResult cannot be parsed, which is why every exit route substitutes "" for
	 * its toString.
	 */
	private JSONObject datajson1 = null;
	/**
	 * Only assigned for type 2, and the type-2 exit route fills in and reuses this same received
	 * model.
	 */
	private CorpInfoModel corpInfoModel;
	
	private TextView failReason;
	private LinearLayout layout_2;
	
	/**
	 * Starts as "" so the equals checks below fall through to the failure display when parsing
	 * fails before this is read.
	 */
	private String returnCode = "";
	private String returnMessage = "";
	
	private String takeimg = "";
	private String takeimgBack = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.sdkend);
		Intent intent = getIntent();
		type = intent.getIntExtra("ITT_TYPE", 0);
		
		if (type == 2) {
			corpInfoModel = (CorpInfoModel) intent
					.getSerializableExtra("ITT_MODEL");
			
		}

        imageView = findViewById(R.id.imageview);

		final String picData = intent.getStringExtra("picData");
	    final String idPicHead = intent.getStringExtra("idPicHead");
		final String fullName = intent.getStringExtra("fullName");
		final String cardNumber = intent.getStringExtra("cardNumber");
		String jbResult = intent.getStringExtra("jbResult");
		takeimg = intent.getStringExtra("takeimg");
		takeimgBack = intent.getStringExtra("takeimgBack");
		
        txt1 = findViewById(R.id.jbname);
        txt2 = findViewById(R.id.jbnum);
        txt3 = findViewById(R.id.jbresult);
        txt4 = findViewById(R.id.secondVerifyCode);
        
        
        try {
			// Order matters: returnCode and returnMessage are read first, so if only
			// secondVerifyCode is missing, both keep their parsed values while result is reset to
			// "" by the catch.
			datajson1 = new JSONObject(jbResult);
			returnCode = datajson1.getString("returnCode");
			returnMessage = datajson1.getString("returnMessage");
			// The value returned by PatchUtils.changeMsg is what the screen shows and what the
			// type-2 model carries.
			returnMessage = PatchUtils.changeMsg(getApplicationContext(),returnMessage);
			
            result = datajson1.getString("returnCode") + "  " + datajson1.getString("returnMessage");
            svcStr = datajson1.getString("secondVerifyCode");
		} catch (JSONException e) {

			result = "";
		}
        
        

		// The two tables differ: for type 2, "1001" means success and "1002" means pending;
		// otherwise "0000" means success and "1001" means pending. So "1001" shows identity_ok
		// under type 2 but wait under type 1.
		if (type==2) {
	        if(returnCode.equals("1001")){
	        	imageView.setImageResource(R.drawable.identity_ok);
	        	txt3.setText(returnMessage);
	        }else if(returnCode.equals("1002")){
	        	imageView.setImageResource(R.drawable.wait);
	        	txt3.setText(returnMessage);
	        }else{
	        	imageView.setImageResource(R.drawable.identity_fail);
	        	txt3.setText("认证失败");

	        	// The failure panel is only made visible in this branch, and it shows
	        	// returnMessage, which is "" when parsing failed before that key was read.
	        	layout_2 = findViewById(R.id.shibai);
				layout_2.setVisibility(View.VISIBLE);
				failReason = findViewById(R.id.failReason);
				failReason.setText(returnMessage);
	        }
			
		} else {
			
			if (returnCode.equals("0000")) {

				imageView.setImageResource(R.drawable.identity_ok);
				txt3.setText("认证成功");
			} else if(returnCode.equals("1001")){
				imageView.setImageResource(R.drawable.wait);
				txt3.setText("自动审核未通过，待人工审核");

			}else {
				imageView.setImageResource(R.drawable.identity_fail);
				txt3.setText("认证失败");
				
				layout_2 = findViewById(R.id.shibai);
				layout_2.setVisibility(View.VISIBLE);
				failReason = findViewById(R.id.failReason);
				failReason.setText(returnMessage);

			}
		}
		
		
		secoenBtn = findViewById(R.id.secondBtn);
		
		secoenBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				JSONObject pNode = new JSONObject();
			
			}
		});
		
		
		
		exitapp = findViewById(R.id.exitapp);
		exitapp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Type 1 builds a fresh model from the extras and from TxSDKActivity's static
				// values. ITT_TYPE is passed on as 1 only for "0000" and as 0 otherwise.
				if (type == 1) {
					Intent personIntent = new Intent(HTSdkEndActivity.this,
							CorpActivity.class);

					CorpInfoModel corpInfoModel = new CorpInfoModel();

					corpInfoModel.setPicData(picData);
					corpInfoModel.setIdPicHead(idPicHead);
					corpInfoModel.setFullName(fullName);
					corpInfoModel.setCardNumber(cardNumber);
					corpInfoModel.setJbResult(datajson1 != null ? datajson1.toString() : "");
					corpInfoModel.setTakeimg(takeimg);
					corpInfoModel.setTakeimgBack(takeimgBack);
					corpInfoModel.setCardback("");
					corpInfoModel.setInterface_appMacKey(TxSDKActivity.interface_appMacKey);
					corpInfoModel.setInterface_appID(TxSDKActivity.interface_appID);
					corpInfoModel.setTelno(TxSDKActivity.telno);

					personIntent.putExtra("ITT_MODEL", corpInfoModel);
					if (returnCode.equals("0000")) {

						personIntent.putExtra("ITT_TYPE", type);

					} else {

						personIntent.putExtra("ITT_TYPE", 0);
					}

					// With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task
					// has the activities above it finished and receives this intent, instead of a
					// second copy being created.
					personIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(personIntent);

				} else if (type == 2) {
					Intent corpIntent = new Intent(HTSdkEndActivity.this,
							CorpAuthActivity.class);

					// This route requires that the type-2 launch carried ITT_MODEL, since the
					// received model is filled in here rather than created anew.
					corpInfoModel.setPicData(picData);
					corpInfoModel.setIdPicHead(idPicHead);
					corpInfoModel.setFullName(fullName);
					corpInfoModel.setCardNumber(cardNumber);
					corpInfoModel.setJbResult(datajson1 != null ? datajson1.toString() : "");
					corpInfoModel.setTakeimg(takeimg);
					corpInfoModel.setTakeimgBack(takeimgBack);
					corpInfoModel.setCardback("");
					corpInfoModel.setInterface_appMacKey(TxSDKActivity.interface_appMacKey);
					corpInfoModel.setInterface_appID(TxSDKActivity.interface_appID);
					corpInfoModel.setTelno(TxSDKActivity.telno);

					corpInfoModel.setPersonReturnCode(returnCode);
					corpInfoModel.setPersonReturnMessage(returnMessage);
					corpInfoModel.setSecondVerifyCode(svcStr);
					
					corpIntent.putExtra("ITT_MODEL", corpInfoModel);

					// Type 2 forwards its own type only on "1001", matching the code that this
					// branch displays as success.
					if (returnCode.equals("1001")) {

						corpIntent.putExtra("ITT_TYPE", type);

					} else {

						corpIntent.putExtra("ITT_TYPE", 0);
					}
					corpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(corpIntent);

				}else if ("0".equals(getString(R.string.identity_result_type))){
					

					final Intent myintent = new Intent(getString(R.string.sdk_end));
	        		myintent.putExtra("picData",picData);
	        		myintent.putExtra("idPicHead",idPicHead);
	        		myintent.putExtra("fullName",fullName);
	        		myintent.putExtra("cardNumber",cardNumber);

	        		myintent.putExtra("jbResult", datajson1 != null ? datajson1.toString() : "");
	        		myintent.putExtra("takeimg", takeimg);
	        		myintent.putExtra("takeimgBack", takeimgBack);
	        		myintent.putExtra("cardback", "");
	        		myintent.putExtra("interface_appMacKey", TxSDKActivity.interface_appMacKey);
	        		myintent.putExtra("interface_appID", TxSDKActivity.interface_appID);
	        		myintent.putExtra("telno", TxSDKActivity.telno);
	        		
	        		startActivity(myintent);
				}else{
					// The broadcast model carries fewer fields than the activity routes: the
					// appID, appMacKey and cardback are not set.
					CorpInfoModel corpInfoModel = new CorpInfoModel();

					corpInfoModel.setPicData(picData);
					corpInfoModel.setIdPicHead(idPicHead);
					corpInfoModel.setFullName(fullName);
					corpInfoModel.setCardNumber(cardNumber);
					corpInfoModel.setJbResult(datajson1 != null ? datajson1.toString() : "");
					corpInfoModel.setTakeimg(takeimg);
					corpInfoModel.setTakeimgBack(takeimgBack);
					corpInfoModel.setTelno(TxSDKActivity.telno);

					PalUtils.sendBrc(getApplicationContext(), corpInfoModel,
							getString(R.string.identity_person_verify_brc));

				}

			}
		});
		
		

	}

	/**
	 * Shows the toast at once and again every 3000 ms, until a second timer fires after cnt ms and
	 * cancels both the toast and the repeating timer. For example, cnt 7000 gives shows at 0, 3000
	 * and 6000 ms, then a cancel at 7000 ms.
	 */
	public void showMyToast(final Toast toast, final int cnt) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				toast.show();
			}
		}, 0, 3000);
		new Timer().schedule(new TimerTask() {
			public void run() {
				toast.cancel();
				timer.cancel();
			}
		}, cnt);
	}
	
	
	
	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的 URL
	 * @param param
	 *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
	 * @return 所代表远程资源的响应结果
	 * @throws Exception
	 */
	public static String httpPost(String url, String param) throws Exception {
		OutputStreamWriter out = null;
		BufferedReader in = null;
		InputStream inputStream = null;
		InputStreamReader isr = null;
		String result = "";
		StringBuffer sb = new StringBuffer();

		// The body is written exactly as given, so the caller must already have form-encoded it to
		// match the Content-Type.
		String jsonStr = param.toString();

		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			HttpURLConnection conn = (HttpURLConnection) realUrl
					.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			conn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;  charset=UTF-8");

			// 设置链接超时
			conn.setConnectTimeout(30000);
			// 设置读取超时时间
			conn.setReadTimeout(30000);
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// 获取URLConnection对象对应的输出流
			out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");

			// 发送请求参数
			out.write(jsonStr);
			// flush输出流的缓冲
			out.flush();
			// The writer is closed before getResponseCode, which completes the request and reads
			// the status line.
			out.close();
			// 定义BufferedReader输入流来读取URL的响应
			if (conn.getResponseCode() == 200) {
				System.out.println("接口对接成功");
				inputStream = conn.getInputStream();
				isr = new InputStreamReader(inputStream, "utf-8");
				in = new BufferedReader(isr);
				

				String temp = null;
				// Each line is URL-decoded separately and appended with no separator, so line
				// breaks are dropped. For example, "a%20b" and "+c" become "a b c".
				while ((temp = in.readLine()) != null) {
					String decode = URLDecoder.decode(temp, "utf-8"); // 中文乱码样式
					sb.append(decode);
				}
				if (in != null) {
					in.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				// result stays "" for a non-200 status, an empty body or an exception, so callers
				// cannot tell these cases apart.
				if (!sb.toString().equals("")) {
					result = sb.toString();
				}
			} else
				System.out.println("接口对接失败");
		} catch (Exception e) {
			// All exceptions are caught and printed here, so the method returns "" on failure
			// rather than throwing, despite its throws clause.
			System.out.println("发送 POST 请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流
		finally {
			// Closes the writer again in case an exception skipped the earlier close.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	


	
}

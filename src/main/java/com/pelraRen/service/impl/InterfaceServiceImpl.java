/*
 * Sends protobuf requests over HTTP and turns each reply into a JSONObject. Each method serializes
 * a message, posts it to the given URL through HttpUtil, and parses the response body as JSON.
 * Some methods first build the message themselves, setting an interface code, MAC key and app id
 * and then a subject with business fields. The class holds no state between calls. Failures are
 * caught inside each method and reported as returnCode 9998 with a returnMessage, so callers check
 * the code instead of catching exceptions.
 */
package com.pelraRen.service.impl;

import com.googlecode.protobuf.format.JsonFormat;
import com.pelraRen.model.DataSecurityProto;
import com.pelraRen.model.FileSecurityProto;
import com.pelraRen.model.QueryDataProto;
import com.pelraRen.service.InterfaceServiceI;
import com.pelraRen.util.Base64;
import com.pelraRen.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class InterfaceServiceImpl implements InterfaceServiceI{
	
	/**
	 * A failed post and a body that is not valid JSON both land in the catch, so callers get a
	 * JSONObject either way.
	 */
	@Override
	public JSONObject DataSecurityProtoService(String url, DataSecurityProto.DataSecurity ds) 
	{
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		try
		{
			resultMsg = HttpUtil.post(url, ds.toByteArray());
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			// resultJson is still the empty object here, because the assignment above runs only
			// when parsing succeeds, so the reply holds just these two keys.
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果失败");
		}
		
		return resultJson;
	}

	/**
	 * Same post-and-parse steps as DataSecurityProtoService, but for a FileSecurity message.
	 */
	@Override
	public JSONObject FileSecurityProto(String url, FileSecurityProto.FileSecurity fs) 
	{
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		try
		{
			resultMsg = HttpUtil.post(url, fs.toByteArray());
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果解析失败");
		}
		
		return resultJson;
	}

	@Override
	public JSONObject QueryDataProto(String url, QueryDataProto.QueryData qd) 
	{
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		try
		{
			resultMsg = HttpUtil.post(url, qd.toByteArray());
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果解析失败");
		}
		
		return resultJson;
	}

	/**
	 * Builds a DataSecurity message with interface code 0001 whose DataSubject carries the
	 * caller's business id, data, signature and certificate, then posts it.
	 */
	@Override
	public JSONObject GsDataSecurityService(String url, String BID, String cert, String dataStr, String signString) {
		JSONObject resultJson = new JSONObject();
		// This pattern keeps only the year, month and day, so the sign time has no time of day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String resultMsg = "";
		DataSecurityProto.DataSecurity.Builder db = DataSecurityProto.DataSecurity.newBuilder();
		
		db.setInterfaceCode("0001");		//接口编号
		db.setMackey("YOUR_MAC_KEY");	//mac密钥    
		db.setAppId("YOUR_APP_ID");		
		
		DataSecurityProto.DataSecurity.DataSubject.Builder dsb = DataSecurityProto.DataSecurity.DataSubject.newBuilder();
		dsb.setAppName("GSSSDJ");				//系统名称
		dsb.setBusinessId(BID);		//业务唯一编号
		dsb.setBusinesstype("工商设立登记信息");			//业务类型
		dsb.setOperationtype("登记");		//操作类型
		dsb.setDatatype("PKCS1"); 			//数据类型
		dsb.setSourcedata(dataStr);		//源数据
		dsb.setSignature(signString);			//签名
		dsb.setSignTime(sdf.format(date));				//签名时间
		dsb.setSignCertBASE64(cert);		//签名证书
		
		db.setDataSubject(dsb.build());
		
		DataSecurityProto.DataSecurity ds = db.build();
		
		try
		{
			resultMsg = HttpUtil.post(url, ds.toByteArray());
			resultJson = new JSONObject(resultMsg);
			// Only on code 0000, returnMessage is read as Base64 of a serialized QueryData and
			// replaced by that message printed as JSON. getString throws when returnCode is
			// absent, which also goes to the catch.
			if(resultJson.getString("returnCode").equals("0000"))
			{
				resultJson.put("returnMessage", 
						JsonFormat.printToString(QueryDataProto.QueryData.parseFrom(Base64.decode(resultJson.getString("returnMessage")))));
			}
		} 
		catch (Exception e) 
		{
			// If the server reply was already parsed, these puts overwrite its returnCode and
			// returnMessage but keep any other keys it had.
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果失败");
		}
		
		return resultJson;
	}

	/**
	 * Builds a QueryData with interface code 1003, using the business id and signString as the
	 * data fingerprint, and sends it through VerifyDataProto.
	 */
	@Override
	public JSONObject getVerifyCertSign(String url, String bid, String signString, String befin) 
	{
		JSONObject resultJson = new JSONObject();
		
		try
		{
			QueryDataProto.QueryData.Builder qdb = QueryDataProto.QueryData.newBuilder(); 
			qdb.setInterfaceCode("1003");
			qdb.setMackey("YOUR_MAC_KEY");
			qdb.setAppId("YOUR_APP_ID");     
			
			QueryDataProto.QueryData.QuerySubject.Builder qsb = QueryDataProto.QueryData.QuerySubject.newBuilder();
			qsb.setBusinessId(bid);
			
			// Generated protobuf setters throw on null, so a null befin leaves the save code unset
			// instead of failing.
			if(befin != null)
			{
				qsb.setDataSaveCode(befin);
			}
			
			qsb.setDataFingerPrint(signString);
			
			qdb.setQuerySubject(qsb.build());
			QueryDataProto.QueryData qd = qdb.build();
			
			// VerifyDataProto catches its own errors, so the catch below only sees failures while
			// building the message.
			resultJson = VerifyDataProto(url, qd);
		}
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果解析失败");
		}
		
		return resultJson;
	}

	/**
	 * This is the sending step that getVerifyCertSign and verifySignature delegate to.
	 */
	@Override
	public JSONObject VerifyDataProto(String url, QueryDataProto.QueryData qd) 
	{
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		try
		{
			resultMsg = HttpUtil.post(url, qd.toByteArray());
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果解析失败");
		}
		
		return resultJson;
	}

	/**
	 * Unlike the other senders, this one Base64-encodes the message bytes and sends them through
	 * HttpUtil.httpPost.
	 */
	@Override
	public JSONObject ceshi(String url, DataSecurityProto.DataSecurity ds) {
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		try
		{
			resultMsg = HttpUtil.httpPost(url, Base64.encode(ds.toByteArray()));
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果失败");
		}
		
		return resultJson;
	}

	/**
	 * Uses interface code 0001 and always sets the save code, so a null fin makes the setter throw
	 * and the result becomes 9998. It posts directly rather than through VerifyDataProto.
	 */
	@Override
	public JSONObject getSignContent(String url, String bid, String fin) 
	{
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		
		try 
		{
			QueryDataProto.QueryData.Builder qdb = QueryDataProto.QueryData.newBuilder(); 
			qdb.setInterfaceCode("0001");
			qdb.setMackey("YOUR_MAC_KEY");
			qdb.setAppId("YOUR_APP_ID");     
			
			QueryDataProto.QueryData.QuerySubject.Builder qsb = QueryDataProto.QueryData.QuerySubject.newBuilder();
			qsb.setBusinessId(bid);
			qsb.setDataSaveCode(fin);
			
			qdb.setQuerySubject(qsb.build());
			QueryDataProto.QueryData qd = qdb.build();
			
			resultMsg = HttpUtil.post(url, qd.toByteArray());
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果解析失败");
		}
		
		return resultJson;
	}

	/**
	 * The whole JSONObject is turned into text with toString and stored as the signature field.
	 * Business id, source data and sign time are left unset. The message is built before the try
	 * block.
	 */
	@Override
	public JSONObject saveSignature(String url, JSONObject sigString) {
		JSONObject resultJson = new JSONObject();
		String resultMsg = "";
		DataSecurityProto.DataSecurity.Builder db = DataSecurityProto.DataSecurity.newBuilder();
		
		db.setInterfaceCode("0001");
		db.setMackey("YOUR_MAC_KEY");
		db.setAppId("YOUR_APP_ID");
		
		DataSecurityProto.DataSecurity.DataSubject.Builder dsb = DataSecurityProto.DataSecurity.DataSubject.newBuilder();
		dsb.setAppName("GSSSDJ");
		dsb.setBusinesstype("工商设立登记信息");
		dsb.setOperationtype("登记");
		dsb.setSignature(sigString.toString());
		
		db.setDataSubject(dsb.build());
		
		DataSecurityProto.DataSecurity ds = db.build();
		
		try 
		{
			resultMsg = HttpUtil.post(url, ds.toByteArray());
			resultJson = new JSONObject(resultMsg);
		} 
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果失败");
		}
		
		return resultJson;
	}

	/**
	 * Same steps as getVerifyCertSign, with fin as the optional save code and escontent as the
	 * fingerprint.
	 */
	@Override
	public JSONObject verifySignature(String url, String bid, String fin,String escontent) {
		JSONObject resultJson = new JSONObject();
		
		try
		{
			
			QueryDataProto.QueryData.Builder qdb = QueryDataProto.QueryData.newBuilder(); 
			qdb.setInterfaceCode("1003");
			qdb.setMackey("YOUR_MAC_KEY");
			qdb.setAppId("YOUR_APP_ID");     
			
			QueryDataProto.QueryData.QuerySubject.Builder qsb = QueryDataProto.QueryData.QuerySubject.newBuilder();
			qsb.setBusinessId(bid);
			
			if(fin != null)
			{
				qsb.setDataSaveCode(fin);
			}
			
			qsb.setDataFingerPrint(escontent);
			
			qdb.setQuerySubject(qsb.build());
			QueryDataProto.QueryData qd = qdb.build();
			
			resultJson = VerifyDataProto(url, qd);
		}
		catch (Exception e) 
		{
			resultJson.put("returnCode", "9998");
			resultJson.put("returnMessage", "接口返回结果解析失败");
		}
		
		return resultJson;
	}

}

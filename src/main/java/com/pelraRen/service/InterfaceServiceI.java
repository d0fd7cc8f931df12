/*
 * Declares calls that each send a request to a given URL and return the reply as a JSONObject.
 * Some take a prebuilt protobuf message; others take plain strings or a JSONObject.
 */
package com.pelraRen.service;

import com.pelraRen.model.DataSecurityProto;
import com.pelraRen.model.FileSecurityProto;
import com.pelraRen.model.QueryDataProto;

import org.json.JSONObject;

public interface InterfaceServiceI {
	
	/**
	 * 数安数据
	 * @param url
	 * @param ds
	 * @return
	 */
	JSONObject DataSecurityProtoService(String url, DataSecurityProto.DataSecurity ds);
	
	/**
	 * 数安文件
	 * @param url
	 * @param fs
	 * @return
	 */
	JSONObject FileSecurityProto(String url, FileSecurityProto.FileSecurity fs);
	
	/**
	 * 查询数据
	 * @param url
	 * @param qd
	 * @return
	 */
	JSONObject QueryDataProto(String url, QueryDataProto.QueryData qd);
	
	/**
	 * Takes the business id, certificate, source data and signature as separate strings rather
	 * than as a built message.
	 */
	JSONObject GsDataSecurityService(String url, String BID, String cert, String dataStr, String signString);
	
	/**
	 * The last argument may be null; the other three are plain strings.
	 */
	JSONObject getVerifyCertSign(String url, String bid, String signString, String befin);
	
	JSONObject VerifyDataProto(String url, QueryDataProto.QueryData qd);
	
	JSONObject ceshi(String url, DataSecurityProto.DataSecurity ds);
	
	JSONObject getSignContent(String url, String bid, String fin);
	
	JSONObject saveSignature(String url, JSONObject sigString);
	
	JSONObject verifySignature(String url, String bid, String fin,String escontent);
}

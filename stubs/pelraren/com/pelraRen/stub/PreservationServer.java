/*
 * Stand-in for the evidence-preservation / signature service that com.pelraRen's client
 * (service.impl.InterfaceServiceImpl) calls. A small HTTP server on this machine (127.0.0.1) that
 * parses the protobuf (or Base64) bodies, keeps the records in memory, answers queries from them and
 * verifies signatures against the certificates that were sent with them. Replies are JSON with
 * returnCode/returnMessage, URL-encoded, as HttpUtil URL-decodes every reply line.
 * Codes: 0000 done, 0001 no such record, 0002 request not understood, 0003 signature does not verify,
 * 0004 interface code does not fit the path.
 * Start: java -cp <classes and jars> com.pelraRen.stub.PreservationServer [port, default 8081]
 */
package com.pelraRen.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelraRen.model.DataSecurityProto.DataSecurity;
import com.pelraRen.model.FileSecurityProto.FileSecurity;
import com.pelraRen.model.QueryDataProto.QueryData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class PreservationServer {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private final HttpServer server;
	private final List<DataSecurity> data = new ArrayList<>();
	private final List<String> dataCodes = new ArrayList<>();
	private final List<FileSecurity> files = new ArrayList<>();
	private final List<String> fileCodes = new ArrayList<>();
	private final List<JSONObject> signatures = new ArrayList<>();
	private long lastCode;

	interface Handler {
		JSONObject handle(byte[] body) throws Exception;
	}

	/** Binds 127.0.0.1:port (0 takes a free port); start() begins serving. */
	public PreservationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/xinbibao/appService/dataSecurity", b -> storeData(DataSecurity.parseFrom(b)));
		route("/preservation/appService/dataSecuritycs",
				b -> storeData(DataSecurity.parseFrom(Base64.getDecoder().decode(new String(b, StandardCharsets.UTF_8).trim()))));
		route("/preservation/appService/fileSecurity", b -> storeFile(FileSecurity.parseFrom(b)));
		route("/preservation/appService/queryData", b -> query(QueryData.parseFrom(b)));
		route("/preservation/appService/verifyData", b -> verifyData(QueryData.parseFrom(b)));
		route("/preservation/signatureService/ceshiThird", b -> signContent(QueryData.parseFrom(b)));
		route("/preservation/signatureService/saveSignature", b -> saveSignature(DataSecurity.parseFrom(b)));
		route("/preservation/signatureService/verifySignature", b -> verifySignature(QueryData.parseFrom(b)));
	}

	public static void main(String[] args) throws Exception {
		PreservationServer s = new PreservationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		s.start();
		System.out.println("preservation service stand-in on http://127.0.0.1:" + s.port());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void route(String path, Handler h) {
		server.createContext(path, ex -> {
			JSONObject reply;
			try {
				byte[] body = ex.getRequestBody().readAllBytes();
				synchronized (this) {
					reply = h.handle(body);
				}
			} catch (InvalidProtocolBufferException | IllegalArgumentException e) {
				reply = reply("0002", "请求数据无法解析: " + e.getMessage());
			} catch (Exception e) {
				reply = reply("0002", "请求数据不完整: " + e);
			}
			send(ex, reply);
		});
	}

	private static void send(HttpExchange ex, JSONObject reply) throws IOException {
		byte[] out = URLEncoder.encode(reply.toString(), "UTF-8").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static JSONObject reply(String code, String message) {
		JSONObject o = new JSONObject();
		o.put("returnCode", code);
		o.put("returnMessage", message);
		return o;
	}

	/** A save code: prefix and the time of storing to the millisecond, never twice the same. */
	private String newCode(String prefix) {
		lastCode = Math.max(System.currentTimeMillis(), lastCode + 1);
		return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(lastCode));
	}

	/** The receipt: a QueryData naming the stored record, Base64 in returnMessage. */
	private static JSONObject receipt(String mackey, String appId, String code, String businessId, String saveCode) {
		QueryData.Builder q = QueryData.newBuilder().setMackey(mackey).setAppId(appId).setInterfaceCode(code)
				.setReturnCode("0000").setReturnMessage("存证成功");
		q.getQuerySubjectBuilder().setBusinessId(businessId).setDataSaveCode(saveCode);
		return reply("0000", Base64.getEncoder().encodeToString(q.build().toByteArray()));
	}

	private JSONObject storeData(DataSecurity ds) {
		if (!"0001".equals(ds.getInterfaceCode())) {
			return reply("0004", "接口编码与数据类型不符: " + ds.getInterfaceCode());
		}
		if (!ds.getDataSubject().hasBusinessId()) {
			return reply("0002", "缺少业务ID");
		}
		String code = newCode("SJBQ");
		data.add(ds);
		dataCodes.add(code);
		return receipt(ds.getMackey(), ds.getAppId(), ds.getInterfaceCode(), ds.getDataSubject().getBusinessId(), code);
	}

	private JSONObject storeFile(FileSecurity fs) {
		if (!"0002".equals(fs.getInterfaceCode())) {
			return reply("0004", "接口编码与文件类型不符: " + fs.getInterfaceCode());
		}
		if (!fs.getFileSubject().hasBusinessId() || !fs.getFileSubject().hasFileData()) {
			return reply("0002", "缺少业务ID或文件数据");
		}
		Base64.getDecoder().decode(fs.getFileSubject().getFileData());
		String code = newCode("SFCZ");
		files.add(fs);
		fileCodes.add(code);
		return receipt(fs.getMackey(), fs.getAppId(), fs.getInterfaceCode(), fs.getFileSubject().getBusinessId(), code);
	}

	/** The last stored data record with this business ID (and save code, when one is given), else -1. */
	private int findData(QueryData.QuerySubject s) {
		for (int i = data.size() - 1; i >= 0; i--) {
			if (data.get(i).getDataSubject().getBusinessId().equals(s.getBusinessId())
					&& (!s.hasDataSaveCode() || dataCodes.get(i).equals(s.getDataSaveCode()))) {
				return i;
			}
		}
		return -1;
	}

	private JSONObject query(QueryData q) {
		QueryData.QuerySubject s = q.getQuerySubject();
		if ("1001".equals(q.getInterfaceCode())) {
			int i = findData(s);
			return i < 0 ? reply("0001", "数据存证记录不存在: " + s.getBusinessId() + " " + s.getDataSaveCode())
					: reply("0000", Base64.getEncoder().encodeToString(data.get(i).toByteArray()));
		}
		if ("1002".equals(q.getInterfaceCode())) {
			for (int i = files.size() - 1; i >= 0; i--) {
				if (files.get(i).getFileSubject().getBusinessId().equals(s.getBusinessId())
						&& (!s.hasDataSaveCode() || fileCodes.get(i).equals(s.getDataSaveCode()))) {
					return reply("0000", Base64.getEncoder().encodeToString(files.get(i).toByteArray()));
				}
			}
			return reply("0001", "文件存证记录不存在: " + s.getBusinessId() + " " + s.getDataSaveCode());
		}
		return reply("0004", "查询接口编码应为1001或1002: " + q.getInterfaceCode());
	}

	/** 1003: the stored record's signature checked over the text sent, with its signing certificate. */
	private JSONObject verifyData(QueryData q) {
		if (!"1003".equals(q.getInterfaceCode())) {
			return reply("0004", "验签接口编码应为1003: " + q.getInterfaceCode());
		}
		int i = findData(q.getQuerySubject());
		if (i < 0) {
			return reply("0001", "数据存证记录不存在: " + q.getQuerySubject().getBusinessId());
		}
		DataSecurity.DataSubject d = data.get(i).getDataSubject();
		return verified(d.getSignCertBASE64(), q.getQuerySubject().getDataFingerPrint(), d.getSignature());
	}

	private static JSONObject verified(String certBase64, String text, String signature) {
		return verify(certBase64, text, signature) ? reply("0000", "签名验证通过")
				: reply("0003", "签名验证失败");
	}

	/** True when the signature (Base64) over the UTF-8 text verifies with the certificate's key. */
	static boolean verify(String certBase64, String text, String signature) {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certBase64)));
			byte[] sig = Base64.getDecoder().decode(signature);
			String[] algs = cert.getPublicKey().getAlgorithm().startsWith("RSA")
					? new String[] {"SHA256withRSA", "SHA1withRSA"}
					: new String[] {"SM3withSM2", "SHA256withECDSA", "SHA1withECDSA"};
			for (String alg : algs) {
				Signature v = Signature.getInstance(alg, "BC");
				v.initVerify(cert.getPublicKey());
				v.update(text.getBytes(StandardCharsets.UTF_8));
				try {
					if (v.verify(sig)) {
						return true;
					}
				} catch (java.security.SignatureException e) {
					// not a signature of this scheme
				}
			}
		} catch (Exception e) {
			// no certificate, or a signature that is not Base64: nothing verifies
		}
		return false;
	}

	/** 0001 at ceshiThird: the text to be signed for an application number (the stored record's data). */
	private JSONObject signContent(QueryData q) {
		QueryData.QuerySubject s = QueryData.QuerySubject.newBuilder(q.getQuerySubject()).clearDataSaveCode().build();
		int i = findData(s);
		return i < 0 ? reply("0001", "申请编号不存在: " + s.getBusinessId())
				: reply("0000", data.get(i).getDataSubject().getSourcedata());
	}

	/** The signature field holds a JSON object: appNo, signerCertID, signSize, signCert, signJson0.. */
	private JSONObject saveSignature(DataSecurity ds) {
		JSONObject sig = new JSONObject(ds.getDataSubject().getSignature());
		sig.getString("appNo");
		sig.getString("signerCertID");
		sig.getString("signCert");
		for (int k = 0; k < sig.getInt("signSize"); k++) {
			JSONObject one = sig.getJSONObject("signJson" + k);
			one.getString("signSources");
			one.getString("signature");
		}
		signatures.add(sig);
		return reply("0000", "签署信息已保存: " + sig.getString("appNo"));
	}

	/** 1003 at verifySignature: businessId is appNo, dataSaveCode the signer's certificate ID (optional),
	 * dataFingerPrint a signature value saved before; that signature is checked over its source text. */
	private JSONObject verifySignature(QueryData q) {
		QueryData.QuerySubject s = q.getQuerySubject();
		for (int i = signatures.size() - 1; i >= 0; i--) {
			JSONObject sig = signatures.get(i);
			if (!sig.getString("appNo").equals(s.getBusinessId())
					|| s.hasDataSaveCode() && !sig.getString("signerCertID").equals(s.getDataSaveCode())) {
				continue;
			}
			for (int k = 0; k < sig.getInt("signSize"); k++) {
				JSONObject one = sig.getJSONObject("signJson" + k);
				if (one.getString("signature").equals(s.getDataFingerPrint())) {
					return verified(sig.getString("signCert"), one.getString("signSources"), one.getString("signature"));
				}
			}
		}
		return reply("0001", "签名记录不存在: " + s.getBusinessId());
	}
}

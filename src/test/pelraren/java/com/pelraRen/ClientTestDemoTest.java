/*
 * Runs the ClientTestDemo and ClientTestDemoGs demos end to end against a PreservationServer
 * started once on a free local port. The server's address goes into the pelraren.server system
 * property for the demos, and into base for direct InterfaceServiceImpl calls. Each demo's stdout
 * is captured and its last JSON line is taken as the reply. A success receipt (returnCode 0000)
 * carries a Base64 QueryData whose businessId and dataSaveCode feed later query and verify calls.
 * The tests expect 0000 on success, 0001 from the demos, 0003 for a failed verification, 9999 when
 * nothing listens and 9998 for unreadable replies.
 */
package com.pelraRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelraRen.model.DataSecurityProto.DataSecurity;
import com.pelraRen.model.FileSecurityProto.FileSecurity;
import com.pelraRen.model.QueryDataProto.QueryData;
import com.pelraRen.service.impl.InterfaceServiceImpl;
import com.pelraRen.stub.PreservationServer;
import com.pelraRen.util.Base64;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The demos of ClientTestDemo and ClientTestDemoGs against the service stand-in, started in-process. */
public class ClientTestDemoTest {
	/**
	 * Shared by every test; records stored by one test stay on the server for the others, so each
	 * test uses its own business ids.
	 */
	static PreservationServer service;
	static String base;
	/**
	 * JUnit 4 makes a new test instance per method, so each test gets a fresh client, but all of
	 * them talk to the same server.
	 */
	final InterfaceServiceImpl client = new InterfaceServiceImpl();

	/**
	 * Lets demo methods that declare checked exceptions be passed as method references, which
	 * Runnable would not allow.
	 */
	interface Demo {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the operating system choose a free port, which service.port() then reports.
		service = new PreservationServer(0);
		service.start();
		base = "http://127.0.0.1:" + service.port();
		// The demos are run against this property; serviceDownGivesTheConnectionFailureReply
		// points it elsewhere and resets it to base.
		System.setProperty("pelraren.server", base);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
		System.clearProperty("pelraren.server");
	}

	/** Runs a demo and returns the last JSON reply that it printed. */
	static JSONObject printed(Demo demo) throws Exception {
		// The original stream is kept so the finally block can restore it even when the demo or an
		// assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes every println reach buf before the demo returns.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			demo.run();
		} catch (Exception e) {
			// the query demos decode any reply but "9998"; an error message is no Base64
		} finally {
			System.setOut(out);
		}
		JSONObject last = null;
		// Later JSON lines overwrite earlier ones, so a demo that prints several replies yields
		// its last; with no JSON line the result is null and the caller's getString fails.
		for (String line : buf.toString("UTF-8").split("\n")) {
			// A reply printed right after the marker on the same line, such as
			// "--------------json----------------{...}", still starts with "{" once the marker is
			// removed.
			line = line.replace("--------------json----------------", "");
			if (line.startsWith("{")) {
				last = new JSONObject(line);
			}
		}
		return last;
	}

	static QueryData.QuerySubject receipt(JSONObject reply) throws Exception {
		// The whole reply is the assertion message, so a failing test shows the service's code and
		// message.
		assertEquals(reply.toString(), "0000", reply.getString("returnCode"));
		// returnMessage is a Base64-encoded serialized QueryData; only its QuerySubject is kept,
		// for its businessId and dataSaveCode.
		return QueryData.parseFrom(Base64.decode(reply.getString("returnMessage"))).getQuerySubject();
	}

	static QueryData query(String code, String bid, String saveCode, String text) {
		// mackey and appId get fixed values because build() rejects a QueryData without its
		// required fields, as the last test shows.
		QueryData.Builder q = QueryData.newBuilder().setInterfaceCode(code).setMackey("m").setAppId("a");
		q.getQuerySubjectBuilder().setBusinessId(bid).setDataSaveCode(saveCode);
		// A null text leaves the fingerprint unset for plain queries; verify requests (1003) put
		// the text to check into it.
		if (text != null) {
			q.getQuerySubjectBuilder().setDataFingerPrint(text);
		}
		return q.build();
	}

	@Test
	public void mainStoresTheDataRecord() throws Exception {
		QueryData.QuerySubject r = receipt(printed(() -> ClientTestDemo.main(new String[0])));
		// The receipt's businessId is 8 characters long and its save code starts with SJBQ.
		assertEquals(8, r.getBusinessId().length());
		assertTrue(r.getDataSaveCode().startsWith("SJBQ"));
	}

	@Test
	public void storedDataRecordIsReturnedAndAMissingOneGivesTheServiceError() throws Exception {
		QueryData.QuerySubject r = receipt(printed(ClientTestDemo::ceshi));
		JSONObject found = client.QueryDataProto(base + "/preservation/appService/queryData",
				query("1001", r.getBusinessId(), r.getDataSaveCode(), null));
		// A 1001 query answers with a Base64 DataSecurity whose sourcedata is the text the demo
		// stored.
		DataSecurity ds = DataSecurity.parseFrom(Base64.decode(found.getString("returnMessage")));
		assertEquals(r.getBusinessId(), ds.getDataSubject().getBusinessId());
		assertEquals("测试", ds.getDataSubject().getSourcedata());
		assertEquals("0001", printed(ClientTestDemo::getDataSecurityDemo).getString("returnCode"));
	}

	@Test
	public void fileDemoStoresTheFileAndItsQueryReturnsIt() throws Exception {
		byte[] doc = "保函正文 h4".getBytes(StandardCharsets.UTF_8);
		// Writes known bytes first, so the file content returned later can be compared byte for
		// byte.
		Files.write(Paths.get("D:\\aaa.doc"), doc);
		QueryData.QuerySubject r = receipt(printed(ClientTestDemo::fileSecurityDemo));
		JSONObject found = client.QueryDataProto(base + "/preservation/appService/queryData",
				query("1002", r.getBusinessId(), r.getDataSaveCode(), null));
		FileSecurity fs = FileSecurity.parseFrom(Base64.decode(found.getString("returnMessage")));
		assertEquals(new String(doc, StandardCharsets.UTF_8),
				new String(Base64.decode(fs.getFileSubject().getFileData()), StandardCharsets.UTF_8));
		assertEquals("0001", printed(ClientTestDemo::getDocumentDataDemo).getString("returnCode"));
	}

	@Test
	public void signatureVerifiesOverItsTextAndATamperedOneFails() throws Exception {
		QueryData.QuerySubject r = receipt(printed(ClientTestDemo::dataSecurityDemo));
		String url = base + "/preservation/appService/verifyData";
		// Same record, two texts: the matching text gives 0000; "测试!" differs from the signed text
		// and gives 0003.
		assertEquals("0000", client.VerifyDataProto(url, query("1003", r.getBusinessId(), r.getDataSaveCode(), "测试")).getString("returnCode"));
		assertEquals("0003", client.VerifyDataProto(url, query("1003", r.getBusinessId(), r.getDataSaveCode(), "测试!")).getString("returnCode"));
		assertEquals("0001", printed(ClientTestDemo::getVerifyCertSign).getString("returnCode"));

		// Changing one Base64 character of the signature leaves a well-formed string whose check
		// over "测试" fails, so 77770001 verifies to 0003.
		String tampered = SIGNATURE.replace("MEUCIQC5", "MEUCIQC6");
		client.GsDataSecurityService(base + "/xinbibao/appService/dataSecurity", "77770001", CERT, "测试", tampered);
		assertEquals("0003", client.getVerifyCertSign(url, "77770001", "测试", null).getString("returnCode"));
	}

	@Test
	public void gsServiceDecodesTheReceipt() throws Exception {
		JSONObject reply = client.GsDataSecurityService(base + "/xinbibao/appService/dataSecurity", "77770002", CERT, "测试", SIGNATURE);
		assertEquals("0000", reply.getString("returnCode"));
		// On this endpoint returnMessage is JSON text, not Base64, so it is parsed directly.
		JSONObject receipt = new JSONObject(reply.getString("returnMessage"));
		assertEquals("77770002", receipt.getJSONObject("querySubject").getString("businessId"));
	}

	@Test
	public void gsMainGetsTheSignContentThenSignaturesAreSavedAndVerified() throws Exception {
		// The order matters: before 12130104201808095031 is stored, main gives 0001; after the
		// store at the next line, its last reply carries the stored text.
		assertEquals("0001", printed(() -> ClientTestDemoGs.main(new String[0])).getString("returnCode"));
		client.GsDataSecurityService(base + "/xinbibao/appService/dataSecurity", "12130104201808095031", CERT, "委托书原文", SIGNATURE);
		JSONObject content = printed(() -> ClientTestDemoGs.main(new String[0]));
		assertEquals("委托书原文", content.getString("returnMessage"));

		assertEquals("0000", printed(ClientTestDemoGs::saveSignature).getString("returnCode"));
		assertEquals("0001", printed(ClientTestDemoGs::verifySignature).getString("returnCode"));
		// Two signatures under appNo 42: signJson0 is valid over "测试", while signJson1 is altered
		// (MEUC to MEUD) and paired with a different text.
		JSONObject param = new JSONObject().put("appNo", "42").put("signerCertID", "c1").put("signSize", 2).put("signCert", CERT)
				.put("signJson0", new JSONObject().put("signSources", "测试").put("signature", SIGNATURE))
				.put("signJson1", new JSONObject().put("signSources", "测试!").put("signature", SIGNATURE.replace("MEUC", "MEUD")));
		client.saveSignature(base + "/preservation/signatureService/saveSignature", param);
		String url = base + "/preservation/signatureService/verifySignature";
		assertEquals("0000", client.verifySignature(url, "42", "c1", SIGNATURE).getString("returnCode"));
		// With no signerCertID, the altered signature is checked and gives 0003.
		assertEquals("0003", client.verifySignature(url, "42", null, SIGNATURE.replace("MEUC", "MEUD")).getString("returnCode"));
	}

	@Test
	public void serviceDownGivesTheConnectionFailureReply() throws Exception {
		int port;
		// The port is bound and then released, so nothing listens on it and the demo's connection
		// fails with 9999.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("pelraren.server", "http://127.0.0.1:" + port);
		try {
			assertEquals("9999", printed(() -> ClientTestDemo.main(new String[0])).getString("returnCode"));
		} finally {
			// Restored in a finally block, because JUnit 4 runs tests in no fixed order and later
			// tests need the server.
			System.setProperty("pelraren.server", base);
		}
	}

	/** A reply that is no JSON, a returnMessage that is no Base64, or a QueryData without its required fields. */
	@Test
	public void unreadableRepliesGive9998() throws Exception {
		// Three unreadable replies: HTML, a returnMessage that is not Base64, and a QueryData
		// built with buildPartial that lacks appId and interfaceCode.
		String[] replies = {"<html>busy</html>", "{\"returnCode\":\"0000\",\"returnMessage\":\"no base64!\"}",
				new JSONObject().put("returnCode", "0000").put("returnMessage",
						Base64.encode(QueryData.newBuilder().setMackey("m").buildPartial().toByteArray())).toString()};
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request takes the next reply in order, so the first call gets the HTML; this
		// assumes each client call makes exactly one request.
		int[] next = {0};
		fake.createContext("/", ex -> {
			byte[] out = URLEncoder.encode(replies[next[0]++], "UTF-8").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		fake.start();
		try {
			String url = "http://127.0.0.1:" + fake.getAddress().getPort() + "/xinbibao/appService/dataSecurity";
			assertEquals("9998", client.QueryDataProto(url, query("1001", "1", "s", null)).getString("returnCode"));
			// Replies 1 and 2 go to GsDataSecurityService, since the HTML reply was already used
			// by the QueryDataProto call.
			for (int i = 1; i < replies.length; i++) {
				JSONObject reply = client.GsDataSecurityService(url, "1", CERT, "测试", SIGNATURE);
				assertEquals("9998", reply.getString("returnCode"));
			}
		} finally {
			fake.stop(0);
		}
		try {
			// build(), unlike buildPartial(), throws UninitializedMessageException here, which
			// confirms that the third reply lacks required fields.
			QueryData.newBuilder().setMackey("m").build();
			fail("a QueryData without appId and interfaceCode was built");
		} catch (com.google.protobuf.UninitializedMessageException expected) {
		}
	}

	/** The SM2 signing certificate and the SM3withSM2 signature over "测试" of ClientTestDemo. */
	static final String SIGNATURE = "MEUCIQC5xPj7D1KdLYEAeR2VT6iz2qgjITHmdTpbJUEVQOZsjgIgS+1kFr2MV/GxXvgaWZGDxNPkpZy4ETrjoKlO42b6rJU=";
	/**
	 * Passed as the certificate in each GsDataSecurityService call and as signCert in the
	 * saveSignature parameters.
	 */
	static final String CERT = "MIID7TCCAtWgAwIBAgIIcxIA0wAFdrcwDQYJKoZIhvcNAQEFBQAwaTELMAkGA1UEBhMCQ04xDjAMBgNVBAgTBUhlYmVpMRUwEwYDVQQHEwxTaGlqaWF6aHVhbmcxDjAMBgNVBAoTBWhlYmNhMQ4wDAYDVQQLEwVoZWJjYTETMBEGA1UEAxMKSGVCZWlSU0FDQTAeFw0xODA3MjQwNzQ0MTVaFw0xOTA3MjQwNzQ0MTVaMIGqMRIwEAYDVQQIDAnmsrPljJfnnIExDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEpMCcGA1UECwwgNDAyODQ5ZWU2MDM1OGVjZjAxNjA0NDVkMDY2YzEwMDgxGDAWBgNVBCoMD+mrmOS/iumjnjY5MjkxNjEbMBkGA1UEAQwSMTMwMTIxMTk4OTAyMTgxODM2MRIwEAYDVQQDDAnpq5jkv4rpo54wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATsdUit2h7/s78PodtQhZVHmmcXpm4n+smVxVIdg1TQAi2OmjM/FehKkTmuMmk71s5Tdpk/mxf5M0EUzJ4N8XB7o4IBIDCCARwwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBS36HwLV2aA9lGeUCcH9wBPvW1+ZzBABgNVHR8EOTA3MDWgM6Axhi9odHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IZUJlaVJTQUNBLmNybDBLBggrBgEFBQcBAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hlQmVpUlNBQ0EuY2VyMB0GA1UdDgQWBBSQZ911jcHUCYgdGUKxgzUMMg+S4zANBgkqhkiG9w0BAQUFAAOCAQEAQNaqCzKDW5qbqqlwEDp13n0HuXvaVhXGZFEHYGkaw7vwu406tJk2PQpz4KmKeia+M+oHsiv17OCRYoe8rYHFaIeeRH0veGIvbEadk80bB6cuHWdr0fYlOwn9yTEORnl3QbszWGSfMZlzMuQ7+PmZsSZ9NEDunAsrxxJT/jTOq7/iKtKsYpFAvmm48U3ugjX/YQfQbnvvatvYuWFjZfa0VgO/aLngcndgdZ/kESLr6k3W8IL/OiqTBLCOE4/nL6BAjKQoSdpzOxJQPo592bLorODzplprR5BgMvzQv6gMKAYvqVtnpYZ61Ro4/XOuaWLq3U3vuhaTk9uKBkcUR7D4uw==";
}

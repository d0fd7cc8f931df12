/*
 * Stands in for editing ClientTestDemo.main / ClientTestDemoGs.main, whose comments say the other demos
 * are run by changing the line that main calls. Two forms:
 *   RunDemo ClientTestDemo.fileSecurityDemo        calls that public static demo method, as main would
 *   RunDemo <InterfaceServiceImpl method> <path> <args...>   calls the client's service method with the
 *       service address (-Dpelraren.server, default http://127.0.0.1:8081) + path; an argument @file is
 *       that file's text; a JSONObject parameter is parsed from its argument; a QueryData parameter is
 *       built from the remaining arguments: interfaceCode businessId [dataSaveCode|-] [dataFingerPrint].
 */
package com.pelraRen.stub;

import com.pelraRen.model.DataSecurityProto.DataSecurity;
import com.pelraRen.model.FileSecurityProto.FileSecurity;
import com.pelraRen.model.QueryDataProto.QueryData;
import com.pelraRen.service.impl.InterfaceServiceImpl;
import com.pelraRen.util.Base64;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class RunDemo {

	public static void main(String[] args) throws Exception {
		if (args[0].contains(".")) {
			int dot = args[0].indexOf('.');
			Class.forName("com.pelraRen." + args[0].substring(0, dot)).getMethod(args[0].substring(dot + 1)).invoke(null);
			return;
		}
		String url = System.getProperty("pelraren.server", "http://127.0.0.1:8081") + args[1];
		for (Method m : InterfaceServiceImpl.class.getMethods()) {
			if (!m.getName().equals(args[0])) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			Object[] params = new Object[types.length];
			params[0] = url;
			for (int i = 1; i < types.length; i++) {
				String a = text(args[i + 1]);
				if (types[i] == JSONObject.class) {
					params[i] = new JSONObject(a);
				} else if (types[i] == QueryData.class) {
					QueryData.Builder q = QueryData.newBuilder().setInterfaceCode(a).setMackey("YOUR_MAC_KEY").setAppId("YOUR_APP_ID");
					q.getQuerySubjectBuilder().setBusinessId(args[i + 2]);
					if (args.length > i + 3 && !args[i + 3].equals("-")) {
						q.getQuerySubjectBuilder().setDataSaveCode(args[i + 3]);
					}
					if (args.length > i + 4) {
						q.getQuerySubjectBuilder().setDataFingerPrint(text(args[i + 4]));
					}
					params[i] = q.build();
				} else {
					params[i] = a.equals("-") ? null : a;
				}
			}
			JSONObject json = (JSONObject) m.invoke(new InterfaceServiceImpl(), params);
			System.out.println("--------------json----------------" + json);
			// a found record, decoded as getDataSecurityDemo (1001) and getDocumentDataDemo (1002) do
			if (m.getName().equals("QueryDataProto") && json.getString("returnCode").equals("0000")) {
				byte[] b = Base64.decode(json.getString("returnMessage"));
				System.out.print(args[2].equals("1001") ? DataSecurity.parseFrom(b) : FileSecurity.parseFrom(b));
			}
			return;
		}
		throw new IllegalArgumentException("no such demo or service method: " + args[0]);
	}

	private static String text(String arg) throws Exception {
		return arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), "UTF-8").trim() : arg;
	}
}

/*
 * Runnable client samples that build protobuf request messages, send them through
 * InterfaceServiceImpl and print the JSON reply. Each demo fills an outer message with an
 * interface code, MAC key and app id, then builds a nested subject message and attaches it. It
 * then builds the outer message and posts it to an endpoint whose host and port server() can
 * redirect. The two read-back demos decode the reply's returnMessage from Base64 and parse it into
 * a DataSecurity or FileSecurity message, unless returnCode is 9998.
 */
package com.pelraRen;

import com.pelraRen.model.DataSecurityProto.DataSecurity;
import com.pelraRen.model.FileSecurityProto.FileSecurity;
import com.pelraRen.model.QueryDataProto.QueryData;
import com.pelraRen.service.impl.InterfaceServiceImpl;
import com.pelraRen.util.FileUitl;
import com.pelraRen.util.StringUtil;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so the demos share no state and can be called one at a
 * time in any order.
 */
public class ClientTestDemo {
	/**
	 * Only the data-submission demo runs from here; any exception from building, sending or
	 * parsing propagates and ends the run.
	 */
	public static void main(String[] args) throws Exception {
		ClientTestDemo.dataSecurityDemo();
	}

	/** The address as given, or its host and port taken from the system property pelraren.server (e.g. http://127.0.0.1:8081). */
	static String server(String url) {
		// The property is read on every call, so a value set while the program runs applies to the
		// next request; when it is unset the address is returned unchanged.
		String base = System.getProperty("pelraren.server");
		return base == null ? url : url.replaceFirst("^http://[^/]+", base);
	}

	/**
	 * Fills a DataSecurity request with fixed signing data plus a fresh business id and today's
	 * date, sends it to the data endpoint and prints the service's JSON answer.
	 */
	public static void dataSecurityDemo() throws Exception {
		Date date = new Date();
		// Only the date part is sent, formatted in the JVM's default time zone, so runs on the
		// same local day get the same sign time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
	    DataSecurity.Builder protoContent = DataSecurity.newBuilder();
	    protoContent.setInterfaceCode("0001");//接口编码;DataSecurity:0001  FileSecurity:0002
	    protoContent.setMackey("YOUR_MAC_KEY");;//接口返回的mac码
	    protoContent.setAppId("YOUR_APP_ID");; //应用ID

	    // The subject is built in its own builder and copied into the outer message by
	    // setDataSubject further down, so every subject field has to be set before that call to be
	    // included.
	    DataSecurity.DataSubject.Builder dataContent = DataSecurity.DataSubject.newBuilder();
	    
	    dataContent.setAppName("PACS");//应用名称
	    // Regenerated on every call, so two runs of this demo never send a business id chosen by
	    // the code itself.
	    dataContent.setBusinessId(StringUtil.getRandomCode(8,0));//业务ID：8位长度数字随机
	    dataContent.setBusinesstype("检查999");//业务类型
	    dataContent.setOperationtype("审核检查报告");//操作类型
	    dataContent.setSignuser("刘医生9999999");//操作人
	    dataContent.setSignuserid("10000015");//操作人id
	    dataContent.setOpObjectName("张三");//病人姓名
	    dataContent.setOpObjectID("111");//病人身份证件号码
	    // Generated protobuf setters reject null, so any value substituted in these calls must be
	    // a non-null string.
	    dataContent.setDatatype("SIGNSEAL");//签名/签章: SIGNSEAL
	    
	    // Same text as the data fingerprint sent by getVerifyCertSign, which is the value that
	    // demo asks the service to check.
	    dataContent.setSourcedata("测试");
	    //原文签名
	    dataContent.setSignature("MEUCIQC5xPj7D1KdLYEAeR2VT6iz2qgjITHmdTpbJUEVQOZsjgIgS+1kFr2MV/GxXvgaWZGDxNPkpZy4ETrjoKlO42b6rJU=");
	    dataContent.setSignTime(formatter.format(date));//当前日期yyyy-MM-dd
	    //签章证书数据
	    dataContent.setSignCertBASE64("MIID7TCCAtWgAwIBAgIIcxIA0wAFdrcwDQYJKoZIhvcNAQEFBQAwaTELMAkGA1UEBhMCQ04xDjAMBgNVBAgTBUhlYmVpMRUwEwYDVQQHEwxTaGlqaWF6aHVhbmcxDjAMBgNVBAoTBWhlYmNhMQ4wDAYDVQQLEwVoZWJjYTETMBEGA1UEAxMKSGVCZWlSU0FDQTAeFw0xODA3MjQwNzQ0MTVaFw0xOTA3MjQwNzQ0MTVaMIGqMRIwEAYDVQQIDAnmsrPljJfnnIExDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEpMCcGA1UECwwgNDAyODQ5ZWU2MDM1OGVjZjAxNjA0NDVkMDY2YzEwMDgxGDAWBgNVBCoMD+mrmOS/iumjnjY5MjkxNjEbMBkGA1UEAQwSMTMwMTIxMTk4OTAyMTgxODM2MRIwEAYDVQQDDAnpq5jkv4rpo54wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATsdUit2h7/s78PodtQhZVHmmcXpm4n+smVxVIdg1TQAi2OmjM/FehKkTmuMmk71s5Tdpk/mxf5M0EUzJ4N8XB7o4IBIDCCARwwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBS36HwLV2aA9lGeUCcH9wBPvW1+ZzBABgNVHR8EOTA3MDWgM6Axhi9odHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IZUJlaVJTQUNBLmNybDBLBggrBgEFBQcBAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hlQmVpUlNBQ0EuY2VyMB0GA1UdDgQWBBSQZ911jcHUCYgdGUKxgzUMMg+S4zANBgkqhkiG9w0BAQUFAAOCAQEAQNaqCzKDW5qbqqlwEDp13n0HuXvaVhXGZFEHYGkaw7vwu406tJk2PQpz4KmKeia+M+oHsiv17OCRYoe8rYHFaIeeRH0veGIvbEadk80bB6cuHWdr0fYlOwn9yTEORnl3QbszWGSfMZlzMuQ7+PmZsSZ9NEDunAsrxxJT/jTOq7/iKtKsYpFAvmm48U3ugjX/YQfQbnvvatvYuWFjZfa0VgO/aLngcndgdZ/kESLr6k3W8IL/OiqTBLCOE4/nL6BAjKQoSdpzOxJQPo592bLorODzplprR5BgMvzQv6gMKAYvqVtnpYZ61Ro4/XOuaWLq3U3vuhaTk9uKBkcUR7D4uw==");
	    //时间戳
	    dataContent.setTimeStampData("MIIHQDAVAgEAMBAMDk9wZXJhdGlvbiBPa2F5MIIHJQYJKoZIhvcNAQcCoIIHFjCCBxICAQMxCzAJBgUrDgMCGgUAMF0GCyqGSIb3DQEJEAEEoE4ETDBKAgEBBgMqAwQwITAJBgUrDgMCGgUABBSagD5um7KDdsQO8zytbDP01AvIBAIJAK98cAs2RU4/GA8yMDE4MDMxOTAzMTgyMVoCAWSgggU1MIIFMTCCBBmgAwIBAgIIS7gAjAAAHTQwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTYxMDI2MDI1NjExWhcNMjExMDI1MDI1NjExWjCBgjELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeays+WMl+ecgTESMBAGA1UEBwwJ55+z5a625bqEMRUwEwYDVQQKDAzmsrPljJfohb7nv5QxFTATBgNVBAsMDOaKgOacr+aUr+aMgTEdMBsGA1UEAwwU5rKz5YyXQ0HmioDmnK/mlK/mjIEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMfJAnqf9ALyMJ49DTmceDr9SZtFXUjF9WoOsOA/BMfP8tO/Q3/97faUHyhcn2GiyN6htlPaaYRB4hLpuln3OySRwtmpSmBwzu4NNJOjuimaZK5obVqRJ2xgCVfYVlWP+B7Tu+gsP9O++Vb677e0u8m1KanZCLCNSz2PnF6+aiTFAgMBAAGjggKJMIIChTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDCDALBgNVHQ8EBAMCAMAwEQYJYIZIAYb4QgEBBAQDAgBAMB8GA1UdIwQYMBaAFO6sjAQTHJnpPJ4pTJaJG6HrKeHwMIH8BgNVHR8EgfQwgfEwge6ggeuggeiGgaNsZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBZ3JvdXAwLENOPUhlYmNhU3ViQ0FSU0EsIE9VPUNSTERpc3RyaWJ1dGVQb2ludHMsIG89aGViY2E/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50hkBodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0Fncm91cDAuY3JsMIH2BggrBgEFBQcBAQSB6TCB5jCBmwYIKwYBBQUHMAKGgY5sZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBLENOPUhlYmNhU3ViQ0FSU0EsIE9VPWNBQ2VydGlmaWNhdGVzLCBvPWhlYmNhP2NBQ2VydGlmaWNhdGU/YmFzZT9vYmplY3RDbGFzcz1jZXJ0aWZpY2F0aW9uQXV0aG9yaXR5MEYGCCsGAQUFBzAChjpodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0EuY2VyMB0GA1UdDgQWBBQSfX+X+BbR2wgohkbAV/2MiXly9jANBgkqhkiG9w0BAQUFAAOCAQEAXIBTN/3NYwusS48acoo0T7x5gPbxvYwCC/pvwGf+MaxBKyTTk170bj2AAhQxICJxjGs+oNbsrAKjyOHb10JVYp+qdFAdZEOfhfJUpq132hNVly8DZRS/1KisoJziAnllblwm5qI1GVGnIOFEoqHfLwlDz0VB9M5l3CebsdXufo9rPESh1Ga10SGadxbXFT2jpMQUWGGpJe8H/3oE9ouQDXySdjldZ2PyfW2yubUnp1QlNs8r+H/nlZiGBtFlEaDqv0GRo0rCg/8f1pMPSlKmeTlI6mJFxKeznHDFiqVU48dfKUhcWNtf2ZrCZD5mxglHbjZgR+hR8BXOcltxBn9z9zGCAWYwggFiAgEBMDEwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0ECCEu4AIwAAB00MAkGBSsOAwIaBQCggYwwGgYJKoZIhvcNAQkDMQ0GCyqGSIb3DQEJEAEEMBwGCSqGSIb3DQEJBTEPFw0xODAzMTkwMzE4MjFaMCMGCSqGSIb3DQEJBDEWBBQpPbR6a8cs0q8RRgTMAuld/UaRmzArBgsqhkiG9w0BCRACDDEcMBowGDAWBBQm/mMs5mKRq7o5slQueVWQazwv5zANBgkqhkiG9w0BAQEFAASBgKItAezwrIPDKtp8033RbsZgDXdOzLxI3RopsUPuz8bE54VH60obM5R0VRTRqp4yW9b1GT0WZNrilALVrahu/RsELctnfvTuQonHxDZly9dKPnqMOvr0R6eVoMUZpC6ACzB6M/No2TRdgagiqVUzhvdg1TWAw8PTCVDtjmxcXtLq");

	    // Like the other Base64 fields here, this value goes out unchanged; the client does not
	    // decode, parse or check it.
	    dataContent.setTimeStampCertBase64("MIIDGzCCAr6gAwIBAgIIS8MA4gAADNMwDAYIKoEcz1UBg3UFADBpMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRMwEQYDVQQDDApIZUJlaVNNMkNBMB4XDTE2MDYwNTE2MDAwMFoXDTE5MDYwNjAwNDkwMFowfzESMBAGA1UECAwJ5rKz5YyX55yBMQ4wDAYDVQQKDAVoZWJjYTEOMAwGA1UECwwFaGViY2ExGDAWBgNVBCoMD+adjuaFp+i2hTgwNDE5NTEbMBkGA1UEAQwSMTQwMzIxMTk4NzEwMjEwOTE0MRIwEAYDVQQDDAnmnY7mhafotoUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATJe1eT3bH8uirv67hRkgwQtm1RkcqkuzC7swutYFhHSmSQfXpuNmkFTwr2YUimzO6g+1VAzKnlBIZu1HgNa4q+o4IBNjCCATIwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBTbvkKWXhLQo5GSHMOkrUhEZHwdFTBOBgNVHR8ERzBFMEOgQaA/hj1odHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlQmVpU00yQ0Fncm91cDAuY3JsMFMGCCsGAQUFBwEBBEcwRTBDBggrBgEFBQcwAoY3aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZUJlaVNNMkNBLmNlcjAdBgNVHQ4EFgQUcLSiBqUZkPReA3pktfYVSCNtIEQwDAYIKoEcz1UBg3UFAANJADBGAiEAkWspu5xabRTYf8Fjgn5lt8kuFvqWnJfFDZ/eBiS4Zn8CIQCi+XNauCjOkHWtzNCMlrWYJeUE0EK5ao5bu8e+Nn5IRg==");
	    
	    //签章图片
	    dataContent.setSealBase64("MIIGGjCCBfYCAQECCAIUcqnMOu7gMAcGBSsOAwIaAgEBAgEADBYyJjEyNzg3MDc1MzEzMDk2ODM3MjU2DAMyJjEwPDELMAkGA1UEBgwCQ04xLTArBgNVBAMMJOays+WMl+iFvue/lOi9r+S7tuenkeaKgOaciemZkOWFrOWPuDAbMQswCQYDVQQGDAJDTjEMMAoGA1UEAwwDMiYxMBsxCzAJBgNVBAYMAkNOMQwwCgYDVQQDDAMyJjEwIwIBAQQeMBwGA1UEKgwV5Y+45rOV5Y6F5rWL6K+VMzQ3MzIwFw0xNzA2MjkwMzQwMTJaMIIFCwIBFAIBChYDZ2lmA4IE/ABHSUY4OWGdAE8AogcANjY1mJiX8/Pz19fWbm5surq5AAAA////IfkEAQAABwAsAAAAAJ0ATwAAA/94utz+MMpJq7046827/2AojmRpnmiqrmzrvnAsz3Rt33iu73zv/8BgrwAoyASEgECoCxgMyxfhCYgyT0iCNSJ4Gh2CwnfkNGivqa5hzAWsHQM3dDQ1BH6CgX6LfRIoA14NZQZVImV3O2EBck+FA2lPiRIFT5AKA3WCIYg6AwUEcgBJn4x2KIFvE5WGB3GOAJcgnTiZsAV8B2qyJKm8ArlTfweESbkcZcM2toUEvA0CbpMkZbJEpwvRp2VF1JItRGwLr4W4q5sk2nNIjtOVa3WtIezYLKlb9GbHDlPyI6l/yHXL5oZAvH0b1IlToe2SAFNmnkUAaEKhJiWDqPhBqEH/IYyGrkQtbFOII4dUjiI+aGRphLZYMtwU4IbxQpmRs1ISwPlOoz4QHmMW2phBm7J0jnZKaKSFm0kK6p6eaORPQbgGoJq2NFFn2oOeyq7B9PAQJwtRx/oxKPbNRCoAFNAyeClVw6e6HNRUXVBQQT65XLfOtYJyoRqvIqRlw2vBFwRtd8hpeYc4xFtocc4ckFP5gLATZYCFGivinURMltRpoVtRzoCHARjJLQxhD4p+SU93qFZbEmdgrkF/UwMrwBeAjMncCmxAN6FyqOuVcNMq087XDQbU/Ehor4OZxi/U2aeJdL/kFmgBIUeFI7NCFl4+zj2ubQm96F08pDJTcHZN/zvVRdEDN811nnDSKXINNiBhFU8AukXwzkiQQROAM4vlt1JJUG23wiei8KKYXwsC4KFN/tXX3AN5gCIKhh8Q0RkDr0RYQj8Q8lPSQyJp6BmHOvrDY0pEktYBMBO8ohkLeeyDiCgnaqAWGPaFQdUoBbxW4QrveDcDSoVEucGUDRxIDJTYNdBXGnWcEQ0Ao0Cohx5iGCeGjR28tyQIZKpoxHti6kJdGnJoNiSRiMKCJwb5mFFCVkHq6Z59j/4Gh2yIwkmVjwyU6EcLbyk6wX6qlMANnnnMqWUecph1AakmGsUkS3bso92FgLl06pEGuWrBgm4OusJzMIKhSUoz5nUQDv/0DCQofMPyJ+GVjizK6LK63CWDZPgIu0Ie0yaFi6wuWRrSpxIGysGCiMlXw3v1FCiCagS14xc+2Ob0CIvexvBXjtEd9QE5kzxniGyXLJigsu091u8LJZrDQB3WVsCuX8eukc8dzyV7AcEIsfYCRLE6oF6MjphDcHvHxoZsCD35KjKTAB4zswcE6xKPHpLEk6iv6VFhLXWcXhBxBHUA/eun9GD43BpgQqfvnks9UTQgFyF08geL+MWIMi3rolNRLCaDwXhpdGfjW1dLsMVzkHADNDB0jqbjT+JZXRGpUpM0xwvqKNFmLnTPNFqiBlJqAcW9wImsSUHBkEks1ElMIkTAiRYyCi9d8SEGR0k33s6i9CiNxeAkhpJonHem+d9ITrgaegm2QdUVDTmHoXpKcdZOFpAEonPE7TOI9cnuVJDStpqlmiy8CmJ0ytkMsF5IZIDQ7xt88yo4YZz1YX6ZcfKWR8u9AvK28HSxMDxNhbopJM3H1h/OlCX1T2O5/Abv7NkqGsrJzf480L8osA2ApalcDwgWMwS6BEk+aJSjHEjBClrwghjMoAY3yMEOevCDIAyhCEdIwhKa8IQoTKEKa5AAADswADAHBgUrDgMCGgMVAVAm/EER5UhDw/uhJGyFunkpl6De");
	    
	    // build() turns the filled subject into an immutable message; later changes to dataContent
	    // would not reach the request.
	    protoContent.setDataSubject(dataContent.build());
	   
	    // 组装完成
	    DataSecurity data = protoContent.build();
	    
	    //发送请求,传递发送地址，protobuf格式数据
	    JSONObject json = new InterfaceServiceImpl().DataSecurityProtoService(server("http://192.168.3.201:8080/xinbibao/appService/dataSecurity"),data);
	    // The reply is dereferenced directly, so a null result from the service call ends the demo
	    // with an exception before anything is printed.
	    System.out.println("--------------json----------------"+json.toString());
	}
	
	/**
	 * Sends a FileSecurity request carrying a local document as Base64 text with a random business
	 * id. The file is read before anything is sent, so a missing file stops the demo without
	 * contacting the server.
	 */
	public static void fileSecurityDemo() throws Exception {
		
	    FileSecurity.Builder protoContent = FileSecurity.newBuilder();
	    protoContent.setInterfaceCode("0002");//接口编码;DataSecurity:0001  FileSecurity:0002
	    protoContent.setMackey("YOUR_MAC_KEY");//接口返回的mac码
	    protoContent.setAppId("YOUR_APP_ID");//应用ID

	    // The file subject has no app name or signing fields; it carries only business details,
	    // the encoded file and its type.
	    FileSecurity.FileSubject.Builder fileContent = FileSecurity.FileSubject.newBuilder();
	    
	    fileContent.setBusinessId(StringUtil.getRandomCode(8,0));//业务ID：8位长度数字随机
	    fileContent.setYwgxr("担保机构与投标人员");//业务相关人
	    fileContent.setBusinessName("电子保函测试");//业务名称
	    //文件数据base64,需要对文件进行base64转码；
	    fileContent.setFileData(FileUitl.encodeBase64File("D:\\aaa.doc"));
	    // The type is set by hand and not derived from the path above, so both must change
	    // together when another kind of file is sent.
	    fileContent.setFileType("doc");//文件上传类型

	    // The subject must be attached before protoContent.build(); the outer message captures
	    // whatever subject is set at that moment.
	    protoContent.setFileSubject(fileContent.build());
	   
	    // 组装完成
	    FileSecurity file = protoContent.build();
	    
	    //发送请求,传递发送地址，protobuf格式数据
	    JSONObject json = new InterfaceServiceImpl().FileSecurityProto(server("http://192.168.3.201:8080/preservation/appService/fileSecurity"), file);
	  
	    // Prints the raw JSON reply; this demo does not inspect returnCode.
	    System.out.println("--------------json----------------"+json.toString());
	}
	
	/**
	 * Asks the query endpoint for a stored data record and, when the reply is not code 9998,
	 * rebuilds the original DataSecurity message from the returned Base64 bytes.
	 */
	public static void getDataSecurityDemo() throws Exception {
	    QueryData.Builder protoContent = QueryData.newBuilder();
	    // 1001 selects the data-record query; getDocumentDataDemo posts to the same endpoint with
	    // 1002, so this code alone tells the service which kind of record to return.
	    protoContent.setInterfaceCode("1001");//接口编码;queryData:1001  queryDocument:1002
	    protoContent.setMackey("YOUR_MAC_KEY");
	    protoContent.setAppId("YOUR_APP_ID");

	    QueryData.QuerySubject.Builder qu = QueryData.QuerySubject.newBuilder();
	    
	    // Fixed identifiers; they must name a record the service already holds for the query to
	    // return data.
	    qu.setBusinessId("64764151");
	    qu.setDataSaveCode("SJBQ20180807180300819");//数据存证code。
	    
	    protoContent.setQuerySubject(qu.build());
	    QueryData data = protoContent.build();
	    //发送请求,传递发送地址，protobuf格式数据
	    JSONObject json = new InterfaceServiceImpl().QueryDataProto(server("http://127.0.0.1:8081/preservation/appService/queryData"),data);
	  
	    System.out.println("--------------json----------------"+json.toString());
	    
	    // org.json's getString throws if returnCode is absent, so a reply without that key ends
	    // the demo here instead of skipping the decode.
	    if(!json.getString("returnCode").equals("9998")){
	    	//base64解码成bytes
	    byte[] b = Base64.decode(json.getString("returnMessage"));
	    // parseFrom throws InvalidProtocolBufferException if the decoded bytes are not a valid
	    // DataSecurity encoding.
	    DataSecurity o = DataSecurity.parseFrom(b);
	    // print without a newline writes the message's text form directly after the JSON line.
	    System.out.print(o.toString());	
	    
	    }
	}
	
	/**
	 * Same flow as getDataSecurityDemo, but the returned bytes are parsed as a FileSecurity
	 * message and only its file content is shown.
	 */
	public static void getDocumentDataDemo() throws Exception {
	    QueryData.Builder protoContent = QueryData.newBuilder();
	    // Posted to the same queryData address as code 1001; only this code distinguishes a
	    // document query from a data query.
	    protoContent.setInterfaceCode("1002");//接口编码;queryData:1001  queryDocument:1002
	    protoContent.setMackey("YOUR_MAC_KEY");
	    protoContent.setAppId("YOUR_APP_ID");

	    QueryData.QuerySubject.Builder qu = QueryData.QuerySubject.newBuilder();
	     
	    qu.setBusinessId("69295745");
	    qu.setDataSaveCode("SFCZ20180801124657763");
	    
	    protoContent.setQuerySubject(qu.build());
	    QueryData data = protoContent.build();
	    //发送请求,传递发送地址，protobuf格式数据
	   JSONObject json = new InterfaceServiceImpl().QueryDataProto(server("http://127.0.0.1:8081/preservation/appService/queryData"),data);
	  
	   System.out.println("--------------json----------------"+json.toString());

	   // The same 9998 check as the data query; any other code, including an unknown one, leads to
	   // decoding returnMessage.
	   if(!json.getString("returnCode").equals("9998")){
		    
		//base64解码成bytes
		byte[] b = Base64.decode(json.getString("returnMessage"));
		// The bytes must be a FileSecurity encoding; a data record returned here would fail to
		// parse or yield unrelated fields.
		FileSecurity o = FileSecurity.parseFrom(b);
		
		// Prints the file data string as carried in the message, i.e. the Base64 text of the
		// document, not the decoded file bytes.
		System.out.print(o.getFileSubject().getFileData());	
	   
     }
	    
	}
	
	/**
	 * Sends a verification query naming a stored record and the text to check against it, then
	 * prints the service's JSON verdict.
	 */
	public static void getVerifyCertSign() throws Exception {
	    QueryData.Builder protoContent = QueryData.newBuilder();
	    // Uses the QueryData message type like the two queries but a different code and endpoint,
	    // so the subject also carries the data fingerprint.
	    protoContent.setInterfaceCode("1003");//接口编码;getVerifyCertSign:1003
	    protoContent.setMackey("YOUR_MAC_KEY");
	    protoContent.setAppId("YOUR_APP_ID");

	    QueryData.QuerySubject.Builder qu = QueryData.QuerySubject.newBuilder();
	    
	    qu.setBusinessId("64764151");
	    qu.setDataSaveCode("SJBQ20180807180300819");//数据存证code。
	    // The fingerprint is the plain source text sent by the data-submission demos, not a hash
	    // computed here.
	    qu.setDataFingerPrint("测试");//待验签的签名原文
	    
	    
	    protoContent.setQuerySubject(qu.build());
	    QueryData data = protoContent.build();
	    //发送请求,传递发送地址，protobuf格式数据
	    JSONObject json = new InterfaceServiceImpl().VerifyDataProto(server("http://192.168.3.201:8080/preservation/appService/verifyData"),data);
	  
	    // No returnCode check or decoding follows; the whole reply is printed without a newline or
	    // the separator the other demos use.
	    System.out.print(json.toString());	
	}
	
	/**
	 * Same request as dataSecurityDemo with different business type and operator values, sent
	 * through the service's ceshi method to its own dataSecuritycs endpoint.
	 */
	public static void ceshi() throws Exception{
	Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
	    DataSecurity.Builder protoContent = DataSecurity.newBuilder();
	    protoContent.setInterfaceCode("0001");//接口编码;DataSecurity:0001  FileSecurity:0002
	    protoContent.setMackey("YOUR_MAC_KEY");;//接口返回的mac码
	    protoContent.setAppId("YOUR_APP_ID");; //应用ID

	    DataSecurity.DataSubject.Builder dataContent = DataSecurity.DataSubject.newBuilder();
	    
	    dataContent.setAppName("PACS");//应用名称
	    // A new random business id per call, as in dataSecurityDemo, so the two submission demos
	    // do not collide on an id they generate themselves.
	    dataContent.setBusinessId(StringUtil.getRandomCode(8,0));//业务ID：8位长度数字随机
	    dataContent.setBusinesstype("检查");//业务类型
	    dataContent.setOperationtype("审核检查报告");//操作类型
	    dataContent.setSignuser("刘医生");//操作人
	    dataContent.setSignuserid("115");//操作人id
	    dataContent.setOpObjectName("张三");//病人姓名
	    dataContent.setOpObjectID("111");//病人身份证件号码
	    dataContent.setDatatype("SIGNSEAL");//签名/签章: SIGNSEAL
	    
	    // The source text and signature match those in dataSecurityDemo; only the descriptive
	    // fields above differ between the two requests.
	    dataContent.setSourcedata("测试");
	    //原文签名
	    dataContent.setSignature("MEUCIQC5xPj7D1KdLYEAeR2VT6iz2qgjITHmdTpbJUEVQOZsjgIgS+1kFr2MV/GxXvgaWZGDxNPkpZy4ETrjoKlO42b6rJU=");
	    dataContent.setSignTime(formatter.format(date));//当前日期yyyy-MM-dd
	    //签章证书数据
	    dataContent.setSignCertBASE64("MIID7TCCAtWgAwIBAgIIcxIA0wAFdrcwDQYJKoZIhvcNAQEFBQAwaTELMAkGA1UEBhMCQ04xDjAMBgNVBAgTBUhlYmVpMRUwEwYDVQQHEwxTaGlqaWF6aHVhbmcxDjAMBgNVBAoTBWhlYmNhMQ4wDAYDVQQLEwVoZWJjYTETMBEGA1UEAxMKSGVCZWlSU0FDQTAeFw0xODA3MjQwNzQ0MTVaFw0xOTA3MjQwNzQ0MTVaMIGqMRIwEAYDVQQIDAnmsrPljJfnnIExDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEpMCcGA1UECwwgNDAyODQ5ZWU2MDM1OGVjZjAxNjA0NDVkMDY2YzEwMDgxGDAWBgNVBCoMD+mrmOS/iumjnjY5MjkxNjEbMBkGA1UEAQwSMTMwMTIxMTk4OTAyMTgxODM2MRIwEAYDVQQDDAnpq5jkv4rpo54wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATsdUit2h7/s78PodtQhZVHmmcXpm4n+smVxVIdg1TQAi2OmjM/FehKkTmuMmk71s5Tdpk/mxf5M0EUzJ4N8XB7o4IBIDCCARwwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBS36HwLV2aA9lGeUCcH9wBPvW1+ZzBABgNVHR8EOTA3MDWgM6Axhi9odHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IZUJlaVJTQUNBLmNybDBLBggrBgEFBQcBAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hlQmVpUlNBQ0EuY2VyMB0GA1UdDgQWBBSQZ911jcHUCYgdGUKxgzUMMg+S4zANBgkqhkiG9w0BAQUFAAOCAQEAQNaqCzKDW5qbqqlwEDp13n0HuXvaVhXGZFEHYGkaw7vwu406tJk2PQpz4KmKeia+M+oHsiv17OCRYoe8rYHFaIeeRH0veGIvbEadk80bB6cuHWdr0fYlOwn9yTEORnl3QbszWGSfMZlzMuQ7+PmZsSZ9NEDunAsrxxJT/jTOq7/iKtKsYpFAvmm48U3ugjX/YQfQbnvvatvYuWFjZfa0VgO/aLngcndgdZ/kESLr6k3W8IL/OiqTBLCOE4/nL6BAjKQoSdpzOxJQPo592bLorODzplprR5BgMvzQv6gMKAYvqVtnpYZ61Ro4/XOuaWLq3U3vuhaTk9uKBkcUR7D4uw==");
	    //时间戳
	    dataContent.setTimeStampData("MIIHQDAVAgEAMBAMDk9wZXJhdGlvbiBPa2F5MIIHJQYJKoZIhvcNAQcCoIIHFjCCBxICAQMxCzAJBgUrDgMCGgUAMF0GCyqGSIb3DQEJEAEEoE4ETDBKAgEBBgMqAwQwITAJBgUrDgMCGgUABBSagD5um7KDdsQO8zytbDP01AvIBAIJAK98cAs2RU4/GA8yMDE4MDMxOTAzMTgyMVoCAWSgggU1MIIFMTCCBBmgAwIBAgIIS7gAjAAAHTQwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTYxMDI2MDI1NjExWhcNMjExMDI1MDI1NjExWjCBgjELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeays+WMl+ecgTESMBAGA1UEBwwJ55+z5a625bqEMRUwEwYDVQQKDAzmsrPljJfohb7nv5QxFTATBgNVBAsMDOaKgOacr+aUr+aMgTEdMBsGA1UEAwwU5rKz5YyXQ0HmioDmnK/mlK/mjIEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMfJAnqf9ALyMJ49DTmceDr9SZtFXUjF9WoOsOA/BMfP8tO/Q3/97faUHyhcn2GiyN6htlPaaYRB4hLpuln3OySRwtmpSmBwzu4NNJOjuimaZK5obVqRJ2xgCVfYVlWP+B7Tu+gsP9O++Vb677e0u8m1KanZCLCNSz2PnF6+aiTFAgMBAAGjggKJMIIChTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDCDALBgNVHQ8EBAMCAMAwEQYJYIZIAYb4QgEBBAQDAgBAMB8GA1UdIwQYMBaAFO6sjAQTHJnpPJ4pTJaJG6HrKeHwMIH8BgNVHR8EgfQwgfEwge6ggeuggeiGgaNsZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBZ3JvdXAwLENOPUhlYmNhU3ViQ0FSU0EsIE9VPUNSTERpc3RyaWJ1dGVQb2ludHMsIG89aGViY2E/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50hkBodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0Fncm91cDAuY3JsMIH2BggrBgEFBQcBAQSB6TCB5jCBmwYIKwYBBQUHMAKGgY5sZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBLENOPUhlYmNhU3ViQ0FSU0EsIE9VPWNBQ2VydGlmaWNhdGVzLCBvPWhlYmNhP2NBQ2VydGlmaWNhdGU/YmFzZT9vYmplY3RDbGFzcz1jZXJ0aWZpY2F0aW9uQXV0aG9yaXR5MEYGCCsGAQUFBzAChjpodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0EuY2VyMB0GA1UdDgQWBBQSfX+X+BbR2wgohkbAV/2MiXly9jANBgkqhkiG9w0BAQUFAAOCAQEAXIBTN/3NYwusS48acoo0T7x5gPbxvYwCC/pvwGf+MaxBKyTTk170bj2AAhQxICJxjGs+oNbsrAKjyOHb10JVYp+qdFAdZEOfhfJUpq132hNVly8DZRS/1KisoJziAnllblwm5qI1GVGnIOFEoqHfLwlDz0VB9M5l3CebsdXufo9rPESh1Ga10SGadxbXFT2jpMQUWGGpJe8H/3oE9ouQDXySdjldZ2PyfW2yubUnp1QlNs8r+H/nlZiGBtFlEaDqv0GRo0rCg/8f1pMPSlKmeTlI6mJFxKeznHDFiqVU48dfKUhcWNtf2ZrCZD5mxglHbjZgR+hR8BXOcltxBn9z9zGCAWYwggFiAgEBMDEwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0ECCEu4AIwAAB00MAkGBSsOAwIaBQCggYwwGgYJKoZIhvcNAQkDMQ0GCyqGSIb3DQEJEAEEMBwGCSqGSIb3DQEJBTEPFw0xODAzMTkwMzE4MjFaMCMGCSqGSIb3DQEJBDEWBBQpPbR6a8cs0q8RRgTMAuld/UaRmzArBgsqhkiG9w0BCRACDDEcMBowGDAWBBQm/mMs5mKRq7o5slQueVWQazwv5zANBgkqhkiG9w0BAQEFAASBgKItAezwrIPDKtp8033RbsZgDXdOzLxI3RopsUPuz8bE54VH60obM5R0VRTRqp4yW9b1GT0WZNrilALVrahu/RsELctnfvTuQonHxDZly9dKPnqMOvr0R6eVoMUZpC6ACzB6M/No2TRdgagiqVUzhvdg1TWAw8PTCVDtjmxcXtLq");

	    dataContent.setTimeStampCertBase64("MIIDGzCCAr6gAwIBAgIIS8MA4gAADNMwDAYIKoEcz1UBg3UFADBpMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRMwEQYDVQQDDApIZUJlaVNNMkNBMB4XDTE2MDYwNTE2MDAwMFoXDTE5MDYwNjAwNDkwMFowfzESMBAGA1UECAwJ5rKz5YyX55yBMQ4wDAYDVQQKDAVoZWJjYTEOMAwGA1UECwwFaGViY2ExGDAWBgNVBCoMD+adjuaFp+i2hTgwNDE5NTEbMBkGA1UEAQwSMTQwMzIxMTk4NzEwMjEwOTE0MRIwEAYDVQQDDAnmnY7mhafotoUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATJe1eT3bH8uirv67hRkgwQtm1RkcqkuzC7swutYFhHSmSQfXpuNmkFTwr2YUimzO6g+1VAzKnlBIZu1HgNa4q+o4IBNjCCATIwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBTbvkKWXhLQo5GSHMOkrUhEZHwdFTBOBgNVHR8ERzBFMEOgQaA/hj1odHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlQmVpU00yQ0Fncm91cDAuY3JsMFMGCCsGAQUFBwEBBEcwRTBDBggrBgEFBQcwAoY3aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZUJlaVNNMkNBLmNlcjAdBgNVHQ4EFgQUcLSiBqUZkPReA3pktfYVSCNtIEQwDAYIKoEcz1UBg3UFAANJADBGAiEAkWspu5xabRTYf8Fjgn5lt8kuFvqWnJfFDZ/eBiS4Zn8CIQCi+XNauCjOkHWtzNCMlrWYJeUE0EK5ao5bu8e+Nn5IRg==");
	    
	    //签章图片
	    dataContent.setSealBase64("MIIGGjCCBfYCAQECCAIUcqnMOu7gMAcGBSsOAwIaAgEBAgEADBYyJjEyNzg3MDc1MzEzMDk2ODM3MjU2DAMyJjEwPDELMAkGA1UEBgwCQ04xLTArBgNVBAMMJOays+WMl+iFvue/lOi9r+S7tuenkeaKgOaciemZkOWFrOWPuDAbMQswCQYDVQQGDAJDTjEMMAoGA1UEAwwDMiYxMBsxCzAJBgNVBAYMAkNOMQwwCgYDVQQDDAMyJjEwIwIBAQQeMBwGA1UEKgwV5Y+45rOV5Y6F5rWL6K+VMzQ3MzIwFw0xNzA2MjkwMzQwMTJaMIIFCwIBFAIBChYDZ2lmA4IE/ABHSUY4OWGdAE8AogcANjY1mJiX8/Pz19fWbm5surq5AAAA////IfkEAQAABwAsAAAAAJ0ATwAAA/94utz+MMpJq7046827/2AojmRpnmiqrmzrvnAsz3Rt33iu73zv/8BgrwAoyASEgECoCxgMyxfhCYgyT0iCNSJ4Gh2CwnfkNGivqa5hzAWsHQM3dDQ1BH6CgX6LfRIoA14NZQZVImV3O2EBck+FA2lPiRIFT5AKA3WCIYg6AwUEcgBJn4x2KIFvE5WGB3GOAJcgnTiZsAV8B2qyJKm8ArlTfweESbkcZcM2toUEvA0CbpMkZbJEpwvRp2VF1JItRGwLr4W4q5sk2nNIjtOVa3WtIezYLKlb9GbHDlPyI6l/yHXL5oZAvH0b1IlToe2SAFNmnkUAaEKhJiWDqPhBqEH/IYyGrkQtbFOII4dUjiI+aGRphLZYMtwU4IbxQpmRs1ISwPlOoz4QHmMW2phBm7J0jnZKaKSFm0kK6p6eaORPQbgGoJq2NFFn2oOeyq7B9PAQJwtRx/oxKPbNRCoAFNAyeClVw6e6HNRUXVBQQT65XLfOtYJyoRqvIqRlw2vBFwRtd8hpeYc4xFtocc4ckFP5gLATZYCFGivinURMltRpoVtRzoCHARjJLQxhD4p+SU93qFZbEmdgrkF/UwMrwBeAjMncCmxAN6FyqOuVcNMq087XDQbU/Ehor4OZxi/U2aeJdL/kFmgBIUeFI7NCFl4+zj2ubQm96F08pDJTcHZN/zvVRdEDN811nnDSKXINNiBhFU8AukXwzkiQQROAM4vlt1JJUG23wiei8KKYXwsC4KFN/tXX3AN5gCIKhh8Q0RkDr0RYQj8Q8lPSQyJp6BmHOvrDY0pEktYBMBO8ohkLeeyDiCgnaqAWGPaFQdUoBbxW4QrveDcDSoVEucGUDRxIDJTYNdBXGnWcEQ0Ao0Cohx5iGCeGjR28tyQIZKpoxHti6kJdGnJoNiSRiMKCJwb5mFFCVkHq6Z59j/4Gh2yIwkmVjwyU6EcLbyk6wX6qlMANnnnMqWUecph1AakmGsUkS3bso92FgLl06pEGuWrBgm4OusJzMIKhSUoz5nUQDv/0DCQofMPyJ+GVjizK6LK63CWDZPgIu0Ie0yaFi6wuWRrSpxIGysGCiMlXw3v1FCiCagS14xc+2Ob0CIvexvBXjtEd9QE5kzxniGyXLJigsu091u8LJZrDQB3WVsCuX8eukc8dzyV7AcEIsfYCRLE6oF6MjphDcHvHxoZsCD35KjKTAB4zswcE6xKPHpLEk6iv6VFhLXWcXhBxBHUA/eun9GD43BpgQqfvnks9UTQgFyF08geL+MWIMi3rolNRLCaDwXhpdGfjW1dLsMVzkHADNDB0jqbjT+JZXRGpUpM0xwvqKNFmLnTPNFqiBlJqAcW9wImsSUHBkEks1ElMIkTAiRYyCi9d8SEGR0k33s6i9CiNxeAkhpJonHem+d9ITrgaegm2QdUVDTmHoXpKcdZOFpAEonPE7TOI9cnuVJDStpqlmiy8CmJ0ytkMsF5IZIDQ7xt88yo4YZz1YX6ZcfKWR8u9AvK28HSxMDxNhbopJM3H1h/OlCX1T2O5/Abv7NkqGsrJzf480L8osA2ApalcDwgWMwS6BEk+aJSjHEjBClrwghjMoAY3yMEOevCDIAyhCEdIwhKa8IQoTKEKa5AAADswADAHBgUrDgMCGgMVAVAm/EER5UhDw/uhJGyFunkpl6De");
	    
	    // As in dataSecurityDemo, the subject is finished and copied in before the outer message
	    // is built.
	    protoContent.setDataSubject(dataContent.build());
	   
	    // 组装完成
	    DataSecurity data = protoContent.build();
	    
	    //发送请求,传递发送地址，protobuf格式数据
	    JSONObject json = new InterfaceServiceImpl().ceshi(server("http://192.168.3.201:8080/preservation/appService/dataSecuritycs"),data);
	    // The reply must be non-null; it is printed with the same separator as dataSecurityDemo so
	    // the outputs of the two can be compared.
	    System.out.println("--------------json----------------"+json.toString());
	}
}

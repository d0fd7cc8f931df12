// Stand-in for the company interfaces of the identity interface server (IdentityServer hands them what it is sent):
// 20001 company check with the legal person's second verify code (CorpActivity; the licence photo rides in the
// envelope), the company fields sent along with the legal person's face compare 0003 (the CorpAuthActivity flow),
// 40001 deposit amount check (MoneyActivity/MoneyAuthActivity), 30001 company second verify
// (SecondVerifyCorpManager), and the REST bank list <site>/i/v1/bankList (form encrypt, sign, data, appid; answer
// status, msg, encrypt, data, sign; sign = md5(data + key), data = DES of the url-encoded JSON with the app's key).
// A company that passes the checks gets a small deposit into its account: deposit(account) is the bank statement.
package stubserver.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CorpInterfaces {
    /** The banks the server serves accounts of: name, code (the bankType the pages send). */
    private static final String[][] BANKS = {{"中国工商银行", "ICBC"}, {"中国农业银行", "ABC"}, {"中国银行", "BOC"},
            {"中国建设银行", "CCB"}, {"交通银行", "BOCOM"}, {"招商银行", "CMB"}};
    private static final String USCC_CHARS = "0123456789ABCDEFGHJKLMNPQRTUWXY";
    private static final int[] USCC_WEIGHTS = {1, 3, 9, 27, 19, 26, 16, 17, 20, 29, 25, 13, 8, 24, 10, 30, 28};
    private static final String[] FIELDS = {"corpname", "uscc", "occ", "bankaccount", "accountname", "bankname",
            "bankbranch", "bankcode", "bankType"};

    private final Map<String, String> apps;
    /** The person second verify codes that IdentityServer issued: code -> "name|number". */
    private final Map<String, String> persons;
    /** Companies checked: second verify code -> fields, fullName, cardNumber, amount, verified. */
    private final Map<String, JSONObject> corps = new ConcurrentHashMap<>();
    private final Map<String, String> statement = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    CorpInterfaces(Map<String, String> apps, Map<String, String> persons) {
        this.apps = apps;
        this.persons = persons;
    }

    void register(HttpServer server) {
        server.createContext("/i/v1/bankList", this::bankList);
    }

    /** The last amount deposited into the account ("0.37"), as the company's bank statement shows it; or null. */
    public String deposit(String account) {
        return statement.get(account);
    }

    /** The answer to a company interface code; other codes keep the person answer. */
    JSONObject handle(String code, JSONObject env, JSONObject req, JSONObject answer) throws JSONException {
        switch (code) {
            case "0003": {
                if (!req.has("corpname") || !"0000".equals(answer.optString("returnCode"))) {
                    return answer;
                }
                String svc = answer.getString("secondVerifyCode");
                String problem = corpProblem(req, req.optString("license"));
                if (problem != null) {
                    return result("2001", problem).put("secondVerifyCode", "");
                }
                open(svc, req, persons.get(svc));
                return result("1001", "法人认证通过，已向对公账户打款，请填写打款金额").put("secondVerifyCode", svc);
            }
            case "20001": {
                String person = persons.get(req.optString("secondPersonVerifyCode"));
                String problem = person == null ? "法人认证码无效" : corpProblem(req, env.optString("license"));
                if (problem != null) {
                    return result("2001", problem);
                }
                String svc = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                open(svc, req, person);
                return result("1001", "企业信息已提交，已向对公账户打款，请填写打款金额").put("secondVerifyCode", svc);
            }
            case "40001": {
                JSONObject corp = corps.get(req.optString("secondVerifyCode"));
                if (corp == null) {
                    return result("0001", "二次验证码无效");
                }
                BigDecimal money;
                try {
                    money = new BigDecimal(req.optString("money"));
                } catch (NumberFormatException e) {
                    money = null;
                }
                if (money == null || money.compareTo(new BigDecimal(corp.getString("amount"))) != 0) {
                    return result("1002", "打款金额不符");
                }
                corp.put("verified", true);
                return fields(result("0000", "企业认证成功"), corp);
            }
            case "30001": {
                JSONObject corp = corps.get(req.optString("secondVerifyCode"));
                if (corp == null) {
                    return result("0001", "二次验证码无效");
                }
                if (!corp.optBoolean("verified")) {
                    return result("1001", "对公打款未验证");
                }
                return fields(result("0000", "二次验证成功"), corp);
            }
            default:
                return answer;
        }
    }

    /** Records the company and deposits 0.01..0.99 into its account. */
    private void open(String svc, JSONObject req, String person) throws JSONException {
        JSONObject corp = fields(new JSONObject(), req);
        corp.put("fullName", person == null ? "" : person.split("\\|")[0]);
        corp.put("cardNumber", person == null ? "" : person.split("\\|")[1]);
        String amount = BigDecimal.valueOf(1 + random.nextInt(99), 2).toPlainString();
        corp.put("amount", amount);
        // Unlike a real transfer, nothing is paid: the amount is only stored in memory for the
        // account, and a later check of the same account overwrites it.
        statement.put(req.optString("bankaccount"), amount);
        corps.put(svc, corp);
    }

    private static JSONObject fields(JSONObject to, JSONObject from) throws JSONException {
        for (String f : FIELDS) {
            to.put(f, from.optString(f));
        }
        if (from.has("fullName")) {
            to.put("fullName", from.getString("fullName")).put("cardNumber", from.getString("cardNumber"));
        }
        return to;
    }

    /** What is wrong with the company's fields (name, credit code and its check digit, organisation code, account, bank, licence photo), or null. */
    static String corpProblem(JSONObject req, String license) {
        String uscc = req.optString("uscc");
        if (req.optString("corpname").trim().isEmpty()) {
            return "企业名称不能为空";
        }
        if (!uscc.matches("[" + USCC_CHARS + "]{18}")) {
            return "统一社会信用代码格式错误";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += USCC_CHARS.indexOf(uscc.charAt(i)) * USCC_WEIGHTS[i];
        }
        if (USCC_CHARS.charAt((31 - sum % 31) % 31) != uscc.charAt(17)) {
            return "统一社会信用代码校验位错误";
        }
        if (!req.optString("occ").replace("-", "").equals(uscc.substring(8, 17))) {
            return "组织机构代码与统一社会信用代码不符";
        }
        if (!req.optString("bankaccount").matches("\\d{9,24}") || req.optString("accountname").trim().isEmpty()) {
            return "对公账户信息错误";
        }
        String type = req.optString("bankType");
        boolean known = false;
        for (String[] b : BANKS) {
            known |= b[1].equals(type);
        }
        if (!known) {
            return "不支持的开户银行";
        }
        try {
            byte[] b = Base64.getMimeDecoder().decode(license);
            if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            // not Base64
        }
        return "营业执照照片无效";
    }

    private void bankList(HttpExchange ex) throws IOException {
        JSONObject out = new JSONObject();
        try {
            Map<String, String> form = new HashMap<>();
            for (String kv : read(ex).split("&")) {
                String[] p = kv.split("=", 2);
                form.put(URLDecoder.decode(p[0], "utf-8"), p.length > 1 ? URLDecoder.decode(p[1], "utf-8") : "");
            }
            String key = apps.get(form.get("appid"));
            String data = form.get("data");
            if (key == null || data == null) {
                out = refused("应用不存在");
            } else if (!md5(data + key).equals(form.get("sign"))) {
                out = refused("验签失败");
            } else {
                String text = "1".equals(form.get("encrypt")) ? des(Cipher.DECRYPT_MODE, data, key) : data;
                long stamp = Long.parseLong(new JSONObject(URLDecoder.decode(text, "utf-8")).getString("timeStamp"));
                if (Math.abs(System.currentTimeMillis() - stamp) >= 60_000) {
                    out = refused("请求时间异常");
                } else {
                    JSONArray list = new JSONArray();
                    for (String[] b : BANKS) {
                        list.put(new JSONObject().put("name", b[0]).put("code", b[1]));
                    }
                    String now = Long.toString(System.currentTimeMillis());
                    JSONObject answer = new JSONObject().put("timeStamp", now).put("nonce", now).put("bankList", list);
                    String enc = des(Cipher.ENCRYPT_MODE, URLEncoder.encode(answer.toString(), "utf-8"), key);
                    out.put("status", 1).put("msg", "").put("encrypt", "1").put("data", enc).put("sign", md5(enc + key));
                }
            }
        } catch (Exception e) {
            out = refused("请求格式错误");
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static JSONObject refused(String msg) {
        try {
            return new JSONObject().put("status", 0).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        return buf.toString("utf-8");
    }

    private static JSONObject result(String code, String message) throws JSONException {
        return new JSONObject().put("returnCode", code).put("returnMessage", message);
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    /** DES/ECB/PKCS5 with the key's first 8 bytes, upper-case hex for the cipher text. */
    private static String des(int mode, String text, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        if (mode == Cipher.DECRYPT_MODE) {
            byte[] in = new byte[text.length() / 2];
            for (int i = 0; i < in.length; i++) {
                in[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(c.doFinal(in), StandardCharsets.UTF_8);
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}

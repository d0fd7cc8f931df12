/*
 * Shows a fixed failure screen whose reason comes from the launching intent, and lets the user
 * close every tracked activity. It also offers a repeating-toast helper and a blocking
 * form-encoded HTTP POST helper that returns the decoded response body or an empty string.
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

import com.tellafen.identity.util.ActivityCollector;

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

public class VerifyStateActivity extends BaseActivity {
    TextView txt1, txt2, txt3;
    private TextView failReason;
    private LinearLayout layout_2;
    private ImageView imageView;
    private String message = "";
    private Button exitapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sdkend);

        Intent i = getIntent();
        imageView = findViewById(R.id.imageview);
        // getStringExtra returns null when the launching intent carries no "message" extra.
        message = i.getStringExtra("message");

        txt1 = findViewById(R.id.jbname);
        txt2 = findViewById(R.id.jbnum);
        txt3 = findViewById(R.id.jbresult);
        imageView.setImageResource(R.drawable.identity_fail);
        txt3.setText("认证失败");
        layout_2 = this.findViewById(R.id.shibai);
        layout_2.setVisibility(View.VISIBLE);
        failReason = this.findViewById(R.id.failReason);
        failReason.setText(message);
        exitapp = findViewById(R.id.exitapp);
        exitapp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing this activity first, then all activities held by ActivityCollector,
                // ends the whole verification flow from this screen.
                VerifyStateActivity.this.finish();
                ActivityCollector.finishAll();

            }
        });

    }

    /**
     * Calls show at once and every 3000 ms until cnt milliseconds pass, keeping a toast visible
     * longer than one toast duration. For example, cnt = 7000 gives shows at 0, 3000 and 6000 ms.
     */
    public void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                toast.show();
            }
        }, 0, 3000);

        // After cnt milliseconds this cancels both the visible toast and the repeating timer, so
        // no later show happens.
        new Timer().schedule(new TimerTask() {
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);

    }

    /**
     * Blocks the calling thread on network I/O. The declared exception is never thrown from inside
     * the try block, because failures there are printed and an empty string is returned instead.
     */
    public static String httpPost(String ul, String paramet) throws Exception {
        StringBuffer sb = new StringBuffer();
        String strResult = "";
        String url = ul;
        OutputStreamWriter osw = null;

        // This runs outside the try block, so a null paramet throws NullPointerException to the
        // caller.
        String param = paramet.toString();
        try {
            URL httpUrl = null;
            httpUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.addRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;  charset=UTF-8");
            // Connecting and reading each wait at most 30 seconds before an exception ends the
            // request.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            osw = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
            osw.write(param);
            osw.flush();
            osw.close();

            // Any status other than 200 leaves strResult empty, so callers cannot tell a server
            // error from an empty body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                System.out.println("接口对接成功");

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                BufferedReader br = new BufferedReader(isr);
                String tempStr;
                while ((tempStr = br.readLine()) != null) {
                    // Each line is URL-decoded ('+' becomes a space and %XX sequences become
                    // bytes), and lines are joined with no separator. A malformed escape throws
                    // IllegalArgumentException, which is caught, so the method returns an empty
                    // string.
                    sb.append(URLDecoder.decode(tempStr, "utf-8"));
                }
                br.close();
                isr.close();
                is.close();
                if (!sb.toString().equals("")) {
                    strResult = sb.toString();
                }
            } else {
                System.out.println("接口对接失败");
            }

        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            e.printStackTrace();
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strResult;

    }
}

/*
 * Builds a fingerprint prompt dialog entirely in code: a TableLayout with a title row, an
 * icon-and-status row and a password/cancel button row. Button clicks and dismissal are forwarded
 * to an optional action callback. setState changes the status text and, for error or success,
 * closes the dialog 100 ms later, which in turn reports onDialogDismiss. The views only exist
 * after onCreateView has run, so setState has to be called after the dialog is shown.
 */
package com.tellafen.crypto.fingerprint;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * 创建一个对话框
 */
@SuppressLint("ValidFragment")
public class BiometricPromptDialog extends DialogFragment {
    /**
     * Codes accepted by both setState overloads. Any other value falls through the switch and
     * changes nothing.
     */
    public static final int STATE_NORMAL = 1;       // 正常检测指纹状态
    public static final int STATE_FAILED = 2;       // 指纹检测失败状态
    public static final int STATE_ERROR = 3;        // 指纹检测错误状态
    public static final int STATE_SUCCEED = 4;       // 指纹检测成功状态

    private ImageView fingerprintIcon;              // 指纹图标
    private TextView statusText;                    // 状态说明
    private TextView cancelButton;                  // 取消按钮
    private TextView titleText;                     // 标题说明
    private TextView subtitleText;                  // 副标题
    private TextView passwordButton;                // 密码登录
    private LinearLayout titleRow;                  // 标题行
    private LinearLayout fingerprintRow;            // 指纹及说明行
    private LinearLayout buttonRow;                 // 密码登录/取消行
    /**
     * Receives button clicks and the dismiss event. It may stay null, and then clicks and
     * dismissal are silently ignored.
     */
    private OnBiometricPromptDialogActionCallback mDialogActionCallback;
    /**
     * Every view is created with this context. It is set by the one-argument constructor and
     * replaced in onAttach.
     */
    private Context mContext;

    /**
     * @param context
     */
    public static BiometricPromptDialog newInstance(Context context) {
        return new BiometricPromptDialog(context);
    }

    public BiometricPromptDialog(Context context) {
        mContext = context;
    }

    /**
     * The no-argument form leaves mContext null until onAttach supplies it, which happens before
     * onCreateView in the fragment lifecycle.
     */
    public BiometricPromptDialog() {
    }

    /**
     * 设置回调
     */
    public void setOnBiometricPromptDialogActionCallback(OnBiometricPromptDialogActionCallback callback) {
        mDialogActionCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The table fills its parent and stacks the three rows top to bottom in the order they are
        // added. Padding values here and below are raw pixels.
        TableLayout table = new TableLayout(mContext);

        // 定义主窗口的布局
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        table.setLayoutParams(layoutParams);
        table.setPadding(10, 20, 10, 20);
        table.setBackgroundColor(Color.WHITE);

        // 标题行
        titleRow = new LinearLayout(mContext);
        titleRow.setOrientation(LinearLayout.VERTICAL);
        titleRow.setPadding(50, 30, 0, 0);
        titleText = new TextView(mContext);
        titleText.setText("\u6307\u7eb9\u9a8c\u8bc1");
        titleText.setTextSize(25.0f);
        titleText.setTextColor(Color.BLACK);
        subtitleText = new TextView(mContext);
        subtitleText.setText("\u9a8c\u8bc1\u6307\u7eb9\u4ee5\u7ee7\u7eed");
        subtitleText.setPadding(50, 20, 0, 0);
        subtitleText.setTextColor(Color.GRAY);
        titleRow.addView(titleText);
        titleRow.addView(subtitleText);
        table.addView(titleRow);

        // 指纹行
        fingerprintRow = new LinearLayout(mContext);
        fingerprintRow.setOrientation(LinearLayout.HORIZONTAL);
        fingerprintRow.setPadding(50, 30, 0, 0);
        fingerprintIcon = new ImageView(mContext);

        // Looks up the drawable named ic_fingerprint in the framework "android" package at
        // runtime. getIdentifier returns 0 when no such resource exists.
        int identifier = Resources.getSystem().getIdentifier("ic_fingerprint", "drawable", "android");
        fingerprintIcon.setImageResource(identifier);
        // The icon is fixed at 200 by 200 pixels, and the status text beside it is 600 by 200 with
        // its text centred.
        fingerprintIcon.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
        fingerprintIcon.setPadding(15, 10, 15, 10);
        statusText = new TextView(mContext);
        statusText.setLayoutParams(new ViewGroup.LayoutParams(600, 200));
        statusText.setText("\u8bf7\u9a8c\u8bc1\u6307\u7eb9");
        statusText.setGravity(Gravity.CENTER);
        fingerprintRow.addView(fingerprintIcon);
        fingerprintRow.addView(statusText);
        table.addView(fingerprintRow);

        //按钮行
        buttonRow = new LinearLayout(mContext);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(0, 30, 0, 0);
        passwordButton = new TextView(mContext);
        // Both buttons have width 0, so they share the row by weight 3 to 1. On a row 1000 px
        // wide, for example, the password button gets about 750 px and the cancel button about 250
        // px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 100, 3.0f);
        passwordButton.setLayoutParams(params);
        passwordButton.setText("\u5bc6\u7801\u767b\u5f55");
        passwordButton.setGravity(Gravity.RIGHT);
        cancelButton = new TextView(mContext);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, 100, 1.0f);
        cancelButton.setLayoutParams(params2);
        cancelButton.setText("\u53d6\u6d88");
        cancelButton.setGravity(Gravity.CENTER);
        buttonRow.addView(passwordButton);
        buttonRow.addView(cancelButton);
        table.addView(buttonRow);

        // onUsePassword may throw LoginException or ConnectionException. Both are caught and only
        // printed, so the click never propagates them and the dialog stays open.
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogActionCallback != null) {
                    try {
                        mDialogActionCallback.onUsePassword();
                    } catch (LoginException e) {
                        e.printStackTrace();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // As with the password button, a LoginException from onCancel is printed and swallowed.
        // The click itself does not dismiss the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialogActionCallback != null) {
                    try {
                        mDialogActionCallback.onCancel();
                    } catch (LoginException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return table;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attach-time context overrides the one passed to the constructor, so views are built
        // with the context the fragment is actually attached to.
        mContext = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set on the dialog window,
        // which is why it is requested here, right after the base dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 设置对话框无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including the delayed dismiss() scheduled by setState, so the
        // callback learns of each close.
        super.onDismiss(dialog);
        if (mDialogActionCallback != null) {
            mDialogActionCallback.onDialogDismiss();
        }
    }

    /**
     * Centres the window and makes it fill the screen. The dim flag is set but with amount 0, so
     * the content behind is not darkened.
     */
    private void setupWindow(Window window) {
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            wlp.dimAmount = 0.0f;              // 调节背景变暗程度
            wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            window.setBackgroundDrawableResource(0);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * 更新状态
     */
    public void setState(int state) {
        // Dereferences statusText and cancelButton, which are assigned only in onCreateView.
        // STATE_NORMAL deliberately leaves the current text and colour untouched.
        switch (state) {
            case STATE_NORMAL:
                // 不做任何改变
                break;
            case STATE_FAILED:
                statusText.setTextColor(Color.RED);
                statusText.setText("\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1");
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case STATE_ERROR:
                statusText.setTextColor(Color.RED);
                statusText.setText("\u9a8c\u8bc1\u9519\u8bef\uff0c\u8bf7\u8f93\u5165\u5bc6\u7801");
                // Posting through statusText runs dismiss() on the UI thread 100 ms later. This
                // gives the red message a moment to be drawn before the dialog closes and
                // onDismiss fires.
                statusText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
                break;
            case STATE_SUCCEED:
                statusText.setTextColor(Color.GREEN);
                statusText.setText("\u9a8c\u8bc1\u6210\u529f");
                cancelButton.setVisibility(View.VISIBLE);
                // Success follows the same delayed-dismiss path as STATE_ERROR, but with green
                // text.
                statusText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
                break;
        }
    }

    /**
     * Only STATE_NORMAL is acted on here, and other states ignore msg. Concatenating with "" turns
     * a null msg into the text "null" instead of failing.
     */
    public void setState(int state, String msg) {
        if (state == STATE_NORMAL) {
            statusText.setTextColor(Color.DKGRAY);
            statusText.setText(msg + "");
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onUsePassword and onCancel may throw; the dialog's click listeners catch those exceptions.
     * onDialogDismiss declares none and is called straight from onDismiss.
     */
    public interface OnBiometricPromptDialogActionCallback {
        void onDialogDismiss();

        void onUsePassword() throws LoginException, ConnectionException;

        void onCancel() throws LoginException;
    }
}

/*
 * Base class for the app's screens. onCreate registers each instance with ActivityCollector, sets
 * the subclass's layout and then calls the subclass's initView; onDestroy unregisters the
 * instance. It tracks whether the activity is in the foreground for its shared progress dialog. It
 * offers swipe-refresh helpers that do nothing until a subclass assigns swipeRefreshLayout, and
 * provides loadOrOpen for the link handling of the WebView screens.
 */
package com.quasadex.yizhengqian.baseUI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.utils.ActivityCollector;
import com.quasadex.yizhengqian.utils.MyStatusBarUtil;

public abstract class BaseActivity extends FragmentActivity {

    protected abstract void initView();

    protected Context mContext;

    /**
     * Must be assigned inside initView for onCreate to apply the status-bar color scheme to it.
     * The helpers below skip it while it is null.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;    //注意在子类中使用时要赋值

    protected abstract int provideContentViewId();  //每次切换页面时的的布局Id

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {  //做些基本处理
        super.onCreate(savedInstanceState);
        // Registration happens before the brought-to-front check, so an instance finished there is
        // still removed in onDestroy.
        ActivityCollector.addActivity(this);
        try {
            setContentView(provideContentViewId());
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("布局文件丢失");
        }
        // An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes right away, so
        // initView never runs for it.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        isRunning = true;
        MyStatusBarUtil.setStatusColor(this, ContextCompat.getColor(this, R.color.status_bar_color));
        // mContext is set before initView so that creatMyDialog can be called from initView.
        mContext = this;
        initView();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.status_bar_color);
        }
    }

    /** Loads url in view when it has base's scheme and host; other links open in the browser. */
    protected void loadOrOpen(WebView view, String url, String base) {
        // Scheme and host are compared ignoring case, and path and query are not compared. A url
        // that differs from base only in path, query or host letter case loads in the view. A url
        // using https when base uses http opens through ACTION_VIEW.
        Uri target = Uri.parse(url);
        Uri trusted = Uri.parse(base);
        if (trusted.getScheme().equalsIgnoreCase(target.getScheme())
                && trusted.getHost().equalsIgnoreCase(target.getHost())) {
            view.loadUrl(url);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            } catch (ActivityNotFoundException e) {
                // No installed app can handle the url, so the click is logged and otherwise
                // dropped.
                Log.e("wk", e.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isRunning is true between onResume and onPause, and showMyDialog checks it.
        isRunning = true;

    }

    protected void setRefreshAble() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    protected void setRefreshUnable() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    protected void setSwipeRefreshLayout(int resId) {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setColorSchemeResources(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        if (null != pDialog) {
            pDialog.dismiss();
        }
    }

    private ProgressDialog pDialog;

    /**
     * 创建dialog
     */
    public void creatMyDialog(String str) {
        // Reuses one dialog per activity and only updates its message. The dialog is built with
        // mContext, so call this after onCreate has set that field.
        if (pDialog == null) {
            pDialog = new ProgressDialog(mContext);
        }
        pDialog.setMessage(str);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(true);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }

    private boolean isRunning;

    public void showMyDialog() {
        try {
            // Shows nothing while the activity is finishing, before creatMyDialog has run, or when
            // the activity is not resumed. A BadTokenException from a window that no longer exists
            // is caught.
            if (!((Activity) mContext).isFinishing()) {
                if (pDialog != null && isRunning) {
                    pDialog.show();
                }
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    public void hideMyDialog() {
        if (null != pDialog) {
            // hide keeps the dialog object for reuse, and onDestroy later dismisses it.
            pDialog.hide();
        }
    }

}

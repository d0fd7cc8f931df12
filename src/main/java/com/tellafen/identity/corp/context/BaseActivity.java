/*
 * Sets a fixed creation order for screens: layout, registration in ActivityCollector, initData,
 * then initView and initTitle, or finish when initData returns false. Every click goes through
 * onClick, which drops rapid repeats via PalUtils.isDClick before calling onClicked. A handler
 * holding only a weak reference forwards messages to the subclass handleMessage. onDestroy
 * unregisters the screen, marks it destroyed, clears pending messages and drops the handler.
 */
package com.tellafen.identity.corp.context;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.util.ActivityCollector;

import java.lang.ref.WeakReference;

/**
 * Base 管理类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected Context mContext;
    /**
     * Set false only after initData succeeds and true in onDestroy, and isAlreadyDestroyed also
     * checks isFinishing.
     */
    protected boolean isDestroyed;
    /**
     * Built at field initialisation, so it already exists during initData; after onDestroy it is
     * null, and getWeakRefHandler returns null.
     */
    private WeakRefHandler weakRefHandler = new WeakRefHandler(this);

    /**
     * 初始化Content View
     */
    protected abstract int setContentViewId();

    /**
     * 初始化title
     */
    protected abstract void initTitle();

    /**
     * 初始化Data，返回false时关闭页面
     */
    protected abstract boolean initData(Intent intent, Bundle savedInstanceState);

    /**
     * 初始化View
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 点击事件
     */
    protected abstract void onClicked(View view);

    /**
     * Handler回调
     */
    protected abstract void handleMessage(BaseActivity activity, Message msg);

    /**
     * Declared final so subclasses cannot change the order; the layout is set before initData, so
     * views are already available when the subclass hooks run.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setContentViewId());
        ActivityCollector.addActivity(this);
        mContext = this;
        if (initData(getIntent(), savedInstanceState)) {
            isDestroyed = false;
            initView(savedInstanceState);
            initTitle();
        } else {
            // The screen stays registered in ActivityCollector until onDestroy removes it.
            finish();
        }
    }

    /**
     * 判断Activity是否销毁
     */
    protected final boolean isAlreadyDestroyed() {
        return isFinishing() || isDestroyed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        isDestroyed = true;
        // A null token removes every pending callback and message, so none is delivered after
        // destruction.
        weakRefHandler.removeCallbacksAndMessages(null);
        weakRefHandler = null;
    }

    @Override
    public final void onClick(View view) {
        /**
         * 防连点
         */
        if (PalUtils.isDClick()) {
            return;
        }
        onClicked(view);
    }

    /**
     * 获取Handler
     */
    protected WeakRefHandler getWeakRefHandler() {
        return weakRefHandler;
    }

    /**
     * Declared static, so it holds no implicit reference to the activity, only the weak one.
     */
    protected static class WeakRefHandler extends Handler {
        private WeakReference<BaseActivity> weakRefActivity;

        public WeakRefHandler(BaseActivity baseActivity) {
            weakRefActivity = new WeakReference<>(baseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 当传入的Activity已被回收时，消息不处理
            if (weakRefActivity.get() == null) {
                return;
            }
            weakRefActivity.get().handleMessage(weakRefActivity.get(), msg);
        }
    }
}

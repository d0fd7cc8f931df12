/*
 * Base activity that fixes the onCreate sequence for subclasses: it inflates the layout id from
 * setContentViewId, registers with ActivityCollector, then calls initView with the launching
 * intent. Clicks arrive through onClick, which drops them when PalUtils.isDClick returns true and
 * otherwise passes them to onClicked. A WeakRefHandler forwards messages to handleMessage without
 * keeping the activity alive. onDestroy unregisters the activity and clears that handler's queue.
 */
package com.tellafen.identity.v1.context;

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
 * Activity基类
 */
public abstract class ActiBase extends AppCompatActivity implements View.OnClickListener {

    protected Context mContext;
    protected boolean isDestroyed;
    /**
     * Created per instance with a weak back-reference and set to null in onDestroy, so
     * getWeakRefHandler returns null after destruction.
     */
    private WeakRefHandler weakRefHandler = new WeakRefHandler(this);

    /**
     * Final so subclasses cannot reorder setup; views must be looked up in initView, which runs
     * after setContentView.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setContentViewId());
        ActivityCollector.addActivity(this);

        mContext = this;
        isDestroyed = false;
        initView(getIntent(), savedInstanceState);
    }

    /**
     * 获取当前Activity布局的ID
     *
     * @return R.layout.xxx
     */
    protected abstract int setContentViewId();

    /**
     * 扩展onCreate,可以拿到启动Activity时的Intent对象和主要变量的初始化
     *
     * @param intent   启动时的Intent
     * @param savedIns savedInstanceState
     */
    protected abstract void initView(Intent intent, Bundle savedIns);

    /**
     * 处理handler消息
     *
     * @param activity 当前Activity
     * @param msg      消息
     */
    protected abstract void handleMessage(ActiBase activity, Message msg);

    /**
     * button,textview等点击事件
     */
    protected abstract void onClicked(View view);

    /**
     * 判断Activity是否已销毁
     */
    protected final boolean isAlreadyDestroyed() {
        // isFinishing covers the span after finish() but before onDestroy, and the flag covers the
        // time after onDestroy.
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
        // Passing null removes every pending callback and message, so none reaches handleMessage
        // after teardown.
        weakRefHandler.removeCallbacksAndMessages(null);
        weakRefHandler = null;
    }

    protected static class WeakRefHandler extends Handler {
        private WeakReference<ActiBase> weakRefActivity;

        public WeakRefHandler(ActiBase activity) {
            weakRefActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            if (weakRefActivity.get() == null)
                return;

            weakRefActivity.get().handleMessage(weakRefActivity.get(), msg);
        }
    }

    @Override
    public final void onClick(View view) {
        // When isDClick reports true the click is discarded and onClicked never sees it.
        if (PalUtils.isDClick()) {
            return;
        }
        onClicked(view);
    }

    protected WeakRefHandler getWeakRefHandler() {
        return weakRefHandler;
    }
}

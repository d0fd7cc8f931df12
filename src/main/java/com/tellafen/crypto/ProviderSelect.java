package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * Chooses one provider from a list on behalf of selectProvider.
 */
public interface ProviderSelect {
    /**
     * 获取选择的服务者
     * @param providers 服务者列表
     * @return 选择的服务者下标. 如果取消服务者选择, 应该抛出已取消异常{@link com.tellafen.crypto.exception.CancelException}
     */
    public int select(List<Provider> providers) throws CancelException;

    /**
     * 设置context
     */
    public void setContext(Context context);
}

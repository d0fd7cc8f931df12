/*
 * Collects the fields of a certificate application form as two ordered lists, one of plain string
 * values and one of file paths, each entry keyed by name. Callers fill it through SetStringItem
 * and SetFileItem, then read it back by key or walk keySet, using getItemType to choose which
 * getter to call. Adding never replaces an entry, so a repeated key leaves several entries in its
 * list.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 申请证书数据form提交
 */
public class RequestForm {

    /**
     * Returned by getItemType when the key has a string entry and no file entry.
     */
    public final static int STRINGITEM = 1;

    /**
     * Returned by getItemType when the key has a file entry, even if a string entry shares the
     * key.
     */
    public final static int FILEITEM = 2;

    //字符型提交变量集合
    private List<CertApplyStringItem> stringitems = new ArrayList<CertApplyStringItem>();

    //文件型提交变量集合
    private List<CertApplyFileItem> fileitems = new ArrayList<CertApplyFileItem>();

    /**
     * 字符型提交变量
     * @param key
     * @param value
     */
    public void SetStringItem(String key, String value) {
        // Each call appends a new item, so setting "name" twice keeps both and getStringItem still
        // returns the first.
        CertApplyStringItem certitem = new CertApplyStringItem();
        certitem.setItemKey(key);
        certitem.setItemValue(value);
        stringitems.add(certitem);
    }

    /**
     * 获取字符型提交变量
     * @param key
     * @return
     */
    public String getStringItem(String key) {
        // Falls back to the empty string when no entry matches, so a missing key and an empty
        // value look the same.
        String value = "";
        for (int i = 0; i < stringitems.size(); i++) {
            CertApplyStringItem stringitem = stringitems.get(i);
            if (stringitem.getItemKey().equals(key)) {
                value = stringitem.getItemValue();
                break;
            }
        }
        return value;
    }

    /**
     * 文件类提交数据
     * @param key
     * @param path
     * @throws FileNotFoundException
     */
    public void SetFileItem(String key, String path)
            throws FileNotFoundException {
        // Stores only the path string; no file is opened here.
        CertApplyFileItem certfileitem = new CertApplyFileItem();
        certfileitem.setItemKey(key);
        certfileitem.setFilePath(path);
        fileitems.add(certfileitem);
    }

    /**
     * 获取文件类提交数据
     * @param key
     * @return
     */
    public String getFilePath(String key) {
        // Returns the path of the first matching file entry, or "" when none matches.
        String value = "";
        for (int i = 0; i < fileitems.size(); i++) {
            CertApplyFileItem fileitem = fileitems.get(i);
            if (fileitem.getItemKey().equals(key)) {
                value = fileitem.getFilePath();
                break;
            }
        }
        return value;
    }

    /**
     * 获取提交变量类型
     * @param key
     * @return
     */
    public int getItemType(String key) {
        // Returns 0 when the key is in neither list; the file loop runs last, so a key present in
        // both lists yields FILEITEM.
        int type = 0;
        for (int i = 0; i < stringitems.size(); i++) {
            CertApplyStringItem stringitem = stringitems.get(i);
            if (stringitem.getItemKey().equals(key)) {
                type = STRINGITEM;
            }
        }
        for (int i = 0; i < fileitems.size(); i++) {
            CertApplyFileItem fileitem = fileitems.get(i);
            if (fileitem.getItemKey().equals(key)) {
                type = FILEITEM;
            }
        }
        return type;
    }

    public Set<String> keySet() {
        // A HashSet drops keys repeated within or across the two lists and gives no order.
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < stringitems.size(); i++) {
            CertApplyStringItem stringitem = stringitems.get(i);
            set.add(stringitem.getItemKey());
        }
        for (int i = 0; i < fileitems.size(); i++) {
            CertApplyFileItem fileitem = fileitems.get(i);
            set.add(fileitem.getItemKey());
        }

        return set;
    }
}

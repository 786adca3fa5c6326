/*
 * Returns every entry of the page cache belonging to the page that opened the given view.
 */
package kd.bd.mpdm.business.helper;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 页面缓存帮助类
 */
public class PageCacheHelper {

    /**
     * 取父页面（打开本页面的页面）的页面缓存
     * @param view 当前页面
     * @return 父页面缓存的全部键值，无父页面时返回null
     */
    public static Map<String, String> getParentPageCache(IFormView view) {
        if (view == null) {
            return null;
        }
        String parentPageId = view.getFormShowParameter().getParentPageId();
        if (parentPageId == null) {
            return null;
        }
        // The parent is looked up by page id, and a parent page that is no longer available yields
        // null.
        IFormView parentView = view.getViewNoPlugin(parentPageId);
        return parentView == null ? null : parentView.getPageCache().getAll();
    }
}

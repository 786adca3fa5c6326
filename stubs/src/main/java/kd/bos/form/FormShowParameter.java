/* Stand-in for the platform's show parameter of a form: form id, custom parameters, style, callback. */
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String appId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The page id, given from the host's sequence when first asked for. */
    public String getPageId() {
        if (pageId == null) {
            pageId = kd.bos.standin.Host.get().newPageId();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The text the runner prints for a shown form. */
    public String describe() {
        StringBuilder sb = new StringBuilder(String.valueOf(formId));
        if (!customParams.isEmpty()) {
            sb.append(" params ").append(com.alibaba.fastjson.JSON.toJSONString(customParams));
        }
        return sb.toString();
    }

    /** A show parameter from a map: "formId" names the form, every other entry is a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if ("formId".equals(e.getKey())) {
                param.setFormId(String.valueOf(e.getValue()));
            } else {
                param.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return param;
    }

    /**
     * Empty in this stub, so the flag is dropped and nothing changes when the form is shown; in
     * the platform it records whether the form may open without its own permission check.
     */
    public void setHasRight(boolean hasRight) {
    }
}

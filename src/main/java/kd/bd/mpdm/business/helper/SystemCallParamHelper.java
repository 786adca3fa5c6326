package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数调用
 * @description 读取应用参数表单中保存的参数开关
 */
public class SystemCallParamHelper {

    /**
     * 参数开关是否启用
     * @param paramFormId 参数表单标识，如 sbs_scmcapplevelparam
     * @param paramKey 参数标识，即参数表单上的字段，如 INV0004
     * @return 已保存的参数值为是时返回 true；参数未保存过时按未启用处理
     */
    public static boolean isEnable(String paramFormId, String paramKey) {
        // Only the requested field is loaded. The empty filter means the form's single saved
        // record is read.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(paramFormId, paramKey, new QFilter[0]);
        return param != null && param.getBoolean(paramKey);
    }
}

/*
 * Builds show parameters for tracing related manufacturing bills, both opening in a new main tab.
 * createBillShowParam opens one bill by key in view mode. createShowParam opens the bill list for
 * a form, filtered by the given conditions.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 生产单据联查工具
 * @description 构造联查上下游单据的显示参数
 */
public class ManuFactureTraceUtils {

    /**
     * 构造单据查看参数：在新页签以查看状态打开单据
     * @param formId 单据标识
     * @param pkId 单据主键
     * @return 单据显示参数
     */
    public static BillShowParameter createBillShowParam(String formId, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 以列表打开满足过滤条件的单据
     * @param formId 单据标识
     * @param filters 列表过滤条件
     * @return 列表打开参数
     */
    public static ListShowParameter createShowParam(String formId, ArrayList<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        // The form is the generic list bos_list; the bill whose rows it lists is set separately
        // through setBillFormId.
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}

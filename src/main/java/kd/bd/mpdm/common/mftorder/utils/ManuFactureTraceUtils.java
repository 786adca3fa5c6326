package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 生产单据联查工具
 * @description 联查上下游单据时的打开参数：一张单据以单据页面打开，多张以列表打开，都在新页签中。
 */
public class ManuFactureTraceUtils {

    /**
     * 以查看状态打开一张单据
     * @param formId 单据标识
     * @param pk 单据主键
     * @return 单据打开参数
     */
    public static BillShowParameter createBillShowParam(String formId, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /**
     * 以列表打开满足过滤条件的单据
     * @param formId 单据标识
     * @param filters 列表过滤条件
     * @return 列表打开参数
     */
    public static ListShowParameter createShowParam(String formId, ArrayList<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}

package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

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
}

/*
 * Builds the show parameter that opens a new backflush issue bill, passing the selected report
 * bill numbers and org as custom parameters.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 生产汇报模板工具
 */
public class MftOrderReportTplUtils {

    /** 倒冲领料单 */
    public static final String BACKFLUSH_OUT_BILL = "im_backflushoutbill";

    /**
     * 构造倒冲领料单的新增界面参数：新页签打开，带上源汇报单的单据编号和组织，
     * 由倒冲领料单按这些汇报单生成领料分录
     * @param billnos 汇报单单据编号
     * @param orgPk 组织主键
     * @return 单据界面参数
     */
    public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object orgPk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(BACKFLUSH_OUT_BILL);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // Opens as a new tab in the main page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A new list is passed, so later changes to the caller's list are not seen.
        showParameter.setCustomParam("srcbillnos", new ArrayList<>(billnos));
        showParameter.setCustomParam("orgid", orgPk);
        return showParameter;
    }
}

/* Stand-in for the platform's push operation UI: opens the target bills of a push, or shows its report. */
package kd.bos.form.operate.botp;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Push {
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrent) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(args.getTargetEntityNumber());
        param.setPageId(result.getCachePageIds().get(0));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result,
            boolean inCurrent) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(args.getTargetEntityNumber());
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getTargetBillIds()));
        view.showForm(param);
    }

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        view.showMessage("push to " + args.getTargetEntityNumber() + (result.isSuccess() ? ": no target bill"
                : ": " + result.getMessage()));
    }
}

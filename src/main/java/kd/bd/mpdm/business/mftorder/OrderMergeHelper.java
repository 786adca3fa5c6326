/*
 * Pushes the selected order rows to a target bill through a conversion rule and opens the result
 * for the user.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 生产工单合并
 */
public class OrderMergeHelper {

    /**
     * 按转换规则把所选工单行下推为合并单并打开：生成一张时打开单据，多张时打开列表；下推失败时显示转换报告
     * @param view 列表页面
     * @param selectedRows 所选行
     * @param ruleId 转换规则
     * @param sourceEntity 源单标识
     * @param targetEntity 目标单标识
     * @param pushArgs 下推参数（是否自动保存等）
     * @return 下推结果
     */
    public static ConvertOperationResult pushTo(IFormView view, List<ListSelectedRow> selectedRows, String ruleId,
            String sourceEntity, String targetEntity, PushArgs pushArgs) {
        // The caller's pushArgs is filled in place, so its source, target, rule and rows are
        // overwritten.
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A push that succeeds but leaves no cached target page still falls through to the report.
        if (result.isSuccess() && !result.getCachePageIds().isEmpty()) {
            // Targets are loaded only to count them. More than one opens the multi-bill list; one
            // opens the bill itself.
            List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    EntityMetadataCache.getDataEntityType(targetEntity));
            if (targets.size() > 1) {
                Push.showMultiTargetBills(view, pushArgs, result, false);
            } else {
                Push.showTargetBill(view, pushArgs, result, false);
            }
        } else {
            Push.showReport(view, pushArgs, result);
        }
        return result;
    }
}

/*
 * Supports changing an order's close time, release time or posting date. It turns selected bill
 * rows or list rows into ModTimeRowInfo items, builds the modal popup parameters, and converts the
 * popup's returned modtime into a text operation parameter. The caller shows the popup and handles
 * the close callback under the action id given here.
 */
package kd.bd.mpdm.business.mftorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 工单修改时间（关闭时间、下达时间、记账日期）
 * @description 收集所选工单行、打开修改时间的弹窗，并把弹窗返回的时间整理为操作参数。
 */
public class MftOrderModTimeUtils {

    /**
     * 弹窗返回的时间（modtime）转为操作参数的文本
     * @param returnData 弹窗返回值
     * @return yyyy-MM-dd HH:mm:ss，没有时间时返回空串
     */
    public static String closedCallBackInvokeParams(Map<String, Object> returnData) {
        // A missing modtime gives an empty string, not null. A value that is not a Date is passed
        // through as its String.valueOf text.
        Object time = returnData.get("modtime");
        if (time == null) {
            return "";
        }
        if (time instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) time);
        }
        return String.valueOf(time);
    }

    /**
     * 单据页面所选的分录行
     * @param bill 工单
     * @param selectRows 所选行号
     * @return 每个所选行一条
     */
    public static List<ModTimeRowInfo> makeFormRowInfos(DynamicObject bill, int[] selectRows) {
        List<ModTimeRowInfo> infos = new ArrayList<>(selectRows.length);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        for (int row : selectRows) {
            // Indexes outside the treeentryentity collection are skipped, so the result can be
            // shorter than selectRows. For example, rows {0, 5} on an order with three entries
            // give one item.
            if (row < 0 || row >= entries.size()) {
                continue;
            }
            DynamicObject entry = entries.get(row);
            // Each item carries the bill id, bill number, entry id and entry seq.
            infos.add(new ModTimeRowInfo(bill.getLong("id"), bill.getString("billno"), entry.getLong("id"),
                    entry.getInt("seq")));
        }
        return infos;
    }

    /**
     * 列表所选的行；只选了单据（没有分录主键）的行分录为空，表示整张单据
     * @param selectRows 列表所选行
     * @return 每个所选行一条
     */
    public static List<ModTimeRowInfo> makeListRowInfos(ListSelectedRowCollection selectRows) {
        List<ModTimeRowInfo> infos = new ArrayList<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            Object entryPk = row.getEntryPrimaryKeyValue();
            // Keys go through String.valueOf and then Long.valueOf, so both Long keys and
            // numeric-string keys work. The seq is always null for list rows.
            infos.add(new ModTimeRowInfo(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())), row.getBillNo(),
                    entryPk == null ? null : Long.valueOf(String.valueOf(entryPk)), null));
        }
        return infos;
    }

    /**
     * 修改时间弹窗的打开参数
     * @param caption 标题
     * @param plugin 接收关闭回调的插件
     * @param actionId 回调标识
     * @param formId 弹窗标识
     * @return 模态打开参数
     */
    public static FormShowParameter modTimeShowForm(String caption, IFormPlugin plugin, String actionId,
            String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCaption(caption);
        // The popup opens modally, but it is not shown here; the caller passes the returned
        // parameter to showForm.
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }
}

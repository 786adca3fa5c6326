package kd.bd.mpdm.business.mftorder;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 生产工单拆分
 */
public class OrderSpliteService {

    /**
     * 工单拆分页面（pom_ordersplit）的打开参数，在新页签中打开，关闭时回调插件
     * @param caption 标题
     * @param plugin 接收关闭回调的插件
     * @param actionId 回调标识
     * @return 打开参数
     */
    public static FormShowParameter splitOrderShowForm(String caption, IFormPlugin plugin, String actionId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pom_ordersplit");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }
}

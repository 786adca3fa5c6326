package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产组件清单生成工具
 */
public class MPDMMftGenStocksUtils {

    /**
     * 取单据的默认单据类型：单据类型中适用于该单据、标记为默认的一条
     * @param entityName 单据标识
     * @return 单据类型，没有默认单据类型时返回空
     */
    public static Object getDefalutBillType(String entityName) {
        QFilter filter = new QFilter("billformid", "=", entityName).and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] {filter});
    }
}

package kd.bd.mpdm.common.constants;

/**
 * 特征定义常量
 * @description 特征值可绑定的分录字段（辅助属性、数量分子、数量分母）的显示名称，写入特征定义的“字段名称”
 */
public class FeaturedefinitionConst {

    /** 分录：辅助属性 */
    public static final String AUXPROP_NAME = "辅助属性";

    /** 分录：数量分子 */
    public static final String QTYNUMERATOR_NAME = "数量分子";

    /** 分录：数量分母 */
    public static final String QTYDENOMINATOR_NAME = "数量分母";
}

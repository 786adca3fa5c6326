/*
 * Pairs each work order entity with its process-plan entity, for production (pom) and outsourced
 * (om) orders. The lookup goes from the order entity key to the plan entity key.
 */
package kd.bd.mpdm.common.mftorder.enums.billIdentity;

/**
 * 工单与其工序计划的单据标识
 */
public enum MftManftechIdentityEnum {
    POM("pom_mftorder", "pom_mftmanftech"),
    OM("om_mftorder", "om_mftmanftech");

    private final String orderEntity;
    private final String manftechEntity;

    MftManftechIdentityEnum(String orderEntity, String manftechEntity) {
        this.orderEntity = orderEntity;
        this.manftechEntity = manftechEntity;
    }

    /**
     * 按工单标识取工序计划标识
     * @param orderEntity 工单标识
     * @return 工序计划标识，未知工单时返回 null
     */
    public static String getBillIdentityByEntityKey(String orderEntity) {
        for (MftManftechIdentityEnum e : values()) {
            // The constant's key is compared with the argument, so a null argument returns null
            // rather than throwing.
            if (e.orderEntity.equals(orderEntity)) {
                return e.manftechEntity;
            }
        }
        return null;
    }
}

/* Stand-in for the platform's link tracker: reads the botp_link records of the store. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

public class BFTrackerServiceHelper {
    private static List<DynamicObject> links(QFilter... filters) {
        return Host.get().store().find("botp_link", filters);
    }

    /** Whether the bill has downstream bills. */
    public static boolean isPush(String entity, Long billId) {
        return !links(new QFilter("sourceentity", "=", entity), new QFilter("sourcebillid", "=", billId)).isEmpty();
    }

    /** Whether the entry row has downstream bills. */
    public static boolean isPush(String entity, String entryKey, Long entryId) {
        return !links(new QFilter("sourceentity", "=", entity), new QFilter("sourceentry", "=", entryKey),
                new QFilter("sourceentryid", "=", entryId)).isEmpty();
    }

    /** The source bills of the given bills: source entity to source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : links(new QFilter("targetentity", "=", entity),
                new QFilter("targetbillid", "in", Arrays.asList(billIds)))) {
            sources.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourcebillid"));
        }
        return sources;
    }

    /** The source rows of the given bills that have downstream rows. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (DynamicObject link : links(new QFilter("sourceentity", "=", entity),
                new QFilter("sourcebillid", "in", Arrays.asList(billIds)))) {
            nodes.add(new BFRowLinkDownNode(link.getLong("sourcebillid"), link.getLong("sourceentryid")));
        }
        return nodes;
    }
}

/*
 * Stand-in for the platform's conversion (push): one target bill per selected source bill, with the
 * header fields and the entry rows of the same names copied (only the selected entry rows where the
 * rows name them), a link recorded per row in botp_link, saved when the arguments ask for it, else
 * held on a cached page for the form that opens it.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Store store = Host.get().store();
        Map<Object, List<Object>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Object> entryPks = rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryPks.add(row.getEntryPrimaryKeyValue());
            }
        }
        DynamicObjectType targetType = Meta.get(args.getTargetEntityNumber()).entityType;
        for (Map.Entry<Object, List<Object>> bill : rowsByBill.entrySet()) {
            DynamicObject source = store.load(args.getSourceEntityNumber(), bill.getKey());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("no " + args.getSourceEntityNumber() + " record with id " + bill.getKey());
                return result;
            }
            DynamicObject target = new DynamicObject(targetType);
            target.set("id", store.nextId());
            List<DynamicObject> links = new ArrayList<>();
            copy(source, target, bill.getValue(), args, links);
            result.getTargets().add(target);
            if (args.isAutoSave()) {
                store.save(target);
            } else {
                String pageId = "push" + target.getPkValue();
                Host.get().cachePage(pageId, target);
                result.getCachePageIds().add(pageId);
            }
            for (DynamicObject link : links) {
                link.set("targetbillid", target.getPkValue());
                store.save(link);
            }
        }
        return result;
    }

    private static void copy(DynamicObject source, DynamicObject target, List<Object> entryPks, PushArgs args,
            List<DynamicObject> links) {
        DynamicObjectType sourceType = source.getDynamicObjectType();
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            IDataEntityProperty sp = sourceType.getProperties().get(name);
            if (sp == null || "id".equals(name) || "billno".equals(name) || "billstatus".equals(name)) {
                continue;
            }
            if (p instanceof EntryProp && sp instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    if (!entryPks.isEmpty() && !entryPks.contains(row.getPkValue())) {
                        continue;
                    }
                    DynamicObject newRow = target.getDynamicObjectCollection(name).addNew();
                    newRow.set("id", Host.get().store().nextId());
                    copy(row, newRow, entryPks, args, links);
                    links.add(link(args, name, source, row, newRow));
                }
            } else if (!(p instanceof EntryProp) && !(sp instanceof EntryProp)) {
                target.set(name, source.get(name));
            }
        }
        if (source.getParent() == null && links.isEmpty()) {
            links.add(link(args, "", source, null, null));
        }
    }

    private static DynamicObject link(PushArgs args, String entry, DynamicObject bill, DynamicObject row,
            DynamicObject targetRow) {
        DynamicObject link = new DynamicObject(Meta.get("botp_link").entityType);
        DynamicObject head = bill.getParent() == null ? bill : (DynamicObject) bill.getParent();
        link.set("sourceentity", args.getSourceEntityNumber());
        link.set("sourceentry", entry);
        link.set("sourcebillid", Values.toLong(head.getPkValue()));
        link.set("sourceentryid", row == null ? 0L : Values.toLong(row.getPkValue()));
        link.set("targetentity", args.getTargetEntityNumber());
        link.set("targetentryid", targetRow == null ? 0L : Values.toLong(targetRow.getPkValue()));
        return link;
    }
}

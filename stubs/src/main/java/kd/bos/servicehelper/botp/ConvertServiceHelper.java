/*
 * Stand-in for the platform's conversion (push): one target bill per selected source bill, unless the
 * conversion rule (src/main/resources/botp/<ruleId>.json: source, target, "entries" source entry to
 * target entry, "oneBill") puts all selected rows into one; the header fields and the entry rows of the
 * same (or the rule's) names copied (only the selected entry rows where the rows name them), a link
 * recorded per row in botp_link, saved when the arguments ask for it, else held on a cached page for
 * the form that opens it.
 */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
        JSONObject rule = rule(args);
        Map<String, String> entries = new LinkedHashMap<>();
        if (rule != null && rule.getJSONObject("entries") != null) {
            for (String sourceEntry : rule.getJSONObject("entries").keySet()) {
                entries.put(rule.getJSONObject("entries").getString(sourceEntry), sourceEntry);
            }
        }
        DynamicObject target = null;
        for (Map.Entry<Object, List<Object>> bill : rowsByBill.entrySet()) {
            DynamicObject source = store.load(args.getSourceEntityNumber(), bill.getKey());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("no " + args.getSourceEntityNumber() + " record with id " + bill.getKey());
                return result;
            }
            boolean newBill = target == null || rule == null || !rule.getBooleanValue("oneBill");
            if (newBill) {
                target = new DynamicObject(targetType);
                target.set("id", store.nextId());
            }
            List<DynamicObject> links = new ArrayList<>();
            copy(source, target, bill.getValue(), args, links, entries, newBill);
            if (newBill) {
                result.getTargets().add(target);
            }
            if (args.isAutoSave()) {
                store.save(target);
            } else if (newBill) {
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

    /** The conversion rule of the push, when one is shipped for its id, source and target; else null. */
    private static JSONObject rule(PushArgs args) {
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp/" + args.getRuleId() + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject rule = JSON.parseObject(in, JSONObject.class);
            return args.getSourceEntityNumber().equals(rule.getString("source"))
                    && args.getTargetEntityNumber().equals(rule.getString("target")) ? rule : null;
        } catch (IOException e) {
            throw new IllegalStateException("conversion rule " + args.getRuleId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies a source (bill or row) into a target: the header fields when asked, and the selected rows
     * of each entry into the target entry of the same name, or of the name the rule maps it to.
     */
    private static void copy(DynamicObject source, DynamicObject target, List<Object> entryPks, PushArgs args,
            List<DynamicObject> links, Map<String, String> entries, boolean head) {
        DynamicObjectType sourceType = source.getDynamicObjectType();
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            String sourceName = p instanceof EntryProp && entries.containsKey(name) ? entries.get(name) : name;
            IDataEntityProperty sp = sourceType.getProperties().get(sourceName);
            if (sp == null || "id".equals(name) || "billno".equals(name) || "billstatus".equals(name)) {
                continue;
            }
            if (p instanceof EntryProp && sp instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(sourceName)) {
                    if (!entryPks.isEmpty() && !entryPks.contains(row.getPkValue())) {
                        continue;
                    }
                    DynamicObject newRow = target.getDynamicObjectCollection(name).addNew();
                    newRow.set("id", Host.get().store().nextId());
                    copy(row, newRow, entryPks, args, links, entries, true);
                    links.add(link(args, sourceName, source, row, newRow));
                }
            } else if (head && !(p instanceof EntryProp) && !(sp instanceof EntryProp)) {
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

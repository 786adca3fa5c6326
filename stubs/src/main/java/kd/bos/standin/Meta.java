/*
 * Part of the platform stand-in (the host's part): reads src/main/resources/metadata/<id>.json and
 * builds the entity types, with the form's plug-ins and controls. An entity without a file gets a
 * plain base-data type (number, name, status), enough for a referenced record.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();
    public final String id;
    public final String name;
    public final String type;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** Control key to control class simple name, for controls that are not fields or entries. */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** Control key to the key of the container that holds it. */
    public final Map<String, String> controlParents = new LinkedHashMap<>();
    /** Operation key to its work, e.g. "newentry:entryentity" or "save". */
    public final Map<String, String> operations = new LinkedHashMap<>();
    public final JSONObject json;
    public final MainEntityType entityType;
    public final boolean declared;

    private Meta(String id, JSONObject json, boolean declared) {
        this.id = id;
        this.json = json;
        this.declared = declared;
        this.name = json.getString("name");
        this.type = json.getString("type") == null ? "base" : json.getString("type");
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        if (json.getJSONArray("listPlugins") != null) {
            listPlugins.addAll(json.getJSONArray("listPlugins").toJavaList(String.class));
        }
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (String k : c.keySet()) {
                Object def = c.get(k);
                if (def instanceof JSONObject) {
                    controls.put(k, ((JSONObject) def).getString("type"));
                    if (((JSONObject) def).getString("parent") != null) {
                        controlParents.put(k, ((JSONObject) def).getString("parent"));
                    }
                } else {
                    controls.put(k, String.valueOf(def));
                }
            }
        }
        JSONObject o = json.getJSONObject("operations");
        if (o != null) {
            for (String k : o.keySet()) {
                operations.put(k, o.getString(k));
            }
        }
        if (json.getString("entity") != null) {
            // a form of another entity ("entity": "<id>") edits that entity's records
            entityType = get(json.getString("entity")).entityType;
            return;
        }
        entityType = new MainEntityType(id);
        entityType.setCaption(name);
        fill(entityType, json);
    }

    private static void fill(DynamicObjectType t, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        // the pk is a long, unless an entry declares its "id" as another type
        t.addProperty(new DynamicProperty("id", t instanceof EntryType && fields != null && fields.get("id") instanceof String
                ? fields.getString("id") : "long"));
        if (fields != null) {
            for (String k : fields.keySet()) {
                if ("id".equals(k)) {
                    continue;
                }
                Object def = fields.get(k);
                DynamicProperty p;
                if (def instanceof JSONObject) {
                    JSONObject d = (JSONObject) def;
                    p = new DynamicProperty(k, d.getString("type"));
                    p.setCaption(d.getString("name"));
                    p.setDefaultValue(d.get("default"));
                    if (d.getString("baseQty") != null) {
                        Map<String, String> link = new HashMap<>();
                        for (String f : new String[] {"baseQty", "unit", "baseUnit", "material"}) {
                            link.put(f, d.getString(f));
                        }
                        p.setBaseQtyLink(link);
                    }
                } else {
                    p = new DynamicProperty(k, String.valueOf(def));
                }
                t.addProperty(p);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String k : entries.keySet()) {
                JSONObject e = entries.getJSONObject(k);
                EntryType et = new EntryType(k, e.getBooleanValue("tree"));
                et.setParent(t);
                et.setDefaultRows(e.getIntValue("rows"));
                fill(et, e);
                if (et.isTree() && et.getProperty("pid") == null) {
                    et.addProperty(new DynamicProperty("pid", "long"));
                }
                EntryProp entryProp = new EntryProp(k, et);
                entryProp.setCaption(e.getString("name"));
                t.addProperty(entryProp);
            }
        }
    }

    public static synchronized Meta get(String id) {
        Meta m = CACHE.get(id);
        if (m == null) {
            JSONObject json = withBase(read(id));
            boolean declared = json != null;
            if (json == null) {
                json = JSON.parseObject("{\"type\":\"base\",\"fields\":{\"number\":\"text\",\"name\":\"text\","
                        + "\"status\":\"text\",\"enable\":\"text\"}}");
            }
            m = new Meta(id, json, declared);
            CACHE.put(id, m);
        }
        return m;
    }

    public static boolean exists(String id) {
        return get(id).declared;
    }

    /**
     * A variant form names the form it is built on with "base": it takes that form's fields, entries,
     * controls, plug-ins and operations, its own keys winning.
     */
    private static JSONObject withBase(JSONObject json) {
        if (json == null || json.getString("base") == null) {
            return json;
        }
        JSONObject merged = withBase(read(json.getString("base")));
        merge(merged, json);
        return merged;
    }

    private static void merge(JSONObject into, JSONObject own) {
        for (String k : own.keySet()) {
            Object v = own.get(k);
            if (v instanceof JSONObject && into.get(k) instanceof JSONObject) {
                merge(into.getJSONObject(k), (JSONObject) v);
            } else {
                into.put(k, v);
            }
        }
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id + ": " + e.getMessage(), e);
        }
    }

    /** The entry (at any depth) of this form with the given name, or null. */
    public EntryType entry(String entryName) {
        return entityType.getAllEntities().get(entryName);
    }
}

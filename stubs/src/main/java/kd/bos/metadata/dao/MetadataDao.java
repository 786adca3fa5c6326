/* Stand-in for the platform's metadata store: forms are the metadata files, a control per field with its caption. */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.Meta;

public class MetadataDao {
    /**
     * Id equals number here; the platform's ids differ.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.get(id);
        FormMetadata form = new FormMetadata();
        for (Map.Entry<String, IDataEntityProperty> f : meta.entityType.getAllFields().entrySet()) {
            form.getItems().add(new ControlAp<Object>(f.getKey(), f.getValue().getDisplayName()));
        }
        return form;
    }
}

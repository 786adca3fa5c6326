/* Stand-in for the platform's show-form helper. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static String getBizAppId(FormShowParameter param) {
        return param == null || param.getAppId() == null ? "mpdm" : param.getAppId();
    }

    /** A picker of the entity's records. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entity);
        param.setLookUp(true);
        param.setMultiSelect(multiSelect);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }

    /**
     * The f7Style argument is ignored here, so this gives the same picker as the two-argument
     * method; in the platform it chooses the picker's list style.
     */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style) {
        return createShowListForm(entity, multiSelect);
    }
}

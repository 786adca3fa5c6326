/* Stand-in for the platform's form view: what a plug-in can ask of the form it runs in. */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    String getEntityId();

    String getPageId();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps);

    void showForm(FormShowParameter param);

    void showOperationResult(OperationResult result);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);

    void setFormTitle(LocaleString title);

    void addCustomControls(String[] keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}

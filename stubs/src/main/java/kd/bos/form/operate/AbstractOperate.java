/* Stand-in for the platform's operation: the source of the before/after operation events. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The operation's type: its work in the form's metadata, else "donothing". */
    public String getType() {
        if (view instanceof kd.bos.mvc.form.FormView) {
            String work = ((kd.bos.mvc.form.FormView) view).getMeta().operations.get(operateKey);
            if (work != null) {
                return work.split(":")[0];
            }
        }
        return kd.bos.standin.Operations.isStoreWork(operateKey) || "refresh".equals(operateKey) ? operateKey : "donothing";
    }
}

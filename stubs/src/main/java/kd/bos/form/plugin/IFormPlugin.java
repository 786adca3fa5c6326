/* Stand-in for the platform's form plug-in interface. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);
}

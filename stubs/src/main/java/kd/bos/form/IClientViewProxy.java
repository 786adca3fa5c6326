/* Stand-in for the platform's client proxy: the state the client reports and the actions sent to it. */
package kd.bos.form;

public interface IClientViewProxy {
    Object getViewState(String key);

    void addAction(String action, Object param);

    void appendRow(String entryKey, java.util.List<Object> rowValues);
}

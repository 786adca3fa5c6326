/* Stand-in for the platform's stored multi-language value. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }
}

/* Stand-in for the platform's show parameter of a bill edit form. */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;
}

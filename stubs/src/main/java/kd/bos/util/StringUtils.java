/* Stand-in for the platform's string helper (kd.bos.util): the same members as the data-entity one. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}

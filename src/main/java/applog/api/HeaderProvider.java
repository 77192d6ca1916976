/*
 * Supplies a string-to-string header map; registered through AppLog.setHeaderProvider and read
 * back through getHeaderProvider.
 */
package applog.api;

import java.util.Map;

public interface HeaderProvider {
    Map<String, String> getHeaders();
}

/*
 * Callback that receives an AppLogApi instance; onInit's argument is annotated as non-null.
 */
package plugin;

import androidx.annotation.NonNull;

import applog.api.AppLogApi;

public interface Plugin {
    void onInit(@NonNull AppLogApi api);
}

/*
 * Reports an error under a non-null domain string, with a Throwable that may be null.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorCallback {
    void onError(@NonNull String domain,@Nullable Throwable error);
}

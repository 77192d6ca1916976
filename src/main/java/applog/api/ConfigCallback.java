/*
 * Delivers a Result holding one nullable, final string. onResult may run on any thread, so
 * handlers must not assume the main thread.
 */
package applog.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ConfigCallback {
    @AnyThread
    void onResult(@NonNull Result result);

    final class Result {

        @Nullable
        public final String value;

        public Result(@Nullable String value) {
            this.value = value;
        }
    }
}

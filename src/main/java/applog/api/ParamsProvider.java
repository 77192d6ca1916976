/*
 * Supplies a map of string parameters for a given non-null Level, or null.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.Level;

import java.util.HashMap;

public interface ParamsProvider {
    @Nullable
    HashMap<String, String> getParams(@NonNull Level level);
}

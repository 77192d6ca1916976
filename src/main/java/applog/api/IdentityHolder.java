/*
 * Holds one identifier string: reading may return null, while setting requires a non-null value.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IdentityHolder {

    @Nullable String getId();

    void setId(@NonNull String id);
}

/*
 * Finds an AppLogApi registered under a token in InstanceStore, returning null with no lookup when
 * Utils.isEmpty flags the token.
 */
package applog.api;

import androidx.annotation.Nullable;

import core.InstanceStore;
import core.Utils;

public final class AppLogRegistry {

    @Nullable
    public static AppLogApi getInstance(String token) {
        return Utils.isEmpty(token) ? null : InstanceStore.find(token);
    }
}

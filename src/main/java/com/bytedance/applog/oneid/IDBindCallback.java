/*
 * Result of bindOneId, called on its own background thread with the one_id or the error text.
 */
package com.bytedance.applog.oneid;

import androidx.annotation.NonNull;

public interface IDBindCallback {
    void onSuccess(@NonNull String oneId);

    void onFail(@NonNull String error);
}

/*
 * Supplies a channel and a sub-channel name, either of which may be null.
 */
package applog.api;

import androidx.annotation.Nullable;

public interface ChannelInfo {

    @Nullable String getChannel();

    @Nullable String getSubChannel();
}

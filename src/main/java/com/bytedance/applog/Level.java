/*
 * This value is passed to the ParamsProvider and written into the device-id string.
 */
package com.bytedance.applog;

public enum Level {
    L0, L1
}

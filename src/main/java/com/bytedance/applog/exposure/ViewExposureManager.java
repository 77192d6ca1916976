package com.bytedance.applog.exposure;

/**
 * Each instance holds one; no code calls a member of it yet.
 */
public class ViewExposureManager {
}

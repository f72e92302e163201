/*
 * Holds built-in SDK defaults: a per-language table of string ids mapped to encoded values, and a
 * factory for the event handlers. Callers read the table through the getter and call
 * createHandlers when they need handler objects.
 */
package com.pridavo.sdk;

import com.pridavo.sdk.business.float_.FloatBusinessHandler;
import com.pridavo.sdk.business.social.SocialBusinessHandler;
import com.pridavo.sdk.common.event.EventSource;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/*  设计定位：承载 SDK 内置默认配置 ——
*              语言映射表、事件处理器组装。
*  主要提供：localeStrings — 按语言分组的字符串表（当前只有 en）；
*            createHandlers() — 构建 Handlers 数组。
*/
public final class SdkDefaults {
    /**
     * Outer keys are language tags, kept in insertion order by linkedMapOf. Only "en" is present,
     * so any other language has no entry.
     */
    public static final LinkedHashMap<String, Map<String, String>> localeStrings = MapsKt.linkedMapOf(
            TuplesKt.to("en", MapsKt.mapOf(
                    TuplesKt.to("toyo_1", "OwqeSnM2rJQ2EaMNdkF6Ow=="),
                    TuplesKt.to("toyo_a", "NRyIT3V/nox5M6c="),
                    TuplesKt.to("toyo_content", "JACdQmM67YtzLacXbwR1b4jPdd0PYpIAwf7Ms9277A=="),
                    TuplesKt.to("toyo_g", "MwOXRHw67ah6ILs="),
                    TuplesKt.to("toyo_title", "JwmURnMr")
            ))
    );

    /**
     * Returns the shared mutable map itself, not a copy.
     */
    public static final LinkedHashMap<String, Map<String, String>> getLocaleStrings() {
        return localeStrings;
    }

    /**
     * Each call creates fresh handler objects, with the social handler first and the float handler
     * second.
     */
    public static final EventSource[] createHandlers() {
        return new EventSource[]{
                new SocialBusinessHandler(),
                new FloatBusinessHandler()
        };
    }
}

// Stand-in for Tencent MMKV's answers to a damaged file.
package com.tencent.mmkv;

public enum MMKVRecoverStrategic { OnErrorDiscard, OnErrorRecover }

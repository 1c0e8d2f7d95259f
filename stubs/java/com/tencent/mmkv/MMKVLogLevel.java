// Stand-in for Tencent MMKV's MMKVLogLevel: the real AAR needs a native library that cannot load
// on a JVM, so the whole com.tencent.mmkv API used by the app is a plain-Java stand-in.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}

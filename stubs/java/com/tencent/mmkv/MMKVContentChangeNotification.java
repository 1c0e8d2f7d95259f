// Stand-in for Tencent MMKV's MMKVContentChangeNotification: the real AAR needs a native library
// that cannot load on a JVM. The plain-Java MMKV stand-in is single-process, so it never calls this.
package com.tencent.mmkv;

public interface MMKVContentChangeNotification {
    void onContentChangedByOuterProcess(String mmapID);
}

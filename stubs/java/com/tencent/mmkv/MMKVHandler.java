// Stand-in for Tencent MMKV's MMKVHandler: the real AAR needs a native library that cannot load
// on a JVM. The plain-Java MMKV stand-in never fails a CRC check or logs, so it calls none of these.
package com.tencent.mmkv;

public interface MMKVHandler {
    MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID);

    MMKVRecoverStrategic onMMKVFileLengthError(String mmapID);

    boolean wantLogRedirecting();

    void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message);
}

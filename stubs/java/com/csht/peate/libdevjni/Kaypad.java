// Stand-in for the vendor device library com.csht.peate.libdevjni (a JNI reader of the board's UID,
// not served anywhere): a plain class that reports one fixed UID and holds nothing to release.
package com.csht.peate.libdevjni;

public class Kaypad {

    public String getUidData() {
        return "0000000000000001";
    }

    public void release_Kaypad() {
    }
}

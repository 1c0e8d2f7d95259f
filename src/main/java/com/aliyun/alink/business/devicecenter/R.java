package com.aliyun.alink.business.devicecenter;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131623968;

        private string() {
        }
    }

    public static final class raw {
        public static final int version = 2131558402;

        private raw() {
        }
    }

}

package com.renvivel.app.notification_listener;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f110064;

        private string() {
        }
    }

    public static final class xml {
        public static int authenticator = 0x7f140000;
        public static int syncadapter = 0x7f14000d;

        private xml() {
        }
    }

    public static final class raw {
        public static int novioce = 0x7f100006;

        private raw() {
        }
    }
}

package com.quametec.seethroughapplication;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int car = 2131230849;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
    }

    public static final class style {
        private style() {}

        public static int Theme_SeeThroughApplication = 2131821205;
    }
}

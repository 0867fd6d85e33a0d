package com.branevia.tahfiz;

public final class R {
    private R() {}
    public static final class drawable {
        public static int flag_sy = 2131099648;
        private drawable() {}
    }
    public static final class font {
        public static int cairo_regular = 2131165184;
        public static int quran_hafs = 2131165185;
        private font() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        private mipmap() {}
    }
    public static final class raw {
        public static int farm_hungry = 2131492864;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 2131558401;
        private string() {}
    }
    public static final class style {
        public static int Theme_Tahfiz = 2131623947;
        private style() {}
    }
    public static final class xml {
        public static int share_paths = 2131755008;
        private xml() {}
    }
}

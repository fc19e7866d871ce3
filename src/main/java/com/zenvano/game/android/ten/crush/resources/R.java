package com.zenvano.game.android.ten.crush.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int network_security_config = 0x7f140001;

        private xml() {}
    }
}

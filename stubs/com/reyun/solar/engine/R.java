// Stand-in for SolarEngine's library R: the one id Objects reads (a view tag key).
package com.reyun.solar.engine;

public final class R {
    public static final class id {
        public static int solar_engine_tag_view_id = 0x7f08ffff;
    }
}

// Stand-in for SolarEngine's DeeplinkInfo: the link parameters a deeplink carried.
package com.reyun.solar.engine.infos;

public class DeeplinkInfo {
    public String sedpLink;
    public String turlId;
}

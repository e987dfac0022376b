/*
 * Plain holder for one resList entry with public mutable fields. The tests show a newer version
 * here than the recorded one makes needUpdateGame true.
 */
package com.elvilia.apkupdate;

/**
 * 版本配置 resList 中的一个游戏资源
 */
public class GameResInfo {
    public String name;
    public int version;
    public String url;

    public GameResInfo(String name, int version, String url) {
        this.name = name;
        this.version = version;
        this.url = url;
    }
}

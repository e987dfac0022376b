package com.elvilia.apkupdate;

/**
 * 游戏资源更新回调
 */
public interface UpdateResListener {
    /**
     * Percentage of the game zip downloaded so far.
     */
    void updateProgress(int progress);

    /**
     * @param result 1 资源可用，0 资源不可用
     */
    void updateEnd(int result);
}

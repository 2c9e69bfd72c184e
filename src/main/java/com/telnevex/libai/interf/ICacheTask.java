package com.telnevex.libai.interf;

import com.telnevex.libai.bean.Entity;
import com.telnevex.libai.bean.ListEntity;

import java.io.Serializable;

/**
 * Two-step cache contract: readList turns the cached Serializable into a ListEntity, then
 * OnReadCacheCompleted receives that list.
 */
public interface ICacheTask<T extends Entity> {
    /***
     * 处理缓存数据接口
     *
     * @param serialData 缓存数据
     * @return 缓存数据列表
     */
    public ListEntity<T> readList(Serializable serialData);

    /***
     * 读取缓存完成接口
     *
     * @param entity 读取到的缓存数据列表
     */
    public void OnReadCacheCompleted(ListEntity<T> entity);
}

/*
 * Contract for containers whose getList returns Entity-based items.
 */
package com.telnevex.libai.bean;

import java.util.List;

/**
 * 列表数据接口
 */
public interface ListEntity<T extends Entity> {

    List<T> getList();
}

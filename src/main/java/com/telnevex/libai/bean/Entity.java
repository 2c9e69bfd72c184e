/*
 * Serializable base for list items; its only state is an int id, 0 until set.
 */
package com.telnevex.libai.bean;

import java.io.Serializable;

/**
 * 列表实体基类
 */
public class Entity implements Serializable {

    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

/*
 * Serializable ListEntity of Active items; getList returns the field itself, which starts empty,
 * so callers fill it in place.
 */
package com.telnevex.libai.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActiveList implements Serializable, ListEntity<Active> {

    private List<Active> activelist = new ArrayList<Active>();

    @Override
    public List<Active> getList() {
        return activelist;
    }
}

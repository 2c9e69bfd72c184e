/*
 * Serializable ListEntity of Favorite items; getList returns the field itself, which starts empty
 * and is filled in place.
 */
package com.telnevex.libai.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavoriteList implements Serializable, ListEntity<Favorite> {

    private List<Favorite> favoritelist = new ArrayList<Favorite>();

    @Override
    public List<Favorite> getList() {
        return favoritelist;
    }
}

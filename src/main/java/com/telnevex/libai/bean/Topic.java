package com.telnevex.libai.bean;

/** 讨论主题 */
public class Topic extends Article {
}

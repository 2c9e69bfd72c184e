package com.telnevex.libai.bean;

/** 原创作品 */
public class Original extends Article {
}

/*
 * Wraps a Bmob Comment as an Entity so it can be an item of CommentFrament's list; the inherited
 * id is not set here.
 */
package com.telnevex.libai.mode;

import com.telnevex.libai.bean.Comment;
import com.telnevex.libai.bean.Entity;

/**
 * 评论列表项
 */
public class MyComment extends Entity {

    private Comment comment;

    public MyComment(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}

/*
 * Holds one reply-to-me activity item: the reply message, its author, a publish-time string and,
 * in the nested ObjectReply, the title and body of what was replied to. The int id and
 * Serializable come from Entity, so items fit into ActiveList.
 */
package com.telnevex.libai.bean;

import java.io.Serializable;

/**
 * 回复我的动态，id 为所评论诗歌的id
 */
public class Active extends Entity {

    private String message;
    private String author;
    private String pubDate;// yyyy-MM-dd HH:mm:ss
    /**
     * Nothing here creates this object, so getObjectReply returns null until setObjectReply is
     * called.
     */
    private ObjectReply objectReply;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public ObjectReply getObjectReply() {
        return objectReply;
    }

    public void setObjectReply(ObjectReply objectReply) {
        this.objectReply = objectReply;
    }

    /**
     * 被回复的对象：标题和正文
     */
    public static class ObjectReply implements Serializable {

        /**
         * Only strings, so ObjectReply serializes together with its Active.
         */
        private String objectName;
        private String objectBody;

        public String getObjectName() {
            return objectName;
        }

        public void setObjectName(String objectName) {
            this.objectName = objectName;
        }

        public String getObjectBody() {
            return objectBody;
        }

        public void setObjectBody(String objectBody) {
            this.objectBody = objectBody;
        }
    }
}

/*
 * Maps a message-board post in legal_aid_online_posts: who posted it, when, and its text. The id
 * is set from uuid() before insert.
 */
package io.v.nutz.legalAid.models;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 互动留言
 */
@Table("legal_aid_online_posts")
public class LegalAidOnlinePosts {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    private String poster;

    /**
     * Text in yyyy-MM-dd HH:mm:ss; the tests filter posts by the year in it.
     */
    private String postingTime;

    private String content;

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setPostingTime(String postingTime) {
        this.postingTime = postingTime;
    }
}

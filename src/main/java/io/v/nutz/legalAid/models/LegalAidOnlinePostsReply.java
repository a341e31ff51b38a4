/*
 * Maps one reply in legal_aid_online_posts_reply. Its postId holds the id of a row in
 * legal_aid_online_posts, and its own id comes from uuid() before insert.
 */
package io.v.nutz.legalAid.models;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 互动留言回复
 */
@Table("legal_aid_online_posts_reply")
public class LegalAidOnlinePostsReply {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    private String postId;

    private String replyContent;

    /**
     * Text timestamp, in the same form as the post's postingTime.
     */
    private String replyTime;

    /**
     * Account id of whoever replied; the tests expect admin here after admin replies.
     */
    private String replyUser;

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public void setReplyUser(String replyUser) {
        this.replyUser = replyUser;
    }
}

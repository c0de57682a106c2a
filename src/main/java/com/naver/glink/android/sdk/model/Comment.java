/*
 * Describes a comment to post or edit. An id of INVALID_COMMENT_ID marks a comment that is not yet
 * saved, and refCommentId with targetMemberId mark a reply to another comment.
 */
package com.naver.glink.android.sdk.model;

public class Comment extends BaseModel {

	public static final int INVALID_COMMENT_ID = -1;
	
	public final int id;
	public final int articleId;
	public final int refCommentId;
	public final String targetMemberId;
	private String content;
	
	Comment(int id, int articleId, int refCommentId, String targetMemberId) {
		this.id = id;
		this.articleId = articleId;
		this.refCommentId = refCommentId;
		this.targetMemberId = targetMemberId;
		// Starts empty rather than null, so callers can read content before setContent.
		this.content = "";
	}
	
	public static Comment newComment(int id, int articleId) {
		// A top-level comment: no parent comment and no target member.
		return new Comment(id, articleId, INVALID_COMMENT_ID, null);
	}
	
	public static Comment newComment(int id, int articleId, int refCommentId, String targetMemberId) {
		return new Comment(id, articleId, refCommentId, targetMemberId);
	}

	public String getContent() {
		return this.content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public boolean isNewComment() {
		return id == INVALID_COMMENT_ID;
	}
	
}

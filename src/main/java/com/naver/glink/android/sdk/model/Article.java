/*
 * Holds one article's list data (counts, subject, dates, writer, thumbnail, menu name and like
 * time) and lets it travel between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, because a Parcel carries
 * values by position, not by name. The boolean is packed as one byte. Instances come from the
 * no-arg constructor and are read-only through getters.
 */
package com.naver.glink.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Article extends BaseModel implements Parcelable {
	
    /**
     * Sentinel id marking an article that has no valid id.
     */
    public static final int INVALID_ARTICLE_ID = -1;

	private int articleId;
	private int commentCount;
	private int likeCount;
	private int readCount;
    private String subject;
    private String writeDate;
    private String writerId;
    private String writerNickname;
    private String thumbnailImage;
    private String menuName;
    private String likedItDateTime; // 좋아요를 누른 날짜시간
	private boolean movie;

    /**
     * Rebuilds an Article by reading fields in exactly the order writeToParcel wrote them;
     * reordering either side shifts every later value, so for example a string would be read where
     * an int was written.
     */
    public static final Parcelable.Creator<Article> CREATOR
            = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel source) {
        	Article article = new Article();
            article.articleId = source.readInt();
            article.writerId = source.readString();
            // Any nonzero byte reads as true, matching the 1 or 0 written in writeToParcel.
            article.movie = source.readByte() != 0;
            article.commentCount = source.readInt();
            article.writeDate = source.readString();
            article.readCount = source.readInt();
            article.subject = source.readString();
            article.likeCount = source.readInt();
            article.writerNickname = source.readString();
            article.thumbnailImage = source.readString();
            article.menuName = source.readString();
            article.likedItDateTime = source.readString();
            return article;
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(articleId);
        dest.writeString(writerId);
        dest.writeByte((byte) (movie ? 1 : 0));
        dest.writeInt(commentCount);
        dest.writeString(writeDate);
        dest.writeInt(readCount);
        dest.writeString(subject);
        dest.writeInt(likeCount);
        dest.writeString(writerNickname);
        dest.writeString(thumbnailImage);
        dest.writeString(menuName);
        dest.writeString(likedItDateTime);
    }

	public int getArticleId() {
		return articleId;
	}
	
	public String getWriterId() {
		return writerId;
	}
	
	public boolean isMovie() {
		return movie;
	}

    public String getWriterNickname() {
        return writerNickname;
    }
	
	public int getCommentCount() {
		return commentCount;
	}
	
	public String getWriteDate() {
		return writeDate;
	}
	
	public int getReadCount() {
		return readCount;
	}

	public String getSubject() {
		return subject;
	}
	
	public int getLikeCount() {
		return likeCount;
	}
	
	public String getThumbnailImage() {
		return thumbnailImage;
	}

    public String getMenuName() {
        return menuName;
    }

    public String getLikedItDateTime() {
        return likedItDateTime;
    }
}

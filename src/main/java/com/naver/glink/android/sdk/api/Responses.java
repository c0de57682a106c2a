package com.naver.glink.android.sdk.api;

import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;

import java.util.List;

/**
 * Response bodies of the community API (Requests). Field names are the JSON keys.
 */
public class Responses {

    public static class SuccessResponse extends Response {
    }

    /**
     * The community itself: which boards the notice and event tabs show (-1 = none) and whether
     * they hold articles the user has not seen.
     */
    public static class CafeResponse extends Response {
        public int noticeMenuId = -1;
        public int eventMenuId = -1;
        public boolean hasNewNoticeArticle;
        public boolean hasNewEventArticle;
    }

    public static class HomeResponse extends Response {
        /** 1, 101: pager of full banners; 2, 102, 103: main banners then small banners. */
        public int layout;
        public List<HomeBanner> mains;
        public List<HomeBanner> banners;

        public static class HomeBanner {
            /** "I" image, "M" movie, "A" article, "S" app scheme. */
            public String mediaType;
            public String imageUrl;
            public String videoId;
            public int articleId;
            public String appScheme;

            public boolean isMovie() {
                return "M".equals(mediaType);
            }
        }
    }

    public static class PlayUrlResponse extends Response {
        public boolean success;
        public String playUrl;
    }

    public static class MenusResponse extends Response {
        public List<Menu> menus;
    }

    public static class ArticlesResponse extends Response {
        public Menu menu;
        public List<Article> articles;
        /** Number of all matches of a search. */
        public int totalCount;
        public Metadata metadata;

        public static class Metadata {
            /** Listing: no article after lastArticleId. */
            public boolean isLast;
            /** Search: this is the last page. */
            public boolean isLastPage;
            /** Listing: the cursor for the next page. */
            public int lastArticleId;
        }
    }

    public static class ArticleResponse extends Response {
        public Article article;
        /** The body as HTML. */
        public String content;
    }

    public static class ArticleMetaDataResponse extends Response {
        public boolean commentWritable;
        public boolean deletable;
    }

    public static class CommentSaveResponse extends Response {
    }

    /**
     * The write form: the boards the member may write to.
     */
    public static class WriteArticleResponse extends Response {
        public List<Menu> menus;

        /**
         * The writable board with this id, or null.
         */
        public Menu getMenu(int menuId) {
            if (menus != null) {
                for (Menu menu : menus) {
                    if (menu.getMenuId() == menuId) {
                        return menu;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The key that the uploads of one article send along.
     */
    public static class AttachAuthResponse extends Response {
        public String sessionKey;
    }

    public static class AttachImageResponse extends Response {
        public String url;
        public String thumbnail;
    }

    public static class AttachMovieResponse extends Response {
        public String videoId;
        public String thumbnail;
    }

    public static class SaveArticleResponse extends Response {
        public int menuId;
    }

    /**
     * The signed-in user. For a non-member the error is the need-join or agree-terms error.
     */
    public static class MemberResponse extends Response {
        public String memberId;
        public String nickname;
        public String gameUserId;
    }

    /**
     * messageCode: 200 available, 400 not available, 401 already taken, 402 prohibited word.
     */
    public static class AvailableResponse extends Response {
        public int messageCode;
        public boolean available;
    }

    public static class JoinResponse extends Response {
        /** The join waits for the manager's approval. */
        public boolean isApply;
    }
}

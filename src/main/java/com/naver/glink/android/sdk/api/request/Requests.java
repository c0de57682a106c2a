/*
 * Builds a typed Request for each endpoint of the community API without sending it; the caller
 * runs execute with an activity and a listener. Every builder starts from parameters(), a fresh
 * map seeded with the configured cafeId, then adds its own fields and passes path, map and
 * response class to get, post, put or delete. All four end in request(), which picks the HTTP
 * method, host and timeout and wraps the Builders builder in a Request. Uploads go through
 * upload() instead, which targets the upload host, adds the session key from attachAuthRequest and
 * attaches the file as a multipart part.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.Comment;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests of the community API. Each goes to the configured API host (uploads to the upload
 * host) and carries the configured cafeId.
 */
public class Requests {

    /**
     * The timeout in ms of every get, post, put and delete call: 10 s.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Image uploads wait up to 60 s, six times the ordinary limit.
     */
    private static final int IMAGE_UPLOAD_TIMEOUT_MS = 60000;
    /**
     * Movie uploads wait up to 600 s (ten minutes), ten times the image limit.
     */
    private static final int MOVIE_UPLOAD_TIMEOUT_MS = 600000;

    public static Request<Responses.CafeResponse> cafeRequest() {
        // Only cafeId is sent; CafeResponseLoader runs this and posts the outcome on the bus.
        return get("/cafe", parameters(), Responses.CafeResponse.class);
    }

    public static Request<Responses.HomeResponse> homeRequest() {
        return get("/home", parameters(), Responses.HomeResponse.class);
    }

    public static Request<Responses.PlayUrlResponse> playUrlRequest(String videoId) {
        Map<String, String> params = parameters();
        // The videoId is added next to cafeId, so the query holds both keys.
        params.put("videoId", videoId);
        return get("/videos/play-url", params, Responses.PlayUrlResponse.class);
    }

    /**
     * @param searchable true for the boards a search can be limited to
     */
    public static Request<Responses.MenusResponse> menusRequest(boolean searchable) {
        Map<String, String> params = parameters();
        // String.valueOf sends the flag as the text "true" or "false".
        params.put("searchable", String.valueOf(searchable));
        return get("/menus", params, Responses.MenusResponse.class);
    }

    /**
     * @param menuId        a board, or -3 for the latest articles of all boards
     * @param lastArticleId the cursor of the previous page, -1 for the first page
     */
    public static Request<Responses.ArticlesResponse> articlesRequest(int menuId, int lastArticleId, int perPage) {
        // All three ints go as decimal text. For example, menuId -3, lastArticleId -1 and perPage
        // 20 ask for the first 20 of the latest articles across boards. The next page passes
        // metadata.lastArticleId from this answer, until metadata.isLast is set.
        Map<String, String> params = parameters();
        params.put("menuId", String.valueOf(menuId));
        params.put("lastArticleId", String.valueOf(lastArticleId));
        params.put("perPage", String.valueOf(perPage));
        return get("/articles", params, Responses.ArticlesResponse.class);
    }

    /**
     * @param page 1 for the first page
     */
    public static Request<Responses.ArticlesResponse> searchRequest(int menuId, String query, int page, int perPage) {
        // Unlike articlesRequest, paging here is by page number, and the end is marked by
        // metadata.isLastPage rather than isLast.
        Map<String, String> params = parameters();
        params.put("menuId", String.valueOf(menuId));
        params.put("query", query);
        params.put("page", String.valueOf(page));
        params.put("perPage", String.valueOf(perPage));
        return get("/articles/search", params, Responses.ArticlesResponse.class);
    }

    public static Request<Responses.ArticleResponse> articleRequest(int articleId) {
        // The id is part of the path, so the map holds only cafeId.
        return get("/articles/" + articleId, parameters(), Responses.ArticleResponse.class);
    }

    public static Request<Responses.ArticleMetaDataResponse> articleMetaDataRequest(int articleId) {
        // Asks whether the user may comment on or delete this article; ArticleFragment enables its
        // comment button only once this succeeds.
        return get("/articles/" + articleId + "/metadata", parameters(), Responses.ArticleMetaDataResponse.class);
    }

    public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
        // Sent as DELETE; the answer has no fields beyond the error object.
        return delete("/articles/" + articleId, parameters(), Responses.SuccessResponse.class);
    }

    /**
     * A new comment (id -1) is added to its article, any other replaces the content of comment id.
     */
    public static Request<Responses.CommentSaveResponse> saveCommentRequest(Comment comment) {
        Map<String, String> params = parameters();
        // The content is sent both for a new comment and for an edit.
        params.put("content", comment.getContent());
        // Only a new comment carries refCommentId and targetMemberId; an edit sends content and
        // cafeId alone.
        if (comment.isNewComment()) {
            params.put("refCommentId", String.valueOf(comment.refCommentId));
            // When targetMemberId is null the key is left out of the map entirely, rather than
            // sent empty.
            if (comment.targetMemberId != null) {
                params.put("targetMemberId", comment.targetMemberId);
            }
            return post("/articles/" + comment.articleId + "/comments", params, Responses.CommentSaveResponse.class);
        }
        return put("/articles/" + comment.articleId + "/comments/" + comment.id, params, Responses.CommentSaveResponse.class);
    }

    public static Request<Responses.WriteArticleResponse> writeArticleRequest() {
        // The answer lists the boards the member may write to; its getMenu finds one by id.
        return get("/articles/write", parameters(), Responses.WriteArticleResponse.class);
    }

    public static Request<Responses.WriteArticleResponse> modifyArticleRequest(int articleId) {
        // Same answer type as writeArticleRequest, but read under the path of an existing article
        // for editing.
        return get("/articles/" + articleId + "/modify", parameters(), Responses.WriteArticleResponse.class);
    }

    public static Request<Responses.AttachAuthResponse> attachAuthRequest() {
        // The sessionKey of this answer is a required argument of attachImageRequest and
        // attachMovieRequest, so this call has to finish before any upload is built.
        return get("/attachments/auth", parameters(), Responses.AttachAuthResponse.class);
    }

    public static Request<Responses.AttachImageResponse> attachImageRequest(Responses.AttachAuthResponse auth, File file) {
        // The file goes under the form field "image", with the 60 s timeout.
        return upload("/attachments/image", auth, "image", file, Responses.AttachImageResponse.class, IMAGE_UPLOAD_TIMEOUT_MS);
    }

    public static Request<Responses.AttachMovieResponse> attachMovieRequest(Responses.AttachAuthResponse auth, File file) {
        // The file goes under the form field "movie", with the 600 s timeout.
        return upload("/attachments/movie", auth, "movie", file, Responses.AttachMovieResponse.class, MOVIE_UPLOAD_TIMEOUT_MS);
    }

    public static Request<Responses.SaveArticleResponse> saveNewArticleRequest(int menuId, String subject, String content) {
        // New and edited articles share articleParameters, so both send the same four fields; only
        // the method and path differ.
        return post("/articles", articleParameters(menuId, subject, content), Responses.SaveArticleResponse.class);
    }

    public static Request<Responses.SaveArticleResponse> saveArticleRequest(int articleId, int menuId, String subject, String content) {
        return put("/articles/" + articleId, articleParameters(menuId, subject, content), Responses.SaveArticleResponse.class);
    }

    public static Request<Responses.MemberResponse> memberRequest() {
        // The "me" path names the signed-in user; for a non-member the error object sends
        // RequestListener to onFailure.
        return get("/members/me", parameters(), Responses.MemberResponse.class);
    }

    /**
     * Another member's profile, by the key of that member.
     */
    public static Request<Responses.MemberResponse> memberRequest(String memberKey, boolean isCup) {
        Map<String, String> params = parameters();
        // The memberKey becomes part of the path, and isCup goes as "true" or "false".
        params.put("isCup", String.valueOf(isCup));
        return get("/members/" + memberKey, params, Responses.MemberResponse.class);
    }

    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        Map<String, String> params = parameters();
        params.put("nickname", nickname);
        // The answer's messageCode tells apart the reasons a name is refused.
        return get("/members/nickname/available", params, Responses.AvailableResponse.class);
    }

    /**
     * Renames the member.
     */
    public static Request<Response> membersRequest(String memberId, String nickname) {
        Map<String, String> params = parameters();
        params.put("nickname", nickname);
        // Parsed into the bare Response class, so getError and hasErrorMessage are all the caller
        // can read.
        return put("/members/" + memberId, params, Response.class);
    }

    public static Request<Responses.JoinResponse> joinRequest(String nickname, String gameUserId, boolean agreeTerms) {
        Map<String, String> params = parameters();
        params.put("nickname", nickname);
        // A null gameUserId is sent as an empty string, so the key is always present.
        params.put("gameUserId", gameUserId == null ? "" : gameUserId);
        params.put("agreeTerms", String.valueOf(agreeTerms));
        return post("/members", params, Responses.JoinResponse.class);
    }

    /**
     * Links the game user id to the signed-in user.
     */
    public static Request<Responses.SuccessResponse> glinkUsersRequest(String gameUserId) {
        Map<String, String> params = parameters();
        params.put("gameUserId", gameUserId);
        // POSTs to /users rather than /members, with the game user id next to cafeId.
        return post("/users", params, Responses.SuccessResponse.class);
    }

    /**
     * Records a usage code (GST = SDK started, GSP = SDK stopped); nobody waits for the answer.
     */
    public static void executeStatisticsRequest(Activity activity, String code) {
        // Unlike the other builders, this one executes at once, with a null listener, instead of
        // returning the Request.
        Map<String, String> params = parameters();
        params.put("code", code);
        get("/statistics", params, Responses.SuccessResponse.class).execute(activity, null);
    }

    private static Map<String, String> articleParameters(int menuId, String subject, String content) {
        // Starts from parameters(), so cafeId is a fourth field next to menuId, subject and
        // content.
        Map<String, String> params = parameters();
        params.put("menuId", String.valueOf(menuId));
        params.put("subject", subject);
        params.put("content", content);
        return params;
    }

    private static <T extends Response> Request<T> upload(String path, Responses.AttachAuthResponse auth, String name, File file, Class<T> classToken, int timeoutMs) {
        // Sent as multipart/form-data: the parameters as text fields, then the file.
        Map<String, String> params = parameters();
        // The key from attachAuthRequest goes as a text field next to cafeId; auth is dereferenced
        // here, so it must not be null.
        params.put("sessionKey", auth.sessionKey);
        List<AbstractPart> parts = new ArrayList<AbstractPart>();
        // A single part: the file under the field name the caller chose.
        parts.add(new FilePart(name, file));
        // Always POST, always to the upload host rather than the API host, and with the caller's
        // timeout instead of TIMEOUT_MS.
        return request(com.android.volley.Request.Method.POST, GlinkSdk.getConfigure().urls.uploadBaseUrl, path, params, parts, classToken, timeoutMs);
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> parameters, Class<T> classToken) {
        // get, post, put and delete differ only in the method; each uses the API host, no parts
        // and TIMEOUT_MS.
        return request(com.android.volley.Request.Method.GET, GlinkSdk.getConfigure().urls.apiBaseUrl, path, parameters, null, classToken, TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> post(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.POST, GlinkSdk.getConfigure().urls.apiBaseUrl, path, parameters, null, classToken, TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> put(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.PUT, GlinkSdk.getConfigure().urls.apiBaseUrl, path, parameters, null, classToken, TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> delete(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.DELETE, GlinkSdk.getConfigure().urls.apiBaseUrl, path, parameters, null, classToken, TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> request(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts, Class<T> classToken, int timeoutMs) {
        // Request gets the path and its timeout; Builders gets everything needed to build the call
        // itself.
        return new Request<T>(path, Builders.builder(method, host, path, parameters, parts, classToken), timeoutMs);
    }

    /**
     * A new map on each call, holding the cafeId of the configuration.
     */
    private static Map<String, String> parameters() {
        Map<String, String> params = new HashMap<String, String>();
        // cafeId is read from the configuration each time a request is built, so GlinkSdk must
        // already be configured before any builder runs.
        params.put("cafeId", String.valueOf(GlinkSdk.getConfigure().cafeId));
        return params;
    }
}

/*
 * Shows one article, whose id comes from its arguments, and lets the user comment on it or delete
 * it. Once the view exists it wires the back, comment and delete buttons and calls loadData.
 * loadData sends two independent requests: the article fills the header and web content under the
 * tab progress indicator, and the metadata enables the comment button and decides whether delete
 * is visible. A CommentSavedEvent for this article runs loadData again, and a confirmed delete
 * returns through TabNavigator.popToTop.
 */
package com.naver.glink.android.sdk.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.squareup.otto.Subscribe;

/**
 * One article: its row header, its content and a comment button. The comment editor opens once
 * the article's metadata says whether comments can be written, and a saved comment reloads the
 * article. Deleting posts ArticleDeletedEvent so the lists drop the row.
 */
public class ArticleFragment extends BaseFragment {
    /**
     * The bundle key for the article id: newInstance writes it and onCreate reads it back, so the
     * id survives the system recreating the fragment.
     */
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

    private int articleId;
    private ArticleViewHolder headerHolder;
    private WebView contentView;
    private View commentButton;
    private View deleteButton;
    /**
     * Null until the metadata request succeeds; each comment-button click passes it to
     * CommentFragment.show.
     */
    private Responses.ArticleMetaDataResponse metaData;
    /**
     * Kept, because CommentFragment.show only refills the text of an instance already shown.
     */
    private CommentFragment commentFragment;

    public static ArticleFragment newInstance(int articleId) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        articleId = getArguments().getInt(ARG_ARTICLE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header reuses the article row holder from the lists; loadData binds it with
        // Type.ARTICLES.
        headerHolder = new ArticleViewHolder(view.findViewById(R.id.article_header));
        contentView = (WebView) view.findViewById(R.id.content);
        // A video in the content goes fullscreen over the SDK root.
        contentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View customView, CustomViewCallback callback) {
                GlinkSdk.showFullscreenView(getActivity(), customView, callback);
            }

            @Override
            public void onHideCustomView() {
                GlinkSdk.hideFullscreenView(getActivity());
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back calls TabNavigator.popToTop, the same call a successful delete makes.
                TabNavigator.popToTop();
            }
        });
        commentButton = view.findViewById(R.id.comment_write);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on the first click; every later click reuses the same instance.
                if (commentFragment == null) {
                    commentFragment = CommentFragment.newInstance();
                }
                // Each click passes a fresh Comment tied to this articleId, so the
                // CommentSavedEvent it later causes matches the check in onCommentSaved.
                commentFragment.show(getActivity(), Comment.newComment(Comment.INVALID_COMMENT_ID, articleId), metaData);
            }
        });
        deleteButton = view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // Loads only after all the views above are found, because both request callbacks write
        // into them.
        loadData();
    }

    @Override
    public void loadData() {
        // Hidden again in onFinally, which RequestListener runs after success and failure alike,
        // so a failed load does not leave the indicator showing.
        TabNavigator.showProgress();
        Requests.articleRequest(articleId).execute(getActivity(), new RequestListener<Responses.ArticleResponse>() {
            @Override
            public void onSuccess(Responses.ArticleResponse response) {
                onRequestSuccess();
                headerHolder.bind(getActivity(), response.article, ArticleViewHolder.Type.ARTICLES);
                // The HTML goes in as text/html in UTF-8, with a null base URL and a null history
                // URL.
                contentView.loadDataWithBaseURL(null, response.content, "text/html", "utf-8", null);
            }

            @Override
            public void onFailure(Responses.ArticleResponse response, VolleyError error) {
                // On a network error the response is null, and it is handed on as such.
                onRequestFailure(response);
            }

            @Override
            public void onFinally(Responses.ArticleResponse response, VolleyError error) {
                super.onFinally(response, error);
                TabNavigator.hideProgress();
            }
        });
        // The comment button waits for the metadata, which CommentFragment.show reads for a new comment.
        Requests.articleMetaDataRequest(articleId).execute(getActivity(), new RequestListener<Responses.ArticleMetaDataResponse>() {
            @Override
            public void onSuccess(Responses.ArticleMetaDataResponse response) {
                metaData = response;
                // Only this success path enables the button; if the metadata request fails, the
                // button keeps the state it already had.
                commentButton.setEnabled(true);
                // GONE rather than INVISIBLE, so the delete button takes no space when deletion is
                // not allowed.
                deleteButton.setVisibility(response.deletable ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Subscribe
    public void onCommentSaved(CommentFragment.CommentSavedEvent event) {
        // The bus delivers every saved comment; only one for this article reloads, and the reload
        // fetches both the article and its metadata again.
        if (event.comment.articleId == articleId) {
            loadData();
        }
    }

    private void confirmDelete() {
        // The delete request is built only inside the dialog's button callback, so nothing is sent
        // before the user confirms.
        MessageDialogFragment.showWithListener(getFragmentManager(), getString(R.string.delete_article_confirm_message), new MessageDialogFragment.ChainedClickListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
                // Passing true shows the progress indicator while the delete runs, on top of the
                // tab indicator that loadData uses.
                Requests.deleteArticleRequest(articleId).execute(getActivity(), new RequestListener(true) {
                    @Override
                    public void onSuccess(Response response) {
                        // Posted before popToTop leaves the article, while this fragment is still
                        // attached.
                        postEvent(new ArticleDeletedEvent(articleId));
                        TabNavigator.popToTop();
                    }

                    @Override
                    public void onFailure(Response response, VolleyError error) {
                        // A network error, or an error body without a message, shows nothing; only
                        // a message from the server is displayed.
                        if (response != null && response.hasErrorMessage()) {
                            MessageDialogFragment.showMessage(getFragmentManager(), response.getError().errorMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted on the bus after the article was deleted.
     */
    public static class ArticleDeletedEvent {
        public final int articleId;

        ArticleDeletedEvent(int articleId) {
            this.articleId = articleId;
        }
    }
}

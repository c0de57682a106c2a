/*
 * Lets a user compose or edit an article made of a subject, one text body and image or video
 * attachments, then uploads the attachments and saves it. When the view is created, any image
 * without a converted copy is converted first, and then a write or modify request fetches the
 * writable menus. That response gates menu choice and attachment picking, and its completion
 * creates the list adapter. Saving is a re-entrant chain in saveArticle: it validates, gets upload
 * authorization, uploads pending attachments in parallel, and re-enters itself once
 * onAttachmentResult has collected every upload result, finally sending the article.
 * ArticleListAdapter draws its rows from the shared WritingArticle and writes edits straight back
 * into it, while event-bus subscribers handle menu picks and shutdown.
 */
package com.naver.glink.android.sdk.ui.write;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.naver.glink.android.sdk.AppSchemeLauncher;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.base.DialogHost;
import com.naver.glink.android.sdk.ui.base.ProgressIndicators;
import com.naver.glink.android.sdk.util.DisplayUtil;
import com.naver.glink.android.sdk.util.FileUtil;
import com.naver.glink.android.sdk.util.IntentUtil;
import com.naver.glink.android.sdk.util.MaxLengthFilter;
import com.naver.glink.android.sdk.util.NetworkUtil;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.TextConverter;
import com.naver.glink.android.sdk.util.ThumbnailTargets;
import com.naver.glink.android.sdk.util.login.Login;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fields below hold the state of one writing session, and most of them stay null until the
 * matching server step has succeeded.
 */
public class WriteArticleFragment extends BaseListFragment {

    /**
     * Upper bound for a picked video: 200 * 1024 * 1024 = 209,715,200 bytes. onActivityResult
     * accepts only sizes strictly below it, so a file of exactly this size is rejected. It is
     * package-visible, so other classes in this package can read it.
     */
    static final int MAX_MOVIE_SIZE = 200 * 1024 * 1024;
    /**
     * onActivityResult and onRequestPermissionsResult switch on these request codes, so the four
     * values must stay distinct.
     */
    private static final int REQUEST_PICK_IMAGE = 500;
    private static final int REQUEST_PICK_MOVIE = 501;

    private static final int REQUEST_IMAGE_PERMISSION = 502;
    private static final int REQUEST_MOVIE_PERMISSION = 503;
    /**
     * Key under which newInstance stores the article and onCreate reads it back.
     */
    private static final String ARG_ARTICLE_KEY = "com.naver.glink.ARG_ARTICLE";

    /**
     * Upload requests of the current batch, or null when no batch is running. onAttachmentResult
     * removes each finished request and cancels the whole batch on the first failure.
     */
    private List<Request<? extends Response>> pendingRequests;
    /**
     * Attachments whose file path could not be resolved. saveArticle removes them from every later
     * pending list, so they are skipped rather than retried; nothing in this class clears the
     * list.
     */
    private List<WritingArticle.Attachment> failedAttachments = new ArrayList<>();

    /**
     * Result of the write or modify request, null until it succeeds. While it is null the pick
     * buttons do nothing and the menu button retries the request.
     */
    private Responses.WriteArticleResponse writeResponse;
    /**
     * Upload authorization shared by every upload in a batch. It is reset to null after a failed
     * upload, so the next save asks for a fresh one.
     */
    private Responses.AttachAuthResponse attachAuthResponse;
    private WritingArticle article;
    private ArticleListAdapter adapter;

    private EditText subjectView;
    private EditText contentView;

    /**
     * Receives failures of the write or modify request only, not save or upload failures.
     */
    private WriteFailListener writeFailListener;
    /**
     * Set when a picker activity is launched and cleared in onActivityResult, so a second tap
     * cannot start another picker in the meantime.
     */
    private boolean isPickingAttachment;
    /**
     * Keeps confirmCancel from stacking a second confirmation dialog; it is cleared when the
     * dialog finishes.
     */
    private boolean isCancelConfirmShowing;
    /**
     * Set once the save request succeeds; onResume replays onSaveSuccess for as long as it is
     * non-null.
     */
    private Responses.SaveArticleResponse saveResponse;

    /**
     * Passing the article through arguments lets the framework hand it back to onCreate when it
     * recreates the fragment.
     */
    public static WriteArticleFragment newInstance(WritingArticle article) {
        WriteArticleFragment fragment = new WriteArticleFragment();
        Bundle argument = new Bundle();
        argument.putParcelable(ARG_ARTICLE_KEY, article);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            article = getArguments().getParcelable(ARG_ARTICLE_KEY);
            if (article != null) {
                // The column count decides how many attachment slots each list row shows: 4 in
                // landscape and 2 in portrait. The adapter's slot binding and the row height both
                // use it.
                article.setColumnCount(GlinkSdk.isLandscape() ? 4 : 2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When there is saved state while the dialog host is showing, the SDK is stopped and no
        // view setup runs, including the conversion and write-request chain below.
        if (DialogHost.isShowing() && savedInstanceState != null) {
            Glink.stop(getActivity());
            return;
        }

        // In landscape the navigation scrolls as the first list row through the adapter. In
        // portrait it is the fixed bar in the layout and is wired here.
        if (GlinkSdk.isLandscape()) {
            view.findViewById(R.id.navigation_for_portrait).setVisibility(View.GONE);
        } else {
            inflateNavigation(view.findViewById(R.id.navigation_for_portrait), null);
        }

        view.findViewById(R.id.pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the write request has succeeded.
                if (writeResponse != null) {
                    pickImage();
                }
            }
        });

        view.findViewById(R.id.pick_movie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (writeResponse != null) {
                    pickMovie();
                }
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows are the navigation (landscape only), then the header with the subject, then
                // the text. Once the first visible row is past the row holding a focused field,
                // that field has scrolled off and the keyboard is hidden. In portrait the subject
                // is row 0, so it hides when firstVisibleItem > 0, and the content is row 1, so it
                // hides when > 1. Landscape shifts both by one.
                if (subjectView != null && firstVisibleItem > (GlinkSdk.isLandscape() ? 1 : 0) && subjectView.isFocused()) {
                    hideKeyboardFrom(subjectView);
                }

                if (contentView != null && firstVisibleItem > (GlinkSdk.isLandscape() ? 2 : 1) && contentView.isFocused()) {
                    hideKeyboardFrom(contentView);
                }
            }
        });

        // Starts the chain: image conversion first, then requestWriteArticle, whose completion
        // creates the list adapter.
        uploadPendingImages();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the list 300 ms after resuming. The adapter stays null until the first write
        // request finishes, hence the check.
        if (getView() != null) getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 300);

        // After a save has succeeded, every resume runs the post-save steps again: the result
        // event, the cache clear, going back and the toast.
        if (saveResponse != null) {
            onSaveSuccess(saveResponse);
        }
    }

    /**
     * Fetches the write response for a new article, or the modify response for an existing one;
     * either lists the writable menus. If the user is not logged in, it starts login instead, and
     * LoginCallback calls back here on success or closes the screen on failure. If a response is
     * already held, it does nothing.
     */
    private void requestWriteArticle() {
        if (!Login.isLoggedIn(getActivity())) {
            Login.requestLogin(getActivity(), new LoginCallback(this))
                    .withConfirmMessage(getString(R.string.require_login_message),
                            new MessageDialogFragment.ChainedClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the login prompt closes the screen without a
                                    // cancel confirmation.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        finishWriting(false);
                                    }
                                }
                            })
                    .start();
        } else if (writeResponse == null) {
            Request<? extends Response> request;
            if (article.isNew()) {
                request = Requests.writeArticleRequest();
            } else {
                request = Requests.modifyArticleRequest(article.getArticleId());
            }
            request.execute(getActivity(), new RequestListener(true) {
                @Override
                public void onFailure(Response response, VolleyError error) {
                    handleFailure((Responses.WriteArticleResponse) response, error);
                }

                @Override
                public void onFinally(Response response, VolleyError error) {
                    handleFinally((Responses.WriteArticleResponse) response, error);
                }

                @Override
                public void onSuccess(Response response) {
                    handleSuccess((Responses.WriteArticleResponse) response);
                }

                public void handleSuccess(Responses.WriteArticleResponse result) {
                    // A preselected menu (-1 means none) that the response does not offer is
                    // cleared, and the user is told they lack permission to write there.
                    if (article.getMenuId() != -1) {
                        if (result.getMenu(article.getMenuId()) == null) {
                            article.setMenuId(-1);
                            MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.write_permission_error));
                        }
                    }
                    // The response is also copied into the article, so the article and this
                    // fragment share it.
                    writeResponse = result;
                    article.setWriteResponse(writeResponse);
                }

                public void handleFailure(Responses.WriteArticleResponse response, VolleyError error) {
                    if (writeFailListener != null) {
                        writeFailListener.onWriteFailed(response, error);
                    }
                }

                public void handleFinally(Responses.WriteArticleResponse response, VolleyError error) {
                    // The adapter is created on the first completion, whether it succeeded or
                    // failed, so the list appears even after a failed request. Later completions
                    // only refresh it.
                    if (getListAdapter() == null) {
                        adapter = new ArticleListAdapter();
                        setListAdapter(adapter);
                    }

                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Counts down image conversions. Each image without a converted copy is added to pending
     * before its conversion starts and is removed in the callback. The write request is sent when
     * the list empties, or right away if nothing needed converting. Example: two unconverted
     * images give a pending size of 2; the first callback leaves 1, and the second leaves 0 and
     * triggers requestWriteArticle.
     */
    private void uploadPendingImages() {
        final List<WritingArticle.Image> pending = new ArrayList<>();
        for (final WritingArticle.Image image : article.getImages()) {
            if (image.converted == null) {
                pending.add(image);
                AttachmentFiles.convertImage(getActivity(), image.uri, new AttachmentFiles.OnConvertedListener() {
                    @Override
                    public void onConverted(Uri converted) {
                        // If the fragment has detached, the callback neither updates pending nor
                        // sends the request.
                        if (getActivity() != null) {
                            File cacheDir = AttachmentFiles.getCacheDirectory(getActivity());
                            // Only a result inside the attachment cache directory replaces the
                            // original image. Otherwise the original entry stays, but it still
                            // counts as done.
                            if (converted != null && converted.getPath().contains(cacheDir.getPath())) {
                                WritingArticle.Image attachment = new WritingArticle.Image(converted);
                                article.replaceImage(image, attachment);
                            }
                            pending.remove(image);
                            if (pending.isEmpty()) {
                                requestWriteArticle();
                            }
                        }
                    }
                });
            }
        }
        if (pending.isEmpty()) {
            requestWriteArticle();
        }
    }

    /**
     * Runs when the SDK posts its shutdown event. subjectView and contentView hold whichever
     * header and text views were bound last.
     */
    @Subscribe
    public void onShutdown(GlinkSdk.ShutdownEvent event) {
        hideKeyboardFrom(subjectView);
        hideKeyboardFrom(contentView);
    }

    public void setWriteFailListener(WriteFailListener writeFailListener) {
        this.writeFailListener = writeFailListener;
    }

    /**
     * The dialog lists names in writeResponse.menus order, so the index returned in
     * ItemClickedEvent maps straight back into that list in onItemClicked. selectedPosition stays
     * -1 when the article's menu is not among them. Without a response, the method retries the
     * write request instead of showing the dialog.
     */
    private void showMenuDialog() {
        if (writeResponse != null) {
            List<String> names = new ArrayList<>();
            for (Menu writableMenu : writeResponse.menus) {
                names.add(writableMenu.getMenuName());
            }
            int selectedPosition = -1;
            for (Menu writableMenu : writeResponse.menus) {
                if (article.getMenuId() == writableMenu.getMenuId()) {
                    selectedPosition = writeResponse.menus.indexOf(writableMenu);
                    break;
                }
            }
            ItemsDialogFragment.newInstance(getString(R.string.select_menu), names, selectedPosition).show(getFragmentManager(), ItemsDialogFragment.MENU_DIALOG_TAG);
        } else {
            requestWriteArticle();
        }
    }

    @Subscribe
    public void onItemClicked(ItemsDialogFragment.ItemClickedEvent event) {
        // Only events carrying this menu dialog's tag are handled; event.which is a position in
        // writeResponse.menus.
        if (TextUtils.equals(event.tag, ItemsDialogFragment.MENU_DIALOG_TAG)) {
            Menu menu = writeResponse.menus.get(event.which);
            article.setMenuId(menu.getMenuId());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-entrant save pipeline: each call advances one stage and calls itself again when an async
     * step completes. The stages are: validate, check the network, show progress, fetch upload
     * authorization if attachments are pending, upload them all in parallel, and send the article
     * once none remain. Validation and connectivity failures stop before any request is made.
     */
    private void saveArticle() {
        hideKeyboard();

        String error = article.validate();
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        } else if (!NetworkUtil.isConnected(getActivity())) {
            MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.internet_not_connected_error));
        } else {
            // Recursive calls pass through here again, so progress is shown only if it is not
            // already visible.
            if (!ProgressIndicators.isShowing()) {
                ProgressIndicators.show(getActivity(), getString(R.string.article_save_progress_message));
            }

            List<WritingArticle.Attachment> pendedAttachments = article.getPendingAttachments();
            // Attachments whose path lookup failed earlier are excluded, so the pipeline can move
            // on without them.
            pendedAttachments.removeAll(failedAttachments);
            if (pendedAttachments.size() > 0) {
                if (attachAuthResponse == null) {
                    Requests.attachAuthRequest().execute(getActivity(), new RequestListener() {
                        @Override
                        public void onFailure(Response response, VolleyError error) {
                            handleAuthFailure((Responses.AttachAuthResponse) response, error);
                        }

                        @Override
                        public void onSuccess(Response response) {
                            handleAuthSuccess((Responses.AttachAuthResponse) response);
                        }

                        public void handleAuthSuccess(Responses.AttachAuthResponse response) {
                            attachAuthResponse = response;
                            // With authorization held, the pipeline runs again and now takes the
                            // upload branch.
                            saveArticle();
                        }

                        public void handleAuthFailure(Responses.AttachAuthResponse response, VolleyError error) {
                            // An authorization failure ends this attempt and hides progress;
                            // pressing save starts over.
                            ProgressIndicators.dismiss();
                        }
                    });
                } else {
                    pendingRequests = new ArrayList<>();
                    for (final WritingArticle.Attachment attachment : pendedAttachments) {
                        if (attachment instanceof WritingArticle.Image) {
                            final WritingArticle.Image image = (WritingArticle.Image) attachment;
                            // If the path cannot be resolved, the attachment is recorded as failed
                            // and skipped, and later calls exclude it.
                            String filePath = FileUtil.getPath(getActivity(), image.uri);
                            if (TextUtils.isEmpty(filePath)) {
                                failedAttachments.add(attachment);
                                continue;
                            }
                            File file = new File(filePath);
                            // The same request object is handed to onAttachmentResult, so it can
                            // be removed from pendingRequests when its result arrives.
                            final Request request = Requests.attachImageRequest(attachAuthResponse, file);
                            request.execute(getActivity(), new RequestListener() {
                                @Override
                                public void onFailure(Response response, VolleyError error) {
                                    handleImageFailure((Responses.AttachImageResponse) response, error);
                                }

                                @Override
                                public void onSuccess(Response response) {
                                    handleImageSuccess((Responses.AttachImageResponse) response);
                                }

                                public void handleImageSuccess(Responses.AttachImageResponse response) {
                                    onAttachmentResult(image, request, response, null);
                                }

                                public void handleImageFailure(Responses.AttachImageResponse response, VolleyError error) {
                                    onAttachmentResult(image, request, response, error);
                                }
                            });
                            // Results come back through onAttachmentResult, which finishes the
                            // batch once this list is empty.
                            pendingRequests.add(request);
                        } else if (attachment instanceof WritingArticle.Video) {
                            final WritingArticle.Video video = (WritingArticle.Video) attachment;
                            String filePath = FileUtil.getPath(getActivity(), video.uri);
                            if (TextUtils.isEmpty(filePath)) {
                                failedAttachments.add(attachment);
                                continue;
                            }
                            File file = new File(filePath);
                            final Request request = Requests.attachMovieRequest(attachAuthResponse, file);
                            request.execute(getActivity(), new RequestListener() {
                                @Override
                                public void onFailure(Response response, VolleyError error) {
                                    handleMovieFailure((Responses.AttachMovieResponse) response, error);
                                }

                                @Override
                                public void onSuccess(Response response) {
                                    handleMovieSuccess((Responses.AttachMovieResponse) response);
                                }

                                public void handleMovieSuccess(Responses.AttachMovieResponse response) {
                                    onAttachmentResult(video, request, response, null);
                                }

                                public void handleMovieFailure(Responses.AttachMovieResponse response, VolleyError error) {
                                    onAttachmentResult(video, request, response, error);
                                }
                            });
                            pendingRequests.add(request);
                        }
                    }
                    // 업로드할 파일이 하나도 남지 않으면 바로 저장을 이어간다
                    if (pendingRequests.isEmpty()) {
                        // Reached when no upload was started in this call; every skipped
                        // attachment is now in failedAttachments, so the next call leaves them
                        // out.
                        pendingRequests = null;
                        saveArticle();
                    }
                }
            } else {
                // The subject goes through TextConverter before sending; the content is assembled
                // by the article's buildContent.
                String subject = TextConverter.convert(article.getSubject());
                Request<? extends Response> request;
                if (article.isNew()) {
                    request = Requests.saveNewArticleRequest(article.getMenuId(), subject, article.buildContent());
                } else {
                    request = Requests.saveArticleRequest(article.getArticleId(), article.getMenuId(), subject, article.buildContent());
                }
                request.execute(getActivity(),
                        new RequestListener() {
                            @Override
                            public void onFailure(Response response, VolleyError error) {
                                handleSaveFailure((Responses.SaveArticleResponse) response, error);
                            }

                            @Override
                            public void onFinally(Response response, VolleyError error) {
                                handleSaveFinally((Responses.SaveArticleResponse) response, error);
                            }

                            @Override
                            public void onSuccess(Response response) {
                                handleSaveSuccess((Responses.SaveArticleResponse) response);
                            }

                            public void handleSaveSuccess(Responses.SaveArticleResponse response) {
                                // Kept so that onResume can replay onSaveSuccess.
                                saveResponse = response;
                                onSaveSuccess(response);

                                // Only new articles are reported to AppSchemeLauncher, with the
                                // menu id from the response and the article's image and video
                                // counts.
                                if (article.isNew()) {
                                    int imageCount = article.getImages().size();
                                    int videoCount = article.getVideos().size();
                                    AppSchemeLauncher.onArticleWritten(response.menuId, imageCount, videoCount);
                                }
                            }

                            public void handleSaveFailure(Responses.SaveArticleResponse response, VolleyError error) {
                                // Only a server-provided error message is shown; a failure without
                                // one shows nothing here, and onFinally still hides progress.
                                if (response != null && response.hasErrorMessage()) {
                                    MessageDialogFragment.showMessage(getFragmentManager(), response.getError().errorMessage);
                                }
                            }

                            public void handleSaveFinally(Responses.SaveArticleResponse response, VolleyError error) {
                                ProgressIndicators.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Posts SaveArticleResult on the event bus, clears the converted attachment files, leaves the
     * screen, then shows a toast and hides progress. It runs from the save callback and again on
     * each later resume.
     */
    private void onSaveSuccess(Responses.SaveArticleResponse response) {
        postEvent(new SaveArticleResult(response));
        AttachmentFiles.clearCache(getActivity());
        DialogHost.goBack(getActivity());
        Toast.makeText(getActivity(), R.string.article_save_complete_message, Toast.LENGTH_SHORT).show();
        ProgressIndicators.dismiss();
    }

    /**
     * true asks before leaving, which the cancel button uses; false leaves at once, after a
     * declined or failed login.
     */
    private void finishWriting(boolean confirm) {
        if (confirm) {
            confirmCancel(new Runnable() {
                @Override
                public void run() {
                    DialogHost.goBack(getActivity());
                }
            });
        } else {
            DialogHost.goBack(getActivity());
        }
    }

    /**
     * An empty article leaves at once, and onConfirm is not run. Otherwise only one confirmation
     * dialog is shown at a time, and onConfirm runs when that dialog reports a button click.
     */
    public void confirmCancel(final Runnable onConfirm) {
        hideKeyboard();
        if (article.isEmpty()) {
            DialogHost.goBack(getActivity());
        } else if (!isCancelConfirmShowing) {
            isCancelConfirmShowing = true;

            MessageDialogFragment.showWithListener(
                    getFragmentManager(),
                    getString(R.string.cancel_article_write_confirm_message),
                    new MessageDialogFragment.ChainedClickListener() {
                        @Override
                        public void onButtonClick(DialogInterface di, int which) {
                            if (onConfirm != null) {
                                onConfirm.run();
                            }
                        }

                        @Override
                        public void onFinished(DialogInterface di) {
                            super.onFinished(di);
                            isCancelConfirmShowing = false;
                        }
                    });
        }
    }

    /**
     * Joins the parallel upload callbacks. The first failure of either kind, a network error or a
     * response carrying a server error, cancels every request of the batch and drops the list, so
     * later successes from that batch find it null and do not trigger a save. A network error
     * offers a retry that restarts saveArticle, and a server error shows its message. On success
     * the upload result is stored on the attachment, and the last success of the batch re-enters
     * saveArticle.
     */
    private void onAttachmentResult(WritingArticle.Attachment attachment, Request<? extends Response> request, Response response, VolleyError error) {
        if (error != null || response.getError() != null) {
            if (pendingRequests != null) {
                for (Request<? extends Response> pendingRequest : pendingRequests) {
                    pendingRequest.cancel();
                }
            }

            pendingRequests = null;
            if (error != null) {
                MessageDialogFragment.showWithButtons(getFragmentManager(), getString(R.string.article_save_fail_message), getString(R.string.retry), getString(R.string.cancel), new MessageDialogFragment.ChainedClickListener() {
                    @Override
                    public void onButtonClick(DialogInterface di, int which) {
                        saveArticle();
                    }
                });
            } else if (response.getError() != null) {
                String serverMessage = response.getError().errorMessage;
                String message;
                // One specific server message is replaced by a localized string; any other message
                // is shown as the server sent it.
                if (TextUtils.equals("illegal type of image file.", serverMessage)) {
                    message = getString(R.string.image_upload_fail_message);
                } else {
                    message = serverMessage;
                }
                MessageDialogFragment.showMessage(getFragmentManager(), message);
            }

            // The authorization is discarded, so a retry asks for a new one.
            attachAuthResponse = null;
            ProgressIndicators.dismiss();
        } else {
            attachment.setUploadResponse(response);
            if (pendingRequests != null) {
                pendingRequests.remove(request);
                if (pendingRequests.size() == 0) {
                    pendingRequests = null;
                    saveArticle();
                }
            }
        }
    }

    /**
     * Guarded by isPickingAttachment. Without storage read permission it only requests it, and
     * onRequestPermissionsResult calls back here once it is granted. Otherwise it launches an
     * image picker, provided some app can handle the intent.
     */
    private void pickImage() {
        if (!isPickingAttachment) {
            if (!Permissions.has(WriteArticleFragment.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE})) {
                Permissions.request(WriteArticleFragment.this, REQUEST_IMAGE_PERMISSION, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                if (IntentUtil.canResolve(getActivity(), intent)) {
                    isPickingAttachment = true;
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                } else {
                    MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.attachment_add_fail_message));
                }
            }
        }
    }

    /**
     * Same flow as pickImage, for videos, with its own permission request code.
     */
    private void pickMovie() {
        if (!isPickingAttachment) {
            if (!Permissions.has(WriteArticleFragment.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE})) {
                Permissions.request(WriteArticleFragment.this, REQUEST_MOVIE_PERMISSION, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                // 로컬에 있는 동영상만 불러온다
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                if (IntentUtil.canResolve(getActivity(), intent)) {
                    isPickingAttachment = true;
                    startActivityForResult(intent, REQUEST_PICK_MOVIE);
                } else {
                    MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.attachment_add_fail_message));
                }
            }
        }
    }

    /**
     * Returns the article field itself, the same instance this fragment edits.
     */
    public WritingArticle getArticle() {
        return article;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request code re-enters its picker when every permission was granted; a denial shows
        // a toast pointing to the settings.
        switch (requestCode) {
            case REQUEST_IMAGE_PERMISSION:
                if (Permissions.allGranted(grantResults)) {
                    pickImage();
                } else {
                    Toast.makeText(getActivity(), R.string.image_permission_setting_message, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_MOVIE_PERMISSION:
                if (Permissions.allGranted(grantResults)) {
                    pickMovie();
                } else {
                    Toast.makeText(getActivity(), R.string.movie_permission_setting_message, Toast.LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, including cancellation, so picking works again.
        isPickingAttachment = false;

        if (resultCode == Activity.RESULT_OK) {
            Uri source;
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    source = data.getData();
                    // Images go through conversion first, and the uri returned by the converter is
                    // the one added.
                    AttachmentFiles.convertImage(getActivity(), source, new AttachmentFiles.OnConvertedListener() {
                        @Override
                        public void onConverted(Uri converted) {
                            article.addAttachment(new WritingArticle.Image(converted));
                            adapter.notifyDataSetChanged();
                            // The list is gone once the user has left the write screen.
                            if (getView() != null) {
                                getListView().setSelection(getListView().getCount() - 1);
                            }
                        }
                    });
                    break;
                case REQUEST_PICK_MOVIE:
                    final Uri movieUri = data.getData();
                    long size = FileUtil.getSize(getActivity(), movieUri);
                    // Videos are added as picked, without conversion. A 150 MiB file (157,286,400
                    // bytes) is below 209,715,200 and is added; a 250 MiB file gets the over-limit
                    // message instead.
                    if (size < MAX_MOVIE_SIZE) {
                        article.addAttachment(new WritingArticle.Video(movieUri));
                        adapter.notifyDataSetChanged();
                        // Scrolls to the last row so the end of the attachment rows is in view.
                        getListView().setSelection(getListView().getCount() - 1);
                    } else {
                        // The message is handed to runOnResumed rather than shown directly.
                        runOnResumed(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.movie_over_limit_size_message));
                            }
                        });
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Serves both the fixed portrait bar, which is passed in with a null parent, and the landscape
     * list row, which is the convertView or is inflated when null. Listeners are attached again on
     * every call, so reused views keep working.
     */
    private View inflateNavigation(View navigation, ViewGroup parent) {
        if (navigation == null) {
            navigation = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_navigation, parent, false);
        }
        // Side padding is 11 dp; the top padding comes from dpToPxByOrientation with 24 and 18 dp.
        navigation.setPadding(DisplayUtil.dpToPx(11.0f), DisplayUtil.dpToPxByOrientation(24.0f, 18.0f), DisplayUtil.dpToPx(11.0f), 0);

        navigation.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWriting(true);
                    }
                }
        );
        navigation.findViewById(R.id.join).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveArticle();
                    }
                }
        );
        return navigation;
    }

    /**
     * View ids for one attachment slot in an attachments row; the adapter holds four of these, one
     * per possible column.
     */
    static class AttachmentViewIds {
        final int attachmentLayoutId;
        final int thumbnailId;
        final int deleteButtonId;
        final int videoIconId;
        final int videoGradientId;

        AttachmentViewIds(int attachmentLayoutId, int thumbnailId, int deleteButtonId, int videoIconId, int videoGradientId) {
            this.attachmentLayoutId = attachmentLayoutId;
            this.thumbnailId = thumbnailId;
            this.deleteButtonId = deleteButtonId;
            this.videoIconId = videoIconId;
            this.videoGradientId = videoGradientId;
        }
    }

    /**
     * Rows are the fixed entries of viewTypes (navigation in landscape, header, text) followed by
     * one row per attachment row of the article. The last fixed entry, the attachments type,
     * doubles as the type of every attachment row.
     */
    class ArticleListAdapter extends BaseAdapter {

        static final int VIEW_TYPE_NAVIGATION = 0;
        static final int VIEW_TYPE_HEADER = 1;
        static final int VIEW_TYPE_TEXT = 2;
        static final int VIEW_TYPE_ATTACHMENTS = 3;

        /**
         * Maximum subject length, applied through MaxLengthFilter.
         */
        static final int MAX_TEXT_LENGTH = 200;

        /**
         * The four slots match the landscape column count; portrait uses only the first two.
         */
        final List<AttachmentViewIds> attachmentViews;

        final List<Integer> viewTypes;

        ArticleListAdapter() {
            attachmentViews = Arrays.asList(
                    new AttachmentViewIds(R.id.attachment1, R.id.thumbnail1, R.id.delete_attachment1, R.id.video_icon1, R.id.video_gradient1),
                    new AttachmentViewIds(R.id.attachment2, R.id.thumbnail2, R.id.delete_attachment2, R.id.video_icon2, R.id.video_gradient2),
                    new AttachmentViewIds(R.id.attachment3, R.id.thumbnail3, R.id.delete_attachment3, R.id.video_icon3, R.id.video_gradient3),
                    new AttachmentViewIds(R.id.attachment4, R.id.thumbnail4, R.id.delete_attachment4, R.id.video_icon4, R.id.video_gradient4)
            );
            List<Integer> types = new ArrayList<>();
            if (GlinkSdk.isLandscape()) {
                types.add(VIEW_TYPE_NAVIGATION);
            }
            types.add(VIEW_TYPE_HEADER);
            types.add(VIEW_TYPE_TEXT);
            types.add(VIEW_TYPE_ATTACHMENTS);
            // Built once when the adapter is constructed, so the orientation at that moment fixes
            // the row layout.
            viewTypes = Collections.unmodifiableList(types);
        }

        @Override
        public int getViewTypeCount() {
            // One view type per constant, so ListView recycles views within each type.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the fixed rows are clamped to the last entry, so every attachment row
            // gets VIEW_TYPE_ATTACHMENTS. Portrait example: viewTypes is [header, text,
            // attachments], so positions 2, 3 and 4 all map to attachments.
            return viewTypes.get(Math.min(position, viewTypes.size() - 1));
        }

        /**
         * The attachments entry is counted once per attachment row instead, hence the -1. In
         * portrait with 3 attachment rows, this gives 3 - 1 + 3 = 5.
         */
        @Override
        public int getCount() {
            // 고정 contents 수 + 첨부파일 항목 수
            return viewTypes.size() - 1 + article.getAttachmentRowCount();
        }

        @Override
        public Object getItem(int position) {
            Object item;
            switch (getItemViewType(position)) {
                case VIEW_TYPE_HEADER:
                case VIEW_TYPE_NAVIGATION:
                    item = null;
                    break;
                case VIEW_TYPE_TEXT:
                    // Only the first text block is edited on this screen.
                    item = article.getTexts().get(0);
                    break;
                case VIEW_TYPE_ATTACHMENTS:
                    // The attachment row index counts from the first attachment row. Landscape
                    // example: viewTypes has size 4, so position 3 is row 0 and position 5 is row
                    // 2.
                    int index = position - (viewTypes.size() - 1);
                    item = article.getAttachmentRow(index);
                    break;
                default:
                    throw new IllegalStateException("지원하지 않는 view type 입니다.");
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            switch (getItemViewType(position)) {
                case VIEW_TYPE_HEADER:
                    view = createHeaderView(convertView, parent);
                    break;
                case VIEW_TYPE_TEXT:
                    view = createTextView((WritingArticle.Text) getItem(position), convertView, parent);
                    break;
                case VIEW_TYPE_ATTACHMENTS:
                    view = createAttachmentsView((List<WritingArticle.Attachment>) getItem(position), convertView, parent);
                    break;
                case VIEW_TYPE_NAVIGATION:
                    // Landscape only: the navigation scrolls as the first row.
                    view = inflateNavigation(convertView, parent);
                    break;
                default:
                    throw new IllegalStateException("지원하지 않는 viewType 입니다.");
            }
            return view;
        }

        /**
         * Binds the menu button and the subject field. The length filter and the watcher are
         * attached only to a freshly inflated view, so recycling does not stack watchers.
         * subjectView is reassigned on every bind, and the scroll listener and onShutdown use it.
         */
        private View createHeaderView(View convertView, ViewGroup parent) {
            View view = convertView;
            boolean needToInitialize = false;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_header, parent, false);
                needToInitialize = true;
            }

            // The button shows the chosen menu's name, or the select prompt when there is no
            // response or the id is not among the writable menus.
            Menu menu = (writeResponse == null) ? null : writeResponse.getMenu(article.getMenuId());

            TextView categoryMenusButton = (TextView) view.findViewById(R.id.menus_button);
            if (menu == null) {
                categoryMenusButton.setText(getString(R.string.select_menu_button));
            } else {
                categoryMenusButton.setText(menu.getMenuName());
            }
            categoryMenusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenuDialog();
                }
            });

            subjectView = (EditText) view.findViewById(R.id.subject);
            // The text is restored from the article on every bind, so the article, not the view,
            // holds the subject.
            subjectView.setText(article.getSubject());
            if (needToInitialize) {
                subjectView.setFilters(new InputFilter[]{new MaxLengthFilter(MAX_TEXT_LENGTH)});
                subjectView.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        article.setSubject(s.toString());
                    }
                });
            }
            return view;
        }

        /**
         * The Text model is stored as the view's tag, and the watcher writes through that tag, so
         * a recycled view updates whichever Text it is bound to now. The watcher is added only on
         * fresh inflation.
         */
        private View createTextView(WritingArticle.Text textContent, View convertView, ViewGroup parent) {
            View view = convertView;
            boolean needToInitialize = false;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_text, parent, false);
                needToInitialize = true;
            }

            contentView = (EditText) view.findViewById(R.id.content);
            contentView.setText(textContent.getText());

            contentView.setTag(textContent);
            if (needToInitialize) {
                contentView.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (contentView.getTag() != null) {
                            ((WritingArticle.Text) contentView.getTag()).setText(s.toString());
                        }
                    }
                });
            }
            return view;
        }


        /**
         * The row height is set once, at inflation, from the screen width and column count: span =
         * columns*128 + (columns-1)*4, and height = screenWidth*77/span with integer division.
         * With screenWidth 1080 and 2 columns, the span is 260 and the height is 83160/260 = 319;
         * with 4 columns, the span is 524 and the height is 158.
         */
        private View createAttachmentsView(List<WritingArticle.Attachment> attachments, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_attachments, parent, false);

                ViewGroup.LayoutParams params = view.getLayoutParams();
                int padding = 4;
                int width = 128;
                int gap = (article.getColumnCount() * width) + ((article.getColumnCount() - 1) * padding);
                params.height = GlinkSdk.getSession().screenWidth * 77 / gap;
                view.setLayoutParams(params);
            }
            for (int i = 0; i < attachmentViews.size(); i++) {
                AttachmentViewIds ids = attachmentViews.get(i);
                // Slots beyond the column count are removed from the layout. Slots within it but
                // past this row's attachments are made INVISIBLE in bindAttachment, so they still
                // take space.
                if (i < article.getColumnCount()) {
                    bindAttachment(view, ids, i < attachments.size() ? attachments.get(i) : null);
                } else {
                    view.findViewById(ids.attachmentLayoutId).setVisibility(View.GONE);
                }
            }
            return view;
        }

        /**
         * The thumbnail source for an image is its local uri first, then the uploaded thumbnail
         * address, and otherwise null.
         */
        private void bindAttachment(View parent, AttachmentViewIds ids, final WritingArticle.Attachment attachment) {
            View attachmentView = parent.findViewById(ids.attachmentLayoutId);
            if (attachment == null) {
                attachmentView.setVisibility(View.INVISIBLE);
            } else {
                attachmentView.setVisibility(View.VISIBLE);
                ImageView thumbnail = (ImageView) parent.findViewById(ids.thumbnailId);
                if (attachment instanceof WritingArticle.Image) {
                    WritingArticle.Image asImage = (WritingArticle.Image) attachment;
                    Uri uri;
                    if (asImage.uri != null) {
                        uri = asImage.uri;
                    } else if (asImage.uploadInfo != null) {
                        // For uploaded images, the thumbnail address has type=f1 replaced with
                        // type=s3 before loading.
                        uri = Uri.parse(asImage.uploadInfo.thumbnail.replace("type=f1", "type=s3"));
                    } else {
                        uri = null;
                    }
                    // Files in the attachment cache are decoded directly as bitmaps; other sources
                    // load with a fallback picture into a ThumbnailTargets target.
                    boolean isLocal = AttachmentFiles.isCachedFile(getActivity(), uri);
                    if (isLocal) {
                        Glide.with(getActivity())
                                .load(uri)
                                .asBitmap()
                                .centerCrop()
                                .into(thumbnail);
                    } else {
                        Glide.with(getActivity())
                                .load(uri)
                                .error(R.drawable.gl_img_write_nothumbnail_pic)
                                .centerCrop()
                                .into(ThumbnailTargets.of(thumbnail));
                    }
                    parent.findViewById(ids.videoIconId).setVisibility(View.GONE);
                    parent.findViewById(ids.videoGradientId).setVisibility(View.GONE);
                } else if (attachment instanceof WritingArticle.Video) {
                    WritingArticle.Video asVideo = (WritingArticle.Video) attachment;
                    if (asVideo.uri != null) {
                        // The signature combines the uri with this fragment's toString, so Glide's
                        // cache key differs per fragment instance, and a thumbnail cached by
                        // another instance is not reused.
                        Glide.with(getActivity())
                                .load(asVideo.uri)
                                .signature(new StringSignature(asVideo.uri + ":" + WriteArticleFragment.this))
                                .error(R.drawable.gl_img_write_nothumbnail_mov)
                                .centerCrop()
                                .into(ThumbnailTargets.of(thumbnail));
                    } else if (asVideo.uploadInfo != null) {
                        Glide.with(getActivity())
                                .load(Uri.parse(asVideo.uploadInfo.thumbnail))
                                .error(R.drawable.gl_img_write_nothumbnail_mov)
                                .centerCrop()
                                .into(ThumbnailTargets.of(thumbnail));
                    }
                    parent.findViewById(ids.videoIconId).setVisibility(View.VISIBLE);
                    parent.findViewById(ids.videoGradientId).setVisibility(View.VISIBLE);
                }

                // The delete listener captures this slot's attachment and is replaced on every
                // bind, so a recycled slot removes its current item.
                View delete = parent.findViewById(ids.deleteButtonId);
                delete.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                article.removeAttachment(attachment);
                                adapter.notifyDataSetChanged();
                            }
                        }
                );
            }
        }
    }

    /**
     * Static, with a weak reference, so a pending login does not keep the fragment alive; if the
     * fragment is gone or detached, the result is ignored.
     */
    private static class LoginCallback implements Glink.OnLoggedInListener {
        private final WeakReference<WriteArticleFragment> fragmentRef;

        LoginCallback(WriteArticleFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLoggedIn(boolean success) {
            final WriteArticleFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                if (success) {
                    fragment.requestWriteArticle();
                } else {
                    fragment.finishWriting(false);
                }
            }
        }
    }

    /**
     * Notified only when the write or modify request fails, with whatever response and error that
     * request produced.
     */
    public interface WriteFailListener {
        void onWriteFailed(Responses.WriteArticleResponse response, VolleyError error);
    }

    /**
     * Event payload posted by onSaveSuccess, carrying the save response.
     */
    public static class SaveArticleResult extends BaseModel {
        public final Responses.SaveArticleResponse response;

        SaveArticleResult(Responses.SaveArticleResponse response) {
            this.response = response;
        }
    }

}

/*
 * The current Comment is kept across recreation as Gson JSON in the saved state and put into the
 * editor each time the dialog starts. The save button is enabled only for non-blank text. Saving
 * sends the comment, then posts CommentSavedEvent on the bus and closes. close pops the named back
 * stack entry that show pushed, and clears the comment. While shown, the activity's soft input
 * mode is set to resize, and onStop sets it back to pan.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.naver.glink.android.sdk.AppSchemeLauncher;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.widget.PreImeKeyListeningEditText;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.MaxLengthFilter;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.StringUtils;

/**
 * Dialog docked at the bottom for writing or editing a comment. show sets the comment, then
 * either adds the fragment or, if one is already shown, replaces the text.
 */
public class CommentFragment extends DialogFragment {
    /**
     * show pushes the add under this name, and close pops up to and including it.
     */
    public static final String BACK_STACK_NAME = "com.naver.glink.COMMENT_BACK_STACK";

    private static final String TAG = "CommentFragment";
    /**
     * Input is capped at this many characters by MaxLengthFilter.
     */
    private static final int MAX_LENGTH = 1000;
    private static final String COMMENT_STATE = "com.naver.glink.COMMENT_STATE";

    private PreImeKeyListeningEditText editText;
    private Button saveButton;
    private Comment comment;

    public static CommentFragment newInstance() {
        Bundle args = new Bundle();
        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system gets back the comment that it was showing.
        if (savedInstanceState != null) {
            // The comment must be non-null by onStart, which reads it. This restore covers
            // recreation, and show covers first display.
            comment = new Gson().fromJson(savedInstanceState.getString(COMMENT_STATE), Comment.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (comment != null) {
            // Nothing is saved after close has cleared the comment.
            outState.putString(COMMENT_STATE, comment.toJsonString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        editText = (PreImeKeyListeningEditText) view.findViewById(R.id.comment_edit);
        // setFilters replaces any filters the layout declared.
        editText.setFilters(new InputFilter[]{new MaxLengthFilter(MAX_LENGTH)});
        saveButton = (Button) view.findViewById(R.id.comment_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });

        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text made only of whitespace counts as blank, so it cannot be saved.
                saveButton.setEnabled(!(StringUtils.isBlank(s.toString())));
            }
        });

        editText.setOnKeyPreImeListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;

                // Because the key is seen before the keyboard handles it, one back press closes
                // the dialog instead of only hiding the keyboard. Acting on release keeps the
                // press from closing it twice.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    close();

                    consumed = true;
                }

                return consumed;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(editText);
                }
            }
        });

        setStyle(STYLE_NO_TITLE, getTheme());
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            // Resize makes the window shrink above the keyboard while this dialog is up. onStop
            // sets the activity back to pan.
            GlinkSdk.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.horizontalMargin = 0.0f;
            params.dimAmount = 0.0f;
            getDialog().getWindow().setAttributes(params);

            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getDialog().getWindow().setGravity(Gravity.LEFT | Gravity.BOTTOM);
            // Not-touch-modal lets touches outside this bottom strip reach the activity behind it.
            // Dim is cleared so that activity stays fully visible.
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // comment was set by show before start, or restored in onCreate. The text is reloaded
            // on every start, with the cursor at the end.
            editText.setText(comment.getContent());
            // The cursor is placed after the last character.
            editText.setSelection(editText.getText().length());

            focusAndShowKeyboard(editText);
        }
    }

    @Override
    public void onStop() {
        GlinkSdk.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        super.onStop();
    }

    public void show(Activity activity, Comment comment, Responses.ArticleMetaDataResponse metaDataResponse) {
        if (activity == null || comment == null) {
            return;
        }
        
        // Write permission is checked only for new comments, so metaDataResponse is read only in
        // that case. A refused comment is never stored or shown.
        if (comment.isNewComment() && ! metaDataResponse.commentWritable) {
            Toast.makeText(activity, R.string.comment_write_permission_error, Toast.LENGTH_SHORT).show();
            return;
        }
        
        this.comment = comment;

        FragmentManager fm = activity.getFragmentManager();

        // The class name is the tag, so a FragmentManager holds at most one of these at a time.
        String tag = CommentFragment.this.getClass().getName();
        if (fm.findFragmentByTag(tag) == null) {
            // Allows committing after the activity has saved its state, at the cost of the add
            // being lost if that state is restored.
            fm.beginTransaction().add(this, tag).addToBackStack(BACK_STACK_NAME).commitAllowingStateLoss();
        } else {
            // already shown, so only the text is replaced
            editText.setText(comment.getContent());
            editText.setSelection(editText.getText().length());
        }
    }

    public void close() {
        if (getFragmentManager() != null) {
            // POP_BACK_STACK_INCLUSIVE also removes the entry named BACK_STACK_NAME itself, which
            // dismisses this dialog.
            getFragmentManager().popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            comment = null;
        }
    }

    private void saveComment() {
        // The comment object is updated before the request, so it keeps the new text even if the
        // save fails. The reply uses this comment even after close() has cleared the field.
        final Comment comment = this.comment;
        comment.setContent(editText.getText().toString());

        // Only the text is taken from the editor. The other comment fields, such as articleId,
        // come from the object passed to show.
        Requests.saveCommentRequest(comment).execute(getActivity(), new RequestListener<Responses.CommentSaveResponse>(true) {
            @Override
            public void onSuccess(Responses.CommentSaveResponse response) {
                // Other screens receive the saved comment and the server reply through the bus.
                BusProvider.getInstance().post(new CommentSavedEvent(comment, response));

                if (comment.isNewComment()) {
                    // Edits to an existing comment send no posted-comment notice.
                    AppSchemeLauncher.notifyCommentPosted(comment.articleId);
                }

                close();
            }

            @Override
            public void onFailure(Responses.CommentSaveResponse response, VolleyError error) {
                // A failure without an error message, or after close(), shows nothing here.
                if (response != null && response.hasErrorMessage() && isAdded()) {
                    MessageDialogFragment.showMessage(CommentFragment.this.getFragmentManager(), response.getError().errorMessage);
                }
            }
        });
    }

    private void focusAndShowKeyboard(final View view) {
        view.requestFocus();
        // The keyboard is requested 300 ms after focus. An exception, such as getActivity()
        // returning null once the fragment is detached, is only logged.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                } catch (Exception e) {
                    Log.d(TAG, "exception: " + e);
                }
            }
        }, 300L);
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called when the editor loses focus. The window token identifies which window's keyboard
        // to hide.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        view.clearFocus();
    }

    /**
     * Posted after a successful save. It carries the comment as sent, with its new content, and
     * the server reply.
     */
    public static class CommentSavedEvent {
        public final Comment comment;
        public final Responses.CommentSaveResponse response;

        CommentSavedEvent(Comment comment, Responses.CommentSaveResponse response) {
            this.comment = comment;
            this.response = response;
        }
    }
}

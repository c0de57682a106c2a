/*
 * Adapts the ChatMsg list, held by reference rather than copied, for a ListView. getItemViewType
 * maps each message's direct value to an index into LAYOUTS. getView inflates that layout by name
 * and fills it by type, and clicks call back into the ChatMainActivity for web pages, FAQs,
 * ratings, quick replies and evaluations. Rows are recycled, so each bind sets every visibility
 * explicitly and empties its button containers. Otherwise a reused row would show parts of the
 * previous message.
 */
package com.miraro.chatbot.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.mqtt.ProcessTask;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Rows of the bot chat and of the agent conversation, one layout per ChatMsg direct: the player
 * (0), the bot or an agent (1), an announcement (2) and the conversation's evaluation (10).
 */
public class ChatBotMsgListNewAdapter extends BaseAdapter {
    /**
     * The order matters: getItemViewType's result indexes this array.
     */
    private static final String[] LAYOUTS = { "ab__row_player", "ab__row_bot", "ab__row_notice", "ab__row_evaluation" };

    private final ChatMainActivity ctx;
    private final ArrayList<ChatMsg> list;

    public ChatBotMsgListNewAdapter(ChatMainActivity ctx, ArrayList<ChatMsg> list) {
        this.ctx = ctx;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, which is 4 here.
        return LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Any direct value not listed, including 0, uses the player layout.
        switch (list.get(position).getDirect()) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 10:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View row = convertView;
        if (row == null) {
            // Inflation happens only when the ListView has no recycled row of this type to reuse.
            row = LayoutInflater.from(ctx).inflate(ResUtils.getId(ctx, "layout", LAYOUTS[type]), parent, false);
        }
        ChatMsg msg = list.get(position);
        // Evaluation rows have no text, name or links, so they skip the common binding.
        if (type == 3) {
            bindEvaluation(row, msg);
            return row;
        }
        bindBody(row, msg);
        if (type == 0) {
            ((TextView) find(row, "ab__row_name")).setText(msg.getName());
            ImageView head = (ImageView) find(row, "ab__row_head");
            // getPic is a drawable name. A null name or a missing resource (id 0) hides the head
            // but keeps its space.
            int pic = msg.getPic() == null ? 0 : ResUtils.getId(ctx, "drawable", msg.getPic());
            head.setVisibility(pic == 0 ? View.INVISIBLE : View.VISIBLE);
            if (pic != 0) {
                head.setImageResource(pic);
            }
        } else if (type == 1) {
            ((TextView) find(row, "ab__row_name")).setText(msg.getName());
            bindLinks(row, msg);
            bindRating(row, msg);
            bindActions(row, msg);
        }
        return row;
    }

    private View find(View row, String id) {
        return row.findViewById(ResUtils.getId(ctx, "id", id));
    }

    /** The text, or the picture with the upload progress while it is being sent. */
    private void bindBody(View row, ChatMsg msg) {
        TextView text = (TextView) find(row, "ab__row_text");
        ProcessImageView image = (ProcessImageView) find(row, "ab__row_image");
        // An imgFlag of 1 means contents holds an image URI instead of text.
        if (msg.getImgFlag() != 1) {
            text.setVisibility(View.VISIBLE);
            text.setText(msg.getContents());
            image.setVisibility(View.GONE);
            return;
        }
        text.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        final String uri = msg.getContents();
        ImageLoader.getInstance().displayImage(uri, image);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageLoader.getInstance().displayImage(uri, ctx.fullImage);
                ctx.chatLayout.setVisibility(View.GONE);
                ctx.previewLayout.setVisibility(View.VISIBLE);
                ctx.fullImage.setVisibility(View.VISIBLE);
            }
        });
        // The flag is cleared before the thread starts, so later rebinds of the same message start
        // no second task. For "/x/cache/abc.png" the task gets "abc.png", the same form of key
        // that uploadFile stores progress under.
        if (msg.isUploading()) {
            // one progress task per picture; the rows are rebuilt on every refresh
            msg.setUploading(false);
            image.setProgress(0);
            new Thread(new ProcessTask(image, uri.substring(uri.lastIndexOf('/') + 1))).start();
        } else {
            // 101 hides the shade, which a recycled image view would otherwise keep from its last
            // upload.
            image.setProgress(101);
        }
    }

    private void bindLinks(View row, final ChatMsg msg) {
        TextView link = (TextView) find(row, "ab__row_link");
        link.setVisibility(msg.getUrlFlag() == 1 ? View.VISIBLE : View.GONE);
        link.setText(msg.getUrlTitle());
        // The listener is set even on a hidden link, but a hidden view cannot be tapped.
        link.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ctx.displayWebView(0, 0, 0, 0, msg.getUrlContent(), "", 0);
            }
        });
        TextView link2 = (TextView) find(row, "ab__row_link2");
        link2.setVisibility(msg.getUrl2Flag() == 1 ? View.VISIBLE : View.GONE);
        link2.setText(msg.getUrl2Title());
        link2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null or empty url2Id opens url2Content as a web page; otherwise it opens as a
                // FAQ entry.
                if (msg.getUrl2Id() == null || msg.getUrl2Id().equals("")) {
                    ctx.displayWebView(0, 0, 0, 0, msg.getUrl2Content(), "", 0);
                } else {
                    ctx.displayFaq(msg.getUrl2Id(), msg.getUrl2Content(), "");
                }
            }
        });
    }

    /** Good and bad while the answer is rateable (status 1), then only the one chosen. */
    private void bindRating(View row, final ChatMsg msg) {
        int status = msg.getCommentStatus();
        // Rating needs both status 1 and a message ID. Status 2 leaves only a disabled good button
        // visible, and status 3 leaves only a disabled bad button.
        boolean rateable = status == 1 && msg.getMsgId() != null;
        Button good = (Button) find(row, "ab__row_good");
        Button bad = (Button) find(row, "ab__row_bad");
        good.setVisibility(rateable || status == 2 ? View.VISIBLE : View.GONE);
        bad.setVisibility(rateable || status == 3 ? View.VISIBLE : View.GONE);
        good.setEnabled(rateable);
        bad.setEnabled(rateable);
        good.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 1 sends a good rating and 2, in the bad listener, sends a bad one.
                ctx.setMsgCommentFlag(msg.getMsgId(), 1, "");
            }
        });
        bad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ctx.setMsgCommentFlag(msg.getMsgId(), 2, "");
            }
        });
        bindFeedback(row, msg);
    }

    private void bindFeedback(View row, ChatMsg msg) {
        TextView feedback = (TextView) find(row, "ab__row_feedback");
        feedback.setVisibility(msg.getFeedbackFlag() == 1 ? View.VISIBLE : View.GONE);
        feedback.setText(msg.getFeedbackStr());
    }

    /** Quick replies: actionStr holds the labels, replyStr the texts sent, both split on '|'. */
    private void bindActions(View row, ChatMsg msg) {
        LinearLayout actions = (LinearLayout) find(row, "ab__row_actions");
        // Removes the buttons left on a recycled row.
        actions.removeAllViews();
        actions.setVisibility(msg.getActionFlag() == 1 ? View.VISIBLE : View.GONE);
        if (msg.getActionFlag() != 1) {
            return;
        }
        // The pipe is escaped because split takes a regex. For actionStr "Yes|No" and replyStr
        // "y", Yes sends "y" and No sends its own label "No".
        String[] labels = msg.getActionStr().split("\\|");
        String[] replies = msg.getReplyStr().split("\\|");
        for (int i = 0; i < labels.length; i++) {
            final String reply = i < replies.length ? replies[i] : labels[i];
            Button button = new Button(ctx);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ctx.sendActionMsg(reply);
                }
            });
            actions.addView(button);
        }
    }

    /** One to five stars while unrated; conversationType 1 when the conversation was opened from the bot chat. */
    private void bindEvaluation(View row, ChatMsg msg) {
        final LinearLayout stars = (LinearLayout) find(row, "ab__row_stars");
        stars.removeAllViews();
        stars.setVisibility(msg.getCommentStatus() == 1 ? View.VISIBLE : View.GONE);
        bindFeedback(row, msg);
        if (msg.getCommentStatus() != 1) {
            return;
        }
        // Five equal-width buttons, each with weight 1 and width 0.
        for (int i = 1; i <= 5; i++) {
            final int star = i;
            Button button = new Button(ctx);
            button.setText(star + "\u2605");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabling every star after the first tap stops further taps until the row is
                    // bound again.
                    for (int j = 0; j < stars.getChildCount(); j++) {
                        stars.getChildAt(j).setEnabled(false);
                    }
                    // The boolean conversationType is sent as 1 or 0.
                    ctx.sendEvaluation(star, ctx.conversationType ? 1 : 0);
                }
            });
            stars.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}

/*
 * Caches the views of one article row and fills them from an Article, so a recycled row can be
 * bound again without repeated view lookups. bind sets the thumbnail, the movie icon, the title
 * (optionally highlighting a search word), a detail line of date and read count, and the comment
 * count. The Type decides whether the writer nickname is shown before the detail line.
 */
package com.naver.glink.android.sdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.util.TextBuilder;

public class ArticleViewHolder {

	public enum Type {
		ARTICLES, PROFILE
	}

	/**
	 * Divider placed between the pieces of text, drawn in the text_divider color.
	 */
	static private String separator = " \u0399 ";

	View thumbnailLayout;
	ImageView thumbnailImage;
	ImageView movieIcon;
	TextView title;
	TextView writerNickname;
	TextView detail;
	TextView replyCount;

	public ArticleViewHolder(View view) {
		thumbnailLayout = view.findViewById(R.id.thumbnail_layout);
		thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
		movieIcon = (ImageView) view.findViewById(R.id.movie_icon);
		title = (TextView) view.findViewById(R.id.title);
		writerNickname = (TextView) view.findViewById(R.id.writer_nickname);
		detail = (TextView) view.findViewById(R.id.detail);
		replyCount = (TextView) view.findViewById(R.id.reply_count);
	}

	public void bind(Context context, Article article, Type type) {
		bind(context, article, type, null);
	}
	
	/**
	 * Every branch sets visibility both ways, because a reused row may still hold the previous
	 * article's state.
	 */
	public void bind(Context context, Article article, Type type, String word) {
		if (TextUtils.isEmpty(article.getThumbnailImage())) {
			this.thumbnailLayout.setVisibility(View.GONE);
		} else {
			this.thumbnailLayout.setVisibility(View.VISIBLE);
			Glide.with(context).load(article.getThumbnailImage()).centerCrop().into(this.thumbnailImage);
		}
		this.movieIcon.setVisibility(article.isMovie() ? View.VISIBLE : View.GONE);

		if (TextUtils.isEmpty(word)) {
	        this.title.setText(article.getSubject());
		} else {
            // Bold tags are stripped from the subject first, so no literal <b> markup reaches the
            // highlighted title built by ArticleAdapter.highlight.
            String subject = article.getSubject().replaceAll("<b>", "").replaceAll("</b>", "");
	        this.title.setText(ArticleAdapter.highlight(subject, word, context.getResources().getColor(R.color.green1)));
		}

		// The detail line reads as the write date, then the divider, then the read count filled
		// into article_read_count_format.
		String writeDate = article.getWriteDate();
		TextBuilder detailBuilder = new TextBuilder();
		detailBuilder.append(writeDate);
		detailBuilder.appendColored(separator, context.getResources().getColor(R.color.text_divider));

		String readCount = GlinkSdk.getFormattedString(R.string.article_read_count_format, article.getReadCount());
		detailBuilder.append(readCount);

		switch (type) {
		// The nickname view ends with its own divider, so beside the detail view the row reads
		// nickname, date, read count.
		case ARTICLES: {
	    		TextBuilder nicknameBuilder = new TextBuilder();		
		    	nicknameBuilder.append(article.getWriterNickname());
	    		nicknameBuilder.appendColored(separator, context.getResources().getColor(R.color.text_divider));
	    		
	    		this.writerNickname.setVisibility(View.VISIBLE);
	    		this.writerNickname.setText(nicknameBuilder.build());

	    		this.detail.setText(detailBuilder.build());
		} break;

		case PROFILE: {
	    		this.writerNickname.setVisibility(View.GONE);
	    		this.detail.setText(detailBuilder.build());
		} break;
		}
		
		replyCount.setText(String.valueOf(article.getCommentCount()));
	}

}

/*
 * Holds an article being written or edited and turns it into what the server receives. The Builder
 * fills the first text block and adds image and video Uris from the host app as attachments.
 * getPendingAttachments lists what still has to be uploaded, and setUploadResponse on an
 * attachment marks it as uploaded. buildContent then writes HTML from the texts and the uploaded
 * attachments. validate and isEmpty decide whether the article may be saved or dropped, and the
 * row methods split the attachments into grid rows of columnCount items.
 */
package com.naver.glink.android.sdk.ui.write;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;

import java.util.ArrayList;
import java.util.List;

/**
 * The article being written: board, subject, texts and attachments. articleId -1 is a new article.
 * The write response and the column count are screen state and are not parcelled.
 */
public class WritingArticle implements Parcelable {

	private final int articleId;
	private int menuId;
	private String subject;
	private final List<Text> texts = new ArrayList<>();
	private final List<Attachment> attachments = new ArrayList<>();

	/**
	 * Attachments per grid row. It must stay above zero, because getAttachmentRowCount divides by
	 * it.
	 */
	private int columnCount = 2;
	private Responses.WriteArticleResponse writeResponse;

	private WritingArticle(int menuId, int articleId) {
		this.menuId = menuId;
		this.articleId = articleId;
		// There is always at least one text block to start with; Builder.text writes into it.
		texts.add(new Text());
	}

	public static Builder builder(int menuId, int articleId) {
		return new Builder(menuId, articleId);
	}

	public static class Builder {
		private final WritingArticle article;

		Builder(int menuId, int articleId) {
			article = new WritingArticle(menuId, articleId);
		}

		public Builder subject(String subject) {
			article.subject = subject;
			return this;
		}

		public Builder text(String text) {
			article.texts.get(0).setText(text);
			return this;
		}

		/**
		 * The image URI handed over by the host app.
		 */
		public Builder customData(String imageUri) {
			if (!TextUtils.isEmpty(imageUri)) {
				// A null or empty string adds no attachment.
				article.attachments.add(new Image(Uri.parse(imageUri)));
			}
			return this;
		}

		/**
		 * The video URI handed over by the host app.
		 */
		public Builder detailData(String videoUri) {
			if (!TextUtils.isEmpty(videoUri)) {
				article.attachments.add(new Video(Uri.parse(videoUri)));
			}
			return this;
		}

		public WritingArticle build() {
			return article;
		}
	}

	public boolean isNew() {
		return articleId == -1;
	}

	public int getArticleId() {
		return articleId;
	}

	public int getMenuId() {
		return menuId;
	}

	public void setMenuId(int menuId) {
		this.menuId = menuId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List<Text> getTexts() {
		return texts;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * Keeps the writable boards, against which validate checks the chosen one.
	 */
	public void setWriteResponse(Responses.WriteArticleResponse writeResponse) {
		this.writeResponse = writeResponse;
	}

	/**
	 * Returns the message for the first rule broken, or null when the article can be saved.
	 */
	public String validate() {
		// A negative menu id means no board was chosen. Once a write response is set, the id must
		// also name one of its boards; before that, only the sign is checked.
		if (menuId < 0 || (writeResponse != null && writeResponse.getMenu(menuId) == null)) {
			return GlinkSdk.getString(R.string.select_menu_message);
		}
		// A subject made only of whitespace counts as missing.
		if (subject == null || TextUtils.getTrimmedLength(subject) == 0) {
			return GlinkSdk.getString(R.string.empty_subject_message);
		}
		// An attachment alone is enough content, even with no text at all.
		if (!hasText() && attachments.isEmpty()) {
			return GlinkSdk.getString(R.string.empty_content_message);
		}
		return null;
	}

	public boolean isEmpty() {
		// Unlike validate, a subject made only of spaces makes the article non-empty here. Texts
		// made only of spaces still count as empty, because hasText trims them.
		return TextUtils.isEmpty(subject) && !hasText() && attachments.isEmpty();
	}

	private boolean hasText() {
		for (Text text : texts) {
			if (text.text != null && TextUtils.getTrimmedLength(text.text) > 0) {
				return true;
			}
		}
		return false;
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	public void removeAttachment(Attachment attachment) {
		// Removes the first element equal to it. None of these classes override equals, so it must
		// be the same object.
		attachments.remove(attachment);
	}

	public void replaceImage(Image old, Image replacement) {
		// If old is no longer in the list, nothing changes and the replacement is dropped.
		int index = attachments.indexOf(old);
		if (index >= 0) {
			attachments.set(index, replacement);
		}
	}

	public List<Image> getImages() {
		List<Image> images = new ArrayList<>();
		for (Attachment attachment : attachments) {
			if (attachment instanceof Image) {
				images.add((Image) attachment);
			}
		}
		return images;
	}

	public List<Video> getVideos() {
		List<Video> videos = new ArrayList<>();
		for (Attachment attachment : attachments) {
			if (attachment instanceof Video) {
				videos.add((Video) attachment);
			}
		}
		return videos;
	}

	/**
	 * A new list of the attachments not uploaded yet; the caller may change it.
	 */
	public List<Attachment> getPendingAttachments() {
		List<Attachment> pending = new ArrayList<>();
		for (Attachment attachment : attachments) {
			// An attachment counts as pending until an upload response has been stored on it.
			if (!attachment.isUploaded()) {
				pending.add(attachment);
			}
		}
		return pending;
	}

	public int getAttachmentRowCount() {
		// Ceiling division: 5 attachments in 2 columns give (5 + 1) / 2 = 3 rows, and the last row
		// holds one.
		return (attachments.size() + columnCount - 1) / columnCount;
	}

	public List<Attachment> getAttachmentRow(int row) {
		int from = row * columnCount;
		int to = Math.min(from + columnCount, attachments.size());
		// Copied into a new list so callers get a list of their own. Math.min(from, to) turns a
		// row past the end into an empty list instead of a bad range. Example: 5 items, 2 columns,
		// row 3 gives from 6 and to 5, so subList(5, 5) is empty.
		return new ArrayList<>(attachments.subList(Math.min(from, to), to));
	}

	/**
	 * The body sent to the server as HTML: each text as a paragraph, then each uploaded attachment
	 * (image by its URL, video by its id). Attachments that were never uploaded are left out.
	 */
	public String buildContent() {
		StringBuilder content = new StringBuilder();
		for (Text text : texts) {
			// A null or empty text block adds no paragraph.
			if (!TextUtils.isEmpty(text.text)) {
				// The text is escaped before newlines become <br>, so the tag itself is not
				// escaped. For example, "a<b\nc" becomes <p>a&lt;b<br>c</p>.
				content.append("<p>").append(TextUtils.htmlEncode(text.text).replace("\n", "<br>")).append("</p>");
			}
		}
		for (Attachment attachment : attachments) {
			if (attachment instanceof Image && ((Image) attachment).uploadInfo != null) {
				Responses.AttachImageResponse image = ((Image) attachment).uploadInfo;
				// The URL is escaped for use inside the quoted attribute, so a quote in it cannot
				// end the attribute.
				content.append("<p><img src=\"").append(TextUtils.htmlEncode(image.url)).append("\"></p>");
			} else if (attachment instanceof Video && ((Video) attachment).uploadInfo != null) {
				Responses.AttachMovieResponse video = ((Video) attachment).uploadInfo;
				content.append("<p><video data-video-id=\"").append(TextUtils.htmlEncode(video.videoId))
						.append("\" poster=\"").append(TextUtils.htmlEncode(video.thumbnail)).append("\"></video></p>");
			}
		}
		return content.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads in this same order: articleId, menuId, subject, texts,
		// attachments.
		dest.writeInt(articleId);
		dest.writeInt(menuId);
		dest.writeString(subject);
		dest.writeTypedList(texts);
		// writeList stores each element's class, which lets readList rebuild each one as an Image
		// or a Video.
		dest.writeList(attachments);
	}

	public static final Creator<WritingArticle> CREATOR = new Creator<WritingArticle>() {
		@Override
		public WritingArticle createFromParcel(Parcel source) {
			// articleId is read into a local first, because the constructor takes menuId as its
			// first argument.
			int articleId = source.readInt();
			WritingArticle article = new WritingArticle(source.readInt(), articleId);
			article.subject = source.readString();
			// Drops the block the constructor adds, so the parcelled blocks do not gain an extra
			// empty one in front.
			article.texts.clear();
			source.readTypedList(article.texts, Text.CREATOR);
			// This class loader is used to find the Image and Video creators by class name.
			source.readList(article.attachments, Attachment.class.getClassLoader());
			return article;
		}

		@Override
		public WritingArticle[] newArray(int size) {
			return new WritingArticle[size];
		}
	};

	public static class Text implements Parcelable {
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text);
		}

		public static final Creator<Text> CREATOR = new Creator<Text>() {
			@Override
			public Text createFromParcel(Parcel source) {
				Text text = new Text();
				text.text = source.readString();
				return text;
			}

			@Override
			public Text[] newArray(int size) {
				return new Text[size];
			}
		};
	}

	/**
	 * A local file to upload, or one already uploaded (uploadInfo set). The upload response travels
	 * through the parcel as JSON.
	 */
	public abstract static class Attachment implements Parcelable {
		private static final Gson GSON = new Gson();

		final Uri uri;

		Attachment(Uri uri) {
			this.uri = uri;
		}

		/**
		 * Each subclass casts to its own response type, so passing the other kind throws
		 * ClassCastException.
		 */
		public abstract void setUploadResponse(Response response);

		abstract boolean isUploaded();

		@Override
		public int describeContents() {
			return 0;
		}

		static String toJson(Response response) {
			return response == null ? null : GSON.toJson(response);
		}

		static <T extends Response> T fromJson(String json, Class<T> type) {
			return json == null ? null : GSON.fromJson(json, type);
		}
	}

	public static class Image extends Attachment {
		/**
		 * The converted copy in the attachment cache; null until converted.
		 */
		Uri converted;
		Responses.AttachImageResponse uploadInfo;

		public Image(Uri uri) {
			super(uri);
			String path = (uri == null) ? null : uri.getPath();
			// A Uri whose path already lies in the attachment cache directory counts as its own
			// converted copy.
			converted = (path != null && path.contains("/" + AttachmentFiles.CACHE_DIR + "/")) ? uri : null;
		}

		@Override
		public void setUploadResponse(Response response) {
			uploadInfo = (Responses.AttachImageResponse) response;
		}

		@Override
		boolean isUploaded() {
			return uploadInfo != null;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(uri, flags);
			dest.writeParcelable(converted, flags);
			dest.writeString(toJson(uploadInfo));
		}

		public static final Creator<Image> CREATOR = new Creator<Image>() {
			@Override
			public Image createFromParcel(Parcel source) {
				// The constructor first sets converted from the path; the parcelled value read
				// next replaces it.
				Image image = new Image((Uri) source.readParcelable(Uri.class.getClassLoader()));
				image.converted = source.readParcelable(Uri.class.getClassLoader());
				// A null JSON string leaves the image not uploaded.
				image.uploadInfo = fromJson(source.readString(), Responses.AttachImageResponse.class);
				return image;
			}

			@Override
			public Image[] newArray(int size) {
				return new Image[size];
			}
		};
	}

	public static class Video extends Attachment {
		Responses.AttachMovieResponse uploadInfo;

		public Video(Uri uri) {
			super(uri);
		}

		@Override
		public void setUploadResponse(Response response) {
			uploadInfo = (Responses.AttachMovieResponse) response;
		}

		@Override
		boolean isUploaded() {
			return uploadInfo != null;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(uri, flags);
			// Same order as Image without the converted Uri; createFromParcel reads the fields
			// back in this order.
			dest.writeString(toJson(uploadInfo));
		}

		public static final Creator<Video> CREATOR = new Creator<Video>() {
			@Override
			public Video createFromParcel(Parcel source) {
				Video video = new Video((Uri) source.readParcelable(Uri.class.getClassLoader()));
				video.uploadInfo = fromJson(source.readString(), Responses.AttachMovieResponse.class);
				return video;
			}

			@Override
			public Video[] newArray(int size) {
				return new Video[size];
			}
		};
	}
}

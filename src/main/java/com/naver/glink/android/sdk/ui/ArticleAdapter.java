/*
 * Keeps a paged, scroll-loaded list of articles for one menu id, with an optional search query.
 * resetForMenu cancels any pending request and loads page 1, which clears the list. The scroll
 * listener set up by attachTo then calls loadMoreIfNeeded, which adds one page at a time.
 * currentPage holds the state: 0 means page 1 has not arrived yet, -1 means the last page has been
 * reached, and any other value is the number of pages loaded. After each load, successful or not,
 * a ProgressEvent is posted on the bus and the optional ArticleLoadListener is told the page
 * number and result.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.write.WriteArticleFragment;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.DisplayUtil;

import java.util.ArrayList;

public class ArticleAdapter extends ArrayAdapter<Article> {
    private static final int PAGE_SIZE = 20;
    /**
     * Extra rows still unseen below the visible ones; once fewer than this remain, the next page
     * is requested.
     */
    private static final int PREFETCH_THRESHOLD = 10;
    /**
     * Marks both an unset menu id, which blocks loading, and the cursor value sent for the first
     * non-search page.
     */
    private static final int NO_ID = -1;

    private int menuId;
    private Menu menu;
    private String searchQuery;
    private int currentPage;
    /**
     * Non-null while a page request is in flight. It blocks a second scroll-triggered load and is
     * cancelled by resetForMenu.
     */
    private Request<Responses.ArticlesResponse> pendingRequest;
    /**
     * Its metadata.lastArticleId is the cursor for the next non-search page. It is null before
     * page 1 arrives.
     */
    private Responses.ArticlesResponse lastResponse;
    private ArticleLoadListener listener;

    public ArticleAdapter(Context context) {
        super(context, 0, new ArrayList<Article>());
    }

    /**
     * Matching ignores case, because both strings are lowercased and each whitespace-separated
     * query word is colored at every place it occurs. For example, text "Hello World" with query
     * "o" colors index 4 and index 7. The search resumes after the end of each match, so "aa" in
     * "aaa" matches only once, at 0.
     */
    public static CharSequence highlight(String text, String query, int color) {
        SpannableStringBuilder ss = new SpannableStringBuilder(text);
        if (!TextUtils.isEmpty(query)) {
            query = query.toLowerCase();
            String textLower = text.toLowerCase();
            String[] words = TextUtils.split(query, "\\s");
            for (String word : words) {
                if (TextUtils.isEmpty(word)) continue;
                int startPos = TextUtils.indexOf(textLower, word);
                while (startPos != -1) {
                    ss.setSpan(new ForegroundColorSpan(color), startPos, startPos + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPos = TextUtils.indexOf(textLower, word, startPos + word.length());
                }
            }
        }
        return ss;
    }

    /**
     * Only the first row with that article id is removed, and the loop stops there.
     */
    public void onArticleDeleted(ArticleFragment.ArticleDeletedEvent evt) {
        for(int i=0; i < getCount(); i++) {
            Article article = getItem(i);
            if (article.getArticleId() == evt.articleId) {
                remove(article);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void onArticleWritten(WriteArticleFragment.SaveArticleResult result) {
        // ALL_MENU_ID is the "latest articles" menu, which shows articles of every menu
        if (menuId == result.response.menuId || menuId == Menu.ALL_MENU_ID) {
            // Reloads from page 1, so the new article appears at the top of the reloaded list.
            resetForMenu(menuId);
        }
    }

    public void attachTo(ListView listView) {
        listView.setAdapter(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This waits for page 1. Its onSuccess handler clears the list, so an extra load
                // started earlier would be thrown away.
                if (ArticleAdapter.this.currentPage == 0) return;
                // Example: totalItemCount 30, firstVisibleItem 13, visibleItemCount 8 gives
                // 13+8+10 = 31, which is more than 30, so more is loaded. With firstVisibleItem 12
                // the sum is 30, which is not less than 30, so nothing loads.
                if (totalItemCount < firstVisibleItem + visibleItemCount + PREFETCH_THRESHOLD) {
                    ArticleAdapter.this.loadMoreIfNeeded();
                }
            }
        });
    }

    /**
     * changes articles(menu)
     */
    public void resetForMenu(int menuId) {
        // Cancelling keeps a reply for the previous menu from landing in the new list.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        this.menuId = menuId;
        this.currentPage = 0;
        // Cleared so the menu from the new page 1 reply is adopted in onSuccess.
        this.menu = null;
        this.lastResponse = null;
        loadNextPage();
    }

    public void setMenuAndQuery(Menu menu, String query) {
        this.searchQuery = query;
        // Clears the rows at once. A reload happens only when there is a query, and the given menu
        // is stored only after resetForMenu has nulled the field.
        clear();
        if (!TextUtils.isEmpty(query)) {
            resetForMenu(menu.getMenuId());
        }
        this.menu = menu;
    }

    private void loadMoreIfNeeded() {
        if (pendingRequest != null) return;
        // -1 means hasReachedEnd already reported the last page.
        if (currentPage == -1) return;
        loadNextPage();
    }

    private void loadNextPage() {
        if (menuId == NO_ID) return;
        final int nextPage = currentPage + 1;

        pendingRequest = createRequest(nextPage);
        // The context is cast to Activity, so this adapter must be built with an Activity.
        pendingRequest.execute((Activity) getContext(), new RequestListener<Responses.ArticlesResponse>() {
            @Override
            public void onSuccess(Responses.ArticlesResponse response) {
                // The all-articles menu comes back without a usable menu, so a local one is built
                // with a fixed label.
                if(Menu.ALL_MENU_ID == menuId){
                    response.menu = Menu.allMenu("\ucd5c\uc2e0\uae00 \ubcf4\uae30");
                }
                // Rows are replaced only when page 1 arrives, so the old list stays visible until
                // the reload succeeds.
                if (nextPage == 1) {
                    clear();
                    if (ArticleAdapter.this.menu == null) {
                        ArticleAdapter.this.menu = response.menu;
                    }
                }
                addAll(response.articles);
                ArticleAdapter.this.lastResponse = response;
                // Here currentPage is the adapter's field, so it goes from n to n+1, or to -1 at
                // the end.
                ArticleAdapter.this.currentPage = hasReachedEnd(response) ? -1 : currentPage + 1;
            }

            @Override
            public void onFinally(Responses.ArticlesResponse response, VolleyError error) {
                BusProvider.getInstance().post(new ArticlesFragment.ProgressEvent());
                if (listener != null) {
                    listener.onLoaded(nextPage, response, error);
                }
                // Cleared last so the next scroll can start a new load. onFinally runs after
                // either outcome.
                pendingRequest = null;
            }
        });
    }

    private boolean isSearching() {
        return !TextUtils.isEmpty(searchQuery);
    }

    private boolean hasReachedEnd(Responses.ArticlesResponse response) {
        // A short page ends the list whatever the metadata says. For example, 13 articles with
        // PAGE_SIZE 20 stops paging.
        if (response.articles.size() < PAGE_SIZE) {
            return true;
        }

        // Search and plain listing report the end with different metadata flags.
        if (isSearching()) {
            return response.metadata.isLastPage;
        } else {
            return response.metadata.isLast;
        }
    }

    private Request<Responses.ArticlesResponse> createRequest(int nextPage) {
        Request<Responses.ArticlesResponse> request;
        if (isSearching()) {
            // Search pages by page number, while plain listing pages by the last article id seen.
            request = Requests.searchRequest(menuId, searchQuery, nextPage, PAGE_SIZE);
        } else {
            int nextArticleId = lastResponse == null ? NO_ID : lastResponse.metadata.lastArticleId;
            request = Requests.articlesRequest(menuId, nextArticleId, PAGE_SIZE);
        }
        return request;
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public int getViewTypeCount() {
        // Rows with and without a thumbnail are recycled separately, so a reused view always
        // matches its row's kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getThumbnailImage() == null ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_article, parent, false);
            // The side padding depends on orientation and is set once, when the row is first
            // inflated.
            int padding = DisplayUtil.dpToPxByOrientation(24.0f, 18.0f);
            convertView.setPadding(padding, 0, padding, 0);
        }

        ArticleViewHolder viewHolder = (ArticleViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ArticleViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        viewHolder.bind(getContext(), getItem(position), ArticleViewHolder.Type.ARTICLES, searchQuery);

        applyBottomPadding(position, convertView);

        return convertView;
    }

    private void applyBottomPadding(int position, View view) {
        // Only the last row gets 5dp of bottom padding. Every other row is reset to 0, so a
        // recycled former last row loses it.
        int bottom = position == getCount() - 1 ? DisplayUtil.dpToPx(5.0f) : 0;
        view.setPadding(view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingLeft(),
                bottom);
    }

    public void setListener(ArticleLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Called from onFinally for every load. page is the page that was requested, and error is set
     * when the request failed.
     */
    interface ArticleLoadListener {
        void onLoaded(int page, Responses.ArticlesResponse response, VolleyError error);
    }
}

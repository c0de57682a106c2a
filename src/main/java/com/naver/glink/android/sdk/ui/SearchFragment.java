/*
 * Runs an article search screen. The user types a query, sees recent searches while no search is
 * running, and sees paged results after submitting one. The list switches between two adapters,
 * and isHistoryShown tells the modes apart by checking which adapter is attached. There are two
 * copies of the search header: headerView, and the list's empty view. refreshHeaders binds both
 * copies so their query text and menu name always match. The menu picker loads menus once, caches
 * them, and gets the user's choice back through an otto event subscription.
 */
package com.naver.glink.android.sdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.util.DisplayUtil;
import com.naver.glink.android.sdk.util.NetworkUtil;
import com.naver.glink.android.sdk.util.SdkPrefs;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.StringUtils;
import com.naver.glink.android.sdk.util.TextBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseListFragment {
  private static final String ARG_MENU_KEY = "com.naver.glink.ARG_MENU";

  private static final String TAG = SearchFragment.class.getName();

  /**
   * A menu with ALL_MENU_ID is swapped for a new all-menu carrying the search-specific label. Any
   * other menu is stored as given.
   */
  public static SearchFragment newInstance(Menu menu) {
    SearchFragment fragment = new SearchFragment();
    Bundle args = new Bundle();
    if (menu.getMenuId() == Menu.ALL_MENU_ID) {
      args.putParcelable(ARG_MENU_KEY, Menu.allMenu(GlinkSdk.getString(R.string.search_all_menu)));
    } else {
      args.putParcelable(ARG_MENU_KEY, menu);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The menu the search is scoped to. onItemClicked replaces it when the user picks a different
   * menu id.
   */
  private Menu menu;
  /**
   * Shared by both header copies. It is null until the user types or picks a history entry.
   */
  private String query;
  /**
   * Latest page response from the results adapter. search clears it, so the result count stays
   * hidden until new data arrives.
   */
  private Responses.ArticlesResponse articlesResponse;
  private View headerView;
  private HistoryAdapter historyAdapter;
  private ArticleAdapter resultsAdapter;
  /**
   * Null until the picker first opens. Index 0 is always the all-menu, so dialog positions map
   * straight into this list.
   */
  private List<Menu> menus;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      menu = getArguments().getParcelable(ARG_MENU_KEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search_articles, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // In landscape the header becomes a list header that scrolls with the rows, and the fixed
    // portrait header is hidden. headerView must be assigned before refreshHeaders runs, because
    // bindHeader reads it.
    if (GlinkSdk.isLandscape()) {
      view.findViewById(R.id.header_for_portrait).setVisibility(View.GONE);
      headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_articles_search_header,
                                                              getListView(), false);
      getListView().addHeaderView(headerView);
    } else {
      headerView = view.findViewById(R.id.header_for_portrait);
    }
    // initView true attaches the click, text and editor listeners to both header copies. This
    // happens only here.
    refreshHeaders(null, true);

    historyAdapter = new HistoryAdapter(getActivity());
    resultsAdapter = new ArticleAdapter(getActivity());
    // Only non-null responses update state; a failed load changes nothing. Revealing the empty
    // container here undoes the INVISIBLE set in search, so the empty message appears only after a
    // load returns.
    resultsAdapter.setListener(new ArticleAdapter.ArticleLoadListener() {
      @Override
      public void onLoaded(int page, Responses.ArticlesResponse response, VolleyError error) {
        if (response != null) {
          articlesResponse = response;
          refreshHeaders(articlesResponse, false);
          resultsAdapter.notifyDataSetChanged();
          getEmptyContainer().setVisibility(View.VISIBLE);
        }
      }
    });
    // Starts in history mode without focusing the field or raising the keyboard.
    showHistory(false);

    view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        TabNavigator.popToTop();
      }
    });
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Header rows are not Article instances, so only article rows open an article.
    if (!(l.getItemAtPosition(position) instanceof Article)) return;
    TabNavigator.showArticle(((Article) l.getItemAtPosition(position)).getArticleId());
  }

  @Subscribe
  public void onArticleDeleted(ArticleFragment.ArticleDeletedEvent evt) {
    resultsAdapter.onArticleDeleted(evt);
  }

  @Subscribe
  public void onShutdown(GlinkSdk.ShutdownEvent shutdownEvent) {
    hideKeyboardFrom(getQueryField());
  }

  /**
   * Empty queries are ignored. With no connection, a message dialog is shown and nothing else
   * changes.
   */
  private void search(String newQuery) {
    if (StringUtils.isEmpty(newQuery)) return;
    if (!NetworkUtil.isConnected(getActivity())) {
      MessageDialogFragment.showMessage(getActivity().getFragmentManager(),
                                        getString(R.string.internet_not_connected_error));
      return;
    }
    hideKeyboard();
    // updateQuery pushes the submitted text into both header copies. This matters when the search
    // starts from a history row rather than typing.
    updateQuery(newQuery);
    articlesResponse = null;

    TabNavigator.showProgress();

    // Swapping in the results adapter ends history mode, so isHistoryShown turns false from here
    // on.
    resultsAdapter.attachTo(getListView());
    setListAdapter(resultsAdapter);
    resultsAdapter.setMenuAndQuery(menu, newQuery);
    showEmptyMessage(R.drawable.gl_img_search, R.string.empty_search_articles_message);
    // Hidden until the first load callback, so the no-results message does not flash while
    // loading.
    getEmptyContainer().setVisibility(View.INVISIBLE);

    // The query is stored in history as soon as the search starts, whether or not it finds
    // anything.
    SdkPrefs.addHistory(getActivity(), newQuery);
  }

  private void updateQuery(String newQuery) {
    // The equality check also ends the echo loop. bindHeader writes the text into the other field
    // copy, whose watcher calls back here with the same string and stops.
    if (!TextUtils.equals(query, newQuery)) {
      query = newQuery;
      refreshHeaders(articlesResponse, false);
    }
  }

  private boolean isHistoryShown() {
    // The null check covers the refreshHeaders call in onViewCreated, which runs before
    // historyAdapter exists.
    return historyAdapter != null && historyAdapter.equals(getListAdapter());
  }

  private void showHistory(boolean focus) {
    // History is reloaded from preferences only when switching into history mode. If it is already
    // shown, only the focus step below runs.
    if (!isHistoryShown()) {
      historyAdapter.clear();
      historyAdapter.addAll(SdkPrefs.getHistory(getActivity()));
      setListAdapter(historyAdapter);
      if (GlinkSdk.isLandscape()) {
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
          }

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                               int totalItemCount) {
            // Position 0 is the list header. Once it scrolls out of view while its query field
            // still has focus, the keyboard is hidden.
            if (firstVisibleItem > 0 && getQueryField().isFocused()) hideKeyboardFrom(getQueryField());
          }
        });
      }
      // Passing null hides the result-count line in both header copies.
      refreshHeaders(null, false);
      showEmptyMessage(R.drawable.gl_img_search, R.string.empty_recently_search_message);
      getEmptyContainer().setVisibility(View.VISIBLE);
    }
    if (focus) {
      final EditText queryField = getQueryField();
      queryField.requestFocus();
      // The keyboard is forced 300 ms after focus is requested. If the fragment has detached by
      // then, getActivity() returns null and the exception is only logged.
      queryField.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(queryField, InputMethodManager.SHOW_FORCED);
          } catch (Exception e) {
            Log.d(TAG, "exception: " + e);
          }
        }
      }, 300);
    }
  }

  private EditText getQueryField() {
    // With no history rows the list shows its empty view, so the visible query field is the empty
    // view's copy; otherwise it is the header's.
    return ((historyAdapter.getCount() == 0) ?
        ((EditText) getListView().getEmptyView().findViewById(R.id.query_string)) :
        ((EditText) headerView.findViewById(R.id.query_string)));
  }

  private void refreshHeaders(Responses.ArticlesResponse response, boolean initView) {
    bindHeader(headerView, response, initView);
    bindHeader(getListView().getEmptyView(), response, initView);

    // The header is hidden while the empty view shows, so only one query field is visible at a
    // time.
    boolean isEmpty = getListView().getEmptyView().getVisibility() == View.VISIBLE;
    headerView.setVisibility(isEmpty?View.GONE:View.VISIBLE);
  }

  private void bindHeader(View view, Responses.ArticlesResponse response, boolean initView) {
    TextView menuNameView = (TextView) view.findViewById(R.id.menu_name);
    EditText queryView = (EditText) view.findViewById(R.id.query_string);
    Button showHistoryButton = (Button) view.findViewById(R.id.show_histories_button);
    // The history button is hidden while history is already displayed.
    showHistoryButton.setVisibility(isHistoryShown() ? View.GONE : View.VISIBLE);
    View queryStringDeletion = view.findViewById(R.id.query_string_deletion);
    View searchButton = view.findViewById(R.id.search);

    // True only on the first call from onViewCreated, so each copy gets its listeners exactly
    // once. Later calls only sync text and visibility.
    if (initView) {
      int horizontalPadding = DisplayUtil.dpToPxByOrientation(24.0f, 18.0f);
      view.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, 0);
      // Menu name text is 20dp in landscape and 16dp in portrait.
      menuNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlinkSdk.isLandscape() ? 20 : 16);
      menuNameView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showMenuPicker();
        }
      });

      searchButton.setEnabled(!StringUtils.isEmpty(query));
      searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          search(query);
        }
      });

      queryStringDeletion.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clearing goes through updateQuery, which empties both field copies and hides the clear
          // control.
          updateQuery("");
        }
      });

      queryView.addTextChangedListener(new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
          updateQuery(s.toString());
          if (isHistoryShown()) {
            historyAdapter.notifyDataSetChanged();
          }
        }
      });

      queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Only the keyboard's search action is consumed. Other actions return false and keep
          // their default handling.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search(query);
            return true;
          }
          return false;
        }
      });

      showHistoryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showHistory(true);
        }
      });
    }

    // Setting text only when it differs avoids retriggering the watcher and moving the caret
    // needlessly.
    if (!TextUtils.equals(menuNameView.getText(), menu.getMenuName())) {
      menuNameView.setText(menu.getMenuName());
    }
    if (!TextUtils.equals(query, queryView.getText())) {
      queryView.setText(query);
      // After setting the text programmatically, the caret is moved to the end.
      queryView.setSelection(queryView.length());
    }
    searchButton.setEnabled(!StringUtils.isEmpty(query));
    queryStringDeletion.setVisibility(TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);

    ViewGroup searchedInfoLayout = (ViewGroup) view.findViewById(R.id.searched_info_layout);
    // The count appears only for results with at least one article. For example, totalCount 12
    // puts the formatted count string in green, followed by the result text in black.
    if (!isHistoryShown() && response != null && !response.articles.isEmpty()) {
      searchedInfoLayout.setVisibility(View.VISIBLE);
      TextView searchedCount = (TextView) view.findViewById(R.id.searched_count);
      TextBuilder builder = new TextBuilder();
      builder.appendColored(getString(R.string.search_result_count, response.totalCount),
                            getResources().getColor(R.color.green1));
      builder.appendColored(getString(R.string.search_result_text),
                            getResources().getColor(R.color.black2));
      searchedCount.setText(builder.build());
    } else {
      searchedInfoLayout.setVisibility(View.GONE);
    }
  }

  private void showMenuPicker() {
    hideKeyboardFrom(getQueryField());
    // The first open fetches menus. The success handler fills the cache and calls back in, which
    // then takes the else branch.
    if (menus == null) {
      Requests.menusRequest(true).execute(getActivity(), new RequestListener(true) {
        @Override
        public void onSuccess(Response response) {
          handleMenus((Responses.MenusResponse) response);
        }

        public void handleMenus(Responses.MenusResponse response) {
          menus = new ArrayList<>();
          menus.add(Menu.allMenu(getString(R.string.search_all_menu)));
          menus.addAll(response.menus);
          showMenuPicker();
        }
      });
    } else {
      List<String> menuNames = new ArrayList<>();
      int checkedIndex = ItemsDialogFragment.INVALID_CHECKED_INDEX;
      for (Menu menu : menus) {
        menuNames.add(menu.getMenuName());
        // The loop variable shadows the field, hence this.menu. If the current menu id matches the
        // third entry, checkedIndex is 2. With no match it stays INVALID_CHECKED_INDEX.
        checkedIndex = menu.getMenuId() == this.menu.getMenuId() ? menuNames.size() - 1 : checkedIndex;
      }
      ItemsDialogFragment.newInstance(getString(R.string.select_menu), menuNames, checkedIndex)
          .show(getFragmentManager(), ItemsDialogFragment.SEARCH_MENU_DIALOG_TAG);
    }
  }

  @Subscribe
  public void onItemClicked(ItemsDialogFragment.ItemClickedEvent itemClickedEvent) {
    // Other dialogs post the same event type, so the tag limits this handler to the menu picker.
    if (!TextUtils.equals(itemClickedEvent.tag, ItemsDialogFragment.SEARCH_MENU_DIALOG_TAG)) return;

    // which indexes menus directly because the dialog names were built from menus in the same
    // order.
    Menu menu = menus.get(itemClickedEvent.which);
    // Re-picking the same menu does nothing. A new menu reruns the current query, or only relabels
    // the headers when no query is set.
    if (this.menu.getMenuId() != menu.getMenuId()) {
      this.menu = menu;
      if (!TextUtils.isEmpty(query)) {
        search(query);
      } else {
        refreshHeaders(null, false);
      }
    }
  }

  private CharSequence highlightQuery(String text) {
    // Marks occurrences of the current query in green. The history watcher calls
    // notifyDataSetChanged, so highlights follow typing.
    return ArticleAdapter.highlight(text, query, getResources().getColor(R.color.green1));
  }

  class HistoryAdapter extends ArrayAdapter<String> {
    public HistoryAdapter(Context context) {
      // Resource id 0 is never used because getView inflates its own layout.
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return createHistoryView(position, convertView, parent);
    }

    private View createHistoryView(int position, View convertView, ViewGroup parent) {
      // Side padding is set only when a row is first inflated. Recycled rows keep it.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity())
            .inflate(R.layout.item_articles_search_history, parent, false);
        int horizontalPadding = DisplayUtil.dpToPxByOrientation(24.0f, 18.0f);
        convertView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
      }

      // The item is rebound on every call because rows are recycled. Click handlers capture this
      // row's string.
      final String history = getItem(position);
      TextView historyTextView = (TextView) convertView.findViewById(R.id.history);
      historyTextView.setText(highlightQuery(history));
      historyTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          search(history);
        }
      });

      View deleteHistory = convertView.findViewById(R.id.delete_history);
      deleteHistory.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Removes the entry from stored history and from the adapter, which refreshes the list.
          SdkPrefs.removeHistory(getActivity(), history);
          remove(history);
        }
      });

      applyTopPadding(position, convertView);

      return convertView;
    }

    private void applyTopPadding(int position, View convertView) {
      // Only the first row gets a 5dp top gap. Recycled rows must be reset to 0, so the padding is
      // reapplied each time and the right side copies the left value.
      int top = (position == 0) ? DisplayUtil.dpToPx(5.0f) : 0;
      convertView.setPadding(convertView.getPaddingLeft(), top,
                             convertView.getPaddingLeft(), convertView.getPaddingBottom());
    }
  }
}

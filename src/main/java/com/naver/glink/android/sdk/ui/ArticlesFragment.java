/*
 * Shows a tab's article list for one menu id, using an ArticleAdapter. The tab type and starting
 * menu id come from the arguments. onResume calls showMenu, and showMenu calls reload. reload
 * either shows a message, loads cafe info when a notice or event tab has no menu id yet, or hides
 * the list, shows progress and resets the adapter. The adapter's load listener then shows either
 * an error or the list and menu header. The ProgressEvent the adapter posts hides the progress
 * indicator. Bus handlers pass deletions and new articles to the adapter and pick up the menu id
 * once cafe info arrives.
 */
package com.naver.glink.android.sdk.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CafeResponseLoader;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.base.DialogHost;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteArticleFragment;
import com.naver.glink.android.sdk.ui.write.WritingArticle;
import com.naver.glink.android.sdk.util.DisplayUtil;
import com.squareup.otto.Subscribe;

public class ArticlesFragment extends BaseListFragment {
    /**
     * Means no menu is set up, and reload shows a message for it. It differs from -1, which on
     * notice and event tabs means the id is not known yet.
     */
    public static final int NO_MENU = -2;

    private static final String ARG_TAB_TYPE = "com.naver.glink.ARG_TAB_TYPE";
    private static final String ARG_MENU_ID = "com.naver.glink.ARG_MENU_ID";

    private Tab.Type tabType;

    private int menuId;
    private ArticleAdapter adapter;
    private View headerView;
    private SwipeRefreshLayout swipeRefresh;

    public static ArticlesFragment newInstance(Tab.Type tabType, int menuId) {
        ArticlesFragment fragment = new ArticlesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TAB_TYPE, tabType);
        args.putInt(ARG_MENU_ID, menuId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabType = (Tab.Type) getArguments().get(ARG_TAB_TYPE);
            menuId = getArguments().getInt(ARG_MENU_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_articles, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In landscape the header becomes a ListView header row that scrolls with the list, and
        // the portrait header is hidden. In portrait the fixed header from the layout is used.
        if (GlinkSdk.isLandscape()) {
            view.findViewById(R.id.header_for_portrait).setVisibility(View.GONE);
            // The header is added before attachTo sets the adapter.
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_articles_header, getListView(), false);
            getListView().addHeaderView(headerView);
        } else {
            headerView = view.findViewById(R.id.header_for_portrait);
        }

        adapter = new ArticleAdapter(getActivity());
        adapter.setListener(new ArticleAdapter.ArticleLoadListener() {

            @Override
            public void onLoaded(int page, Responses.ArticlesResponse response, VolleyError error) {
                // swipeRefresh is assigned further down, and this callback runs only after a load,
                // by which time it is set.
                swipeRefresh.setRefreshing(false);
                // Evaluated as (response has an error) OR (error is set). A request failure is
                // handled even if response is null.
                if (response != null && response.getError() != null || error != null) {
                    ArticlesFragment.this.showError(response);
                } else {
                    ArticlesFragment.this.hideMessage();
                    // The menu header is bound only from page 1, because later pages add rows
                    // only.
                    if (page == 1) applyMenu(response.menu);

                    // An empty result hides the header. The menu name is also bound into the empty
                    // view's own header.
                    headerView.setVisibility(response.articles.size() > 0 ? View.VISIBLE : View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                }
            }
        });
        adapter.attachTo(getListView());
        showEmptyMessage(R.drawable.gl_img_notialert, R.string.empty_articles_message);
        // The empty view is set up now but stays hidden until the first load settles.
        getListView().getEmptyView().setVisibility(View.INVISIBLE);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.green1);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1 straight away. It skips the hiding and progress
                // steps of reload, so the current rows stay until the reply arrives.
                adapter.resetForMenu(menuId);
            }
        });

        // Writing is only offered on menu tabs; other tab types hide the button.
        if(tabType.equals(Tab.Type.MENU)) {
            view.findViewById(R.id.article_write).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWriteScreen();
                }
            });
        }else{
            view.findViewById(R.id.article_write).setVisibility(View.GONE);
        }

        View backView = view.findViewById(R.id.back);
        // The back button shows only when the SDK reports inactive and the tab is a menu tab.
        backView.setVisibility(GlinkSdk.isInactive() && tabType.equals(Tab.Type.MENU) ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabNavigator.popToTop();
            }
        });

        View searchView = view.findViewById(R.id.search);
        // The toolbar search button is for landscape. In portrait, bindMenuHeader shows the
        // header's own search button instead.
        searchView.setVisibility(GlinkSdk.isLandscape() ? View.VISIBLE : View.GONE);
        searchView.setOnClickListener(searchClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume unless rows for the same menu are already loaded.
        showMenu(menuId);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In landscape, position 0 is the header row, which is not an Article, so it is ignored.
        if( l.getItemAtPosition(position) instanceof Article){
            TabNavigator.showArticle(((Article)l.getItemAtPosition(position)).getArticleId());
        }
    }

    public void showMenu(int menuId) {
        // An empty list never counts as loaded, so a menu with no articles is fetched again on
        // each call.
        if( adapter.getCount() > 0  && this.menuId == menuId){
            return;
        }

        this.menuId = menuId;
        reload();
    }

    @Override
    public void reload() {
        // Exits when the view is not created, because the branches below use views.
        if (getView() == null) return;

        if (menuId == NO_MENU) {
            showMessage(R.string.no_menu_setting_message);
        } else if( menuId == -1 && (tabType == Tab.Type.NOTICE || tabType == Tab.Type.EVENT) ){
            // the notice/event menu id comes with the cafe info, so load it first
            CafeResponseLoader.load(getActivity());
        } else {
            // The header, list and empty view stay hidden until the adapter's listener shows the
            // result.
            headerView.setVisibility(View.GONE);
            getListView().setVisibility(View.GONE);
            getListView().getEmptyView().setVisibility(View.GONE);

            TabNavigator.showProgress();

            adapter.resetForMenu(menuId);
        }
    }

    @Subscribe
    public void onHideProgress(ProgressEvent progressEvent) {
        TabNavigator.hideProgress();
    }

    @Subscribe
    public void onCafeLoaded(CafeResponseLoader.LoadedEvent evt) {
        if (getView() == null) return;

        // Acts only while this tab is still waiting for its notice or event menu id.
        if (menuId == -1 && (tabType == Tab.Type.NOTICE || tabType == Tab.Type.EVENT)) {
            if (evt.cafeResponse != null) {
                int menuId;
                if (tabType == Tab.Type.NOTICE) {
                    menuId = evt.cafeResponse.noticeMenuId;
                } else {
                    menuId = evt.cafeResponse.eventMenuId;
                }
                // -1 from the cafe info means no such menu exists, and the tab is left as it is.
                if (menuId != -1) {
                    showMenu(menuId);
                }
            } else {
                showMessage(R.string.network_error);
            }
        }
    }

    @Subscribe
    public void onArticleDeleted(ArticleFragment.ArticleDeletedEvent evt) {
        adapter.onArticleDeleted(evt);
    }

    @Subscribe
    public void onArticleWritten(WriteArticleFragment.SaveArticleResult result) {
        adapter.onArticleWritten(result);
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The menu is known only after page 1 loads, so the button does nothing before then.
            if (adapter.getMenu() != null) {
                TabNavigator.showSearch(adapter.getMenu());
            }
        }
    };

    private void applyMenu(Menu menu) {
        if (menu == null) return;

        bindMenuHeader(headerView, menu);
        // The empty view has its own header, so the menu name still shows when the list is empty.
        bindMenuHeader(getListView().getEmptyView().findViewById(R.id.empty_header_for_portrait), menu);
    }

    private void bindMenuHeader(View headerView, Menu menu) {
        // Matches the side padding ArticleAdapter uses for rows, with no bottom padding.
        int padding = DisplayUtil.dpToPxByOrientation(24.0f, 18.0f);
        headerView.setPadding(padding, padding, padding, 0);

        TextView menuNameView = (TextView) headerView.findViewById(R.id.menu_name);
        menuNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlinkSdk.isLandscape() ? 20 : 16);
        if (menuNameView != null) {
            menuNameView.setText(menu.getMenuName());
        }

        View searchForHeader = headerView.findViewById(R.id.search_for_header);
        searchForHeader.setVisibility(GlinkSdk.isLandscape() ? View.GONE : View.VISIBLE);
        searchForHeader.setOnClickListener(searchClickListener);
    }

    private void openWriteScreen() {
        // Writing from the latest-articles menu passes no menu id.
        WritingArticle writingArticle = WritingArticle.builder(Menu.ALL_MENU_ID == menuId ? Menu.INVALID_MENU_ID : menuId, Article.INVALID_ARTICLE_ID).build();
        WriteArticleFragment fragment = WriteArticleFragment.newInstance(writingArticle);
        fragment.setWriteFailListener(new WriteArticleFragment.WriteFailListener() {
            @Override
            public void onWriteFailed(final Responses.WriteArticleResponse response, VolleyError error) {
                if (response != null && response.getError() != null) {
                    // A need-join error shows a dialog whose button opens the profile tab, and
                    // closes the write screen at once, without waiting for the dialog.
                    if (response.getError().isNeedJoinError()) {
                        MessageDialogFragment.showWithListener(getFragmentManager(), response.getError().errorMessage, new MessageDialogFragment.ChainedClickListener() {
                            @Override
                            public void onButtonClick(DialogInterface dialog, int which) {
                                TabNavigator.selectTab(Tab.Type.PROFILE);
                            }
                        });
                        DialogHost.goBack(getActivity());
                    } else {
                        // Other server errors keep the write screen open until the message is
                        // confirmed.
                        MessageDialogFragment.showConfirm(getFragmentManager(), response.getError().errorMessage, new MessageDialogFragment.ChainedClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DialogHost.goBack(getActivity());
                            }
                        });
                    }
                } else {
                    // A failure with no server error is reported as no connection, and the write
                    // screen stays open.
                    MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.internet_not_connected_error));
                }
            }
        });
        DialogHost.show(getActivity(), fragment);
    }

    /**
     * Empty marker posted by ArticleAdapter after each load. onHideProgress uses it to hide the
     * progress indicator.
     */
    public static class ProgressEvent {
    }
}

/*
 * Shows the list of menus, loading them when the view is created and again after an article is
 * saved, with a recent-articles entry placed ahead of the server's menus. Tapping a row stores its
 * menu id, redraws the list so that row is activated, and posts a MenuEvent. The two banner images
 * are sized from the session's content width.
 */
package com.naver.glink.android.sdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses.MenusResponse;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteArticleFragment;
import com.naver.glink.android.sdk.util.DisplayUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuFragment extends BaseFragment {

    private MenuAdapter menuAdapter;
    private ImageView banner1;
    private ImageView banner2;

    /**
     * The menu id of the selected row, or -1 when none has been selected; a row is drawn activated
     * when its menu's id equals this value.
     */
    private int selectedMenuId = -1;

    public static MenuFragment newInstance() {
        Bundle args = new Bundle();

        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.menus_list_view);
        menuAdapter = new MenuAdapter(getActivity());
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(itemClickListener);

        banner1 = (ImageView) view.findViewById(R.id.banner_board1);
        banner2 = (ImageView) view.findViewById(R.id.banner_board2);

        // Both banners are square, each side half the content width; for example, a width of 720
        // gives 360 by 360 px.
        for (View v : Arrays.asList(banner1, banner2)) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.width = GlinkSdk.getSession().contentWidth/2;
            layoutParams.height = GlinkSdk.getSession().contentWidth/2;
            v.setLayoutParams(layoutParams);
        }

        loadData();
    }

    @Override
    public void loadData() {
        // Cleared before the request so stale menus are not shown while loading; the list is
        // cleared again on success.
        menuAdapter.clear();

        // The progress shown here is hidden in finishMenus, reached through onFinally.
        TabNavigator.showProgress();
        Requests.menusRequest(false).execute(getActivity(), new RequestListener<MenusResponse>() {

            public void showMenus(MenusResponse response) {
                onRequestSuccess();

                menuAdapter.clear();
                // The recent-articles entry is added first, so it always takes position 0 in front
                // of the server's menus.
                menuAdapter.add(Menu.allMenu(getString(R.string.recent_article_menu)));
                menuAdapter.addAll(response.menus);
            }

            @Override
            public void onSuccess(MenusResponse response) {
                showMenus(response);
            }

            public void showFailure(MenusResponse response, VolleyError error) {
                MenuFragment.this.onRequestFailure(response);
            }

            @Override
            public void onFailure(MenusResponse response, VolleyError error) {
                showFailure(response, error);
            }

            public void finishMenus(MenusResponse response, VolleyError error) {
                // Runs the base listener's onFinally before hiding the progress.
                super.onFinally(response, error);

                TabNavigator.hideProgress();
            }

            @Override
            public void onFinally(MenusResponse response, VolleyError error) {
                finishMenus(response, error);
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes the adapter directly, so position 0 is the
            // recent-articles entry.
            Menu menu = menuAdapter.getItem(position);
            setSelectedMenu(menu.getMenuId());
            postEvent(new MenuEvent(menu));
        }
    };

    @Subscribe
    public void onWriteEvent(WriteArticleFragment.SaveArticleResult saveResult) {
        // Any saved-article result causes a full reload, which can change the new-article badges.
        loadData(); /* reload the menus */
    }

    /**
     * Can be called before the view exists; then only the id is stored, and it takes effect when
     * the rows are bound.
     */
    public void setSelectedMenu(int selectedMenuId) {
        this.selectedMenuId = selectedMenuId;
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private class MenuAdapter extends ArrayAdapter<Menu> {

        public MenuAdapter(Context context) {
            super(context, R.layout.item_menu, new ArrayList<Menu>());
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // Horizontal padding is set only when a row is inflated; recycled rows keep
                // theirs, and applyItemPadding changes only top and bottom.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_menu, parent, false);

                convertView.setPadding(
                        DisplayUtil.dpToPxByOrientation(24f, 18f), 0, DisplayUtil.dpToPxByOrientation(16f, 18f), 0);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // A holder is made once per row view, on its first bind, and the name's max width is
            // fixed from the parent's width at that moment minus 90dp.
            if (vh == null) {
                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.name);
                vh.newBadge = (ImageView) convertView.findViewById(R.id.newImage);
                GlinkSdk.getSession().resizeView(vh.newBadge, 11, 11);
                convertView.setTag(vh);

                vh.nameView.setMaxWidth(parent.getWidth() - DisplayUtil.dpToPx(90f));
            }

            // Runs on every bind because a recycled row may now be at a different position.
            applyItemPadding(position, convertView);

            Menu item = getItem(position);
            convertView.setActivated(item.getMenuId() == selectedMenuId);
            vh.nameView.setText(item.getMenuName());
            vh.newBadge.setVisibility(item.isHasNewArticle() ? View.VISIBLE : View.GONE);
            return convertView;
        }

        // Extra top padding on the first item and extra bottom padding on the last one.
        private void applyItemPadding(int position, View convertView) {
            int p = DisplayUtil.dpToPxByOrientation(8f, 2f);
            int top = position == 0 ? p : 0;
            // In a list with one item, position 0 is both first and last, so that row gets padding
            // at both top and bottom.
            int bottom = position == getCount() - 1 ? p : 0;
            convertView.setPadding(convertView.getPaddingLeft(), top, convertView.getPaddingRight(), bottom);
        }
    }

    static class ViewHolder {
        TextView nameView;
        ImageView newBadge;
    }

    /**
     * Posted when a row is tapped and carries that row's menu.
     */
    public static class MenuEvent extends BaseModel {
        public final Menu menu;

        MenuEvent(Menu menu) {
            this.menu = menu;
        }
    }
}

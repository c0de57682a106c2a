/*
 * Shows the tab bar and switches the visible tab screen. onCreate reads the StartTo argument.
 * onViewCreated then builds five Tab entries with their fragments, inflates one item view per tab
 * with a TabHolder in its tag, and applies StartTo to choose the first tab and any menu or article
 * screen. Selecting a tab pops child screens through TabNavigator, hides the other tab fragments
 * and shows or adds the chosen one in R.id.tab_contents. The PROFILE tab needs a login, and the
 * tabs list, loginPending and selectedType are shared by switchTab, the confirm-dialog listener
 * and LoginCallback. Otto events refresh the notice and event badges and open menu articles.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.api.CafeResponseLoader;
import com.naver.glink.android.sdk.ui.ArticlesFragment;
import com.naver.glink.android.sdk.ui.MenuFragment;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.base.TabLifecycle;
import com.naver.glink.android.sdk.ui.home.HomeFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFactory;
import com.naver.glink.android.sdk.ui.tabs.Tab.Type;
import com.naver.glink.android.sdk.util.DisplayUtil;
import com.naver.glink.android.sdk.util.login.Login;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabsFragment extends BaseFragment {
    private static final String TAG = TabsFragment.class.getSimpleName();
    private static final String startToArg = "com.naver.glink.ARG_START_TO";
    /**
     * Stays null until setupTabs runs; onCafeResponseLoaded checks for that before reading it.
     */
    private List<Tab> tabs;
    /**
     * True from the moment a profile login is requested until the dialog or login callback clears
     * it. While it is set, further profile clicks are ignored.
     */
    private boolean loginPending;
    /**
     * Stays null until the first successful switchTab. The negative dialog button uses a null
     * value to fall back to HOME.
     */
    private Type selectedType;
    private ViewGroup tabsView;
    private ProgressBar progressBar;
    private StartTo startTo;

    public static TabsFragment newInstance(StartTo startTo) {
        TabsFragment fragment = new TabsFragment();

        Bundle args = new Bundle();
        args.putParcelable(startToArg, startTo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            startTo = args.getParcelable(startToArg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored instance stops Glink and returns without building tabs, so tabs, tabsView and
        // progressBar stay unset.
        if (savedInstanceState != null) {
            Glink.stop(getActivity());
            return;
        }

        tabsView = (ViewGroup) view.findViewById(R.id.tabs_view);
        progressBar = (ProgressBar) view.findViewById(R.id.tab_progress);

        setupTabs(tabsView);
        applyStartTo(startTo);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideProgress();

        // The loaded response comes back through onCafeResponseLoaded as an Otto event.
        CafeResponseLoader.load(getActivity());
    }

    @Subscribe
    public void onCafeResponseLoaded(CafeResponseLoader.LoadedEvent event) {
        if (event.cafeResponse == null || tabs == null || tabs.isEmpty()) {
            return;
        }
        // Only the NOTICE and EVENT badge flags come from the response. updateNewIcons then
        // rebinds every item view so the badges match.
        findTab(Type.NOTICE).hasNewArticle = event.cafeResponse.hasNewNoticeArticle;
        findTab(Type.EVENT).hasNewArticle = event.cafeResponse.hasNewEventArticle;
        updateNewIcons();
    }

    @Subscribe
    public void onMenuEvent(MenuFragment.MenuEvent event) {
        // Picking a menu pushes an articles child screen for that menu's id.
        TabNavigator.showMenuArticles(event.menu.getMenuId());
    }

    private void applyStartTo(StartTo startTo) {
        // The start tab is selected first, so its fragment is showing before any child screen is
        // stacked on it.
        selectTab(startTo.tab);

        // A value of -1 means unset, and menuId wins over articleId. For example, with menuId 5
        // and articleId 12, the menu fragment marks menu 5, the articles for menu 5 open, and
        // article 12 is ignored.
        if (startTo.menuId != -1) {
            // The cast holds because setupTabs stores a MenuFragment in the MENU tab.
            MenuFragment fragment = (MenuFragment) findTab(Type.MENU).fragment;
            fragment.setSelectedMenu(startTo.menuId);
            TabNavigator.showMenuArticles(startTo.menuId);
        } else if (startTo.articleId != -1) {
            TabNavigator.showArticle(startTo.articleId);
        }
    }

    private void setupTabs(ViewGroup tabsView) {
        // The order of this list sets the order of the item views in the bar.
        tabs = new ArrayList<>();
        tabs.add(new Tab(Type.HOME, HomeFragment.newInstance(), false));
        tabs.add(new Tab(Type.NOTICE, ArticlesFragment.newInstance(Type.NOTICE, -1), false));
        tabs.add(new Tab(Type.EVENT, ArticlesFragment.newInstance(Type.EVENT, -1), false));
        tabs.add(new Tab(Type.MENU, MenuFragment.newInstance(), false));
        tabs.add(new Tab(Type.PROFILE, ProfileFactory.create(false), false));

        ViewGroup.LayoutParams lp = tabsView.getLayoutParams();
        // In landscape, only the bar's width is set, from the session's tabWidth. Otherwise only
        // its height is set, from tabHeight.
        if (GlinkSdk.isLandscape()) {
            lp.width = GlinkSdk.getSession().tabWidth;
        } else {
            lp.height = GlinkSdk.getSession().tabHeight;
        }
        tabsView.setLayoutParams(lp);

        for (final Tab tab : tabs) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, tabsView, false);
            TabHolder holder = new TabHolder(tab.type, itemView);
            holder.bind(tab);
            itemView.setTag(holder);

            // Each item view gets the fixed size tabWidth by tabHeight in both orientations.
            tabsView.addView(itemView, new LinearLayout.LayoutParams(GlinkSdk.getSession().tabWidth, GlinkSdk.getSession().tabHeight));
        }
    }

    private void updateNewIcons() {
        // Rebinds every holder, which refreshes the activated state and the badge. Child views
        // without a TabHolder tag are skipped.
        for (int i = 0; i < tabsView.getChildCount(); i++) {
            View itemView = tabsView.getChildAt(i);
            if (itemView.getTag() instanceof TabHolder) {
                TabHolder holder = (TabHolder) itemView.getTag();
                holder.bind(findTab(holder.type));
            }
        }
    }

    public void selectTab(Type type) {
        Tab tab = findTab(type);
        switchTab(tab);
    }

    private void switchTab(final Tab tab) {
        hideProgress();

        // An unlogged PROFILE click asks for a login instead of switching, and the tab only opens
        // later through LoginCallback.
        if (tab.type == Type.PROFILE && !Login.isLoggedIn(getActivity())) {
            if (loginPending) {
                // Do nothing but ignore the click event
            } else {
                loginPending = true;
                final String message = getString(R.string.require_login_message);
                // LoginCallback holds this fragment weakly. The dialog listener clears
                // loginPending on a negative answer and, when no tab has been selected yet (for
                // example when StartTo asked for PROFILE), selects HOME instead.
                Login.requestLogin(getActivity(), new LoginCallback(this, tab.type)).withConfirmMessage(message, new MessageDialogFragment.ChainedClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean negative = which != DialogInterface.BUTTON_POSITIVE;
                        if (negative) {
                            loginPending = false;
                            if (selectedType == null) {
                                selectTab(Type.HOME);
                            }
                        }
                    }

                    @Override
                    public void onFinished(DialogInterface dialog) {
                        super.onFinished(dialog);
                        loginPending = false;
                    }
                }).start();
            }
        } else {
            hideKeyboard();
            // Child screens are popped before the tab swap so they do not stay over the newly
            // shown tab.
            TabNavigator.popToRoot();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            for (Tab t : tabs) {
                if (t.fragment == null) {
                    continue;
                }
                if (t.equals(tab)) {
                    // The tab's fragment is shown if it was added before or is already in the
                    // manager under its tag; otherwise it is added with that tag and marked as
                    // added.
                    if (t.added || fragmentManager.findFragmentByTag(t.type.fragmentTag) != null) {
                        // It is already added
                        ft.show(t.fragment);
                    } else {
                        t.added = true;
                        ft.add(R.id.tab_contents, t.fragment, t.type.fragmentTag);
                    }
                } else {
                    // Other tab fragments are hidden only when the manager actually holds them.
                    if (fragmentManager.findFragmentByTag(t.type.fragmentTag) != null) {
                        ft.hide(t.fragment);
                    }
                }
            }

            // Commits even after state has been saved, at the cost that the change can be lost on
            // restore.
            ft.commitAllowingStateLoss();
            // On the first selection, findTab(null) returns null, so only onTabSelected runs.
            // Reselecting the same tab calls onTabUnselected and then onTabSelected on the same
            // fragment.
            Tab oldTab = findTab(selectedType);
            if (oldTab != null && oldTab.fragment instanceof TabLifecycle) {
                ((TabLifecycle) oldTab.fragment).onTabUnselected();
            }
            if (tab.fragment instanceof TabLifecycle) {
                ((TabLifecycle) tab.fragment).onTabSelected();
            }

            // selectedType is set before updateNewIcons so the activated item matches the new tab.
            this.selectedType = tab.type;
            updateNewIcons();
        }
    }

    /**
     * Linear search that returns null when type is null or absent.
     */
    private Tab findTab(Type type) {
        for (Tab t : tabs) {
            if (t.type == type) {
                return t;
            }
        }
        return null;
    }

    public Type getSelectedType() {
        return selectedType;
    }

    /**
     * Opens the requested tab after a successful login. If the fragment has been collected or
     * detached, it does nothing. It always clears loginPending when the fragment is still
     * attached, and it logs any exception from selectTab instead of throwing.
     */
    private static class LoginCallback implements Glink.OnLoggedInListener {
        private final WeakReference<TabsFragment> fragmentRef;
        private final Type tabType;

        LoginCallback(TabsFragment fragment, Type tabType) {
            fragmentRef = new WeakReference<>(fragment);
            this.tabType = tabType;
        }

        @Override
        public void onLoggedIn(boolean success) {
            TabsFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {

                return;
            }

            fragment.loginPending = false;
            if (success) {
                try {
                    fragment.selectTab(tabType);
                } catch (Exception e) {
                    Log.e(TAG, "exception: " + e);
                }
            }
        }
    }

    /**
     * Non-static so that bind can read selectedType and call switchTab on the outer fragment.
     */
    private class TabHolder {
        final Type type;
        final View itemView;
        final ImageView imageView;
        final ImageView newIcon;
        final TextView word;

        TabHolder(Type type, View itemView) {
            this.type = type;
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            newIcon = (ImageView) itemView.findViewById(R.id.new_icon);
            word = (TextView) itemView.findViewById(R.id.word);

            GlinkSdk.getSession().resizeView(newIcon, 11, 11);

            // The badge is pinned to the top-right corner in landscape and to the bottom-right
            // corner otherwise.
            if (GlinkSdk.isLandscape()) {
                DisplayUtil.addRules(newIcon, Arrays.asList(new Integer[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT}));
                DisplayUtil.setMargins(newIcon, 0, DisplayUtil.dpToPx(7.0f), DisplayUtil.dpToPx(7.0f), 0);
            } else {
                DisplayUtil.addRules(newIcon, Arrays.asList(new Integer[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}));
                DisplayUtil.setMargins(newIcon, 0, 0, DisplayUtil.dpToPx(16.0f), DisplayUtil.dpToPx(8.0f));
            }
        }

        /**
         * Ignores a Tab of another type. Each bind replaces the click listener, so the listener
         * always holds the Tab it was last bound to.
         */
        void bind(final Tab tab) {
            if (tab.type != this.type) {
                return;
            }
            itemView.setActivated(type == TabsFragment.this.selectedType);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(tab);
                }
            });
            imageView.setImageResource(tab.type.iconRes);
            word.setText(tab.type.wordRes);
            newIcon.setVisibility(tab.hasNewArticle ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Works only after onViewCreated has set progressBar.
     */
    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}

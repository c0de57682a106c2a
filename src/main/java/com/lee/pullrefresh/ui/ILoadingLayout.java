package com.lee.pullrefresh.ui;

/**
 * Contract for a pull-to-refresh header or footer view. It reports its content size, follows the
 * pull distance passed to onPull, and holds exactly one State at a time.
 */
public interface ILoadingLayout {

	public enum State {
		/**
		 * Initial state
		 */
		NONE,
		/**
		 * When the UI is in a state which means that user is not interacting
		 * with the Pull-to-Refresh.
		 */
		RESET,

		/**
		 * When the UI is currently being pulled by the user, but has not been
		 * pulled far enough so that it refreshes when released.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is being pulled by the user, and <strong>has</strong>
		 * been pulled far enough so that it will refresh when released.
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is currently refreshing, caused by a pull gesture.
		 */
		REFRESHING,

		/**
		 * When the UI is currently loading.
		 */
		@Deprecated
		LOADING,

		/**
		 * When the UI is no more data.
		 */
		NO_MORE_DATA
	}

	/**
	 * 获取布局大小
	 * 
	 * @return 返回内容大小
	 */
	public int getContentSize();

	/**
	 * 下拉位置
	 */
	public void onPull(float delta);

	/**
	 * 设置状态
	 */
	public void setState(State state);

	/**
	 * 获取当前显示状态
	 */
	public State getState();

}

/*
 * Shows a paged, pull-to-refresh list of users whose source depends on the userType argument.
 * RefreshTask loads page one and MoreTask appends later pages; both call loadData on a background
 * thread, which picks a UserService query from userType, currentPage and isLocal. Their
 * onPostExecute steps hand the result to the adapter and set the list footer state. For the nearby
 * list, a location lookup starts in initData and, once a location model exists, triggers a network
 * refresh. An observer registered in initWidgetActions and removed in onDestroyView patches a
 * listed user's follow and block status, or reloads the list.
 */
package com.brasanix.base.person.activity.fragment;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.brasanix.base.activity.fragment.BaseFragment;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.widget.pulltorefresh.PullToRefreshListView;
import com.brasanix.base.person.activity.fragment.adapter.User1FragmentAdapter;
import com.brasanix.forum.android.model.LocationModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.observer.ActivityObserver;
import com.brasanix.forum.android.service.UserService;
import com.brasanix.forum.android.service.delegate.MCLocationListener;
import com.brasanix.forum.android.service.impl.LocationServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.forum.android.util.LocationUtil;
import com.brasanix.forum.android.util.PhoneUtil;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class User1Fragment extends BaseFragment {

	private PullToRefreshListView pullToRefreshListView;

	private RefreshTask refreshTask;
	private MoreTask moreTask;

	/**
	 * Page index starting at 1, shared by both tasks. RefreshTask resets it to 1, and MoreTask
	 * increments it before loading. MoreTask decrements it again on an error or null result, so
	 * the next load-more asks for the same page.
	 */
	private int currentPage = 1;

	/**
	 * Holds the rows from the last successful load. MoreTask copies it and appends the new page
	 * instead of changing it in place.
	 */
	private List<UserInfoModel> userInfoList;

	private UserService userService;

	private User1FragmentAdapter adapter;

	private long userId;

	private int userType;
	private ActivityObserver observer;
	/**
	 * When true, loadData asks the service for local data. A manual pull, load-more, loadDataByNet or a location
	 * fix sets it to false so the next load goes to the network.
	 */
	private boolean isLocal = true;
	/**
	 * Location state for the nearby list. While locationModel is null, a network load for that
	 * list returns null. radius keeps its initial 0 and is passed unchanged to the nearby query.
	 */
	private LocationUtil locationUtil = null;
	private LocationModel locationModel = null;
	private int radius = 0;

	@Override
	protected void initData() {
		currentPage = 1;
		Bundle bundle = getArguments();
		// Without arguments, userType keeps its field default of 0, which matches no case in
		// loadData, so every load returns null. A bundle without the key gives -1, which loadData
		// skips entirely.
		if (bundle != null) {
			userId = bundle.getLong("userId", 0);
			userType = bundle.getInt("userType", -1); // 1 : around user 2 :
														// recommend user 3 :
														// fans 4 :
														// friends
		}
		userInfoList = new ArrayList<UserInfoModel>();
		userService = new UserServiceImpl(activity);
		// Only the nearby list needs a location; the result arrives later through the delegate
		// built in initLocationUtil.
		if(userType == 1){
			initLocationUtil(activity);
			locationUtil.startLocation();
		}
	}
	
	/**
	 * Builds the location helper. Its delegate checks the fix type and either refreshes from the
	 * network with the new location or clears the list and warns.
	 */
	private void initLocationUtil(Context context){
		locationUtil = new LocationUtil(context, true, new LocationUtil.LocationDelegate() {
			
			@Override
			public void onReceivePoi(boolean hasPoi, List<String> poi) {
				
			}
			
			@Override
			public void locationResults(BDLocation location) {
				
					// A network or GPS fix from the location SDK. Only a non-null model from
					// locationUtil switches to the remote nearby query.
					if(location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation){
						locationModel = locationUtil.getLocation();
						if(locationModel != null){
							isLocal = false;
							onRefreshs();
						}
						
					}else if(location.getLocType() == BDLocation.TypeCriteriaException){
						warnMessageById("mc_forum_location_fail_warn");
						updateLocationFail();
					}else if(location.getLocType() == BDLocation.TypeServerError){
						// On a server error the phone's own location is tried, and the server is asked
						// to save it. A null location or null saved model counts as a failure.
						PhoneUtil.getLocation(activity, new MCLocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								if(location != null){
									locationModel = new LocationServiceImpl(activity).saveLocation(
											location.getLongitude(), location.getLatitude());
									if(locationModel != null){
										isLocal = false;
										onRefreshs();
									}else{
										warnMessageById("mc_forum_service_location_fail_warn");
										updateLocationFail();
									}
								}else{
									warnMessageById("mc_forum_service_location_fail_warn");
									updateLocationFail();
								}
							}
						});
					}else if(location.getLocType() == BDLocation.TypeNetWorkException){
						warnMessageById("mc_forum_connection_fail");
						updateLocationFail();
					}else{
						PhoneUtil.getLocation(activity, new MCLocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								if(location != null){
									locationModel = new LocationServiceImpl(activity).saveLocation(
											location.getLongitude(), location.getLatitude());
									if(locationModel != null){
										isLocal = false;
										onRefreshs();
									}else{
										warnMessageById("mc_forum_location_fail_warn");
										updateLocationFail();
									}
								}else{
									warnMessageById("mc_forum_location_fail_warn");
									updateLocationFail();
								}
							}
						});
					}
				
			}
		});
	}
	
	/**
	 * Empties the list, stops the pull indicator and sets footer state 3, the same state the tasks
	 * use when no further page exists. It then shows a second warning after the one each caller
	 * has already shown.
	 */
	private void updateLocationFail(){
		adapter.setUserInfoList(new ArrayList<UserInfoModel>());
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView.onRefreshComplete();
		pullToRefreshListView.onBottomRefreshComplete(3);
		warnMessageById("mc_forum_un_obtain_location_info_warn");
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				resource.getLayoutId("mc_forum_user1_fragment"), container,
				false);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(resource.getViewId("mc_forum_lv"));
		// The adapter starts on the same list object as userInfoList and gets the same pageSize
		// that loadData passes to the service.
		adapter = new User1FragmentAdapter(activity, userInfoList, userType,
				mHandler, asyncTaskLoaderImage, pageSize);
		pullToRefreshListView.setAdapter(adapter);
		return view;
	}

	@Override
	protected void initWidgetActions() {
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Only a pull made by hand forces the network; a refresh started from code
						// keeps the current isLocal value.
						if (pullToRefreshListView.isHand()) {
							isLocal = false;
						}
						onRefreshs();
					}
				});
		pullToRefreshListView
				.setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {

					@Override
					public void onRefresh() {
						onLoadMore();

					}
				});
		observer = new ActivityObserver() {

			@Override
			public void updateUserInfo(final UserInfoModel userInfoModel) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Searches the adapter's rows for the changed user by id, skipping null
						// entries; index stays -1 if no row matches.
						List<UserInfoModel> userInfoList = adapter
								.getUserInfoList();
						int index = -1;
						for (int i = 0; i < userInfoList.size(); i++) {
							UserInfoModel temp = userInfoList.get(i);
							if (temp != null) {
								long id = temp.getUserId();
								if (id == userInfoModel.getUserId()) {
									index = i;
									break;
								}
							}
						}
						// An unknown user, or any change while userType is 4, triggers a network
						// reload. Otherwise only the block and follow fields are copied onto the
						// listed entry.
						if (index == -1) {
							loadDataByNet();
						} else {
							if (userType == 4) {
								loadDataByNet();
							} else {
								UserInfoModel listedUser = userInfoList
										.get(index);
								// Removing and re-adding at the same index keeps the entry in its
								// place in the list.
								userInfoList.remove(index);
								listedUser.setBlackStatus(userInfoModel
										.getBlackStatus());
								listedUser.setIsFollow(userInfoModel
										.getIsFollow());
								userInfoList.add(index, listedUser);
							}
						}
						// After a reload request, this still renders the current rows; the reload
						// result replaces them later in RefreshTask.
						adapter.setUserInfoList(userInfoList);
						adapter.notifyDataSetChanged();
					}
				});
			}
		};
		observerHelper.getActivityObservable().registerObserver(observer);
		// This refresh runs with isLocal true. loadDataByNet then sets it to false and refreshes
		// again, after a one-second delay for the nearby list.
		isLocal = true;
		pullToRefreshListView.onRefresh();
		if(userType == 1){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadDataByNet();
				}
			}, 1000);
		}else{
			loadDataByNet();
		}
	}

	/**
	 * Cancels any refresh or load-more still running, so an older result cannot overwrite or join
	 * a newer one.
	 */
	public void onRefreshs() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		refreshTask = new RefreshTask();
		refreshTask.execute();
	}

	/**
	 * Load-more always goes to the network, and it cancels only an earlier load-more, not a
	 * running refresh.
	 */
	public void onLoadMore() {
		isLocal = false;
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		moreTask = new MoreTask();
		moreTask.execute();
	}

	/**
	 * Loads page 1 and replaces the whole list. The first element of the result carries any error
	 * code and the hasNext flag for the page.
	 */
	private class RefreshTask extends
			AsyncTask<Integer, Void, List<UserInfoModel>> {

		@Override
		protected void onPreExecute() {
			currentPage = 1;
		}

		@Override
		protected List<UserInfoModel> doInBackground(Integer... params) {
			return loadData();
		}

		@Override
		protected void onPostExecute(List<UserInfoModel> result) {
			pullToRefreshListView.onRefreshComplete();
			pullToRefreshListView.setSelection(0);
			// Footer state 0 is set when the first item has hasNext 1, and 3 otherwise. A null
			// result shows the no-follow-user text for every list type.
			if (result != null) {
				if (result.isEmpty()) {
					pullToRefreshListView.onBottomRefreshComplete(3);
				} else if (!StringUtil.isEmpty(result.get(0).getErrorCode())) {
					Toast.makeText(
							activity,
							MCForumErrorUtil.convertErrorCode(activity, result
									.get(0).getErrorCode()), Toast.LENGTH_SHORT)
							.show();
					pullToRefreshListView.onBottomRefreshComplete(3);
				} else {
					adapter.setUserInfoList(result);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					pullToRefreshListView.onRefreshComplete();
					if (result.get(0).getHasNext() == 1) {
						pullToRefreshListView.onBottomRefreshComplete(0);
					} else {
						pullToRefreshListView.onBottomRefreshComplete(3);
					}
					// Updated only on success, so MoreTask always appends to the last good result.
					userInfoList = result;
				}
			}else{
				pullToRefreshListView.onBottomRefreshComplete(3, resource.getString("mc_forum_no_follow_user"));
			}
		}

	}

	/**
	 * Appends the next page into a new list. For example, with 20 rows loaded and 20 returned, the
	 * adapter gets a fresh list of 40.
	 */
	private class MoreTask extends
			AsyncTask<Integer, Void, List<UserInfoModel>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			currentPage++;
		}

		@Override
		protected List<UserInfoModel> doInBackground(Integer... params) {
			return loadData();
		}

		@Override
		protected void onPostExecute(List<UserInfoModel> result) {
			if (result != null) {
				// An empty page leaves currentPage advanced, so the next load-more asks for the
				// page after it.
				if (result.isEmpty()) {
					pullToRefreshListView.onBottomRefreshComplete(3);
				} else if (!StringUtil.isEmpty(result.get(0).getErrorCode())) {
					currentPage--;
					Toast.makeText(
							activity,
							MCForumErrorUtil.convertErrorCode(activity, result
									.get(0).getErrorCode()), Toast.LENGTH_SHORT)
							.show();
					pullToRefreshListView.onBottomRefreshComplete(3);
				} else {
					List<UserInfoModel> tempList = new ArrayList<UserInfoModel>();
					tempList.addAll(userInfoList);
					tempList.addAll(result);
					adapter.setUserInfoList(tempList);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					if (result.get(0).getHasNext() == 1) {
						pullToRefreshListView.onBottomRefreshComplete(0);
					} else {
						pullToRefreshListView.onBottomRefreshComplete(3);
					}
					userInfoList = tempList;
				}
			} else {
				// A null result undoes the page increment and sets footer state 5, which differs
				// from the 3 used when no page follows.
				currentPage--;
				pullToRefreshListView.onBottomRefreshComplete(5);
			}
		}
	}

	/**
	 * Reads userType, isLocal, currentPage and locationModel as they are when the task runs. It
	 * returns null for an unknown type, and for a nearby network load before any location is
	 * known; both tasks treat null as a failure.
	 */
	private List<UserInfoModel> loadData() {
		List<UserInfoModel> refreshList = null;
		if (userType != -1) {
			switch (userType) {
			case 1:
				// Local nearby data needs no location, while the network variant sends the stored
				// longitude, latitude and radius.
				if (isLocal) {
					refreshList = userService.getLocalSurroundUser(userId,
							currentPage, pageSize);
				} else {
					if(locationModel != null){
						refreshList = userService.getSurroundUser(userId,
								locationModel.getLongitude(),
								locationModel.getLatitude(), radius, currentPage,
								pageSize);
					}
				}
				break;
			case 2:
				// The recommend and friends queries take isLocal themselves; the fans query has no
				// such flag.
				refreshList = userService.getRecommendUser(userId, currentPage,
						pageSize, isLocal);
				break;
			case 3:
				refreshList = userService.getUserFanList(userId, currentPage,
						pageSize);
				break;
			case 4:
				refreshList = userService.getUserFriendList(userId,
						currentPage, pageSize, isLocal);
				break;
			default:
				break;
			}
		}
		return refreshList;
	}

	/**
	 * Does nothing until initViews has created the list view. After that, it forces the next load
	 * to the network and starts a refresh through the list view.
	 */
	@Override
	public void loadDataByNet() {
		if (pullToRefreshListView != null) {
			isLocal = false;
			pullToRefreshListView.onRefresh();
		}
	}
	
	/**
	 * Cancelling both tasks stops their onPostExecute, which touches the list view and adapter,
	 * from running after destruction; the adapter is then released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshTask != null)
			refreshTask.cancel(true);
		if (moreTask != null)
			moreTask.cancel(true);
		if (adapter != null)
			adapter.destroy();
	}
	
	/**
	 * Pairs with the registration in initWidgetActions, so the observer no longer posts updates to
	 * views that are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		observerHelper.getActivityObservable().unregisterObserver(observer);
	}

}

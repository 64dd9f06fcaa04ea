/*
 * Shows a pull-to-refresh list of forum topics and picks its data source from the arguments:
 * topicType (surroundings, a user's topics, a user's replies, favorites) takes priority over
 * tabType (board latest, recent posts, hot posts). initData reads the arguments and, for
 * surroundings, starts locating. initViews then builds the adapter with ad positions, and
 * initWidgetActions wires both refresh gestures and starts the first load. RefreshTopicListTask
 * and MoreTopicListTask run loadData off the UI thread and share currentPage, isLocal and
 * topicList. The location callback fills locationModel and starts a network refresh.
 */
package com.brasanix.base.topic.list.activity.fragment;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.brasanix.ad.android.ui.widget.manager.AdManager;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.base.activity.view.MCHeaderSearchView;
import com.brasanix.base.activity.widget.pulltorefresh.PullToRefreshListView;
import com.brasanix.base.topic.list.activity.fragment.adapter.TopicList1FragmentAdapter;
import com.brasanix.forum.android.model.LocationModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.service.FavoriteService;
import com.brasanix.forum.android.service.PostsService;
import com.brasanix.forum.android.service.delegate.MCLocationListener;
import com.brasanix.forum.android.service.impl.FavoriteServiceImpl;
import com.brasanix.forum.android.service.impl.LocationServiceImpl;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.util.LocationUtil;
import com.brasanix.forum.android.util.MCLogUtil;
import com.brasanix.forum.android.util.PhoneUtil;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区首页话题列表块
 */
public class TopicList1Fragment extends BaseTopicListFragment {
	
	private PullToRefreshListView pullToRefreshListView;
	private TopicList1FragmentAdapter adapter;
	private MCHeaderSearchView headerSearchView;
	
	/**
	 * List behind the last successful load; a refresh replaces it and load-more replaces it with a
	 * new list of old plus new items.
	 */
	private List<TopicModel> topicList;
	private PostsService postsService;
	/**
	 * Both task references are kept so a newer request or onDestroy can cancel them.
	 */
	private RefreshTopicListTask refreshTask;
	private MoreTopicListTask moreTask;
	private FavoriteService favoriteService;
	
	private final String TAG = "TopicList1Fragment";
	/**
	 * Shared page cursor: refresh resets it to 1, load-more raises it before loading and lowers it
	 * again when the server returns an error code.
	 */
	private int currentPage = 1; //当前页数
	/**
	 * True asks loadData for cached topics (surroundings, recent, hot); a hand pull, load-more,
	 * loadDataByNet and a location fix set it false.
	 */
	private boolean isLocal = true; //是否本地刷新话题还是网络
	private String boardName = ""; //版块名称
	private long userId;
	private int tabType; //标签类型：0最新、1最近发帖、2最热发帖
	private int topicType; //话题列表类型：1周边、2用户发表的话题、3用户回复的话题、4用户收藏的话题
	private LocationUtil locationUtil = null;
	/**
	 * Stays null until a location callback succeeds; while null, a network surroundings load
	 * returns null and the list shows no data.
	 */
	private LocationModel locationModel = null;
	private int radius = 0; //查询半径，现在默认为0
	/**
	 * Ad slots handed to the adapter, read from string resources per list type.
	 */
	private int adTopPosition;
	private int adBottomPosition;
	
	@Override
	protected void initData() {
		currentPage = 1; 
		topicList = new ArrayList<TopicModel>();
		postsService = new PostsServiceImpl(activity);
		favoriteService = new FavoriteServiceImpl(activity);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys give -1 for both types, which loadData and initWidgetActions read as
			// "not set".
			userId = bundle.getLong("userId", 0);
			tabType = bundle.getInt("tabType", -1);
			topicType = bundle.getInt("topicType", -1);
			boardId = bundle.getLong("boardId", 0);
			boardName = bundle.getString("boardName");
		}
		// showState 1 makes loadData use the plain getTopicList for the board.
		if (tabType == 0) {
			//最新
			showState = 1;
		}
		if (topicType == 1) {
			// Locating starts here, before the views exist; its callback later triggers onRefreshs
			// once a fix is saved.
			initLocationUtil(activity);
			locationUtil.startLocation();
		} 
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(resource.getLayoutId("mc_forum_topic_list1_fragment"),
				container, false);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(resource.getViewId("mc_forum_lv"));

		if (topicType == 4) {
			// The resource strings are parsed as integers, so a non-numeric value throws
			// NumberFormatException here.
			adTopPosition = new Integer(resource.getString("mc_forum_user_favorite_position"));
			adBottomPosition = new Integer(resource.getString("mc_forum_user_favorite_position_bottom"));
		} else if(topicType == 2) {
			adTopPosition = new Integer(resource.getString("mc_forum_user_generate_position"));
			adBottomPosition = new Integer(resource.getString("mc_forum_user_generate_position_bottom"));
		} else if(topicType == 3) {
			adTopPosition = new Integer(resource.getString("mc_forum_user_joined_position"));
			adBottomPosition = new Integer(resource.getString("mc_forum_user_joined_position_bottom"));
		} else {
			adTopPosition = new Integer(resource.getString("mc_forum_topic_list_position"));
			adBottomPosition = new Integer(resource.getString("mc_forum_topic_list_position_bottom"));
		}
		// Surroundings lists get no ads: both positions are forced to 0 after the branch above set
		// them.
		if(topicType == 1) {
			adBottomPosition = 0;
			adTopPosition = 0;
		}
		
		// The search header is added only for the board's latest tab and stays hidden until the
		// first refresh result arrives.
		headerSearchView = new MCHeaderSearchView(activity, 13, 5, 8, 8, "mc_forum_bg3");
		headerSearchView.setVisibility(View.GONE);
		
		if (tabType == 0) {
			pullToRefreshListView.addHeaderView(headerSearchView, null, false);
		}

		adapter = new TopicList1FragmentAdapter(activity, boardName, topicList, mHandler, inflater, currentPage, asyncTaskLoaderImage, tabType, topicType, 
				adTopPosition, adBottomPosition, TAG);
		pullToRefreshListView.setAdapter(adapter);

		return view;
	}

	@Override
	protected void initWidgetActions() {
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Only a hand pull forces a network load; a refresh started from code keeps the
				// current isLocal value.
				if (pullToRefreshListView.isHand()) {
					isLocal = false;
				}
				onRefreshs();
			}
		});
		pullToRefreshListView .setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {
			public void onRefresh() {
				onLoadMore();
			}
		});
		
		// The first load follows the same priority as loadData: topicType first, then tabType.
		if (topicType != -1) {
			if (topicType == 1) { //周边话题
				// Surroundings wait 1000 ms before the first network load, giving the location
				// request started in initData time to answer.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						loadDataByNet();
					}
				}, 1000);
				
			} else {
				loadDataByNet();
			}
		} else if (tabType != -1) { //版块首页
			if (tabType == 0) { //版块最新话题列表
				loadDataByNet();
			} else { //最近发帖和最热发帖
				// Recent and hot tabs begin with isLocal true so the cached list is requested
				// first; a later hand pull fetches from the network.
				isLocal = true;
				pullToRefreshListView.onRefresh();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	/**
	 * 刷新
	 */
	public void onRefreshs() {
		// A refresh or load-more still running is cancelled, so only the newest request delivers
		// results.
		if (refreshTask != null
				&& refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshTask.cancel(true);
		}
		// Any load-more task is cancelled whatever its status, so a stale page cannot be appended
		// after the refresh.
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		
		// A value of 1 allows visiting; any other value stops the spinner and warns without
		// starting a task.
		if (permService.getPermNum("usergroup", "visit", -1L) == 1) { //如果可以访问论坛
			refreshTask = new RefreshTopicListTask();
			refreshTask.execute();
		} else {
			pullToRefreshListView.onRefreshComplete(); // 停止刷新
			warnMessageByStr(resource.getString("mc_forum_permission_cannot_visit_forum"));
		}
	}
	
	/**
	 * 加载更多
	 */
	public void onLoadMore() {
		// Load-more always goes to the network.
		isLocal = false;
		if (moreTask != null
				&& moreTask.getStatus() != AsyncTask.Status.FINISHED) {
			moreTask.cancel(true);
		}
		// The task reads page and size from the fields through loadData, not from the execute
		// arguments.
		moreTask = new MoreTopicListTask();
		moreTask.execute((long) currentPage, (long) pageSize);
	}
	
	/**
	 * 根据请求类型调用不同的请求方法
	 */
	private List<TopicModel> loadData() {
		// Returns null when no branch matches or a surroundings network load has no location; both
		// tasks show null as "no data". Example: topicType 4 on page 2 asks for favorites page 2
		// of pageSize.
		List<TopicModel> topicList = null;
		if (topicType != -1) { //列表话题类型
			switch (topicType) {
			case 1: //本地/周边
				if (isLocal) {
					topicList = postsService.getLocalSurroundTopic();
				} else {
					if (locationModel != null) {
						topicList = postsService.getNetSurroundTopic(locationModel.getLongitude(),
								locationModel.getLatitude(), radius, currentPage, pageSize);
					}
				}
				break;
			case 2: //用户发表的话题列表
				topicList = postsService.getUserTopicList(userId, currentPage,
						pageSize);
				break;

			case 3: //用户回复的话题列表
				topicList = postsService.getUserReplyList(userId, currentPage, pageSize);
				break;

			case 4: //收藏的话题
				topicList = favoriteService.getUserFavoriteList(currentPage, pageSize);
				break;
			default:
				break;
			}
		} else if (tabType != -1) { //版块列表标签类型
			switch (tabType) {
			case 0: //最新
				// showState picks the board list's sort: 2 essence, 3 hot, 5 by post time; any
				// other value falls back to getTopicList.
				switch (showState) { //版块话题列表分类
				case 1:
					topicList = postsService.getTopicList(boardId, currentPage, pageSize);
					break;
				case 2:
					topicList = postsService.getEssenceTopicList(boardId, currentPage, pageSize);
					break;
				case 3:
					topicList = postsService.getHotTopicList(boardId, currentPage, pageSize);
					break;
				case 5:
					topicList = postsService.getPostTimeTopicList(boardId, currentPage, pageSize);
					break;
				default:
					topicList = postsService.getTopicList(boardId, currentPage, pageSize);
				}
				break;
			case 1: //最近发帖话题
				// Recent and hot tabs query board 0 and pass isLocal so the service can answer
				// from cache.
				topicList = postsService.getPostTimeTopicList(0, currentPage, pageSize, isLocal);
				break;
			case 2: //最热发帖话题
				topicList = postsService.getHotTopicList(0, currentPage, pageSize, isLocal);
				break;
			default:
				break;
			}
		}
		return topicList;
	}
	
	private void initLocationUtil(final Context context){
	    // The delegate handles each location result; the fix, whichever route it took, ends in
	    // onRefreshs with isLocal false.
	    locationUtil = new LocationUtil(context, true, new LocationUtil.LocationDelegate() {
	      public void locationResults(BDLocation bdLocation) {
	        MCLogUtil.e(TAG, "location.getLocType()=" + bdLocation
	            .getLocType());
	        // Only a network or GPS fix is taken from the Baidu result. A server error and the
	        // unmatched types fall back to PhoneUtil.getLocation, while a criteria or network
	        // exception reports failure.
	        if ((bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) || (bdLocation.getLocType() == BDLocation.TypeGpsLocation))
	        {
	          // A null model here is ignored: no warning is shown and no refresh starts.
	          locationModel = locationUtil.getLocation();
	          if (locationModel != null) {
	            isLocal = false;
	            onRefreshs();
	          }
	        } else if (bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
	          warnMessageById("mc_forum_location_fail_warn");
	          updateLocationFail();
	        } else if (bdLocation.getLocType() == BDLocation.TypeServerError) {
	          // Fallback fix from the phone; the coordinates are stored through
	          // LocationServiceImpl and only a non-null saved model triggers a refresh.
	          PhoneUtil.getLocation(activity, new MCLocationListener()
	          {
	            public void onLocationChanged(Location location) {
	              if (location != null) {
	                locationModel = new LocationServiceImpl(activity).saveLocation(location
	                  .getLongitude(), location.getLatitude());
	                if (locationModel != null) {
	                  isLocal = false;
	                  onRefreshs();
	                } else {
	                  warnMessageById("mc_forum_service_location_fail_warn");
	                  updateLocationFail();
	                }
	              } else {
	                warnMessageById("mc_forum_service_location_fail_warn");
	                updateLocationFail();
	              }
	            }
	          });
	        } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkException) {
	          warnMessageById("mc_forum_connection_fail");
	          updateLocationFail();
	        } else {
	          // Same fallback as the server-error branch, reached for any other result type.
	          PhoneUtil.getLocation(context, new MCLocationListener()
	          {
	            public void onLocationChanged(Location location) {
	              if (location != null) {
	                locationModel = new LocationServiceImpl(context).saveLocation(location
	                  .getLongitude(), location.getLatitude());
	                if (locationModel == null) {
	                  warnMessageById("mc_forum_service_location_fail_warn");
	                  updateLocationFail();
	                } else {
	                  isLocal = false;
	                  onRefreshs();
	                }
	              } else {
	                warnMessageById("mc_forum_service_location_fail_warn");
	                updateLocationFail();
	              }
	            }
	          });
	        }
	      }
	      public void onReceivePoi(boolean hasPoi, List<String> poi) {
	      }
	    });
	  }

	/**
	 * Clears the list by handing the adapter an empty list and reattaching it, then stops both
	 * refresh indicators; callers show their own warning first, so two warnings appear.
	 */
	private void updateLocationFail(){
		adapter.setTopicList(new ArrayList<TopicModel>());
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView.onRefreshComplete(); //停止刷新
		pullToRefreshListView.onBottomRefreshComplete(3);
		warnMessageById("mc_forum_un_obtain_location_info_warn");
	}
	
	private class RefreshTopicListTask extends
			AsyncTask<Long, Void, List<TopicModel>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so loadData always sees page 1 for a
			// refresh.
			currentPage = 1; //重置
		}

		@Override
		protected List<TopicModel> doInBackground(Long... params) {
			return loadData();
		}

		@Override
		protected void onPostExecute(List<TopicModel> data) {
			super.onPostExecute(data);
			
			pullToRefreshListView.onRefreshComplete(); //停止刷新
			
			if (tabType == 0) {
				headerSearchView.setVisibility(View.VISIBLE);
			}
			
			if (data != null) {
				
				// An empty result clears the shown list, and the bottom bar shows state 3 with the
				// no-data text.
				if (data.isEmpty()) { //无数据
					adapter.setTopicList(data);
					adapter.notifyDataSetInvalidated(); //重绘
					adapter.notifyDataSetChanged(); //判断内容是否改变，改变就刷新适配器
					pullToRefreshListView
							.onBottomRefreshComplete(
									3,
									getString(resource
											.getStringId("mc_forum_warn_no_such_data")));
					return;
				}
				
				// The server reports failure through the first element's error code; the shown
				// list is left unchanged.
				if (!StringUtil.isEmpty(data.get(0).getErrorCode())) { //返回有错误码
					Toast.makeText(activity, MCForumErrorUtil.convertErrorCode(activity, data.get(0).getErrorCode()), Toast.LENGTH_SHORT).show();
					pullToRefreshListView
					.onBottomRefreshComplete(3);
					return;
				}
				
				//数据不为空
				adapter.setTopicList(data);
				adapter.notifyDataSetInvalidated();
				adapter.notifyDataSetChanged();

				// Bottom state 0 offers more pages and 3 marks the end. Example: totalNum 45 with
				// 20 items gives 0; totalNum 20 with 20 items gives 3.
				if (data.get(0).getTotalNum() > 0) { //话题总数
					if (data.get(0).getTotalNum() > data.size()) {
						pullToRefreshListView
								.onBottomRefreshComplete(0);
					} else {
						pullToRefreshListView
								.onBottomRefreshComplete(3);
					}
				} else if (data.get(0).getHasNext() == -1) { //-1时显示最后更新时间
					String timeStr = MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_last_update"), MCStringBundleUtil.timeToString(activity, data.get(0).getLastUpdate()), activity);
					pullToRefreshListView.onBottomRefreshComplete(3, timeStr);
				} else if (data.get(0).getHasNext() == 1) { //分页显示，表示数据未完结
					pullToRefreshListView
							.onBottomRefreshComplete(0);
				} else { 
					pullToRefreshListView
							.onBottomRefreshComplete(3);
				}
				// The field changes only after a non-empty, error-free result, and load-more
				// appends to it.
				topicList = data;
			} else {
				pullToRefreshListView
						.onBottomRefreshComplete(
								3,
								getString(resource
										.getStringId("mc_forum_warn_no_such_data")));
			}
		}
	}

	/**
	 * 加载更多
	 */
	private class MoreTopicListTask extends
			AsyncTask<Long, Void, List<TopicModel>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The page is raised before loading, so loadData fetches the next page.
			currentPage++;
		}

		@Override
		protected List<TopicModel> doInBackground(Long... params) {
			return loadData();
		}

		@Override
		protected void onPostExecute(List<TopicModel> data) {
			super.onPostExecute(data);
			pullToRefreshListView.onRefreshComplete();

			if (data != null) {
				if (data.isEmpty()) {
					pullToRefreshListView
							.onBottomRefreshComplete(
									3,
									getString(resource
											.getStringId("mc_forum_warn_no_such_data")));
				} else if (!StringUtil.isEmpty(data.get(0).getErrorCode())) {
					Toast.makeText(activity, MCForumErrorUtil.convertErrorCode(activity, data.get(0).getErrorCode()), Toast.LENGTH_SHORT).show();
					// Rolling back the page lets the next load-more retry the same page; the
					// bottom bar gets state 5.
					currentPage--;
					pullToRefreshListView
					.onBottomRefreshComplete(5);
				
				} else {
					// A new list of old plus new items is built, and its size is compared with
					// totalNum. Example: 20 shown plus 20 new is 40 against a total of 45, giving
					// state 0.
					List<TopicModel> list = new ArrayList<TopicModel>();
					list.addAll(topicList);
					list.addAll(data);

					adapter.setTopicList(list);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();

					if (data.get(0).getTotalNum() > 0) {
						if (data.get(0).getTotalNum() > list.size()) {
							pullToRefreshListView
									.onBottomRefreshComplete(0);
						} else {
							pullToRefreshListView
									.onBottomRefreshComplete(3);
						}
					} else if (data.get(0).getHasNext() == 1) {
						pullToRefreshListView
								.onBottomRefreshComplete(0);
					} else {
						pullToRefreshListView
								.onBottomRefreshComplete(3);
					}

					topicList = list;
				}

			} else {
				pullToRefreshListView
						.onBottomRefreshComplete(
								3,
								getString(resource
										.getStringId("mc_forum_warn_no_such_data")));
			}
		}
	}
	
	@Override
	public void loadDataByNet() {
		// Does nothing before initViews has created the list view.
		if (pullToRefreshListView != null) {
			isLocal = false;
			pullToRefreshListView.onRefresh();
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		// Releases the ads that the adapter registered under this fragment's TAG.
		AdManager.getInstance().recyclAdByTag(TAG);
		
	}

}

/*
 * Base screen for composing a forum post. It wires a toolbar (face picker, camera and gallery,
 * location, visibility) to a content editor, and leaves publishing, exit saving and change
 * detection to subclasses through abstract hooks. initData loads faces, any cached location and
 * the slide animations, and builds the LocationUtil whose delegate later fills coordinates, the
 * address text and the POI list. initViews then binds the views and starts the first fix through
 * getLocation, which needs locationUtil, so initData has to run first. changeKeyboardState is the
 * one switch between the keyboard and the face, audio and visibility panels. Uploaded images go
 * into the text as marker-delimited spans, and their bitmaps are held weakly until onDestroy
 * recycles them.
 */
package com.brasanix.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.brasanix.ad.android.ui.widget.AdView;
import com.brasanix.base.activity.adapter.FacePagerAdapter;
import com.brasanix.base.activity.adapter.PoiAdapter;
import com.brasanix.base.activity.utils.MCFaceUtil;
import com.brasanix.base.activity.utils.MCTouchUtil;
import com.brasanix.base.activity.view.MCProgressBar;
import com.brasanix.base.activity.view.MCSetVisibleView;
import com.brasanix.forum.android.model.LocationModel;
import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.service.LocationService;
import com.brasanix.forum.android.service.delegate.MCLocationListener;
import com.brasanix.forum.android.service.impl.LocationServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.forum.android.util.ImageUtil;
import com.brasanix.forum.android.util.LocationUtil;
import com.brasanix.forum.android.util.LocationUtil.LocationDelegate;
import com.brasanix.forum.android.util.MCLogUtil;
import com.brasanix.forum.android.util.PhoneUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public abstract class BasePublishTopicActivity extends BasePhotoActivity{
	
	/**
	 * Maps each uploaded image path to a weak reference to the bitmap shown for it in the editor,
	 * so the bitmap can still be collected. recycleImageCache recycles whatever bitmaps are still
	 * alive.
	 */
	protected HashMap<String, WeakReference<Bitmap>> imageCache; 
	
	// 输入栏图标
	protected TextView titleLabelText;
	protected Button backBtn;
	protected Button publishBtn;
	protected RelativeLayout publishBarBox;
	protected LinearLayout publishBar;
	protected ImageView chooseFace;
	protected ImageView takePhoto;
	protected ImageView takePicture;
	protected ImageView takeVoice;
	protected ImageView takeLocation;
	protected ImageView setVisible;
	
	//可见view
	protected RadioGroup setVisibleGroup;
	protected EditText titleEdit;
	protected ListView boardListview;
	protected EditText selectBoardImg;
	protected LinearLayout contentTransparentLayout;
	protected EditText contentEdit;
	protected AdView adView;
	
	//语音布局
	protected RelativeLayout audioLayout;
	
	//表情布局
	protected LinearLayout faceLayout;
	protected ViewPager facePager;
	protected ImageView select1;
	protected ImageView select2;
	protected ImageView select3;
	
	/**
	 * Page indicator dots in pager order: when page i is selected, selects[i] gets the highlighted
	 * drawable and the others get the normal one.
	 */
	protected ImageView[] selects;
	protected List<LinkedHashMap> faceList;
	protected FacePagerAdapter facePagerAdapter;
	//地址布局
	private RelativeLayout publishLocationBox;
	private TextView publishLocationText;
	protected TextView poiText;
	protected ListView poiList;
	protected TextView noPoiText;
	
	private RelativeLayout poiBox;
	
	private LocationService locationService;
	
	private RelativeLayout poiLoadingContainer;
	private MCProgressBar poiProgressBar;
	
	/**
	 * Coordinates of the latest fix, filled from the cached model in initLocation or by the
	 * location delegate.
	 */
	protected double longitude;
	protected double latitude;
	/**
	 * Text shown as the post location: baseLocationStr plus the name of any picked POI.
	 */
	protected String locationStr;
	/**
	 * Address from the fix alone. A POI pick always rebuilds locationStr from this value, so
	 * choosing a second POI replaces the first rather than appending to it.
	 */
	protected String baseLocationStr;
	/**
	 * Board whose "boards"/"upload" permission is checked, together with the user group's, before
	 * the photo dialog opens.
	 */
	protected long boardId;
	private LocationUtil locationUtil;
	private LocationModel locationModel;
	
	private TranslateAnimation openAnimation;
	private TranslateAnimation closeAnimation;
	private List<String> pois;
	private PoiAdapter poiAdapter;
	
	private List<RadioButton> visibleList;
	
	protected AlertDialog.Builder exitAlertDialog;
	private AlertDialog.Builder takePicDialog;
	
	/**
	 * Panel states handled by changeKeyboardState. KEYBOARD_STATE_HIDE has no case of its own and
	 * falls to the default branch.
	 */
	protected final int KEYBOARD_STATE_HIDE = 0;
	protected final int KEYBOARD_STATE_SHOW = 1;
	protected final int FACE_STATE_SHOW = 2;
	protected final int AUDIO_STATE_SHOW = 3;
	protected final int VISIBLE_STATE_SHOW = 4;
	protected int keyboardState = KEYBOARD_STATE_SHOW;
	
	/**
	 * False while a fix started by getLocation is pending. It becomes true on any delegate result,
	 * including failures, or when location is turned off.
	 */
	protected boolean locationComplete = false;
	/**
	 * Set only when a fix yields coordinates and an address. Until then, tapping the location box
	 * does not open the POI list.
	 */
	private boolean isLocationSucc = false;
	
	protected final int REQUIRE_LOCATION_ON = 1;
	protected final int REQUIRE_LOCATION_OFF = 0;
	/**
	 * Starts OFF, so the getLocation call from initLocationView switches location on. Each later
	 * toolbar tap flips it.
	 */
	protected int requireLocation = REQUIRE_LOCATION_OFF;
	
	/**
	 * Option values passed to MCSetVisibleView for the three radio buttons, in this order.
	 */
	private final int NORMAL_VISIBLE = 1;
	private final int REPLY_VISIBLE = 2;
	private final int ONLY_MODERATOR_VISIBLE = 3;
	/**
	 * Starts as NORMAL_VISIBLE. After any check it holds the id of the checked RadioButton taken
	 * from onCheckedChanged.
	 */
	protected int selectVisibleId = NORMAL_VISIBLE;
	
	/**
	 * Parsed from string resources in initData. A value that is not an integer there throws
	 * NumberFormatException.
	 */
	int publicTopicPosition;
	int replyTopicPosition;
	/**
	 * While true, the publish button does not call publicTopic again.
	 */
	protected boolean publishIng = false;
	

	/**
	 * Marker characters that frame an inserted image path in the content text. splitChar opens and
	 * closes the tag, and tagImg follows the opening one.
	 */
	protected final char splitChar = 0x00df;
	protected final char tagImg = 0x00e1;
	
	private RelativeLayout loadingBox;
	private MCProgressBar progressBar;
	
	protected final int titleMaxLen = 25;
	protected final int contentMaxLen = 7000;
	
	protected boolean canPublishTopic = false;
	
	@Override
	protected void initData() {
		super.initData();
		// Upload mode value handed to the photo base class before its pickers are used.
		uploadType = 2;
		
		faceList = MCFaceUtil.getFaceConstant(this).getFaceList();
		
		initLocation();
		
		// Slides the POI box from y offset 550 up to 30 over 300 ms. closeAnimation slides it from
		// 30 to 500. start() only arms them; each takes effect once attached with setAnimation.
		openAnimation = new TranslateAnimation(0, 0, 550, 30);
		openAnimation.setDuration(300);
		openAnimation.start();

		closeAnimation = new TranslateAnimation(0, 0, 30, 500);
		closeAnimation.setDuration(300);
		closeAnimation.start();
		
		imageCache = new HashMap<String, WeakReference<Bitmap>>();
		
		publicTopicPosition = new Integer(resource.getString("mc_forum_public_topic_position"));
		replyTopicPosition = new Integer(resource.getString("mc_forum_reply_topic_position"));
		
		initExitAlertDialog();
	}
	
	/**
	 * Prefills coordinates and address from the locally stored location of the logged-in user and
	 * marks the location complete, so a post can go out before any new fix arrives. It then builds
	 * the LocationUtil delegate that handles POI and fix results.
	 */
	private void initLocation(){
		locationService = new LocationServiceImpl(this);
		
		locationModel = locationService.getLocalLocationInfo(
				new UserServiceImpl(this).getLoginUserId());
		if (locationModel != null) {
			longitude = locationModel.getLongitude();
			latitude = locationModel.getLatitude();
			locationStr = locationModel.getAddrStr();
			locationComplete = true;
		}
		
		locationUtil = new LocationUtil(this, true, new LocationDelegate() {
			
			@Override
			public void onReceivePoi(boolean hasPoi, List<String> poi) {
				// POI results end the POI spinner. An empty or missing list shows noPoiText and
				// leaves pois unchanged; otherwise the adapter is given the new list.
				poiProgressBar.stop();
				poiLoadingContainer.setVisibility(View.GONE);
				if (!hasPoi || poi == null || poi.isEmpty()) {
					noPoiText.setVisibility(View.VISIBLE);
				} else {
					pois = poi;
					poiAdapter.setPoi(poi);
					poiAdapter.notifyDataSetChanged();
					poiAdapter.notifyDataSetInvalidated();
				}
			}
			
			@Override
			public void locationResults(BDLocation location) {
				// A network fix builds the address from city, district and street, e.g. city "A",
				// district "B", street "C" gives "ABC" for both location strings. Criteria and
				// network exceptions only show a failure text. Server errors and every other type
				// fall back to the phone's own location.
				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
					baseLocationStr = locationStr = location.getCity() +
							location.getDistrict() + location.getStreet();
					isLocationSucc = true;
					
					locationComplete(locationStr);
				} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
					locationComplete(resource.getString(
							"mc_forum_location_fail_warn"));
				} else if (location.getLocType() == BDLocation.TypeServerError) {
					// 服务器错误 使用手机定位
					PhoneUtil.getLocation(BasePublishTopicActivity.this,
							new MCLocationListener() {
						
						@Override
						public void onLocationChanged(Location l) {
							if (l != null) {
								// The phone fix is saved through a new LocationServiceImpl, and
								// the address is taken from the saved model rather than from the
								// raw Location.
								locationModel = new LocationServiceImpl(
										BasePublishTopicActivity.this).saveLocation(
										l.getLongitude(), l.getLatitude());
								
								longitude = locationModel.getLongitude();
								latitude = locationModel.getLatitude();
								baseLocationStr = locationStr =
										locationModel.getAddrStr();
								isLocationSucc = true;
								
								locationComplete(locationStr);
							} else {
								locationComplete(
										resource.getString(
												"mc_forum_service_location_fail_warn"));
							}
						}
					});
				} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
					locationComplete(resource.getString("mc_forum_connection_fail"));
				} else {
					// 使用手机定位
					PhoneUtil.getLocation(BasePublishTopicActivity.this,
							new MCLocationListener() {
						
						@Override
						public void onLocationChanged(Location l) {
							if (l != null) {
								locationModel = new LocationServiceImpl(
										BasePublishTopicActivity.this).saveLocation(
										l.getLongitude(), l.getLatitude());
								longitude = locationModel.getLongitude();
								latitude = locationModel.getLatitude();
								baseLocationStr = locationStr =
										locationModel.getAddrStr();
								isLocationSucc = true;
								
								locationComplete(locationStr);
							} else {
								locationComplete(
										resource.getString(
												"mc_forum_location_fail_warn"));
							}
						}
					});
				}
			}
		});
		// Asks LocationUtil to deliver POIs as well, so onReceivePoi runs after a fix.
		locationUtil.setRequestPoi(true);
	}
	
	/**
	 * Common end of every location attempt: marks it complete, posts the hiding of the loading
	 * box, and shows either the address or a failure message.
	 */
	private void locationComplete(String text) {
		locationComplete = true;
		hideLoadingBox();
		publishLocationText.setText(text);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		// Runs before initLocationView because getLocation posts showLoadingBox, whose runnable
		// needs loadingBox and progressBar already bound.
		initLoadingBox();
		titleLabelText = (TextView) findViewById(resource
				.getViewId("mc_forum_public_label_text"));
		backBtn = (Button) findViewById(resource.getViewId("mc_forum_back_btn"));
		publishBtn = (Button) findViewById(resource
				.getViewId("mc_forum_public_btn"));
		publishBarBox = (RelativeLayout) findViewById(resource
				.getViewId("mc_forum_public_bar_box"));
		publishBar = (LinearLayout) findViewById(resource
				.getViewId("mc_forum_publish_bar"));
		chooseFace = (ImageView) findViewById(resource
				.getViewId("mc_forum_choose_face"));
		takePhoto = (ImageView) findViewById(resource
				.getViewId("mc_forum_take_photo"));
		takePicture = (ImageView) findViewById(resource.getViewId("mc_forum_take_picture"));
		takeVoice = (ImageView) findViewById(resource
				.getViewId("mc_forum_take_voice"));
		takeLocation = (ImageView) findViewById(resource
				.getViewId("mc_forum_take_location"));
		setVisible = (ImageView) findViewById(resource
				.getViewId("mc_forum_set_visible"));
		setVisibleGroup = (RadioGroup) findViewById(resource.getViewId("mc_forum_set_visible_group"));
		titleEdit = (EditText) findViewById(resource
				.getViewId("mc_forum_title_edit"));
		boardListview = (ListView) findViewById(resource.getViewId("mc_forum_board_lv"));
		selectBoardImg = (EditText) findViewById(resource.getViewId("mc_forum_publish_board_edit"));
		contentEdit = (EditText) findViewById(resource
				.getViewId("mc_forum_content_edit"));
		contentTransparentLayout = (LinearLayout) findViewById(resource.getViewId("mc_forum_content_transparent_layout"));
		adView = (AdView) findViewById(resource.getViewId("mc_ad_box"));
		audioLayout = (RelativeLayout) findViewById(resource.getViewId("mc_forum_audio_layout"));
		
		initFaceView();
		initLocationView();
		initVisibleView();
		// 扩大点击区域
		MCTouchUtil.createTouchDelegate(chooseFace, 10);
		MCTouchUtil.createTouchDelegate(takePhoto, 10);
		MCTouchUtil.createTouchDelegate(takePicture, 10);
		MCTouchUtil.createTouchDelegate(takeVoice, 10);
		MCTouchUtil.createTouchDelegate(takeLocation, 10);
		MCTouchUtil.createTouchDelegate(setVisible, 10);
		// 初始状态下隐藏
		boardListview.setVisibility(View.GONE);
		
		String [] takePicItems = new String[] {
			resource.getString("mc_forum_publish_take_photo"),
			resource.getString("mc_forum_publish_take_picture")
		};
		// Photo chooser: item 0 opens the camera, and any other item opens the local gallery.
		takePicDialog = new AlertDialog.Builder(this)
				.setTitle(resource.getString("mc_forum_function"))
				.setItems(takePicItems, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							cameraPhotoListener();
						} else {
							localPhotoListener();
						}
					}
				});
	}
	
	
	private void initFaceView() {
		faceLayout = (LinearLayout) findViewById(resource.getViewId("mc_forum_face_layout"));
		facePager = (ViewPager) findViewById(resource.getViewId("mc_forum_face_pager"));
		select1 = (ImageView) findViewById(resource.getViewId("mc_forum_select1"));
		select2 = (ImageView) findViewById(resource.getViewId("mc_forum_select2"));
		select3 = (ImageView) findViewById(resource.getViewId("mc_forum_select3"));
		
		// Dot order must match the pager's page order for onPageSelected to highlight the right
		// dot.
		selects = new ImageView[] {select1, select2, select3};
		
		facePagerAdapter = new FacePagerAdapter(this, faceList);
		facePager.setAdapter(facePagerAdapter);
	}
	
	private void initLocationView() {
		publishLocationBox = (RelativeLayout) findViewById(resource.getViewId("mc_forum_publish_location_box"));
		publishLocationText = (TextView) findViewById(resource.getViewId("mc_forum_publish_location_text"));
		poiBox = (RelativeLayout) findViewById(resource.getViewId("mc_froum_poi_box"));
		poiText = (TextView) findViewById(resource.getViewId("mc_forum_poi_text"));
		noPoiText = (TextView) findViewById(resource.getViewId("mc_forum_no_poid_Text"));
		poiList = (ListView) findViewById(resource.getViewId("mc_forum_poi_list"));
		poiLoadingContainer = (RelativeLayout) findViewById(resource.getViewId("mc_forum_poi_loading_container"));
		poiProgressBar = (MCProgressBar) findViewById(resource.getViewId("mc_forum_poi_progress_bar"));
			
		// Starts with an empty list. onReceivePoi swaps in the real POIs later.
		poiAdapter = new PoiAdapter(this, new ArrayList<String>());
		poiList.setAdapter(poiAdapter);
		
		// 开始获取位置信息
		publishLocationBox.setVisibility(View.VISIBLE);
		// Because requireLocation starts OFF, this first call turns location on and starts a fix
		// as the screen opens.
		getLocation();
	}
	
	/**
	 * Builds the three visibility options (normal, reply-only, moderator-only) and adds them to
	 * the group in that order. If the layout has no group, nothing is built.
	 */
	private void initVisibleView() {
		setVisibleGroup = (RadioGroup) findViewById(resource.getViewId("mc_forum_set_visible_group"));
		if (setVisibleGroup != null) {
			visibleList = new ArrayList<RadioButton>();
			visibleList.add(new MCSetVisibleView(this).create(
					resource.getString("mc_fourm_permission_normal_set"),
					NORMAL_VISIBLE));
			visibleList.add(new MCSetVisibleView(this).create(
					resource.getString("mc_forum_permission_reply_see"),
					REPLY_VISIBLE));
			visibleList.add(new MCSetVisibleView(this).create(
					resource.getString("mc_forum_permission_moderator_see"),
					ONLY_MODERATOR_VISIBLE));
			
			for (int i=0; i<visibleList.size(); i++) {
				setVisibleGroup.addView(visibleList.get(i));
			}
		}
	}
	
	private void initLoadingBox() {
		loadingBox = (RelativeLayout) findViewById(resource.getViewId("mc_forum_loading_container"));
		progressBar = (MCProgressBar) findViewById(resource.getViewId("mc_forum_progress_bar"));
	}
	
	@Override
	protected void initWidgetActions() {
		super.initWidgetActions();

		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subclasses decide whether there is unsaved input. If so, the save or discard
				// dialog is shown instead of closing at once.
				if (exitCheckChanged()) {
					exitAlertDialog.show();
				} else {
					finish();
				}
			}
		});

		// Returns false so the EditText still handles the touch itself, e.g. to place the cursor,
		// after focus and keyboard state are set.
		contentEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getContentEditText().requestFocus();
				changeKeyboardState(KEYBOARD_STATE_SHOW);
				boardListview.setVisibility(View.GONE);
				return false;
			}
		});
		
		contentEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getContentEditText().requestFocus();
				changeKeyboardState(KEYBOARD_STATE_SHOW);
				boardListview.setVisibility(View.GONE);
			}
		});

		contentTransparentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCLogUtil.e("contentTransparentLayout", "contentTransparentLayout");
				// Taps on the transparent overlay are forwarded to the content editor's click
				// handler, so they behave like a tap on the editor.
				contentEdit.performClick();
				boardListview.setVisibility(View.GONE);
			}
		});

		contentTransparentLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boardListview.setVisibility(View.GONE);
				return false;
			}
		});
		
		publishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The POI box is closed before publishing. publicTopic is skipped while a publish
				// is already running.
				poiBox.setVisibility(View.GONE);
				poiBox.setAnimation(closeAnimation);
				if (!publishIng) {
					publicTopic();
				}
			}
		});

		chooseFace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the face panel and the soft keyboard.
				if (keyboardState != FACE_STATE_SHOW) {
					changeKeyboardState(FACE_STATE_SHOW);
				} else {
					changeKeyboardState(KEYBOARD_STATE_SHOW);
				}
			}
		});

		takePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraPhotoListener();
			}
		});
		
		takePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both the user group's global upload permission (board -1L) and the current
				// board's upload permission must equal 1. Otherwise a warning is shown and no
				// picker opens.
				if (permService.getPermNum("usergroup", "upload", -1L) == 1 
						&& permService.getPermNum("boards", "upload", boardId) == 1) {
					takePicDialog.show();
				} else {
					warnMessageByStr(resource.getString("mc_forum_permission_cannot_upload_pic"));
				}
			}
		});

		takeLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocation();
			}
		});
		
		setVisible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the visibility panel. Closing it goes to KEYBOARD_STATE_HIDE, so the
				// keyboard stays hidden instead of reopening.
				if (keyboardState != VISIBLE_STATE_SHOW) {
					setVisible.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button6_h"));
					changeKeyboardState(VISIBLE_STATE_SHOW);
				} else {
					changeKeyboardState(KEYBOARD_STATE_HIDE);
					setVisible.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button6_n"));
				}
			}
		});
		
		setVisibleGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Shows the selected drawable on the checked button and the normal one on the
				// rest, and stores the checked button's id.
				for (int i=0; i<visibleList.size(); i++) {
					if (checkedId == visibleList.get(i).getId()) {
						visibleList.get(i).setButtonDrawable(
								resource.getDrawable("mc_forum_detail_select_h"));
						selectVisibleId = checkedId;
					} else {
						visibleList.get(i).setButtonDrawable(
								resource.getDrawable("mc_forum_detail_select_n"));
					}
				}
			}
		});
		
		facePager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < selects.length; i++) {
					if (i == position) {
						selects[i].setImageDrawable(resource.getDrawable("mc_forum_select2_2"));
					} else {
						selects[i].setImageDrawable(resource.getDrawable("mc_forum_select2_1"));
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		facePagerAdapter.setOnFaceImageClickListener(
				new FacePagerAdapter.OnFaceImageClickListener() {
			
			@Override
			public void onFaceImageClick(String tag, Drawable drawable) {
				// The ImageSpan covers the whole tag, so the editor shows the face image while the
				// underlying text keeps the tag string. It is inserted at the current cursor end.
				SpannableStringBuilder spannable =
						new SpannableStringBuilder(tag);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				spannable.setSpan(span, 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				int insertPos = getContentEditText().getSelectionEnd();
				getContentEditText().getText().insert(insertPos, spannable);
			}
		});
		
		publishLocationBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The POI list opens only after a successful fix. An empty list shows a spinner
				// until onReceivePoi arrives, unless it has already come with none.
				if (isLocationSucc) {
					openAnimation.start();
					poiBox.setAnimation(openAnimation);
					
					// noPoiText being visible means POI results already came back empty. In that
					// case the box opens showing that message instead of a spinner.
					if ((pois == null || pois.isEmpty()) && noPoiText.getVisibility() != View.VISIBLE) {
						poiBox.setVisibility(View.VISIBLE);
						poiLoadingContainer.setVisibility(View.VISIBLE);
						poiProgressBar.show();
					} else {
						poiBox.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		poiList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				closeAnimation.start();
				poiBox.setAnimation(closeAnimation);
				poiBox.setVisibility(View.GONE);

				// For example, baseLocationStr "ABC" and POI "Library" give "ABCLibrary" as the
				// location text.
				locationStr = baseLocationStr + pois.get(position);
				publishLocationText.setText(locationStr);
			}
		});
	}
	
	/**
	 * Toggles location on the post. Turning it off hides the box and marks location complete, so
	 * nothing waits on a fix. Turning it on shows the loading box and starts a fix;
	 * locationComplete stays false until the delegate reports back.
	 */
	protected void getLocation() {
		if (requireLocation == REQUIRE_LOCATION_ON) {
			requireLocation = REQUIRE_LOCATION_OFF;
			publishLocationBox.setVisibility(View.GONE);
			locationComplete = true;
			takeLocation.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button4_n"));
		} else {
			requireLocation = REQUIRE_LOCATION_ON;
			publishLocationBox.setVisibility(View.VISIBLE);
			showLoadingBox();
			publishLocationText.setText(getResources().getString(
					resource.getStringId("mc_forum_obtain_location_info_warn")));
			// Without a location client, the failure text is shown at once and the toolbar icon
			// stays unhighlighted, though requireLocation is already ON.
			if (locationUtil.getLocationClient() == null) {
				hideLoadingBox();
				publishLocationText.setText(getResources().getString(
						resource.getStringId("mc_forum_location_fail_warn")));
			} else {
				locationComplete = false;
				locationUtil.startLocation();
				takeLocation.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button4_h"));
			}
		}
	}

	/**
	 * Built once and shown again on each exit attempt. The positive button hands off to
	 * exitSaveEvent and the negative one to exitNoSaveEvent.
	 */
	protected void initExitAlertDialog() {
		exitAlertDialog = new AlertDialog.Builder(this).setTitle(
				resource.getString("mc_forum_dialog_tip")).setMessage(
						resource.getString("mc_forum_warn_publish_title"));

		exitAlertDialog.setPositiveButton(
				resource.getString("mc_forum_warn_photo_ok"), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitSaveEvent();
					}
				});

		exitAlertDialog.setNegativeButton(
				resource.getString("mc_forum_warn_photo_cancel"), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						exitNoSaveEvent();
					}
				});
	}
	
	protected abstract void exitNoSaveEvent();
	
	protected abstract void exitSaveEvent();
	
	protected abstract boolean publicTopic();
	
	/**
	 * Stores the new state, then shows at most one of the audio, face and visibility panels. The
	 * ad is visible only with the keyboard or in the default (hidden) state. VISIBLE_STATE_SHOW
	 * leaves the setVisible icon alone because its click handler sets it.
	 */
	protected void changeKeyboardState(int kbState) {
		keyboardState = kbState;
		switch (keyboardState) {
		case KEYBOARD_STATE_SHOW:
			audioLayout.setVisibility(View.GONE);
			adView.setVisibility(View.VISIBLE);
			faceLayout.setVisibility(View.GONE);
			setVisibleGroup.setVisibility(View.GONE);
			
			chooseFace.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button1"));
			setVisible.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button6_n"));
			
			showSoftKeyboard();
			break;

		case FACE_STATE_SHOW:
			audioLayout.setVisibility(View.GONE);
			setVisibleGroup.setVisibility(View.GONE);
			
			hideSoftKeyboard();
			adView.setVisibility(View.GONE);
			
			chooseFace.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button7"));
			setVisible.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button6_n"));
			faceLayout.setVisibility(View.VISIBLE);
			break;
			
		case AUDIO_STATE_SHOW:
			audioLayout.setVisibility(View.VISIBLE);
			hideSoftKeyboard();
			adView.setVisibility(View.GONE);
			setVisibleGroup.setVisibility(View.GONE);
			
			chooseFace.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button1"));
			setVisible.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button6_n"));
			faceLayout.setVisibility(View.GONE);
			break;
		
		case VISIBLE_STATE_SHOW:
			audioLayout.setVisibility(View.GONE);
			setVisibleGroup.setVisibility(View.VISIBLE);
			
			hideSoftKeyboard();
			adView.setVisibility(View.GONE);
			
			chooseFace.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button1"));
			faceLayout.setVisibility(View.GONE);
			break;
			
		default:
			audioLayout.setVisibility(View.GONE);
			hideSoftKeyboard();
			
			faceLayout.setVisibility(View.GONE);
			setVisibleGroup.setVisibility(View.GONE);
			adView.setVisibility(View.VISIBLE);
			
			chooseFace.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button1"));
			setVisible.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button6_n"));
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the first open panel in this order: POI box, faces, audio, visibility. Each
		// close consumes the key. With no panel open and unsaved changes, the exit dialog is
		// shown; otherwise the key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (poiBox.getVisibility() == View.VISIBLE) {
				poiBox.setVisibility(View.GONE);
				closeAnimation.start();
				poiBox.setAnimation(closeAnimation);
				return true;
			} else if (faceLayout.getVisibility() == View.VISIBLE) {
				faceLayout.setVisibility(View.GONE);
				chooseFace.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button1"));
				// Resets the state without showing the soft keyboard, so the next face tap opens
				// the face panel again.
				keyboardState = KEYBOARD_STATE_SHOW;
				return true;
			} else if (audioLayout.getVisibility() == View.VISIBLE){
				audioLayout.setVisibility(View.GONE);
				takeVoice.setImageResource(resource.getDrawableId("mc_forum_tools_bar_button5_n"));
				return true;
			} else if (setVisibleGroup.getVisibility() == View.VISIBLE) {
				setVisibleGroup.setVisibility(View.GONE);
				setVisible.setImageResource(resource.getDrawableId(
						"mc_forum_tools_bar_button6_n"));
				return true;
			} else {
				if (exitCheckChanged()) {
					exitAlertDialog.show();
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Posted to mHandler so location callbacks can call it. The loading box changes on the
	 * handler's thread, not inside the caller.
	 */
	private void showLoadingBox() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadingBox.setVisibility(View.VISIBLE);
				progressBar.show();
			}
		});
	}
	
	private void hideLoadingBox() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Acts only when the box is visible, so repeated completions do not hide the
				// progress bar twice.
				if (loadingBox.getVisibility() == View.VISIBLE) {
					loadingBox.setVisibility(View.GONE);
					progressBar.hide();
				}
			}
		});
	}
	
	/**获取文本输入域**/
	protected EditText getContentEditText() {
		return contentEdit;
	}

	protected abstract boolean exitCheckChanged();
    
    @Override
    protected void updateUIAfterUpload(UploadPicModel model) {
    	// Stores the server upload path in the text, while the preview bitmap is decoded from the
    	// locally changed file.
    	updateUIAfterUpload(model.getUploadPath(), 
    			ImageUtil.getBitmapFromMedia(this, model.getChangePath()));
    }
    
    /**
     * Places the image on its own line. If the character before the cursor is neither a newline
     * nor absent, a newline goes in first. The tag is inserted with an ImageSpan over the whole
     * marker string, then a newline follows. The cursor is read again before each insert, so each
     * piece lands after the previous one.
     */
    protected void updateUIAfterUpload(String path, Bitmap bitmap) {
		imageCache.put(path, new WeakReference<Bitmap>(bitmap));
		
		String content = getContentEditText().getText().toString();
		int selectionEnd = getContentEditText().getSelectionEnd();
		
		char lastC = 0x00;
		// At cursor 0, charAt(-1) throws, so lastC stays 0 and no leading newline is added. For
		// example, with "abc" and the cursor at 3, lastC is 'c' and a newline is inserted first.
		try {
			lastC = content.charAt(selectionEnd - 1);
		} catch (Exception ex) {
			
		}
		if (lastC != 0x00 && lastC != '\n') {
			getContentEditText().getText().insert(selectionEnd, "\n");
		}
		
		// 图片标记：splitChar + tagImg + 路径 + splitChar
		String uploadPath = 
				splitChar + "" + tagImg 
				+ path + splitChar;
		
		SpannableStringBuilder spannable = new SpannableStringBuilder(uploadPath);
		ImageSpan span = new ImageSpan(this, bitmap, ImageSpan.ALIGN_BASELINE);
		spannable.setSpan(span, 0, uploadPath.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		int insertPos = getContentEditText().getSelectionEnd();
		getContentEditText().getText().insert(insertPos, spannable);
		
		// 每上传一张图片后输入一个换行
		insertPos = getContentEditText().getSelectionEnd();
		getContentEditText().getText().insert(insertPos, "\n");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Bitmaps are recycled, location updates stopped and the ad view freed as the activity is
    	// destroyed.
    	recycleImageCache();
    	if (locationUtil != null) {
    		locationUtil.stopLocation();
    	}
    	adView.free();
    }
    
    /**
     * Walks every cached entry and recycles each bitmap that is still reachable and not already
     * recycled, skipping cleared weak references. Then it empties the map.
     */
    private void recycleImageCache() {
    	if (imageCache == null || imageCache.isEmpty()) {
    		return;
    	}
    	Set<String> keySet = imageCache.keySet();
    	Iterator<String> iterator = keySet.iterator();
    	while (iterator.hasNext()) {
    		String key = iterator.next();
    		WeakReference<Bitmap> weakReference = imageCache.get(key);
    		if (weakReference != null) {
    			Bitmap bitmap = weakReference.get();
    			if (bitmap != null) {
	    			if (!bitmap.isRecycled()) {
	    				bitmap.recycle();
	    			}
    			}
    		}
    	}
    	imageCache.clear();
    }
}

/*
 * Builds the app's home screen, which shows pinned friends in a draggable grid at the top of a
 * slide-expandable friend list. Friend lists are fetched over HTTP through HttpLoader and handed
 * to IMDatabaseManager. Whenever the database reports a change through the registered listener,
 * worker threads re-read it and post the results through mHandler, so the adapters are only filled
 * on the main thread. Moving a friend into or out of the grid, and deleting a friend, first ask
 * the server and only then change the local database and reload. Socket listeners and broadcast
 * receivers registered in onCreate and removed in onDestroy refresh the lists and the
 * pending-request badge, and handle logout.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.adapter.DragAdapter;
import com.torvano.im.adapter.FriendsListAdapter;
import com.torvano.im.data.AskAddFriendData;
import com.torvano.im.data.PhoneNumberBean;
import com.torvano.im.data.UpdateFriendResponseBean;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMContactDBManager;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.dialog.BaseDialog;
import com.torvano.im.dialog.LoginOutPromptDialog;
import com.torvano.im.dialog.ProgressDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.DeleteFriendInfo;
import com.torvano.im.http.GetAllGroupListInfo;
import com.torvano.im.http.GetGridFriendListInfo;
import com.torvano.im.http.GetNormalFriendListInfo;
import com.torvano.im.http.HttpConst;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UpdateFriendTypeOrLocation;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.DeleteFriendBean;
import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.http.bean.NormalFriendBean;
import com.torvano.im.http.bean.UserInfoBean;
import com.torvano.im.http.getUserInfo;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.AddFriendMsgListener;
import com.torvano.im.socket.MatchContactListener;
import com.torvano.im.socket.MySocketBase;
import com.torvano.im.socket.ReceiveMessageService;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SendOutMessageService;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.Utils;
import com.torvano.im.widget.DragGridView;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.ExpandListener;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener itself, so the two title-bar images and the four popup entries
 * all share one onClick switch keyed on view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key under which start stores the caller's login flag.
	 */
	private static final String IS_NEED_LOGIN = "isLogin";

	private DragGridView mDragGridView;
	private DragAdapter mGridViewAdapter;
	private ActionSlideExpandableListView mListview;
	private FriendsListAdapter mListViewAdapter;

	private PopupWindow mPopupWindow;
	private View mPopupWindowView;
	private ProgressDialog mProgressDialog;

	/**
	 * Rebuilt from the server response on each successful fetch and passed to the database; the
	 * adapters are filled from database reads instead.
	 */
	List<FriendDatabaseBean> mGridFriendBeanList;
	List<FriendDatabaseBean> mNormalDBBeanList;

	/**
	 * Values of Message.what that the handlerNotify methods post to mHandler; handleMessage
	 * switches on them.
	 */
	private static final int WHAT_UPDATE_GRID_FRIEND_LIST = 1;
	private static final int WHAT_UPDATE_NORMAL_FRIEND_LIST = 2;
	private static final int WHAT_UPDATE_SHOW_RED_POINT = 3;
	private static final int WHAT_UPDATE_GROUP_MANAGER = 4;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity Context, such as a service or the
	 * application, without Android rejecting the start.
	 */
	public static void start(Context ctx, boolean isNeedLogin) {
		Intent intent = new Intent();
		intent.setClass(ctx, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(IS_NEED_LOGIN, isNeedLogin);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().addActivity(MainActivity.this);
		setContentView(R.layout.activity_main);

		mProgressDialog = new ProgressDialog(this);

		initView();
		initPopupWindow();
		// Cached lists are read from the database first, so the screen can fill before the HTTP
		// requests below return.
		getFriendListFromDB();
		getGridFriendListFromDB();
		// The database listener is registered before the fetches, so any change reported after
		// this point reloads both lists.
		initDBListener();
		initAddFriendListener();
		getFriendList();
		getGridFriendList();

		IntentFilter filter = new IntentFilter("action_broadcast_friend_list_update");
		registerReceiver(mFriendListUpdateBroadcastReceive, filter);
		IntentFilter loginOutFilter = new IntentFilter("loginOutBroadCast");
		registerReceiver(mLoginOutBroadcastReceive, loginOutFilter);
		// Must run after initPopupWindow, because it writes the request count into
		// mPopupWindowView when that view exists.
		showTitleRedPoint();
		getGroupListAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// SocketReceiveTools and IMDatabaseManager are reached through getInstance, and the
		// listeners are inner objects of this activity. Unregistering the same instances here
		// keeps those shared objects from calling back into a destroyed screen.
		unregisterReceiver(mFriendListUpdateBroadcastReceive);
		unregisterReceiver(mLoginOutBroadcastReceive);
		unRejistListener();
		SocketReceiveTools.getInstance(this).setUnOnAddFriendListener(addFriendMsgListener);
		SocketReceiveTools.getInstance(this).setUnMatchContactListener(matchContactListener);
	}

	private void initView() {
		// The grid comes from its own layout inflated with no parent. It only appears on screen as
		// the list header added below, so it scrolls together with the list rows.
		View childView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.friends_grid, null);
		mDragGridView = (DragGridView) childView
				.findViewById(R.id.dragGridView);
		mListview = (ActionSlideExpandableListView) findViewById(R.id.listview);
		mLiftImageBtn = (ImageView) findViewById(R.id.lift_image);
		mRightImageBtn = (ImageView) findViewById(R.id.right_image);
		mLiftImageBtn.setOnClickListener(this);
		mRightImageBtn.setOnClickListener(this);

		mGridViewAdapter = new DragAdapter(MainActivity.this);
		mDragGridView.setAdapter(mGridViewAdapter);
		mListViewAdapter = new FriendsListAdapter(MainActivity.this);
		// Called before setAdapter; older Android versions reject addHeaderView on a list that
		// already has an adapter. The header also shifts list positions by one, which onItemClick
		// corrects for.
		mListview.addHeaderView(mDragGridView);
		// Wraps the friend adapter so rows can slide open an action panel; the callback records
		// which row's panel is showing.
		SlideExpandableListAdapter seListAdapter = new SlideExpandableListAdapter(
				mListViewAdapter,
				new AbstractSlideExpandableListAdapter.OnBottomViewClickListener() {

					@Override
					public void onButtonViewIsShow(int position,
							int lastPosition, View button) {
						if (mListViewAdapter != null) {
							mListViewAdapter
									.setCurrentOnClickItemPosition(position);
						}
					}
				});
		// Rows are redrawn when an expand animation ends or a panel closes, so each row matches
		// the adapter's current open-position state.
		seListAdapter.setExpandListener(new ExpandListener() {

			@Override
			public void onExpandStart(View v, int position) {
			}

			@Override
			public void onExpandEnd(View v, int position) {
				mListViewAdapter.notifyDataSetChanged();
			}

			@Override
			public void onExpandClose() {
				mListViewAdapter.notifyDataSetChanged();
			}
		});

		mListview.setAdapter(seListAdapter);
		// Only clicks on the three listed view ids reach handleClickAction, together with the
		// friend bound to that row.
		mListview.setItemActionListener(
				new ActionSlideExpandableListView.OnActionClickListener() {

					@Override
					public void onClick(View itemView, View clickedView,
							int position, boolean isOpened) {
						FriendDatabaseBean friendBean = mListViewAdapter.getItem(
								position).mFriendDatabaseBean;
						handleClickAction(clickedView.getId(), friendBean,
								position);
					}
				}, R.id.add_grid, R.id.percent, R.id.delete);

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position - 1: the grid header occupies the first row
				FriendsListAdapter.FriendsAdapterBean friendsAdapterBean = mListViewAdapter
						.getItem(position - 1);
				FriendDatabaseBean bean = friendsAdapterBean.mFriendDatabaseBean;
				// Routing depends on the row type: type 0 opens that user's personal center, a
				// friend row opens chat, and the group-manager row opens the group list. Any other
				// type does nothing.
				if(friendsAdapterBean.mAdapterDataType == 0) {
					PersonalCenterActivity.start(MainActivity.this,
							bean.getId());
				} else if(friendsAdapterBean.mAdapterDataType == FriendsListAdapter.TYPE_FRIEND) {
					ChatActivity.start(MainActivity.this, bean);
				} else if(friendsAdapterBean.mAdapterDataType == FriendsListAdapter.TYPE_GROUP_MANAGER) {
					GroupListActivity.start(MainActivity.this);
				}
			}
		});

		mListViewAdapter
				.setOnClickItemListenerMy(new FriendsListAdapter.OnClickItemListenerMy() {
					@Override
					public void onClickOpen(FriendsListAdapter adapter,
							int position) {
					}
				});

		mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tap order matters. While a delete button is showing, a tap only hides it, with
				// -1 meaning no cell. Otherwise a cell whose friend has an id opens chat, and a
				// cell with an empty id is a free slot that opens the add-friend screen.
				FriendDatabaseBean bean = mGridViewAdapter.getItem(position);
				String beanid = bean.getId();
				if (mGridViewAdapter.getIsShowDelete()) {
					mGridViewAdapter.setIsShowDeleteBtn(false, -1);
				} else if (bean != null && !TextUtils.isEmpty(beanid)) {
					ChatActivity.start(MainActivity.this, bean);
				} else {
					AddFriendActivity.start(MainActivity.this, AddFriendActivity.DATA_FROM_HTTP);
				}
			}
		});
		mDragGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Shows the delete button on the pressed cell. The long press is consumed,
						// else lifting the finger counts as a tap, which hides the button again.
						mGridViewAdapter.setIsShowDeleteBtn(true, position);
						return true;
					}
				});

		mGridViewAdapter
				.setOnClickDeleteItemListenerMy(new DragAdapter.OnClickDeleteItemListenerMy() {

					@Override
					public void onDelete(DragAdapter adapter, int position) {
						// Deleting from the grid does not remove the friend. It moves them back to
						// the normal list through removeGridFriend and then leaves delete mode.
						FriendDatabaseBean bean = adapter.getItem(position);
						removeGridFriend(bean.getId());
						mGridViewAdapter.setIsShowDeleteBtn(false, -1);
					}
				});
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state hides the grid's delete button, so it never stays
				// visible on a cell that has scrolled away.
				mGridViewAdapter.setIsShowDeleteBtn(false, -1);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private AddFriendMsgListener addFriendMsgListener;
	private MatchContactListener matchContactListener;

	/**
	 * Friend-request messages from the socket refresh the red point and refetch both lists, while
	 * contact-match results only refresh the red point. The listeners are kept in fields so
	 * onDestroy can unregister the exact same instances.
	 */
	private void initAddFriendListener() {
		addFriendMsgListener = new AddFriendMsgListener() {
			@Override
			public void onAddFriendMsg(AskAddFriendData addFriendData) {
				showTitleRedPoint();
				getFriendList();
				getGridFriendList();
			}
		};
		SocketReceiveTools.getInstance(this).setOnAddFriendListener(
				addFriendMsgListener);

		matchContactListener = new MatchContactListener() {
			@Override
			public void onMatchContactResult(DefaultMessageBean matchMessageBean) {
				showTitleRedPoint();
			}
		};
		SocketReceiveTools.getInstance(this).setOnMatchContactListener(
				matchContactListener);
	}

	/**
	 * The popup is focusable and outside-touchable, so touching outside it dismisses it. Older
	 * Android versions only allow that outside dismissal when a background drawable is set, which
	 * is why a transparent one is given.
	 */
	private void initPopupWindow() {
		mPopupWindowView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.popupwindow_main_search_view, null);
		mPopupWindowView.findViewById(R.id.popupwindow_add)
				.setOnClickListener(this);
		mPopupWindowView.findViewById(R.id.popupwindow_friend_ask)
				.setOnClickListener(this);
		mPopupWindowView.findViewById(R.id.popupwindow_search)
				.setOnClickListener(this);
		mPopupWindowView.findViewById(R.id.popupwindow_friend_group)
				.setOnClickListener(this);
		mPopupWindow = new PopupWindow(mPopupWindowView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.update();
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {
		// Add and search open the same screen but with different data sources, HTTP and database
		// respectively. Every popup entry dismisses the popup after starting its screen.
		case R.id.popupwindow_add:
			AddFriendActivity.start(MainActivity.this, AddFriendActivity.DATA_FROM_HTTP);
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
			break;
		case R.id.popupwindow_search:
			AddFriendActivity.start(MainActivity.this, AddFriendActivity.DATA_FROM_DB);
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
			break;
		case R.id.popupwindow_friend_group:
			AddFriendAndCreateGroupActivity.start(MainActivity.this);
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
			break;
		case R.id.popupwindow_friend_ask:
			AddFriendMsgActivity.start(MainActivity.this);
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
			break;
		// The left title image opens the logged-in user's own personal center, using
		// Profile.getUID().
		case R.id.lift_image:
			PersonalCenterActivity.start(MainActivity.this,
					Profile.getUID());
			break;
		case R.id.right_image:
			showPopupWindow();
			break;
		default:
			break;
		}
	}

	/**
	 * Rows whose friend has an empty id are ignored. Each action then resets the adapter's click
	 * state for that row, the same state that onButtonViewIsShow sets.
	 */
	protected void handleClickAction(int id, FriendDatabaseBean friendBean,
			int position) {
		if (!TextUtils.isEmpty(friendBean.getId())) {
			switch (id) {
			case R.id.add_grid:
				addGridFriend(friendBean.getId());
				if (mListViewAdapter != null)
					mListViewAdapter.resetCurrentOnClickItemPosition(position);
				break;
			case R.id.percent:
				gotoPersonalCenterActivity(friendBean.getId());
				if (mListViewAdapter != null)
					mListViewAdapter.resetCurrentOnClickItemPosition(position);
				break;
			case R.id.delete:
				showDeleteDialog(friendBean.getId());
				if (mListViewAdapter != null)
					mListViewAdapter.resetCurrentOnClickItemPosition(position);
				break;
			default:
				break;
			}
		}

	}

	private void gotoPersonalCenterActivity(String userId) {
		PersonalCenterActivity.start(MainActivity.this, userId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (!TextUtils.isEmpty(Utils.getMyHeadImageurl())) {
			ImageLoader.getInstance().displayImage(Utils.getMyHeadImageurl(),
					mLiftImageBtn, Utils.getImageOptions());
		} else {
			ImageLoader.getInstance().displayImage(
					"drawable://" + R.drawable.default_gridview_no_head, mLiftImageBtn,
					Utils.getImageOptions());
		}
		
		// This runs on every return to the screen, so badge counts and friend changes made on
		// other screens appear here.
		showTitleRedPoint();
		getFriendList();
		getGridFriendList();

		if (mListViewAdapter != null) {
			mListViewAdapter.updateData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Skipped while no user id is stored. If the request fails, both lists fall back to the
	 * database copy. On success the server list is handed to setGridFriendList.
	 */
	private void getGridFriendList() {
		if(!TextUtils.isEmpty(Profile.getUID())) {
			HttpLoader.getInstance().submit(
					new HttpRunnable<NormalFriendBean>(MainActivity.this,
							new GetGridFriendListInfo()) {
	
						@Override
						protected void onError(BasicInfo info) {
							getGridFriendListFromDB();
							getFriendListFromDB();
						}
	
						@Override
						protected void onSucceed(BasicInfo info) {
							GetGridFriendListInfo listInfo = (GetGridFriendListInfo) info;
							List<NormalFriendBean> list = listInfo.mFriendList;
							setGridFriendList(list);
						}
					});
		}
	}

	private void getFriendList() {
		HttpLoader.getInstance().submit(
				new HttpRunnable<NormalFriendBean>(MainActivity.this,
						new GetNormalFriendListInfo(HttpConst.PAGE_START_PAGE, 2000)) {

					// A failure reloads both lists from the database, so the screen still shows
					// cached data.
					@Override
					protected void onError(BasicInfo info) {
						getGridFriendListFromDB();
						getFriendListFromDB();
					}

					@Override
					protected void onSucceed(BasicInfo info) {
						GetNormalFriendListInfo friendList = (GetNormalFriendListInfo) info;
						setNormalFriendList(friendList.mFriendList);
					}
				});
	}

	public void addGridFriend(String friendId) {
		if (mGridViewAdapter != null) {
			// getNullLocation is checked against -1 as the value meaning no free grid slot. Any
			// other value is sent as the new position; for example, slot 3 becomes
			// updateFriendType(FRIEND_TYPE_GRID, id, 3).
			int location = mGridViewAdapter.getNullLocation();
			if (location > -1) {
				updateFriendType(IMDatabaseManager.FRIEND_TYPE_GRID, friendId,
						location);
			} else {
				// Tells the user there is no free grid slot and that they must first take a friend
				// off the grid.
				Toast.makeText(MainActivity.this, "没有位置了，请从九宫格中 取下来一个好友",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void removeGridFriend(String friendId) {
		if (mGridViewAdapter != null) {
			// Moving back to the normal list sends location 0, because only grid friends use a
			// slot.
			updateFriendType(IMDatabaseManager.FRIEND_TYPE_NORMAL, friendId, 0);
		}
	}

	/**
	 * An empty id sends no request. On success the friend is removed from the local database,
	 * their matched phone contact is set back to STATE_NO_ADD, and both lists are refetched from
	 * the server.
	 */
	private void deleteFriend(final String friendId) {
		if (!TextUtils.isEmpty(friendId)) {
			HttpLoader.getInstance().submit(
					new HttpRunnable<DeleteFriendBean>(MainActivity.this,
							new DeleteFriendInfo(friendId)) {

						@Override
						protected void onError(BasicInfo info) {

						}

						@Override
						protected void onSucceed(BasicInfo info) {
							IMDatabaseManager.getInstance().deleteFriend(
									friendId);
							IMContactDBManager.getInstance(MainActivity.this)
									.updateMatchContactState(friendId, PhoneNumberBean.STATE_NO_ADD);
							getGridFriendList();
							getFriendList();
						}
					});
		}
	}

	/**
	 * The progress dialog stays up until either callback cancels it. The local database only
	 * changes when the response code equals HTTP_RESPONSE_STATE_SUCCESS. In that case the friend's
	 * type row is updated first, then their position, and both lists are reloaded from the
	 * database.
	 */
	public void updateFriendType(final int friendType, final String friendId,
			final int location) {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		HttpLoader.getInstance().submit(
				new HttpRunnable<UpdateFriendResponseBean>(MainActivity.this,
						new UpdateFriendTypeOrLocation(friendType, friendId,
								location)) {
					@Override
					protected void onError(BasicInfo info) {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}

					@Override
					protected void onSucceed(BasicInfo info) {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						UpdateFriendTypeOrLocation updateInfo = (UpdateFriendTypeOrLocation) info;
						if (updateInfo.mStatus.getCode() == HttpConst.HTTP_RESPONSE_STATE_SUCCESS) {
							IMDatabaseManager.getInstance()
									.deleteGridFriendFromDB(friendId,
											friendType);
							IMDatabaseManager.getInstance()
									.updateFriendPosition(friendId, location);
							getGridFriendListFromDB();
							getFriendListFromDB();
						}
					}
				});
	}

	// -------------------------------------------------获取数据
	private void getFriendListFromDB() {
		// Database reads run on a new thread and their results reach the UI through mHandler. A
		// null result posts nothing and skips the contact-match update. A non-null result also
		// starts a second thread that refreshes contact match states.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				List<FriendDatabaseBean> dbFriendBeanList = IMDatabaseManager
						.getInstance().getDBNormalFriendList();
				if (dbFriendBeanList != null) {
					handlerNotifyNormalFriendListUpdate(dbFriendBeanList);
					updateContactMatchResultByFriendList();
				}

			}
		});
		t.start();
	}

	private void getGridFriendListFromDB() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				List<FriendDatabaseBean> dbFriendBeanList = IMDatabaseManager
						.getInstance().getDBGridFriendList();
				// Logs the grid list size read from the database.
				MyLog.e("从数据库拿好友列表", "从数据库   九宫格 好友"+dbFriendBeanList.size());
				handlerNotifyGridFriendListUpdate(dbFriendBeanList);
			}
		});
		t.start();
	}
	
	/**
	 * Sets state "2" for every friend stored locally, keyed by "imid", in the contact table. For
	 * example, two friends A and B produce the maps {imid=A, state=2} and {imid=B, state=2} in one
	 * batch call.
	 */
	private void updateContactMatchResultByFriendList() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				List<FriendDatabaseBean> allFriendBeanList = IMDatabaseManager
						.getInstance().getAllFriendList();
				List<HashMap<String, String>> hashMapList = new ArrayList<HashMap<String, String>>();
				for(FriendDatabaseBean friendBean : allFriendBeanList) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("imid", friendBean.getId());
					map.put("state", "2");
					hashMapList.add(map);
				}
				IMContactDBManager.getInstance(MainActivity.this).updateMatchContactState(hashMapList);
			}
		});
		t.start();
	}
	

	// ----------------------------------------------显示调整
	private void showPopupWindow() {
		// Toggles the popup. It drops below the right title image, shifted right by half of that
		// image's layout width and down by 13 pixels.
		if (mPopupWindow != null) {
			if (!mPopupWindow.isShowing()) {
				mPopupWindow.showAsDropDown(mRightImageBtn,
						mRightImageBtn.getLayoutParams().width / 2, 13);
			} else {
				mPopupWindow.dismiss();
			}
		}
	}

	private void setNormalFriendList(List<NormalFriendBean> normalBeanList) {
		// Each server entry becomes a database bean tagged FRIEND_TYPE_NORMAL. An empty response
		// still replaces the stored list with an empty one.
		mNormalDBBeanList = new ArrayList<FriendDatabaseBean>();
		mNormalDBBeanList.clear();
		for (int i = 0; i < normalBeanList.size(); i++) {
			mNormalDBBeanList.add(FriendDatabaseBean.createFriendDatabaseBean(
					normalBeanList.get(i),
					IMDatabaseManager.FRIEND_TYPE_NORMAL));
		}
		IMDatabaseManager.getInstance().setHttpNormalFriendList(
				mNormalDBBeanList);
	}

	private void setGridFriendList(List<NormalFriendBean> normalBeanList) {
		// Works the same way as setNormalFriendList, but tags every entry FRIEND_TYPE_GRID.
		mGridFriendBeanList = new ArrayList<FriendDatabaseBean>();
		for (int i = 0; i < normalBeanList.size(); i++) {
			mGridFriendBeanList.add(FriendDatabaseBean.createFriendDatabaseBean(
					normalBeanList.get(i),
					IMDatabaseManager.FRIEND_TYPE_GRID));
		}
		IMDatabaseManager.getInstance().setHttpGridFriendList(
				mGridFriendBeanList);
	}

	private void initDBListener() {
		// Registers the field instance, which unRejistListener later removes by the same
		// reference.
		IMDatabaseManager.getInstance().setOnDBFriendListUpdateListener(
				mDBFriendListUpdateListener);
	}

	private void unRejistListener() {
		IMDatabaseManager.getInstance().unRejistDBFriendListUpdateListener(
				mDBFriendListUpdateListener);
	}

	private void addAddFriendMessage(String userId, String addFriendInformation) {
		if (!TextUtils.isEmpty(userId)) {
			HttpLoader.getInstance().submit(
					new HttpRunnable<UserInfoBean>(MainActivity.this,
							new getUserInfo(userId)) {

						@Override
						protected void onError(BasicInfo info) {

						}

						@Override
						protected void onSucceed(BasicInfo info) {
							if (mListViewAdapter != null) {
							}
						}
					});
		}
	}

	/**
	 * Runs socket setup off the main thread. It initializes the socket and starts the receive
	 * service before logging in.
	 */
	private void initSocket() {
		Thread socketThread = new Thread(new Runnable() {

			@Override
			public void run() {
				SocketReceiveTools.getInstance(MainActivity.this).initSocket();
				ReceiveMessageService.startReceiveService(MainActivity.this);
				SendOutMessageManager.getInstance().login();
			}
		});
		socketThread.start();
	}

	// -------------------------------------------------广播
	BroadcastReceiver mFriendListUpdateBroadcastReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_broadcast_friend_list_update".equals(action)) {

				// Refetches both lists from the server; the results reach the screen through the
				// database.
				getFriendList();
				getGridFriendList();

			}
		}
	};

	BroadcastReceiver mLoginOutBroadcastReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("loginOutBroadCast".equals(action)) {
				// The socket, stored login and send service are cleared in that order. The prompt
				// dialog is skipped when the activity is finishing, since showing a dialog on a
				// finishing activity can fail with a window token error.
				MySocketBase.getInstance().clearSocket();
				Profile.clearLogin();
				SendOutMessageService.stopService(MainActivity.this);
				if (!isFinishing()) {
					new LoginOutPromptDialog(MainActivity.this).show();
				}
			}
		}
	};

	private void handlerNotifyGridFriendListUpdate(List<FriendDatabaseBean> gridFriendList) {
		// Called from worker threads. Posting a Message hands the list to mHandler so adapters are
		// only touched on the main thread.
		Message msg = new Message();
		msg.obj = gridFriendList;
		msg.what = WHAT_UPDATE_GRID_FRIEND_LIST;
		mHandler.sendMessage(msg);
	}
	
	private void handlerNotifyNormalFriendListUpdate(List<FriendDatabaseBean> normalFriendList) {
		Message msg = new Message();
		msg.obj = normalFriendList;
		msg.what = WHAT_UPDATE_NORMAL_FRIEND_LIST;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler is
	 * bound to the main looper.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_GRID_FRIEND_LIST:
				@SuppressWarnings("unchecked")
				List<FriendDatabaseBean> gridFriendList = (List<FriendDatabaseBean>) msg.obj;
				mGridViewAdapter.setDBData(gridFriendList);
				break;
			case WHAT_UPDATE_NORMAL_FRIEND_LIST:
				@SuppressWarnings("unchecked")
				List<FriendDatabaseBean> normalFriendList = (List<FriendDatabaseBean>) msg.obj;
				mListViewAdapter.addDBFriendsData(normalFriendList);
				break;
			default:
				break;
			}
		}
	};
	
	IMDatabaseManager.OnDBFriendListUpdateListener mDBFriendListUpdateListener = new IMDatabaseManager.OnDBFriendListUpdateListener() {

		@Override
		public void dbUpdated() {
			// Any database change reloads both the normal list and the grid.
			getFriendListFromDB();
			getGridFriendListFromDB();
		}
	};

	/**
	 * 返回键：回到桌面，不退出程序
	 */

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the activity is not finished and its receivers and
		// listeners stay registered while the home screen shows.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
		
	}

	private void showTitleRedPoint() {
		int count = 0;
		// The count is the number of pending add-friend entries held by SocketReceiveTools. The
		// title red point shows for one or more entries.
		count = SocketReceiveTools.getInstance(this).getAddFriendDataList()
				.size();
		ImageView redPoint = (ImageView) findViewById(R.id.right_image_red_point);
		if (count < 1) {
			redPoint.setVisibility(View.GONE);
		} else {
			redPoint.setVisibility(View.VISIBLE);
		}
		if (mPopupWindowView != null) {
			TextView addFriendMsgCount = (TextView) mPopupWindowView
					.findViewById(R.id.popupwindow_friend_ask_count);
			if (count > 0) {
				// Only the popup badge text is capped. For example, 150 pending requests display
				// as "99", while 0 hides the badge.
				if (count > 99) {
					count = 99;
				}
				addFriendMsgCount.setVisibility(View.VISIBLE);
				addFriendMsgCount.setText("" + count);
			} else {
				addFriendMsgCount.setVisibility(View.GONE);
			}
		}
	}

	private void showDeleteDialog(final String userId) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_delete_friend, null);
		final CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.dialog_check_box);
		final BaseDialog deleteDialog = new BaseDialog(MainActivity.this);
		deleteDialog.setTitle(R.string.prompt);
		deleteDialog.setButtonOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_sure:
					// Confirming always deletes all local messages with this user. The friend is
					// deleted on the server only when the checkbox is ticked.
					IMDatabaseManager.getInstance().deleteUserAllMessage(
							userId, false);
					if (checkBox.isChecked()) {
						deleteFriend(userId);
						deleteDialog.cancel();
					} else {
						deleteDialog.cancel();
					}

					break;
				case R.id.button_cancel:
					deleteDialog.cancel();
					break;

				default:
					break;
				}

			}
		});
		// Any dismissal, whether by confirm, cancel or back, reloads both lists from the database.
		deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				getGridFriendListFromDB();
				getFriendListFromDB();
			}
		});
		deleteDialog.setCustomContent(view);
		deleteDialog.show();
	}

	private void getGroupListAll() {
		HttpLoader.getInstance().submit(
				new HttpRunnable<GroupMemberItemBean>(MainActivity.this,
						new GetAllGroupListInfo()) {

					@Override
					protected void onError(
							BasicInfo info) {
					}

					@Override
					protected void onSucceed(
							BasicInfo info) {
						// The group list is logged, then written to the database on a worker
						// thread by updateLocalGroupList.
						GetAllGroupListInfo allGroupListInfo = (GetAllGroupListInfo) info;
						MyLog.e("结果 = ",
								allGroupListInfo.mGroupList.toString());
						updateLocalGroupList(allGroupListInfo);
					}
				});
	}
	
	private void updateLocalGroupList(final GetAllGroupListInfo allGroupListInfo) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				IMDatabaseManager
				.getInstance().insertGroupListInFirst(allGroupListInfo.mGroupList);
			}
		});
		t.start();
	}

	/**
	 * Assigned in initView. onResume loads the user's head image into it, and its clicks open the
	 * user's own personal center.
	 */
	private ImageView mLiftImageBtn;

	/**
	 * Serves as the anchor for the popup and as its toggle button.
	 */
	private ImageView mRightImageBtn;
}

/*
 * Runs a single search screen in one of two modes, picked by an int extra passed through start:
 * matching the typed keyword against the locally stored friend table, or sending it to the server.
 * In database mode every text edit re-runs the query, while server mode searches only when the
 * search icon is tapped and uses typing just to hide or show the contacts row. Results fill a
 * ListView through the adapter for the current mode. Tapping a row opens the personal center when
 * the id equals the logged-in uid, otherwise the other person's information screen, and this
 * screen closes either way.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.adapter.SearchFromDBAdapter;
import com.torvano.im.adapter.SearchFromHttpAdapter;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.dialog.ProgressDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.SearchInfo;
import com.torvano.im.http.bean.SearchResultBean;
import com.torvano.im.profile.Profile;

import java.util.List;

public class AddFriendActivity extends Activity implements View.OnClickListener {

	/**
	 *搜索数据来自好友关系表.
	 */
	public static final int DATA_FROM_DB = 0;
	/**
	 *搜索从网络来.
	 */
	public static final int DATA_FROM_HTTP = 1;

	/**
	 * Intent extra key under which start stores the mode; onCreate reads it back and falls back to
	 * DATA_FROM_DB when it is absent.
	 */
	private static final String TAG_DATA_FROM = "searchFrom";

	private ListView mListView;
	private SearchFromDBAdapter mSearchFromDBAdapter;
	private SearchFromHttpAdapter mSearchFromHttpAdapter;
	private EditText mEditText;

	/**
	 * Set once in onCreate before initView runs; the title, attached adapter, text watcher, click
	 * handlers and search paths all branch on it.
	 */
	private int mDataFrom = DATA_FROM_DB;
	private ProgressDialog mProgressDialog;
	private ImageView mSearchBtn;

	/**
	 * Row that opens ContactsActivity; in server mode it is visible only while the keyword box is
	 * empty.
	 */
	private View mAddFriendByContracts;

	/**
	 * dataFrom is expected to be DATA_FROM_DB or DATA_FROM_HTTP and decides the title, the adapter
	 * and the search path.
	 */
	public static void start(Context c, int dataFrom) {
		Intent i = new Intent(c, AddFriendActivity.class);
		i.putExtra(TAG_DATA_FROM, dataFrom);
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		Intent i = getIntent() ;
		if (i != null) {
			mDataFrom = i.getIntExtra(TAG_DATA_FROM, DATA_FROM_DB);
		}
		mProgressDialog = new ProgressDialog(AddFriendActivity.this);
		initView();
	}

	private void initView() {
		findViewById(R.id.option_iv).setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.title_text_tv);
		mAddFriendByContracts = findViewById(R.id.add_friend_by_contracts_lay);
		mSearchBtn = (ImageView) findViewById(R.id.search_iv);
		mListView = (ListView) findViewById(R.id.search_listView);
		if (DATA_FROM_DB == mDataFrom) {
			title.setText(R.string.search_friend);
		} else {
			title.setText(R.string.add_friend);
		}
		mAddFriendByContracts.setOnClickListener(this);
		findViewById(R.id.search_iv).setOnClickListener(this);
		findViewById(R.id.back_iv).setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.editText);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Database results follow each keystroke, whereas server mode waits for the search
				// icon and only toggles the contacts row here.
				if (mDataFrom == DATA_FROM_DB) {
					searchFromDB();
				} else if (mDataFrom == DATA_FROM_HTTP) {
					if (mEditText.getText().toString().length() > 0) {
						mAddFriendByContracts.setVisibility(View.GONE);
					} else {
						mAddFriendByContracts.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mDataFrom == DATA_FROM_DB) {
					if (mSearchFromDBAdapter != null) {
						String userID = mSearchFromDBAdapter.getUserId(position);
						// The user's own id leads to the personal center rather than the
						// information screen used for other people.
						if (TextUtils.equals(userID, Profile.getUID())) {
							PersonalCenterActivity.start(AddFriendActivity.this, userID);
							finish();
						} else {
							PersonInformationActivity.start(AddFriendActivity.this, userID);
							finish();
						}
					}
				} else {
					if (mSearchFromHttpAdapter != null) {
						String userID = mSearchFromHttpAdapter.getUserId(position);
						if (TextUtils.equals(userID, Profile.getUID())) {
							PersonalCenterActivity.start(AddFriendActivity.this, userID);
							finish();
						} else {
							PersonInformationActivity.start(AddFriendActivity.this, userID);
							finish();
						}
					}
				}

			}
		});

		// Both adapters are created whatever the mode, but only the one matching mDataFrom is
		// attached, and the click and search paths read from that same one.
		mSearchFromHttpAdapter = new SearchFromHttpAdapter(AddFriendActivity.this);
		mSearchFromDBAdapter = new SearchFromDBAdapter(AddFriendActivity.this);
		if (mDataFrom == DATA_FROM_HTTP) {
			mListView.setAdapter(mSearchFromHttpAdapter);
		} else {
			mListView.setAdapter(mSearchFromDBAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.add_friend_by_contracts_lay:
			ContactsActivity.start(this);
			break;
		case R.id.back_iv:
			finish();
			break;
		case R.id.search_iv:
			if (mDataFrom == DATA_FROM_HTTP) {
				searchFromHttp();
			} else {
				searchFromDB();
			}
			break;
		}
	}

	private void searchFromHttp() {
		if (mSearchFromHttpAdapter != null) {
			// Old results are cleared before the request, so a failed or empty search leaves the
			// list empty.
			mSearchFromHttpAdapter.clearData();
		}
		final String keyWord = mEditText.getText().toString();

		mProgressDialog.show();
		// An empty keyword sends no request and cancels the dialog shown just above.
		if(!TextUtils.isEmpty(keyWord)) {
			HttpLoader.getInstance().submit(new HttpRunnable<SearchResultBean>(
					AddFriendActivity.this, new SearchInfo(keyWord)) {
				@Override
				protected void onError(BasicInfo info) {
					SearchInfo searchInfo = (SearchInfo)info;
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					// A failed request shows the empty view and a toast with the server's status
					// description.
					showOrHintEmptyView(true);

					if (searchInfo != null) {
						Toast.makeText(IMApplication.getInstance().getApplicationContext(),
								searchInfo.mStatus.description, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				protected void onSucceed(BasicInfo info) {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					SearchInfo searchInfo = (SearchInfo)info;

					int resultSize = searchInfo.mSearchList.size();
					if (mSearchFromHttpAdapter != null && searchInfo.mSearchList != null) {
						// A non-empty result goes into the freshly cleared adapter and shows the
						// list header; an empty one shows the empty view plus a no-result toast.
						if(resultSize > 0) {
							showOrHintEmptyView(false);
							mSearchFromHttpAdapter.addData(searchInfo.mSearchList);
						} else {
							showOrHintEmptyView(true);
							Toast.makeText(IMApplication.getInstance().getApplicationContext(),
									R.string.search_no_result, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		} else {
			mProgressDialog.cancel();
		}
	}

	private void searchFromDB() {
		if (mSearchFromDBAdapter != null){
			mSearchFromDBAdapter.clearData();
		}
		String keyWord = mEditText.getText().toString();
		// When the user deletes all the text, the list is cleared but the empty and list views
		// keep their previous visibility.
		if(!TextUtils.isEmpty(keyWord)) {
			//从数据库查询
			List<FriendDatabaseBean> friendsList = IMDatabaseManager.getInstance().searchFriendsByKeyWords(keyWord);
			if (friendsList.size() > 0) {
				showOrHintEmptyView(false);
				mSearchFromDBAdapter.addData(friendsList);
			} else {
				showOrHintEmptyView(true);
			}
		}
	}

	/**
	 * 根据参数将查询结果为空时的视图展示。
	 * @param isShow true展示， false隐藏
	 */
	private void showOrHintEmptyView(boolean isShow) {
		// The header and the results layout are always switched opposite to the empty view.
		if (isShow) {
			findViewById(R.id.friend_list_view_head).setVisibility(View.GONE);
			findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			findViewById(R.id.search_add_friend_list_lay).setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty_view).setVisibility(View.GONE);
			findViewById(R.id.friend_list_view_head).setVisibility(View.VISIBLE);
			findViewById(R.id.search_add_friend_list_lay).setVisibility(View.VISIBLE);
		}
	}
}

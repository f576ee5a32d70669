/*
 * Backs a chat list with an in-memory list of messages for either a one-to-one conversation (a
 * friend bean) or a group (a group id plus its member list). Messages enter in three ways:
 * addMessageData appends them at the end, a batch being reversed first; getNextPageData reads
 * older pages from IMDatabaseManager and inserts them at the front; the other methods update
 * entries in place. Every list change runs under mDataLock and is followed by
 * notifyDataSetChanged, except removeMessage and refreshMsgSendState, which leave the redraw to
 * the caller. getView picks a layout for each message (a bracketed notice for group operations, or
 * an incoming or outgoing bubble) and fills in time headers, avatars, text, image or voice
 * content, and send state. Taps are routed by the position stored in each view's tag to the
 * listeners the host registers, and mPrevPlayedIv holds the view whose voice animation was last
 * started.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.GroupMemberDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.utils.FaceUtils;
import com.torvano.im.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Set through setOnClickItemListener. It receives taps on content, avatars and the send-state
     * indicator through onClick, and image taps through the listener built in getView.
     */
    private OnClickItemListener mOnClickItem;
    private OnLongClickItemListener mOnLongClickListener;
    /**
     * context
     */
    private Context ctx;

    /**
     * 好友信息
     */
    private FriendDatabaseBean mFriendBean;

    /**
     * 群组id
     */
    private String mGroupId;

    /**
     * 群成员信息
     */
    private List<GroupMemberDatabaseBean> mGroupMemberList;

    /**
     * 分页数据到第几页了
     */
    private int mCurrentPageIndex = 2;

    /**
     * 加载的是否是群组聊天数据
     */
    private boolean mIsGroupChat = false;

    /**
     * 是否可以向上滚动
     */
    private boolean mIsCanScroll = true;

    /**
     * 当前正在播放音频的ImageView
     */
    private ImageView mPrevPlayedIv;

    /**
     * 消息数据
     */

    private List<DefaultMessageBean> mDataArrays = new ArrayList<DefaultMessageBean>();

    /**
     * 上一个评论的时间
     */
    long mLastTimeMillis = System.currentTimeMillis();

    /**
     * 界面布局装载器
     */
    private LayoutInflater mInflater;

    /**
     * Guards changes to mDataArrays. getCount, getItem and getView read the list without taking
     * it.
     */
    private Object mDataLock = new Object();

    /**
     * 初始化adapter
     *
     * @param friendBean friend
     */
    public ChatMsgViewAdapter(Context context, FriendDatabaseBean friendBean) {
        // One-to-one mode. friendBean must be non-null, because getUserId, getNextPageData and the
        // avatar branch of getView read it. mGroupMemberList stays null in this mode.
        ctx = context;
        mFriendBean = friendBean;
        mIsGroupChat = false;
        mInflater = LayoutInflater.from(ctx);
    }


    /**
     * Group mode. getHeadImageUrl searches memberList for every bubble row, so it must be
     * non-null. mFriendBean stays null, so the one-to-one avatar branch in getView is skipped.
     */
    public ChatMsgViewAdapter(Context context, String groupId, List<GroupMemberDatabaseBean> memberList) {
        ctx = context;
        mGroupId = groupId;
        mGroupMemberList = memberList;
        mIsGroupChat = true;
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * Appends one message at the end of the list, the bottom of the chat, and redraws.
     */
    public void addMessageData(DefaultMessageBean bean) {
        if (null != mDataArrays) {
            synchronized (mDataLock) {
                mDataArrays.add(bean);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Trims both uuids and marks the first message whose header uuid matches hb as sent, then
     * redraws and stops. If nothing matches, nothing changes and there is no redraw.
     */
    public void updateMessageSendSuccess(HeadBean hb) {
        if (null != mDataArrays) {
            synchronized (mDataLock) {
                for (int i = 0; i < mDataArrays.size(); i++) {
                    DefaultMessageBean bean = mDataArrays.get(i);
                    HeadBean messageHb = bean.getmHeadBean();
                    if (TextUtils.equals(messageHb.getmUuid().trim(), hb.getmUuid().trim())) {
                        bean.setmSendState(HeadString.MessageSendState.MESSAGE_SEND_STATE_SUCCESS);
                        this.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reverses the caller's list in place before appending it, so a batch [c, b, a] is added at
     * the end as a, b, c.
     */
    public void addMessageData(List<DefaultMessageBean> dataList) {
        if (null != mDataArrays) {
            reverse(dataList);
            synchronized (mDataLock) {
                mDataArrays.addAll(dataList);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * position must be a valid index. It marks that message as played, which hides its red
     * point on the next redraw.
     */
    public void refreshData(int position) {
        // An empty list is ignored. Otherwise position is not range-checked, and an index out of
        // range throws.
        if (mDataArrays.size() > 0) {
            synchronized (mDataLock) {
                mDataArrays.get(position).setmIsPlayed(HeadString.DEFAULT_MESSAGE_STATE_PLAYED);
                ChatMsgViewAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks as failed each message still in the sending state whose send time, parsed with
     * Long.parseLong, Utils.isOutofTime reports as past HeadString.TIME_SEND_FAILED_LONG. Messages
     * with an empty send time are skipped, and a non-numeric one throws NumberFormatException.
     * Returns true if any message changed. It does not redraw, so the caller must call
     * notifyDataSetChanged when it gets true.
     */
    public boolean refreshMsgSendState() {
        boolean isRefresh = false;
        if (mDataArrays.size() > 0) {
            synchronized (mDataLock) {
                for (int i = 0; i < mDataArrays.size(); i++) {
                    DefaultMessageBean msgBean = mDataArrays.get(i);
                    if (!TextUtils.isEmpty(msgBean.getmSendTime()) && msgBean.getmSendState() == HeadString.MessageSendState.MESSAGE_SEND_STATE_ING && Utils.isOutofTime(Long.parseLong(msgBean.getmSendTime()), HeadString.TIME_SEND_FAILED_LONG)) {
                        msgBean.setmSendState(HeadString.MessageSendState.MESSAGE_SEND_STATE_FAILED);
                        isRefresh = true;
                    }
                }
                return isRefresh;
            }
        }
        return isRefresh;
    }

    /**
     * 按guid移除一条消息
     */
    public void removeMessage(String guid) {
        // A null or empty guid is ignored. The scan runs from the end of the list, so only the
        // last message with that uuid is removed. The list is not redrawn here.
        if (!TextUtils.isEmpty(guid)) {
            synchronized (mDataLock) {
                for (int i = (mDataArrays.size() - 1); i > -1; i--) {
                    DefaultMessageBean defaultMessageBean = mDataArrays.get(i);
                    if (TextUtils.equals(defaultMessageBean.getmHeadBean().getmUuid(), guid)) {
                        mDataArrays.remove(i);
                        break;
                    }
                }
            }
        }
    }


    /**
     * 获取下一页数据
     */
    public void getNextPageData() {
        // Queries by group id or by friend id, depending on the mode, for page mCurrentPageIndex.
        // That index starts at 2 and advances after every query, even one that returns nothing.
        List<DefaultMessageBean> dataList;
        if (mIsGroupChat) {
            dataList = IMDatabaseManager.getInstance().getUserMessages(mGroupId, mCurrentPageIndex, mIsGroupChat);
        } else {
            dataList = IMDatabaseManager.getInstance().getUserMessages(mFriendBean.getId(), mCurrentPageIndex, mIsGroupChat);
        }
        mCurrentPageIndex++;

        // A non-empty page is reversed and inserted at index 0, ahead of the loaded messages.
        // mIsCanScroll records only whether this last query returned rows: an empty page sets it
        // to false, and the next successful page sets it back to true.
        if (dataList.size() > 0) {
            reverse(dataList);
            synchronized (mDataLock) {
                mDataArrays.addAll(0, dataList);
                this.notifyDataSetChanged();
            }
            mIsCanScroll = true;
        } else {
            mIsCanScroll = false;
        }
    }

    public boolean getIsCanScroll() {
        return mIsCanScroll;
    }

    /**
     * Own messages resolve to Profile.getUID(). Other messages resolve to the header sender in
     * group mode, and to the friend's id in one-to-one mode whatever the header says.
     */
    public String getUserId(int position) {
        DefaultMessageBean bean = mDataArrays.get(position);
        if (TextUtils.equals(Profile.getUID(), bean.getmHeadBean().getmFromUserId())) {
            return Profile.getUID();
        } else {
            if (mIsGroupChat) {
                return bean.getmHeadBean().getmFromUserId();
            } else {
                return mFriendBean.getId();
            }
        }

    }

    @Override
    public int getCount() {
        return mDataArrays.size();
    }

    @Override
    public DefaultMessageBean getItem(int position) {
        return mDataArrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a given message gets a new id whenever older pages are
        // inserted at index 0.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        DefaultMessageBean entity = mDataArrays.get(position);
        HeadBean headBean = null;
        if (entity != null) {
            headBean = entity.getmHeadBean();
        }

        // A message or header that is null produces no view for that row.
        if (headBean == null) {
            return null;
        } else {
            // isComMsg is true when the sender differs from the logged-in user. It picks the from
            // or to layout and decides whether the send state is shown.
            boolean isComMsg = true;
            if (TextUtils.equals(Profile.getUID(), headBean.getmFromUserId())) {
                // 自己发的消息
                isComMsg = false;
            }
            // 控件初始化
            final ViewHolder viewHolder;
            View item;
            String method = headBean.getmMethod();
            // Renaming the group, leaving it, adding a member and removing the group each use a
            // single text row showing "[ message ]". These rows get no ViewHolder, avatar, time
            // header or listeners.
            if (TextUtils.equals(method, HeadString.HeadMethod.METHOD_MODIFY_GROUP_NAME) | TextUtils.equals(method, HeadString.HeadMethod.METHOD_EXIT_GROUP) | TextUtils.equals(method, HeadString.HeadMethod.METHOD_ADD_MEMBER) | TextUtils.equals(method, HeadString.HeadMethod.METHOD_REMOVE_GROUP)) {
                item = mInflater.inflate(R.layout.chat_item_group_oper_msg, null);
                TextView contentTv = (TextView) item.findViewById(R.id.chat_msg_content);
                contentTv.setText("[ " + entity.getmSendMessage() + " ]");
            } else {
                // A new row is inflated on every call, so nothing carries over from a recycled
                // convertView and every field shown below is set explicitly.
                if (isComMsg) {
                    item = mInflater.inflate(R.layout.chat_item_from, null);
                } else {
                    item = mInflater.inflate(R.layout.chat_item_to, null);
                }
                viewHolder = new ViewHolder(item);

                // 显示用户姓名
                viewHolder.tvUserName.setVisibility(View.GONE);
                //显示用户头像
                if (null != mFriendBean) {
                    String url = "";
                    if (TextUtils.equals(Profile.getUID(), entity.getmHeadBean().getmFromUserId())) {
                        url = Profile.getPictureUrl();
                    } else {
                        url = mFriendBean.getPictureUrl();
                    }
                    if (TextUtils.isEmpty(url)) {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_chat_no_head, viewHolder.mHeadImage, Utils.getImageOptions());
                    } else {
                        ImageLoader.getInstance().displayImage(url, viewHolder.mHeadImage, Utils.getImageOptions());
                    }
                }
                //显示用户头像
                if (mIsGroupChat) {
                    String url = getHeadImageUrl(entity.getmHeadBean().getmFromUserId());
                    if (TextUtils.isEmpty(url)) {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_chat_no_head, viewHolder.mHeadImage, Utils.getImageOptions());
                    } else {
                        ImageLoader.getInstance().displayImage(url, viewHolder.mHeadImage, Utils.getImageOptions());
                    }
                }

                // The previous row, when there is one, is the basis for deciding whether this row
                // needs its own time header.
                DefaultMessageBean previousBean = null;
                if (position > 0) {
                    previousBean = mDataArrays.get(position - 1);

                }
                //显示发表时间
                if (checkIsShowTime(entity, previousBean)) {
                    viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                    viewHolder.layTime.setVisibility(View.VISIBLE);
                    viewHolder.tvSendTime.setText(Utils.getShortTimeStr(ctx, entity.getmHeadBean().getmMessageTime()));
                } else {
                    viewHolder.layTime.setVisibility(View.GONE);
                    viewHolder.tvSendTime.setVisibility(View.GONE);
                }
                //显示用户姓名
                viewHolder.tvUserName.setText(entity.getmHeadBean().getmFromUserId());

                // Both values are captured as final so the image click listener below can use them
                // after getView returns.
                final ImageView redPointIv = viewHolder.redPoint;
                final int dataType = entity.getmHeadBean().getmDataType();

                if (dataType == HeadString.HeadMessageType.TYPE_MESSAGE_TEXT) {//文本
                    viewHolder.redPoint.setVisibility(View.INVISIBLE);
                    viewHolder.tvContent.setText(entity.getmSendMessage());
                    viewHolder.tvContentLay.setVisibility(View.VISIBLE);
                    FaceUtils.readFaceToTextView(ctx, viewHolder.tvContent, entity.getmSendMessage());
                    viewHolder.imageMsg.setVisibility(View.GONE);
                } else if (dataType == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {//图片
                    viewHolder.redPoint.setVisibility(View.INVISIBLE);
                    String path = entity.getmImagePath();
                    viewHolder.imageMsg.setVisibility(View.VISIBLE);
                    if (isComMsg) {
                        viewHolder.tvContentLay.setVisibility(View.INVISIBLE);
                    }
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        viewHolder.imageMsg.setAdjustViewBounds(true);
                        ImageLoader.getInstance().displayImage("file:///" + entity.getmImagePath().trim(), viewHolder.imageMsg);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.destroyed_image, viewHolder.imageMsg);
                    }
                } else if (dataType == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {//语音
                    if (entity.getmIsPlayed() == HeadString.DEFAULT_MESSAGE_STATE_NO_PLAY) {
                        viewHolder.redPoint.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.redPoint.setVisibility(View.INVISIBLE);
                    }
                    if (isComMsg) {
                        viewHolder.tvContentLay.setVisibility(View.INVISIBLE);
                    }
                    viewHolder.imageMsg.setVisibility(View.VISIBLE);
                    if (isComMsg) {
                        viewHolder.imageMsg.setImageResource(R.drawable.record_from);
                    } else {
                        viewHolder.redPoint.setVisibility(View.INVISIBLE);
                        viewHolder.imageMsg.setImageResource(R.drawable.record_to);
                    }
                }
                // 发送状态, 1:已发送,0:发送中.-1:失败
                if (!isComMsg) {
                    if (entity.getmSendState() == HeadString.MessageSendState.MESSAGE_SEND_STATE_SUCCESS) {
                        viewHolder.mSendLoadingImage.setVisibility(View.GONE);
                    } else if (entity.getmSendState() == HeadString.MessageSendState.MESSAGE_SEND_STATE_FAILED) {
                        viewHolder.mSendLoadingImage.setIndeterminateDrawable(null);
                        viewHolder.mSendLoadingImage.setBackgroundResource(R.drawable.send_failed);
                        viewHolder.mSendLoadingImage.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mSendLoadingImage.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.send_message_loading));
                        viewHolder.mSendLoadingImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.mSendLoadingImage.setVisibility(View.GONE);
                }

                // onClick reads these tags back as Integer positions.
                viewHolder.imageMsg.setTag(position);
                viewHolder.mHeadImage.setTag(position);
                viewHolder.tvContent.setTag(position);
                viewHolder.mSendLoadingImage.setTag(position);

                viewHolder.tvContent.setOnClickListener(this);
                viewHolder.mHeadImage.setOnClickListener(this);
                viewHolder.mSendLoadingImage.setOnClickListener(this);
                // The string "true" or "false" records the message direction. The play-animation
                // methods compare it with "true" to choose the from or to drawables.
                viewHolder.imageMsg.setContentDescription(isComMsg + "");

                // An image tap marks the message as played, after a bounds check against the
                // current list size. It hides the red point at once without a redraw, starts the
                // voice animation for voice messages, and then reports onClickContent if a
                // listener is set.
                viewHolder.imageMsg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mDataArrays.size() > position) {
                            mDataArrays.get(position).setmIsPlayed(HeadString.DEFAULT_MESSAGE_STATE_PLAYED);
                        }
                        redPointIv.setVisibility(View.GONE);
                        if (dataType == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
                            startPlayAnimStart(v);
                        }
                        if (mOnClickItem != null) {
                            mOnClickItem.onClickContent(position);
                        }
                    }
                });
                viewHolder.imageMsg.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnLongClickListener != null) {
                            mOnLongClickListener.onLongClickContent(position, v);
                        }
                        // Returning false leaves the long press unconsumed, so Android can still
                        // deliver a click when the finger lifts.
                        return false;
                    }
                });
                viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnLongClickListener != null) {
                            mOnLongClickListener.onLongClickContent(position, v);
                        }
                        return false;
                    }
                });
            }
            return item;
        }
    }

    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        this.mOnClickItem = listener;
    }

    public void setOnLongClickItemListener(OnLongClickItemListener listener) {
        this.mOnLongClickListener = listener;
    }

    /**
     * Looks up all of a bubble row's child views once, right after it is inflated. Any id missing
     * from the inflated layout leaves that field null.
     */
    static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public TextView tvContent;
        public TextView tvTime;
        public ImageView imageMsg;
        public ImageView redPoint;
        public ImageView mHeadImage;
        public ProgressBar mSendLoadingImage;
        public int msgType = IMsgViewType.IMVT_COM_MSG;
        public LinearLayout layTime;
        public View tvContentLay;

        public ViewHolder(View v) {
            redPoint = (ImageView) v.findViewById(R.id.tv_chatcontent_no_read_red_point);
            mSendLoadingImage = (ProgressBar) v.findViewById(R.id.chatcontent_send_to_loading);
            mHeadImage = (ImageView) v.findViewById(R.id.iv_userhead);
            tvSendTime = (TextView) v.findViewById(R.id.tv_sendtime);
            tvUserName = (TextView) v.findViewById(R.id.tv_username);
            tvContent = (TextView) v.findViewById(R.id.tv_chatcontent);
            tvContentLay = v.findViewById(R.id.tv_chatcontent_lay);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            layTime = (LinearLayout) v.findViewById(R.id.tv_sendtime_lay);
            imageMsg = (ImageView) v.findViewById(R.id.msg_image);
        }
    }

    /**
     * Every position passed to these callbacks is an index into the current message list.
     */
    public interface OnClickItemListener {
        void onClickContent(int position);

        void onClickHead(int position);

        void onRepeatSend(int position);
    }

    public interface OnLongClickItemListener {
        void onLongClickContent(int position, View v);
    }

    /**
     * Routes a tap by view id. The view's tag must be the Integer position set in getView, and
     * mOnClickItem is called without a null check.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Object tag = v.getTag();
        int position = (Integer) tag;
        switch (viewId) {
            case R.id.iv_userhead:
                mOnClickItem.onClickHead(position);
                break;
            case R.id.tv_chatcontent:
                mOnClickItem.onClickContent(position);
                break;
            // The send-state indicator, whether spinner or failed icon, requests a resend of that
            // message.
            case R.id.chatcontent_send_to_loading:
                mOnClickItem.onRepeatSend(position);
                break;
            case R.id.msg_image:
                mOnClickItem.onClickContent(position);
                break;
        }
    }

    /**
     * 判断当前时间的时间戳，与上一个的时间戳是否超过3分钟
     */
    private boolean checkIsShowTime(String stringTime) {
        // Compares with the time kept from the previous call and then overwrites that time, so the
        // result depends on the order of calls.
        long maxDiffMillis = 3 * 60 * 1000;
        long minDiffMillis = -3 * 60 * 1000;
        long timeMillis = Utils.dateStringToMillis(stringTime);
        long diff = mLastTimeMillis - timeMillis;
        mLastTimeMillis = timeMillis;
        if (diff > maxDiffMillis || diff < minDiffMillis) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断两个时间戳之间间隔是否超过3分钟
     */
    private boolean checkIsShowTime(DefaultMessageBean defaultMessageBean, DefaultMessageBean lastBean) {
        // For example, 10:00:00 followed by 10:02:59 differs by 179000 ms, which is within the
        // 180000 ms limit, so no header is shown. 10:00:00 followed by 10:03:01 differs by 181000
        // ms, so a header is shown. A gap of more than three minutes backwards also shows one.
        long maxDiffMillis = 3 * 60 * 1000;
        if (lastBean == null) {
            //空 显示当前时间
            return true;
        } else {
            long minDiffMillis = -3 * 60 * 1000;
        /*时间转时间戳*/
            long timeMillis = Utils.dateStringToMillis(defaultMessageBean.getmHeadBean().getmMessageTime());
            long lastTimeMillis = Utils.dateStringToMillis(lastBean.getmHeadBean().getmMessageTime());
            long diff = (timeMillis - lastTimeMillis);
            if (diff > maxDiffMillis || diff < minDiffMillis) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Reverses the list in place and returns that same list.
     */
    public List<DefaultMessageBean> reverse(List<DefaultMessageBean> data) {
        Collections.reverse(data);
        return data;
    }

    /**
     * 开始播放声音动画
     */
    public void startPlayAnimStart(View v) {
        // A null view is ignored. The animation started before this one is stopped first and its
        // static icon restored. The new drawable must be an AnimationDrawable, because it is cast
        // before start.
        if (v != null) {
            stopPlayAnimStart();
            ImageView imgIv = (ImageView) v;
            if (imgIv.getContentDescription().equals("true")) {
                imgIv.setImageResource(R.drawable.drawable_anima_record_from);
            } else {
                imgIv.setImageResource(R.drawable.drawable_anima_record_to);
            }
            AnimationDrawable animationDrawable = (AnimationDrawable) imgIv.getDrawable();
            animationDrawable.start();
            mPrevPlayedIv = imgIv;
        }
    }

    /**
     * 结束其它所有播放声音动画
     */
    public void stopPlayAnimStart() {
        // Stops the tracked animation, restores the static from or to icon according to the stored
        // direction, and clears the reference, so a second call does nothing.
        if (mPrevPlayedIv != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) mPrevPlayedIv.getDrawable();
            animationDrawable.stop();
            if (mPrevPlayedIv.getContentDescription().equals("true")) {
                mPrevPlayedIv.setImageResource(R.drawable.record_from);
            } else {
                mPrevPlayedIv.setImageResource(R.drawable.record_to);
            }
            mPrevPlayedIv = null;
        }
    }

    /**
     * 会话头像
     */
    private String getHeadImageUrl(String userId) {
        // Searches the member list in order and returns the first matching member's picture URL,
        // or "" when no member has that id.
        String url = "";
        for (GroupMemberDatabaseBean bean : mGroupMemberList) {
            if (TextUtils.equals(bean.getUserID(), userId)) {
                url = bean.getPictureUrl();
                break;
            }
        }
        return url;
    }
}

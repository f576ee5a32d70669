/*
 * Receives server-pushed chat, friend, contact-match and group events and passes each one to the
 * UI listeners registered for it, sending some of them back to the server as acknowledgements
 * through SendOutMessageManager. One shared instance from getInstance holds a listener list per
 * event kind. It also keeps two in-memory lists: pending friend requests and contact-match
 * suggestions, which getAddFriendDataList merges for display. Chat receive and send-out callbacks
 * are filtered by user id, while group callbacks reach every registered listener. Contact-match
 * messages carry a "flag:" payload that is parsed into a PhoneNumberBean, written to the contact
 * database, and decides whether a suggestion is kept.
 */
package com.torvano.im.socket;

import android.content.Context;
import android.text.TextUtils;

import com.torvano.im.R;
import com.torvano.im.data.AskAddFriendData;
import com.torvano.im.data.PhoneNumberBean;
import com.torvano.im.database.IMContactDBManager;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 接收到消息通知的工具类
 *
 */
public class SocketReceiveTools {
    /**
     * Pending incoming friend requests held in memory; saveAddFriendDataList drops earlier entries
     * from the same sender before it adds a new one.
     */
    private ArrayList<AskAddFriendData> mAddFriendDataList;
    private  InputStream mInPutStream;
    private  Thread  mReceiveThread;
    private  Context mContext;
    /**
     * Static objects used as monitors in synchronized blocks, one guarding the friend-request list
     * and one the contact-match list; lock() and unlock() are not called on them.
     */
    private static Lock mReceiveFriendLock=new ReentrantLock();
    private static Lock mReceiveMatchPhoneNumberLock=new ReentrantLock();
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static SocketReceiveTools mSocketReceiveTools;
    private  ArrayList<ReceiveListener> mReceiveListenerList;
    private  ArrayList<SendOutListener> mSendOutListenerList;
    private ArrayList<AddFriendMsgListener> mAddFriendListenerList;
    private ArrayList<OnAddGroupMsgListener> mAddGroupMsgListenerList;
    private ArrayList<OnAddMemberListener> mAddMemberListenerList;
    private ArrayList<OnExitGroupListener> mExitGroupListenerList;
    private ArrayList<OnRemoveGroupListener> mRemoveGroupListenerList;
    private ArrayList<OnModifyGroupNameListener> mModifyGroupNameListenerList;
    private ArrayList<OnOperBackListener> mOperBackListenerList;
    private ReceiveAddPhoneNumberListener mAddPhoneNumberListener;
    private ArrayList<MatchContactListener> mMatchContactListenerList;
    /**
     * Contact-match suggestions of type TYPE_MATCH_PHONE, kept only for senders whose parsed state
     * is STATE_NO_ADD.
     */
    private ArrayList<AskAddFriendData> mMatchContactDataList;
    boolean isStartReceive=true;
    /**
     * Reads the input stream from the MySocketBase singleton, then creates the core lists, so
     * MySocketBase must be usable before the first getInstance call.
     */
    public SocketReceiveTools(Context context){
        mContext=context;
        initSocket();
    }
    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored
     * because the instance already exists.
     */
    public static SocketReceiveTools getInstance(Context context){
        if(mSocketReceiveTools==null){
            mSocketReceiveTools=new SocketReceiveTools(context);
        }
        return mSocketReceiveTools;
    }

    /**
     * Can be called again to re-read the stream; init only fills lists that are still null, so
     * registered listeners and pending data survive.
     */
    public void initSocket(){
        mInPutStream= MySocketBase.getInstance().getInputStream();
        init();
    }


    /**
     * Creates six lists up front; the group-related listener lists are instead created lazily by
     * their setOn methods on first registration.
     */
    private void init(){
        if(mAddFriendDataList==null){
            mAddFriendDataList=new ArrayList<>();
        }
        if(mReceiveListenerList==null){
            mReceiveListenerList=new ArrayList<>();
        }
        if(mSendOutListenerList==null){
            mSendOutListenerList=new ArrayList<>();
        }
        if(mAddFriendListenerList==null){
            mAddFriendListenerList=new ArrayList<>();
        }
        if(mMatchContactDataList==null){
            mMatchContactDataList=new ArrayList<>();
        }
        if(mMatchContactListenerList==null){
            mMatchContactListenerList=new ArrayList<>();
        }
    }

    /**
     * Registering the same listener twice gives two callbacks per event, and the matching setUn
     * call removes only the first copy (ArrayList.remove(Object)).
     */
    public void setOnReceiveListener(ReceiveListener l){
        if(mReceiveListenerList==null){
            mReceiveListenerList=new ArrayList<>();
        }
        mReceiveListenerList.add(l);
    }

    public void setUnOnReceiveListener(ReceiveListener l){
        if(mReceiveListenerList!=null) {
            mReceiveListenerList.remove(l);
        }
    }

    /**
     * A single slot rather than a list: a new registration replaces the previous listener.
     */
    public void setOnReceiveAddPhoneNumberListener(ReceiveAddPhoneNumberListener l){
        mAddPhoneNumberListener=l;
    }

    public void setUnReceiveAddPhoneNumberListener(){
        mAddPhoneNumberListener=null;
    }

    /**
     * Adds nothing if the list is null; it relies on init having created the list in the
     * constructor.
     */
    public void setOnMatchContactListener(MatchContactListener l){
        if(mMatchContactListenerList!=null) {
            mMatchContactListenerList.add(l);
        }
    }

    public void setUnMatchContactListener(MatchContactListener l){
        if(mMatchContactListenerList!=null) {
            mMatchContactListenerList.remove(l);
        }
    }

    public void setOnSendOutListener(SendOutListener l){
        if(mSendOutListenerList==null){
            mSendOutListenerList=new ArrayList<>();
        }
        mSendOutListenerList.add(l);
    }

    public void setUnOnSendOutListener(SendOutListener l){
        if(mSendOutListenerList!=null) {
            mSendOutListenerList.remove(l);
        }
    }
    /**
     * Like the match-contact registration, this depends on init having created the list.
     */
    public void setOnAddFriendListener(AddFriendMsgListener l){
        if(mAddFriendListenerList!=null) {
            mAddFriendListenerList.add(l);
        }
    }

    public void setUnOnAddFriendListener(AddFriendMsgListener l){
        if(mAddFriendListenerList!=null) {
            mAddFriendListenerList.remove(l);
        }
    }

    public void setOnAddGroupListener(OnAddGroupMsgListener l){
        if(mAddGroupMsgListenerList==null){
            mAddGroupMsgListenerList=new ArrayList<>();
        }
        mAddGroupMsgListenerList.add(l);
    }

    public void setUnOnAddGroupListener(OnAddGroupMsgListener l){
        if(mAddGroupMsgListenerList!=null) {
            mAddGroupMsgListenerList.remove(l);
        }
    }

    public void setOnAddMemberListener(OnAddMemberListener l){
        if(mAddMemberListenerList==null){
            mAddMemberListenerList=new ArrayList<>();
        }
        mAddMemberListenerList.add(l);
    }

    public void setUnOnAddMemberLisener(OnAddMemberListener l){
        if(mAddMemberListenerList!=null) {
            mAddMemberListenerList.remove(l);
        }
    }
    public void setOnExitGroupListener(OnExitGroupListener l){
        if(mExitGroupListenerList==null){
            mExitGroupListenerList=new ArrayList<>();
        }
        mExitGroupListenerList.add(l);
    }

    public void setUnOnExitGroupListener(OnExitGroupListener l){
        if(mExitGroupListenerList!=null) {
            mExitGroupListenerList.remove(l);
        }
    }

    public void setOnRemoveGroupListener(OnRemoveGroupListener l){
        if(mRemoveGroupListenerList==null){
            mRemoveGroupListenerList=new ArrayList<>();
        }
        mRemoveGroupListenerList.add(l);
    }

    public void setUnOnRemoveGroupListener(OnRemoveGroupListener l){
        if(mRemoveGroupListenerList!=null) {
            mRemoveGroupListenerList.remove(l);
        }
    }

    public void setOnModifyGroupNameListener(OnModifyGroupNameListener l){
        if(mModifyGroupNameListenerList==null){
            mModifyGroupNameListenerList=new ArrayList<>();
        }
        mModifyGroupNameListenerList.add(l);
    }

    public void setUnOnModifyGroupNameListener(OnModifyGroupNameListener l){
        if(mModifyGroupNameListenerList!=null) {
            mModifyGroupNameListenerList.remove(l);
        }
    }

    public void setOnOperBackGroupListener(OnOperBackListener l){
        if(mOperBackListenerList==null){
            mOperBackListenerList=new ArrayList<>();
        }
        mOperBackListenerList.add(l);
    }

    public void setUnOperBackGroupListener(OnOperBackListener l){
        if(mOperBackListenerList!=null) {
            mOperBackListenerList.remove(l);
        }
    }

    /**
     * With a null header every listener is told of the failure. Otherwise a listener is told only
     * if its user name equals the header's send-to or from id, or is empty, which makes it a
     * catch-all. Example: for a header from "u1" to "me", listeners named "u1", "me" or "" are
     * called, and one named "u2" is skipped.
     */
    public void notifyReceiveListenerFailed(int state,HeadBean headBean){
        if(mReceiveListenerList!=null&&mReceiveListenerList.size()>0){
            for(int i=0;i<mReceiveListenerList.size();i++){
                ReceiveListener listener=mReceiveListenerList.get(i);
                if(headBean==null){
                    listener.mOnreceiveListener.onFailed(state,headBean);
                }else{
                    if(TextUtils.equals(listener.mReceiveFromUserName,headBean.getmSendToUserId())
                            ||TextUtils.equals(listener.mReceiveFromUserName,headBean.getmFromUserId())
                            ||TextUtils.isEmpty(listener.mReceiveFromUserName)){
                        listener.mOnreceiveListener.onFailed(state,headBean);
                    }
                }
            }
        }
    }

    /**
     * The receive acknowledgement goes to the server first, even when no listener is registered.
     * The loop then applies the same user-name filter as the failure path, reading the head bean
     * for each listener.
     */
    public void notifyReceiveSuccess(int state,DefaultMessageBean receiveServiceMessage){
        sendToServiceReceiveSuccess(receiveServiceMessage);
        if(mReceiveListenerList!=null&&mReceiveListenerList.size()>0){
            for(int i=0;i<mReceiveListenerList.size();i++){
                ReceiveListener listener= mReceiveListenerList.get(i);
                if(TextUtils.equals(listener.mReceiveFromUserName,receiveServiceMessage.getmHeadBean().getmSendToUserId())
                        ||TextUtils.equals(listener.mReceiveFromUserName,receiveServiceMessage.getmHeadBean().getmFromUserId())
                        ||TextUtils.isEmpty(listener.mReceiveFromUserName)){
                    listener.mOnreceiveListener.onSuccess(state, receiveServiceMessage);
                }
            }
        }
    }

    /**
     * The suggestion list and contact database are updated before listeners run, so a listener
     * that calls getAddFriendDataList already sees the new state.
     */
    public void notifyMatchContact(int state,DefaultMessageBean receivesMessage){
        saveMatchContactDataList(receivesMessage);
        if(mMatchContactListenerList!=null&&mMatchContactListenerList.size()>0){
            for(MatchContactListener l:mMatchContactListenerList){
                l.onMatchContactResult(receivesMessage);
            }
        }
    }

    /**
     * Does nothing when no phone-number listener is set; the result is otherwise dropped.
     */
    public void notifyReceiveAddPhoneNumberSuccess(int state,DefaultMessageBean receiveServiceMessage){
        if(mAddPhoneNumberListener!=null){
            mAddPhoneNumberListener.mOnreceiveListener.onSuccess(state,receiveServiceMessage);
        }
    }

    public void notifyReceiveAddPhoneNumberFailed(int state,DefaultMessageBean receiveServiceMessage){
        if(mAddPhoneNumberListener!=null){
            mAddPhoneNumberListener.mOnreceiveListener.onFailed(state,receiveServiceMessage);
        }
    }
    /**
     * Only CODE_ADD_FRIEND is handled; any other state is ignored. The steps run in order:
     * acknowledge and tell receive listeners, store or persist the request, then hand each
     * add-friend listener its own freshly built AskAddFriendData.
     */
    public void notifyReceiveAddFriendMsg(int state,DefaultMessageBean receiveServiceMessage){
        if(state==HeadString.CODE_ADD_FRIEND){
            // Acknowledged, and told to the receive listeners with code 200 (the profile screen
            // shows friend_exist from there).
            notifyReceiveSuccess(state,receiveServiceMessage);
            saveAddFriendDataList(receiveServiceMessage);
            //当收到的是添加好友请求消息时，需要回调给UI告诉UI去更新或者显示
            if(mAddFriendListenerList!=null&&mAddFriendListenerList.size()>0){
                for(int i=0;i<mAddFriendListenerList.size();i++){
                    AddFriendMsgListener listener=mAddFriendListenerList.get(i);
                    listener.onAddFriendMsg(createAskAddFriendData(receiveServiceMessage));
                }
            }
        }
    }
    /**
     * Same user-name filter as the receive callbacks, matched against the header's send-to and
     * from ids; the header must be non-null whenever a send-out listener is registered.
     */
    public void notifySendMessageSuccess(int state,HeadBean headBean){
        if(mSendOutListenerList!=null&&mSendOutListenerList.size()>0){
            for(int i=0;i<mSendOutListenerList.size();i++){
                SendOutListener listener=mSendOutListenerList.get(i);
                if(TextUtils.equals(listener.mSendToUserName,headBean.getmSendToUserId())
                        ||TextUtils.equals(listener.mSendToUserName,headBean.getmFromUserId())
                        ||TextUtils.isEmpty(listener.mSendToUserName)){
                    listener.mOnSendOutListener.onSuccess(state,headBean);
                }
            }
        }
    }

    /**
     * Each group notifier sends a group acknowledgement to the server before telling listeners,
     * and every registered listener is called with no user filter; a null list means nobody has
     * registered yet.
     */
    public void notifyAddGroupMessage(DefaultMessageBean receivesMessage){
        sendToServiceGroupOperBack(receivesMessage);
        if(mAddGroupMsgListenerList!=null){
            for(OnAddGroupMsgListener l:mAddGroupMsgListenerList){
                l.onAddGroupListener(receivesMessage);
            }
        }
    }

    public void notifyAddMemberMessage(DefaultMessageBean receivesMessage){
        sendToServiceGroupOperBack(receivesMessage);
        if(mAddMemberListenerList!=null){
            for(OnAddMemberListener l:mAddMemberListenerList){
                l.onAddMember(receivesMessage);
            }
        }
    }

    public void notifyExitGroupMessage(DefaultMessageBean receivesMessage){
        sendToServiceGroupOperBack(receivesMessage);
        if(mExitGroupListenerList!=null){
            for(OnExitGroupListener l:mExitGroupListenerList){
                l.onExitGroupListener(receivesMessage);
            }
        }
    }

    public void notifyModifyGroupNameMsg(DefaultMessageBean receiveServiceMessage){
        sendToServiceGroupOperBack(receiveServiceMessage);
        if(mModifyGroupNameListenerList!=null){
            for(OnModifyGroupNameListener l:mModifyGroupNameListenerList){
                l.onModifyGroupNameListener(receiveServiceMessage);
            }
        }
    }

    public void notifyRemoveGroupMsg(DefaultMessageBean receiveServiceMessage){
        sendToServiceGroupOperBack(receiveServiceMessage);
        if(mRemoveGroupListenerList!=null){
            for(OnRemoveGroupListener l:mRemoveGroupListenerList){
                l.onRemoveGroupListener(receiveServiceMessage);
            }
        }
    }

    /**
     * Unlike the other group notifiers, no acknowledgement is sent to the server here; listeners
     * are simply told.
     */
    public void notifyOperBackGroupMsg(DefaultMessageBean receiveServiceMessage){
        if(mOperBackListenerList!=null){
            for(OnOperBackListener l:mOperBackListenerList){
                l.onOperBackListener(receiveServiceMessage);
            }
        }
    }

    private void sendToServiceReceiveSuccess(DefaultMessageBean receiveServiceMessage){
        SendOutMessageManager.getInstance().sendReceBack(mContext,receiveServiceMessage);
    }

    private void sendToServiceGroupOperBack(DefaultMessageBean receiveServiceMessage){
        SendOutMessageManager.getInstance().sendGroupOperBack(mContext,receiveServiceMessage);
    }

    /**
     * Entries from the same sender are removed first, so a new message replaces the old entry.
     * METHOD_ADD_FRIEND stores a new pending request. METHOD_ADD_SURE saves the message to the
     * database instead, leaving no pending entry for that sender. Any other method only removes.
     */
    public void saveAddFriendDataList(DefaultMessageBean receiveServiceMessage){
        synchronized (mReceiveFriendLock){
            HeadBean headBean=receiveServiceMessage.getmHeadBean();
            for(int i=0;i<mAddFriendDataList.size();i++){
                AskAddFriendData data=mAddFriendDataList.get(i);
                if(TextUtils.equals(data.getmUserId(),headBean.getmFromUserId())){
                    mAddFriendDataList.remove(i);
                }
            }
            if(TextUtils.equals(headBean.getmMethod(), HeadString.HeadMethod.METHOD_ADD_FRIEND)) {
                //是添加加好友
                mAddFriendDataList.add(createAskAddFriendData(receiveServiceMessage));
            }else if(TextUtils.equals(headBean.getmMethod(), HeadString.HeadMethod.METHOD_ADD_SURE)) {
                IMDatabaseManager.getInstance().saveMessage(receiveServiceMessage);
            }
        }
    }

    /**
     * Any older suggestion from the sender is removed, and a new one is added only when the parsed
     * state is STATE_NO_ADD. Example: "flag:hasAdd|123" from user u1 removes u1's suggestion,
     * updates the database and adds nothing.
     */
    public void saveMatchContactDataList(DefaultMessageBean receivesMessage){
        synchronized (mReceiveMatchPhoneNumberLock){
            HeadBean headBean=receivesMessage.getmHeadBean();
            for(int i=0;i<mMatchContactDataList.size();i++){
                AskAddFriendData data=mMatchContactDataList.get(i);
                if(TextUtils.equals(data.getmUserId(),headBean.getmFromUserId())){
                    mMatchContactDataList.remove(i);
                }
            }
            if(updatePhoneNumberState(receivesMessage)){
                mMatchContactDataList.add(createAskMatchContactData(receivesMessage));
            }
        }
    }

    /**
     * The break matters: removing from an ArrayList inside a for-each loop and then continuing
     * would throw ConcurrentModificationException. Only the first match is removed.
     */
    public void removeMatchContactDataFromList(DefaultMessageBean msg){
        synchronized (mReceiveMatchPhoneNumberLock){
            if(mMatchContactDataList!=null){
                for(AskAddFriendData data:mMatchContactDataList){
                    if(TextUtils.equals(data.getmUserId(),msg.getmHeadBean().getmFromUserId())){
                        mMatchContactDataList.remove(data);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true only for STATE_NO_ADD. The database is updated for every parsed bean whatever
     * its state, but a message without a usable flag gives false and no database write.
     */
    private boolean updatePhoneNumberState(DefaultMessageBean receivesMessage){
        boolean isNeedAddToMatchContactDataList=false;
        //添加到PhoneNumber的表中
        PhoneNumberBean bean=createPhoneNumberFromMatchMsg(receivesMessage);
        if(bean!=null){
            if(bean.getState()== PhoneNumberBean.STATE_NO_ADD){
                isNeedAddToMatchContactDataList=true;
            }else if(bean.getState()== PhoneNumberBean.STATE_NO_USED){
                isNeedAddToMatchContactDataList=false;
            }else if(bean.getState()== PhoneNumberBean.STATE_ALREAD_ADD){
                isNeedAddToMatchContactDataList=false;
            }
            IMContactDBManager.getInstance(mContext).updateMatchContactResult(bean);
        }
        return isNeedAddToMatchContactDataList;
    }

    private PhoneNumberBean createPhoneNumberFromMatchMsg(DefaultMessageBean receivesMessage){
        PhoneNumberBean phoneNumberBean=null;
        // The text after the "flag:" tag is split on '|'. For example, "flag:noAdd|123" gives
        // ["noAdd", "123"], so the state becomes 1 and the phone number becomes "123".
        String message=receivesMessage.getmSendMessage();
        String tag="flag:";
        // Finds the first "flag:" anywhere in the body; text before it is ignored.
        int index=message.indexOf(tag);
        if(index>=0){
            String followMsg=message.substring(index+tag.length()).trim();
            // The pipe is escaped because split takes a regular expression, where a bare "|" means
            // alternation. Example: "flag: hasAdd|456|x" is trimmed to "hasAdd|456|x" and splits
            // into three parts, giving STATE_ALREAD_ADD and phone "456", and the extra part is
            // ignored. "flag:noAdd" alone gives one part and a null result.
            String[] resultString=followMsg.split("\\|");
            if(resultString.length>=2){
                phoneNumberBean=new PhoneNumberBean();
                phoneNumberBean.setImUserId(receivesMessage.getmHeadBean().getmFromUserId());
                phoneNumberBean.setPhoneNumber(resultString[1]);
                if(TextUtils.equals("noAdd",resultString[0])){
                    phoneNumberBean.setState(PhoneNumberBean.STATE_NO_ADD);
                }else if(TextUtils.equals("hasAdd",resultString[0])){
                    phoneNumberBean.setState(PhoneNumberBean.STATE_ALREAD_ADD);
                }else{
                    phoneNumberBean.setState(PhoneNumberBean.STATE_NO_USED);
                }
            }
        }
        return phoneNumberBean;
    }

    /**
     * Match suggestions whose user already has a pending friend request are removed from
     * mMatchContactDataList itself, not just from the returned copy, so the friend request wins
     * for good. The result lists friend requests first and then suggestions. Example: requests
     * [u1] and suggestions [u1, u2] return [request u1, suggestion u2], and the stored suggestions
     * become [u2].
     */
    public ArrayList<AskAddFriendData> getAddFriendDataList(){
        ArrayList<AskAddFriendData> list=new ArrayList<>();
        for(AskAddFriendData askDataAddFriend:mAddFriendDataList){
            Iterator<AskAddFriendData> iterator=mMatchContactDataList.iterator();
            while(iterator.hasNext()){
                AskAddFriendData askDataMatch=iterator.next();
                if(TextUtils.equals(askDataAddFriend.getmUserId(),askDataMatch.getmUserId())){
                    iterator.remove();
                }
            }
        }
        list.addAll(mAddFriendDataList);
        list.addAll(mMatchContactDataList);
        return list;
    }

    /**
     * Empties both pending lists; registered listeners are kept.
     */
    public void clearAddFriendDataList(){
        if(mAddFriendDataList!=null){
            mAddFriendDataList.clear();
        }
        if(mMatchContactDataList!=null) {
            mMatchContactDataList.clear();
        }
    }
    /**
     * The request text shown to the user is the raw message body, and the user id is the header's
     * sender.
     */
    private AskAddFriendData createAskAddFriendData(DefaultMessageBean receiveServiceMessage){
        HeadBean headBean=receiveServiceMessage.getmHeadBean();
        AskAddFriendData askAddFriend=new AskAddFriendData();
        askAddFriend.setType(AskAddFriendData.TYPE_ADD_FRIEND);
        askAddFriend.setmUserId(headBean.getmFromUserId());
        askAddFriend.setmAddFriendInformation(receiveServiceMessage.getmSendMessage());
        return askAddFriend;
    }

    /**
     * The message is parsed again to get the phone number, which is looked up in the local
     * contacts. A known contact's name is appended to the recommendation string; otherwise the
     * string alone is used. If the message has no usable flag the information text stays unset.
     * The whole message is kept on the entry.
     */
    private AskAddFriendData createAskMatchContactData(DefaultMessageBean receiveServiceMessage){
        PhoneNumberBean receiveBean=createPhoneNumberFromMatchMsg(receiveServiceMessage);
        HeadBean headBean=receiveServiceMessage.getmHeadBean();
        AskAddFriendData askAddFriend=new AskAddFriendData();
        askAddFriend.setType(AskAddFriendData.TYPE_MATCH_PHONE);
        askAddFriend.setmUserId(headBean.getmFromUserId());
        if(receiveBean!=null){
            PhoneNumberBean bean=IMContactDBManager.getInstance(mContext).getPhoneNumberBeanByPhoneNumber(receiveBean.getPhoneNumber());
            String recommendText=mContext.getResources().getString(R.string.recommend_contact_friend);
            if(bean==null){
                askAddFriend.setmAddFriendInformation(recommendText);
            }else{
                askAddFriend.setmAddFriendInformation(recommendText+bean.getName());
            }
        }
        askAddFriend.setmMatchContactMsg(receiveServiceMessage);
        return askAddFriend;
    }
}

/*
 * Holds one friend's row for the local database: profile data plus a chat summary made of last
 * message time, last message body and unread count. It also lets Android pass the row between
 * components as a Parcelable. createFriendDatabaseBean builds an instance from a NormalFriendBean.
 * writeToParcel and the Parcel constructor serialise the eleven fields in one fixed order, and
 * both must keep that order.
 */
package com.torvano.im.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvano.im.http.bean.NormalFriendBean;

/**
 * 好友数据库的bean类
 *
 */
public class FriendDatabaseBean implements Parcelable{

    private String pictureUrl; // 图片的url
    private int friendType; //好友类型
    private String id; //用户ID
    private String userName; //用户名
    private String petName; //昵称
    private int location; //地理位置
    private String firstEn; //首字母缩写
    private String sex; // 性别
    private String lastMessageTime;
    /**
     * Starts as an empty string, so a newly built bean, such as one from createFriendDatabaseBean,
     * has a non-null body; a value read back from a Parcel can still be null if null was written.
     */
    private String lastMessageBody = "";
    private int noReadMessageCount;
    public String getPictureUrl() {
        return pictureUrl;
    }
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }


    /**
     * Empty constructor used by createFriendDatabaseBean, which then fills every field through
     * setters.
     */
    public FriendDatabaseBean(){

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: friendType, id, userName,
     * petName, pictureUrl, location, firstEn, sex, lastMessageTime, noReadMessageCount,
     * lastMessageBody. Adding or moving a field in one method but not the other shifts every later
     * read onto the wrong value.
     */
    public FriendDatabaseBean(Parcel in) {
        friendType = in.readInt();
        id = in.readString();
        userName = in.readString();
        petName = in.readString();
        pictureUrl = in.readString();
        location = in.readInt();
        firstEn = in.readString();
        sex = in.readString();
        lastMessageTime = in.readString();
        noReadMessageCount = in.readInt();
        lastMessageBody = in.readString();
    }

    public String getLastMessageBody() {
        return lastMessageBody;
    }

    public void setLastMessageBody(String lastMessageBody) {
        this.lastMessageBody = lastMessageBody;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPetName() {
        return petName;
    }

    public void setPetName(String petName) {
        this.petName = petName;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getFirstEn() {
        return firstEn;
    }

    public void setFirstEn(String firstEn) {
        this.firstEn = firstEn;
    }

    public int getFriendType() {
        return friendType;
    }

    public void setFriendType(int friendType) {
        this.friendType = friendType;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public int getNoReadMessageCount() {
        return noReadMessageCount;
    }

    public void setNoReadMessageCount(int noReadMessageCount) {
        this.noReadMessageCount = noReadMessageCount;
    }

    /**
     * Copies firstEn, id, location, petName and pictureUrl from nBean and takes friendType from
     * the caller. The chat summary starts empty: lastMessageTime is the string "0", the unread
     * count is 0 and lastMessageBody keeps its default. sex and userName get fixed literals rather
     * than values from nBean.
     */
    public static FriendDatabaseBean createFriendDatabaseBean(

        NormalFriendBean nBean, int friendType){
        FriendDatabaseBean dbBean = new FriendDatabaseBean();
        dbBean.setFirstEn(nBean.getFirstEn());
        dbBean.setFriendType(friendType);
        dbBean.setId(nBean.getId());
        dbBean.setLastMessageTime("0");
        dbBean.setLocation(nBean.getLocation());
        dbBean.setNoReadMessageCount(0);
        dbBean.setPetName(nBean.getPetName());
        dbBean.setPictureUrl(nBean.getPictureUrl());
        dbBean.setSex("男");
        dbBean.setUserName("不知道用户名");
        return dbBean;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(friendType);
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(petName);
        dest.writeString(pictureUrl);
        dest.writeInt(location);
        dest.writeString(firstEn);
        dest.writeString(sex);
        dest.writeString(lastMessageTime);
        dest.writeInt(noReadMessageCount);
        dest.writeString(lastMessageBody);
    }

    /**
     * Static field that the Android Parcelable machinery requires in order to rebuild single
     * instances and arrays of this type.
     */
    public static final Creator<FriendDatabaseBean> CREATOR = new Creator<FriendDatabaseBean>() {
        @Override
        public FriendDatabaseBean createFromParcel(Parcel in) {
            return new FriendDatabaseBean(in);
        }

        @Override
        public FriendDatabaseBean[] newArray(int size) {
            return new FriendDatabaseBean[size];
        }
    };
}

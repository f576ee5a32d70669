/*
 * Friend record passed between Android components through Parcelable. It is built from a database
 * row, a user-info response or the full constructor. The Parcel constructor reads fields in the
 * exact order writeToParcel writes them; changing one side alone would shift every field that
 * follows.
 */
package com.torvano.im.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;

public class NormalFriendBean implements Parcelable {
	private int friendType;
	private String id;
	private String petName;
	private String pictureUrl;
	private int location;
	private String firstEn;
	
	public String getPictureUrl() {
		return pictureUrl;
	}
	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
	public NormalFriendBean(int friendType,String id,String petName,String pictureUrl,int location,String firstEn){
		this.friendType = friendType;
		this.id = id;
		this.petName = petName;
		this.pictureUrl = pictureUrl;
		this.location = location;
		this.firstEn = firstEn;
	}
	/**
	 * Leaves the ints at 0 and the strings null until setters run.
	 */
	public NormalFriendBean(){
		
	}
	public int getFriendType() {
		return friendType;
	}
	public void setFriendType(int friendType) {
		this.friendType = friendType;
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


	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(friendType);
		dest.writeString(id);
		dest.writeString(petName);
		dest.writeString(pictureUrl);
		dest.writeInt(location);
		dest.writeString(firstEn);
		
	}
	
	 public static final Parcelable.Creator<NormalFriendBean> CREATOR = new Parcelable.Creator<NormalFriendBean>()
			   {
			    @Override
			    public NormalFriendBean createFromParcel(Parcel in)
			    {
			     return new NormalFriendBean(in);
			    }

			    @Override
			    public NormalFriendBean[] newArray(int size)
			    {
			     return new NormalFriendBean[size];
			    }
			   };
	
	public NormalFriendBean(Parcel in)
	{
		friendType = in.readInt();
		id = in.readString();
		petName = in.readString();
		pictureUrl = in.readString();
		location = in.readInt();
		firstEn = in.readString();
	
	}
	/**
	 * Copies all six fields straight from the database bean, with no defaults filled in.
	 */
	public static NormalFriendBean FromDBFriendToNormalFriend(FriendDatabaseBean dbFriend)
	{
		return new NormalFriendBean(dbFriend.getFriendType(), dbFriend.getId(),
				dbFriend.getPetName(), dbFriend.getPictureUrl(), dbFriend.getLocation(), dbFriend.getFirstEn());
	}
	
	/**
	 * A user-info bean carries no type, location or first letter, so this fills in
	 * FRIEND_TYPE_NORMAL, location 0 and firstEn "a".
	 */
	public static NormalFriendBean FromUserInfoBean(UserInfoBean userInfoBean){
		return new NormalFriendBean(IMDatabaseManager.FRIEND_TYPE_NORMAL, userInfoBean.getId(),
				userInfoBean.getPetName(), userInfoBean.getPictureUrl(), 0, "a");
	}
	
}

/*
 * Stores the signed-in user's phone-contact data in the SQLite file rzContact.db. A base table
 * holds contacts read from the phone (number, name, display name), and a local match table adds an
 * IM user id, a match state and an update version to each number. Both table names end with
 * Profile.getUID(), giving each user separate tables. The data methods lock on IMContactDB.class,
 * most of them create their table if it is missing, and beans pass through ContentValues on writes
 * and are rebuilt from Cursors on reads.
 */
package com.torvano.im.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvano.im.IMApplication;
import com.torvano.im.data.ContactBaseBean;
import com.torvano.im.data.PhoneNumberBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IMContactDB extends SQLiteOpenHelper {
    /**
     * 手机联系人表基础表
     */
    private static final String CONTACT_DATABASE_NAME = "rzContact.db";
    /**
     * Prefix only; getTableName appends the current UID, so with UID 42 the base table is
     * rzContact_BASE_42.
     */
    private static final String TABLE_BASE_NAME = "rzContact_BASE_";
    private static final String CONTACT_BASE_NAME = "c_b_name";
    private static final String CONTACT_BASE_DISPLAY_NAME = "c_b_dname";
    private static final String CONTACT_BASE_NUMBER = "c_b_number";
    /**
     * 手机联系人表本地匹配表
     */
    private static final String TABLE_LOCAL_NAME = "rzContact_L_";
    /**
     * Columns of the local match table; the number column is its primary key, as set in
     * getCreateContactLocalTableSQL.
     */
    private static final String CONTACT_LOCAL_NAME = "c_l_name";
    private static final String CONTACT_LOCAL_DISPLAY_NAME = "c_l_dname";
    private static final String CONTACT_LOCAL_IMID = "c_l_ImId";
    private static final String CONTACT_LOCAL_NUMBER = "c_l_number";
    private static final String CONTACT_LOCAL_STATE = "c_l_state";
    private static final String CONTACT_LOCAL_UPDATE_VERSION = "c_l_update_version";
    private static final int DATABASE_VERSION = 1;// 数据库版本号

    /**
     * Columns fetched by getContactBaseListFromBase; they match the names cursorToContactBaseBean
     * looks up.
     */
    private static final String [] QUERY_BASE_COLUNMS = new String[]{CONTACT_BASE_NAME, CONTACT_BASE_DISPLAY_NAME, CONTACT_BASE_NUMBER};

    private  Object mContactLock = new Object();

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile IMContactDB sInstance = null;

    public IMContactDB(Context context) {
        super(context, CONTACT_DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Double-checked lazy creation: the outer check skips locking once the instance exists, and
     * the inner check stops two threads that both saw null from building two helpers. It is built
     * with the IMApplication context.
     */
    public static IMContactDB getInstance() {// 单例方式创建
        if (sInstance == null) {
            synchronized (IMDatabaseDB.class) {
                if (sInstance == null) {
                    sInstance = new IMContactDB(IMApplication.getInstance());
                }
            }
        }
        return sInstance;

    }

    /**
     * SQLiteOpenHelper calls this only when rzContact.db is first created, so it makes tables only
     * for the UID current at that moment. Tables for a later UID come from the existence checks
     * that most methods make before use. A failure is printed and swallowed, leaving those checks
     * to create the tables later.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            db.execSQL(getCreateContactBaseTableSQL(getTableName(TABLE_BASE_NAME)));
            db.execSQL(getCreateContactLocalTableSQL(getTableName(TABLE_LOCAL_NAME)));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 插入从手机搜索到的bean
     * @param list
     */
    public void insertContactBeanToBase(List<ContactBaseBean> list){
        // The data methods share this class lock, so within the process reads and writes of both
        // tables run one at a time.
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_BASE_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactBaseTableSQL(tableName));
            }
            // 创建一个ContentValues对象，用来存放待插入的数据
            ContentValues cv = new ContentValues();
            // 开启事务，以提高数据插入的速度
            db.beginTransaction();
            // The whole list is written in one transaction. db.replace overwrites any row with the
            // same primary-key number, so two entries with one number leave only the later entry's
            // name and display name.
            for(ContactBaseBean contactItem:list){
                cv = ContactBaseBeanToContentValues(contactItem);
                db.replace(tableName, null, cv);
            }
            // 提交事务
            db.setTransactionSuccessful();
            db.endTransaction();

        }

    }
    /**
     * 删除手机搜索到的Table
     * @param
     */
    public void delContactBaseDB(){
        synchronized (IMContactDB.class) {
            getTableName(TABLE_BASE_NAME);
            getWritableDatabase();
        }

    }

    /**
     * 从手机搜索到的Table中读出来生成list
     * @param
     */
    public List<ContactBaseBean> getContactBaseListFromBase(){
        // Returned even when the query fails, so callers get an empty or partial list, never null.
        List<ContactBaseBean> list = new ArrayList<ContactBaseBean>();
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_BASE_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactBaseTableSQL(tableName));
            }
            String sortOrder = CONTACT_BASE_DISPLAY_NAME;
            Cursor cursor = null;
            try {
                // Sorted by display name, fetching only the three QUERY_BASE_COLUNMS.
                cursor = db.query(tableName, QUERY_BASE_COLUNMS, null, null, null, null, sortOrder);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            ContactBaseBean baseBean = cursorToContactBaseBean(cursor);
                            list.add(baseBean);
                        }
                    }
                }
            } catch (SQLException e) {
                // 查询失败时返回已读取的部分
            } finally {
                // Closing in finally releases the cursor even when the query or the row loop
                // throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * 插入手机匹配到的bean
     * @param list
     */
    public void insertPhoneNumberBeanToLocal(List<PhoneNumberBean> list){
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_LOCAL_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactLocalTableSQL(tableName));
            }
            try {
                // 创建一个ContentValues对象，用来存放待插入的数据
                ContentValues cv = new ContentValues();
                // 开启事务，以提高数据插入的速度
                db.beginTransaction();
                // Same replace behaviour as the base table: a bean whose phone number is already
                // stored replaces the whole row, including its IM id, state and update version.
                for(PhoneNumberBean phoneNumberBean:list){
                    cv = PhoneNumberToContentValues(phoneNumberBean);
                    db.replace(tableName, null, cv);
                }
                // 提交事务
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {

                MyLog.e("SQLException == ", e.toString());
            }
        }
    }

    /**
     * 批量更新匹配的用户
     * @param mapList 包含imid和state的列表
     */
    public void updatePhoneNumberBeanMatchList(final List<HashMap<String, String>> mapList){
        // Each map needs the keys "imid" and "state"; rows whose IM id equals imid get the new
        // state, and all updates share one transaction.
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_LOCAL_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactLocalTableSQL(tableName));
            }
            try {
                // 创建一个ContentValues对象，用来存放待更新的数据
                ContentValues cv = new ContentValues();

                // 开启事务，以提高数据更新的速度
                db.beginTransaction();
                for(int i=0;i<mapList.size();i++) {
                    HashMap<String, String> map = mapList.get(i);
                    String imid = map.get("imid");

                    // map.get("state") must hold an integer string such as "2"; otherwise
                    // Integer.parseInt throws NumberFormatException, which is not an SQLException
                    // and is not caught here. cv is reused, and this put replaces the previous
                    // entry's state.
                    cv.put(CONTACT_LOCAL_STATE, Integer.parseInt(map.get("state")));
                    // sqlEscapeString quotes the id for the WHERE clause. String.valueOf turns a
                    // null imid into the text "null", which matches only rows storing that text.
                    // An id with no row updates nothing and inserts nothing.
                    db.update(tableName, cv, CONTACT_LOCAL_IMID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(imid)), null);
                }
                // 提交事务
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {

                MyLog.e("SQLException == ", e.toString());
            }
        }
    }

    /**
     * 更新匹配到的相应用户
     * @param imId 用户的IM ID
     * @param matchState 匹配状态
     */
    public void updatePhoneNumberBeanMatch(String imId,int matchState){
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_LOCAL_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactLocalTableSQL(tableName));
            }
            try {
                // 创建一个ContentValues对象，用来存放待更新的数据
                ContentValues cv = new ContentValues();

                // Sets the state on every row whose IM id equals imId; when no row has that id,
                // nothing changes and nothing is inserted.
                cv.put(CONTACT_LOCAL_STATE, matchState);
                db.update(tableName, cv, CONTACT_LOCAL_IMID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(imId)), null);

            } catch (SQLException e) {

                MyLog.e("SQLException == ", e.toString());
            }
        }
    }

    /**
     * 更新匹配到的相应用户
     * @param phoneNumberBean
     */
    public void updatePhoneNumberBeanMatch(PhoneNumberBean phoneNumberBean){
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_LOCAL_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactLocalTableSQL(tableName));
            }
            // 创建一个ContentValues对象，用来存放待更新的数据
            try {
                ContentValues cv = new ContentValues();

                // Keyed by phone number rather than IM id, so this call can set the IM id itself
                // as well as the state; a number missing from the table updates nothing.
                cv.put(CONTACT_LOCAL_IMID,phoneNumberBean.getImUserId());
                cv.put(CONTACT_LOCAL_STATE, phoneNumberBean.getState());
                db.update(tableName, cv, CONTACT_LOCAL_NUMBER + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumberBean.getPhoneNumber())), null);

            } catch (SQLException e) {

                MyLog.e("SQLException == ", e.toString());
            }

        }
    }

    /**
     * 从本地的数据表中获取‘未匹配’的用户的PhoneNumberBean列表
     */
    public List<PhoneNumberBean> getPhoneNumberNoMatchListFromLocal(){
        // State -1 is the value these queries treat as unmatched.
        String where =CONTACT_LOCAL_STATE + " = -1";
        return getPhoneNumberListFromDB(where);

    }

    /**
     * 获取匹配表中所有用户
     */
    public List<PhoneNumberBean> getAllPhoneNumberListFromLocal(){
        // A null where clause makes the query return every row.
        return getPhoneNumberListFromDB(null);
    }

    /**
     * 从本地的数据表中获取匹配到的用户的PhoneNumberBean列表
     */
    public List<PhoneNumberBean> getPhoneNumberHasMatchListFromDB(){
        // Complement of the -1 query, except that rows with a NULL state fall into neither list,
        // because SQL comparisons with NULL are never true.
        String where =CONTACT_LOCAL_STATE + " <> -1";
        return getPhoneNumberListFromDB(where);
    }

    /**
     * 从本地的数据表中获取已经添加好友的PhoneNumberBean列表
     */
    public List<PhoneNumberBean> getAlreadyAddPhoneNumberBeanListFromLocal(){
        // These queries select rows whose state is exactly 2, 1 or 0, so they find only rows whose
        // stored state is that same integer.
        String where =CONTACT_LOCAL_STATE + " = 2";
        return getPhoneNumberListFromDB(where);
    }

    /**
     * 从本地的数据表中获取未添加好友的PhoneNumberBean列表
     */
    public List<PhoneNumberBean> getNoAddPhoneNumberBeanListFromLocal(){
        String where =CONTACT_LOCAL_STATE + " = 1";
        return getPhoneNumberListFromDB(where);
    }
    /**
     * 从本地的数据表中获取状态为0的PhoneNumberBean列表
     */
    public List<PhoneNumberBean> getNoUsedPhoneNumberBeanListFromLocal(){
        String where =CONTACT_LOCAL_STATE + " = 0";
        return getPhoneNumberListFromDB(where);
    }

    /**
     * 根据手机号获取单个联系人
     * @param phoneNumber
     * @return
     */
    public PhoneNumberBean quaryPhoneNumberBeanByPhoneNumber(String phoneNumber) {
        String where = CONTACT_LOCAL_NUMBER + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumber));
        List<PhoneNumberBean> list = getPhoneNumberListFromDB(where);
        // The number column is the primary key, so at most one row matches; an unknown number
        // yields null.
        return list.size() > 0?list.get(0):null;
    }

    /**
     * where is raw SQL used as the selection with no bind arguments, so values inside it must
     * already be escaped, as the callers here do with sqlEscapeString. Rows come back ordered by
     * display name.
     */
    public List<PhoneNumberBean> getPhoneNumberListFromDB(String where){
        List<PhoneNumberBean> list = new ArrayList<PhoneNumberBean>();
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_LOCAL_NAME);
            SQLiteDatabase db = getWritableDatabase();
            if (!isTableExists(tableName)) {
                db.execSQL(getCreateContactLocalTableSQL(tableName));
            }
            String sortOrder = CONTACT_LOCAL_DISPLAY_NAME;

            Cursor cursor = null;
            try {
                cursor = db.query(tableName, null, where, null, null, null, sortOrder);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            PhoneNumberBean bean = cursorToPhoneNumberBean(cursor);
                            list.add(bean);
                        }
                    }
                }
                MyLog.e("查询 = " + where, "查询结果 = " + list.size());
            } catch (SQLException e) {
                // 查询失败时返回已读取的部分
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

            }

        }
        return list;
    }

    /**
     * 删除从手机搜索到的列表
     * @param list
     */
    public void delPhoneNumberBeanList(List<PhoneNumberBean> list){
        synchronized (IMContactDB.class) {
            String tableName = getTableName(TABLE_LOCAL_NAME);
            SQLiteDatabase db = getWritableDatabase();
            try {
                // All deletes share one transaction: if any delete throws,
                // setTransactionSuccessful is skipped and endTransaction in finally rolls back the
                // deletes already made.
                db.beginTransaction();
                for(PhoneNumberBean phoneNumberBean:list){
                    int resultDel = db.delete(tableName, CONTACT_LOCAL_NUMBER + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumberBean.getPhoneNumber())), null);
                    MyLog.e("del 匹配表数据", "删除匹配表 = " + resultDel);
                }
                db.setTransactionSuccessful();

            } catch (SQLException e) {

                MyLog.e("SQLException == ", e.toString());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * get一个创建联系人基础表的sql
     * @param tableName 表的名字
     * @return sql语句
     */
    private String getCreateContactBaseTableSQL(String tableName) {
        // 创建联系人基础表的语句sql

        final String CREATE_CONTACT_BASE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName
                + " (" + CONTACT_BASE_NUMBER + " TEXT PRIMARY KEY NOT NULL,"
                + CONTACT_BASE_NAME + " TEXT,"
                + CONTACT_BASE_DISPLAY_NAME + " TEXT);";
        return CREATE_CONTACT_BASE_TABLE;
    }

    /**
     * get一个创建联系人本地匹配表的sql
     * @param tableName 表的名字
     * @return sql语句
     */
    private String getCreateContactLocalTableSQL(String tableName) {
        // 创建联系人本地匹配表的语句sql

        return "CREATE TABLE IF NOT EXISTS " + tableName
                + " (" + CONTACT_LOCAL_NUMBER + " TEXT PRIMARY KEY NOT NULL,"
                + CONTACT_LOCAL_NAME + " TEXT,"
                + CONTACT_LOCAL_IMID + " TEXT,"
                + CONTACT_LOCAL_DISPLAY_NAME + " TEXT,"
                + CONTACT_LOCAL_STATE + " INTEGER,"
                + CONTACT_LOCAL_UPDATE_VERSION + " INTEGER);";
    }

    /**
     * 通过后缀（这里是用户的UID），生成表名字
     * @param tableTypeName
     * @return
     */
    private String getTableName(String tableTypeName) {

        // Appends the current UID, so a change of user changes which tables are used; prefix
        // rzContact_L_ with UID 42 gives rzContact_L_42.
        return tableTypeName + Profile.getUID();
    }
    /**
     * contactBaseBean
     * @param cursor
     */
    private ContactBaseBean cursorToContactBaseBean(Cursor cursor) {
        ContactBaseBean cbBean = new ContactBaseBean();
        // getColumnIndex returns -1 for a column absent from the cursor, so each column read here
        // must be among those the query fetched.
        cbBean.setName(cursor.getString(cursor.getColumnIndex(CONTACT_BASE_NAME)));
        cbBean.setNumber(cursor.getString(cursor.getColumnIndex(CONTACT_BASE_NUMBER)));
        cbBean.setDisplay_name(cursor.getString(cursor.getColumnIndex(CONTACT_BASE_DISPLAY_NAME)));
        return cbBean;
    }

    /**
     * 将ContactBaseBean的内容存到ContentValues中
     * @param cbBean 联系人基础信息对象
     * @return ContentValues值
     */
    private ContentValues ContactBaseBeanToContentValues(ContactBaseBean cbBean) {
        ContentValues cv = new ContentValues();
        cv.put(CONTACT_BASE_NAME, cbBean.getName());
        cv.put(CONTACT_BASE_NUMBER, cbBean.getNumber());
        cv.put(CONTACT_BASE_DISPLAY_NAME, cbBean.getDisplay_name());
        return cv;
    }

    /**
     * PhoneNumberBean
     * @param cursor
     */
    private PhoneNumberBean cursorToPhoneNumberBean(Cursor cursor) {
        PhoneNumberBean pBean = new PhoneNumberBean();
        pBean.setName(cursor.getString(cursor.getColumnIndex(CONTACT_LOCAL_NAME)));
        pBean.setPhoneNumber(cursor.getString(cursor.getColumnIndex(CONTACT_LOCAL_NUMBER)));
        pBean.setDisplayName(cursor.getString(cursor.getColumnIndex(CONTACT_LOCAL_DISPLAY_NAME)));
        pBean.setImUserId(cursor.getString(cursor.getColumnIndex(CONTACT_LOCAL_IMID)));
        pBean.setState(cursor.getInt(cursor.getColumnIndex(CONTACT_LOCAL_STATE)));
        pBean.setUpdateVersion(cursor.getInt(cursor.getColumnIndex(CONTACT_LOCAL_UPDATE_VERSION)));
        return pBean;
    }

    /**
     * 将PhoneNumberBean的内容存到ContentValues中
     * @param pnBean 手机联系人信息对象
     * @return ContentValues值
     */
    private ContentValues PhoneNumberToContentValues(PhoneNumberBean pnBean) {
        ContentValues cv = new ContentValues();
        cv.put(CONTACT_LOCAL_NAME, pnBean.getName());
        cv.put(CONTACT_LOCAL_DISPLAY_NAME, pnBean.getDisplayName());
        cv.put(CONTACT_LOCAL_IMID, pnBean.getImUserId());
        cv.put(CONTACT_LOCAL_NUMBER, pnBean.getPhoneNumber());
        cv.put(CONTACT_LOCAL_STATE, pnBean.getState());
        cv.put(CONTACT_LOCAL_UPDATE_VERSION, pnBean.getUpdateVersion());
        return cv;
    }

    /**
     * 判断表是否存在
     * @param tableName 该表的表名名字
     * @return 返回true，表示表存在，返回false，表示表不存在
     */
    private boolean isTableExists(String tableName) {
        synchronized (SQLiteDatabase.class) {
            SQLiteDatabase db = getWritableDatabase();

            // Looks in sqlite_master for any entry whose tbl_name equals the given name.
            String sql = "select DISTINCT tbl_name from " + "sqlite_master"
                    + " where tbl_name = '" + tableName + "'";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                // Any returned row means the table exists; the cursor is closed on both branches
                // before the method returns.
                if (cursor.getCount() > 0) {
                    cursor.close();
                    MyLog.e("数据库表已经存在", tableName);
                    return true;
                } else {
                    cursor.close();
                }

            }
            MyLog.e("数据local表不存在", tableName);
            return false;
        }
    }
}

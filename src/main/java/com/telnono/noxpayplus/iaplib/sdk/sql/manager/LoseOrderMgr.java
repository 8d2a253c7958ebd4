/*
 * The local order records (LoseOrder) in an SQLite table of the app's database; an order is found
 * by its server order number, its store transaction id or its placement.
 */
package com.telnono.noxpayplus.iaplib.sdk.sql.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.telnono.noxpayplus.iaplib.order.entity.OrderBean;
import com.telnono.noxpayplus.iaplib.sdk.sql.dao.LoseOrder;
import com.telnono.noxpayplus.iaplib.system.SystemContext;

import java.util.ArrayList;
import java.util.List;

public class LoseOrderMgr {
    /**
     * onCreate runs only when this database file does not yet exist, and onUpgrade does nothing at
     * version 1, so a changed table definition never reaches an existing file through this helper.
     */
    private static final String DB_NAME = "noxpay_order.db";
    private static final String TABLE = "lose_order";
    /**
     * Order matters: query reads the columns by index 0 to 6 in this order and passes them
     * straight into the LoseOrder constructor.
     */
    private static final String[] COLUMNS = {"placement_id", "user_id", "purchase_data", "transaction_id",
            "order_num", "order_data", "order_status"};

    /**
     * One helper for the whole process; db() replaces it when the SDK's context changes, and it is
     * only touched inside that synchronized method.
     */
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * Kept so db() can compare it by reference with SystemContext's current context.
         */
        private final Context context;

        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id serves only for ordering, since query sorts by it descending so the newest row
            // comes first. No other column is unique, so several rows may share an order number or
            // transaction id.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, placement_id TEXT,"
                    + " user_id TEXT, purchase_data TEXT, transaction_id TEXT, order_num TEXT,"
                    + " order_data TEXT, order_status INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The database of the context the SDK runs in; a new context (a new init) opens its own.
     */
    private static synchronized SQLiteDatabase db() {
        Context context = SystemContext.getContext();
        // A different context object, even one of the same app, closes the old helper before a new
        // one is made, so only one helper is open at a time.
        if (helper == null || helper.context != context) {
            if (helper != null) {
                helper.close();
            }
            helper = new DbHelper(context);
        }
        // SQLiteOpenHelper caches the writable database, so repeated calls reuse the open handle
        // until the helper is closed.
        return helper.getWritableDatabase();
    }

    private static ContentValues values(LoseOrder order) {
        ContentValues values = new ContentValues();
        values.put("placement_id", order.getPlacementId());
        values.put("user_id", order.getUserId());
        values.put("purchase_data", order.getPurchaseData());
        values.put("transaction_id", order.getTransactionId());
        values.put("order_num", order.getOrderNum());
        values.put("order_data", order.getOrderData());
        values.put("order_status", order.getOrderStatus());
        return values;
    }

    private static List<LoseOrder> query(String selection, String... args) {
        List<LoseOrder> orders = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws; the _id DESC order
        // is what lets first() return the newest match.
        try (Cursor c = db().query(TABLE, COLUMNS, selection, args, null, null, "_id DESC")) {
            while (c.moveToNext()) {
                orders.add(new LoseOrder(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6)));
            }
        }
        return orders;
    }

    private static LoseOrder first(String selection, String arg) {
        // Android rejects a null bind argument, so a null key returns null here without a query.
        if (arg == null) {
            return null;
        }
        List<LoseOrder> orders = query(selection, arg);
        return orders.isEmpty() ? null : orders.get(0);
    }

    public static void insertOrder(LoseOrder order) {
        db().insert(TABLE, null, values(order));
    }

    /**
     * Replaces the record of the order's number, or adds it when there is none.
     */
    public static void updateOrder(LoseOrder order) {
        // The check short-circuits: a null order number goes straight to an insert. Otherwise
        // every row with that number is rewritten, and 0 rows changed means none existed, so the
        // order is inserted. If two rows share the number, both are overwritten.
        if (order.getOrderNum() == null
                || db().update(TABLE, values(order), "order_num = ?", new String[]{order.getOrderNum()}) == 0) {
            insertOrder(order);
        }
    }

    public static void updateOrderStatus(String orderNum, int status) {
        // A null number matches nothing, so the call returns without changing any row and gives no
        // signal.
        if (orderNum == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("order_status", status);
        db().update(TABLE, values, "order_num = ?", new String[]{orderNum});
    }

    public static void setTransactionId(String orderNum, String transactionId) {
        if (orderNum == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("transaction_id", transactionId);
        // A null transactionId is stored as SQL NULL in the column.
        db().update(TABLE, values, "order_num = ?", new String[]{orderNum});
    }

    public static void deleteOrder(OrderBean orderBean) {
        if (orderBean != null) {
            // The OrderBean's third order number is matched against the transaction_id column.
            delete(orderBean.getOrderNum(), orderBean.getThirdOrderNum());
        }
    }

    public static void deleteOrder(LoseOrder order) {
        if (order != null) {
            delete(order.getOrderNum(), order.getTransactionId());
        }
    }

    /**
     * Deletes the records of the order's number, or of its transaction id when it has no number.
     */
    private static void delete(String orderNum, String transactionId) {
        // TextUtils.isEmpty treats null and "" alike. For example, orderNum "" with transactionId
        // "T1" deletes by transaction id, and when both are empty nothing is deleted.
        if (!TextUtils.isEmpty(orderNum)) {
            db().delete(TABLE, "order_num = ?", new String[]{orderNum});
        } else if (!TextUtils.isEmpty(transactionId)) {
            db().delete(TABLE, "transaction_id = ?", new String[]{transactionId});
        }
    }

    public static LoseOrder queryOrderByOrderId(String orderNum) {
        return first("order_num = ?", orderNum);
    }

    public static LoseOrder queryOrderByThirdOrderNum(String transactionId) {
        return first("transaction_id = ?", transactionId);
    }

    /**
     * The newest record of the placement.
     */
    public static LoseOrder queryData(String placementId) {
        return first("placement_id = ?", placementId);
    }

    public static List<LoseOrder> queryAllData() {
        // A null selection with no arguments returns every row, newest first.
        return query(null);
    }
}

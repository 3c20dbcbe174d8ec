/*
 * Creates and versions the app's SQLite database file. Constructing the helper opens a writable
 * connection at once, which makes the framework run onCreate for a new file or onUpgrade when the
 * stored version is lower, and then turns off synchronous writes on that connection. onCreate
 * builds every table with CREATE TABLE IF NOT EXISTS from string builders, and onUpgrade alters
 * older schemas in place toward version 6. Table and column names written here, such as cart_id
 * and sincronized, are the ones ContentUriCarts addresses in its selections and values, so
 * renaming one here means changing it there too.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseOpenHelper.class);
    private static final String DROP_TABLE_IF_EXISTS_LITERAL = "DROP TABLE IF EXISTS ";
    /**
     * Raising this makes onUpgrade run with the new number as newVersion; onUpgrade only acts when
     * newVersion is 6, so a new value needs its own branch there.
     */
    private static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "stencil.db";

    @Inject
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Calling getWritableDatabase here forces create or upgrade during construction instead of
        // on the first query. With synchronous OFF, SQLite does not wait for data to reach storage
        // after each commit on this connection.
        getWritableDatabase().execSQL("PRAGMA synchronous = OFF");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.debug("onCreate");

        StringBuilder query = new StringBuilder();
        // Polls are keyed by their text id; polls_options below refers to this column through
        // pollid.
        query.append("CREATE TABLE IF NOT EXISTS ").append("polls").append(" (")
                .append("id").append(" TEXT PRIMARY KEY,")
                .append("assetid").append(" TEXT,")
                .append("body").append(" TEXT,")
                .append("expiresat").append(" REAL,")
                .append("multiplechoice").append(" INTEGER,")
                .append("publishedat").append(" REAL,")
                .append("startat").append(" REAL,")
                .append("subject").append(" TEXT,")
                .append("acl").append(" TEXT,")
                .append("clearences").append(" TEXT,")
                .append("updatedat").append(" REAL);");

        db.execSQL(query.toString());

        query = new StringBuilder();
        // Options are keyed by the pair (pollid, id), so the same option id may appear under
        // different polls.
        query.append("CREATE TABLE IF NOT EXISTS ").append("polls_options").append(" (")
                .append("pollid").append(" TEXT,")
                .append("id").append(" TEXT,")
                .append("body").append(" TEXT,")
                .append("assetid").append(" TEXT,")
                .append("sequence").append(" INTEGER,")
                .append("showTextBox").append(" INTEGER,")
                .append("PRIMARY KEY(").append("pollid").append(",id)")
                .append("FOREIGN KEY(pollid) REFERENCES ").append("polls").append("(").append("id").append("));");

        db.execSQL(query.toString());

        ReadedTableInfo[] tablesInfo = new ReadedTableInfo[]{
                ReadedTableInfo.CATALOG,
                ReadedTableInfo.MESSAGE,
                ReadedTableInfo.POLL,
                ReadedTableInfo.DOCUMENT,
                ReadedTableInfo.VIDEO,
                ReadedTableInfo.DOCUMENT_AND_VIDEO
        };

        // Each read-marker table holds only the pair (entity id, subscriber id), with column names
        // taken from its ReadedTableInfo value. ON CONFLICT IGNORE on that composite key means
        // marking the same entity read twice for one subscriber keeps one row and raises no error.
        for (ReadedTableInfo tableInfo : tablesInfo) {
            query = new StringBuilder();
            query.append("CREATE TABLE IF NOT EXISTS ").append(tableInfo.getTableName()).append(" (")
                    .append(tableInfo.getEntityIdAttribute()).append(" TEXT,")
                    .append(tableInfo.getSubscriberIdAttribute()).append(" TEXT,")
                    .append("PRIMARY KEY(").append(tableInfo.getEntityIdAttribute()).append(",")
                    .append(tableInfo.getSubscriberIdAttribute()).append(") ON CONFLICT IGNORE)");
            db.execSQL(query.toString());
        }

        query = new StringBuilder();
        // Assets are keyed by (feedid, assetid). The type name NUMBER gives creationdate and
        // updateat NUMERIC affinity under SQLite's type rules.
        query.append("CREATE TABLE IF NOT EXISTS ").append("assets").append(" (")
                .append("feedid").append(" TEXT,")
                .append("assetid").append(" TEXT,")
                .append("assetname").append(" TEXT,")
                .append("acl").append(" TEXT,")
                .append("clearences").append(" TEXT,")
                .append("contentpath").append(" TEXT,")
                .append("custom1").append(" TEXT,")
                .append("custom2").append(" TEXT,")
                .append("custom3").append(" TEXT,")
                .append("custom4").append(" TEXT,")
                .append("custom5").append(" TEXT,")
                .append("custom6").append(" TEXT,")
                .append("custom7").append(" TEXT,")
                .append("custom8").append(" TEXT,")
                .append("custom9").append(" TEXT,")
                .append("custom10").append(" TEXT,")
                .append("custom11").append(" TEXT,")
                .append("custom12").append(" TEXT,")
                .append("custom13").append(" TEXT,")
                .append("creationdate").append(" NUMBER,")
                .append("updateat").append(" NUMBER,")
                .append("category").append(" TEXT,")
                .append("PRIMARY KEY(").append("feedid").append(",").append("assetid").append(")")
                .append(");");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // key is the primary key, so each setting name has at most one row.
        query.append("CREATE TABLE IF NOT EXISTS ").append("settings").append(" (")
                .append("key").append(" TEXT PRIMARY KEY,")
                .append("value").append(" TEXT")
                .append(");");

        db.execSQL(query.toString());

        // Products
        query = new StringBuilder();
        // Keyed by (_id, catalogId), so one product id can appear once per catalog.
        query.append("CREATE TABLE IF NOT EXISTS ").append("products").append(" (")
                .append("_id").append(" TEXT,")
                .append("catalogId").append(" TEXT,")
                .append("catalogPage").append(" TEXT,")
                .append("description").append(" TEXT,")
                .append("detailsTemplateSelector").append(" TEXT,")
                .append("discriminator").append(" TEXT,")
                .append("hotSpotPolygon").append(" TEXT,")
                .append("inventoryLevel").append(" INTEGER,")
                .append("inventoryUpdateAt").append(" NUMBER,")
                .append("name").append(" TEXT,")
                .append("productCategory").append(" TEXT,")
                .append("sku").append(" TEXT,")
                .append("quantity").append(" INTEGER,")
                .append("updateAt").append(" NUMBER,")
                .append("inventoryStatus").append(" TEXT,")
                .append("custom1").append(" TEXT,")
                .append("custom2").append(" TEXT,")
                .append("custom3").append(" TEXT,")
                .append("custom4").append(" TEXT,")
                .append("custom5").append(" TEXT,")
                .append("custom6").append(" TEXT,")
                .append("custom7").append(" TEXT,")
                .append("custom8").append(" TEXT,")
                .append("custom9").append(" TEXT,")
                .append("custom10").append(" TEXT,")
                .append("custom11").append(" TEXT,")
                .append("custom12").append(" TEXT,")
                .append("custom13").append(" TEXT,")
                .append("custom14").append(" TEXT,")
                .append("custom15").append(" TEXT,")
                .append("PRIMARY KEY(").append("_id").append(",").append("catalogId").append(")")
                .append(");");
        db.execSQL(query.toString());

        // Prices
        query = new StringBuilder();
        // Keyed by (_id, catalogId, priceList), so one item can carry a separate price in each
        // price list of each catalog; ammount is REAL, whereas the cart tables below store prices
        // and totals as TEXT.
        query.append("CREATE TABLE IF NOT EXISTS ").append("prices_lists").append(" (")
                .append("_id").append(" TEXT,")
                .append("catalogId").append(" TEXT,")
                .append("ammount").append(" REAL,")
                .append("uom").append(" TEXT,")
                .append("updateAt").append(" NUMBER,")
                .append("sku").append(" TEXT,")
                .append("priceList").append(" TEXT,")
                .append("PRIMARY KEY(").append("_id").append(",").append("catalogId").append(",").append("priceList").append(")")
                .append(");");
        db.execSQL(query.toString());

        // Carts
        query = new StringBuilder();
        // _id is a SQLite row id, while cart_id is the text key the rest of the code selects on.
        // UNIQUE(cart_id) ON CONFLICT REPLACE means inserting a cart whose cart_id already exists
        // deletes the old row and inserts the new one, under a new _id unless one is supplied.
        // total is text parsed by ContentUriCarts.getTotal, and sincronized holds the bit flags
        // that ContentUriCarts.setFlag edits.
        query.append("CREATE TABLE IF NOT EXISTS ").append("carts").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("cart_type").append(" TEXT NOT NULL,")
                .append("buyer").append(" TEXT NOT NULL,")
                .append("buyerType").append(" TEXT NOT NULL,")
                .append("creation_date").append(" TEXT NOT NULL,")
                .append("name").append(" TEXT NOT NULL,")
                .append("extra_data").append(" TEXT,")
                .append("total").append(" TEXT NOT NULL,")
                .append("type_order").append(" INTEGER,")
                .append("sincronized").append(" INTEGER,")
                .append("credit").append(" TEXT,")
                .append("cash").append(" TEXT,")
                .append(" UNIQUE (cart_id) ON CONFLICT REPLACE);");
        db.execSQL(query.toString());

        // Cart items
        query = new StringBuilder();
        // One row per sku in a cart: inserting the same (cart_id, sku) again replaces the earlier
        // row, so the new quantity overwrites the old one instead of adding to it.
        query.append("CREATE TABLE IF NOT EXISTS ").append("cart_items").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("product_name").append(" TEXT NOT NULL,")
                .append("description").append(" TEXT,")
                .append("quantity").append(" TEXT NOT NULL,")
                .append("sku").append(" TEXT NOT NULL,")
                .append("origin_price").append(" TEXT NOT NULL,")
                .append("unit_price").append(" TEXT NOT NULL,")
                .append("catalog_id").append(" TEXT,")
                .append("catalog_page").append(" TEXT,")
                .append("uom").append(" TEXT,")
                .append("customs").append(" TEXT,")
                .append("drawable_path").append(" TEXT,")
                .append("buyerType").append(" TEXT,")
                .append("backOrder").append(" TEXT ,")
                .append(" UNIQUE (cart_id,sku) ON CONFLICT REPLACE);");
        db.execSQL(query.toString());


        query = new StringBuilder();
        // Same replace rule, keyed by (cart_id, payment_id). This definition is repeated in
        // onUpgrade, and the two must stay identical so fresh and upgraded databases have the same
        // payments table.
        query.append("CREATE TABLE IF NOT EXISTS ").append("payments").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("payment_id").append(" TEXT NOT NULL,")
                .append("type").append(" TEXT NOT NULL,")
                .append("date").append(" TEXT NOT NULL,")
                .append("amount").append(" TEXT NOT NULL,")
                .append(" UNIQUE (cart_id,payment_id) ON CONFLICT REPLACE);");
        db.execSQL(query.toString());

        //Table for report cached data
        query = new StringBuilder();
        // Cached reports are keyed by a text _id, so writing an existing _id with a plain insert
        // fails on the primary key.
        query.append("CREATE TABLE IF NOT EXISTS ").append("reports").append(" (")
                .append("_id").append(" TEXT PRIMARY KEY,")
                .append("reportJson").append(" TEXT,")
                .append("reportType").append(" TEXT,")
                .append("reportPeriod").append(" TEXT,")
                .append("reportMemberId").append(" TEXT,")
                .append("reportDate").append(" INTEGER")
                .append(");");
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.debug("onUpgrade: " + oldVersion + " " + newVersion);
        // Upgrading to version 6 alters the existing tables in place so the stored data is kept.
        if (newVersion == 6) {
            // A version 4 database only lacks origin_price among these early steps. Anything older
            // first gets the asset columns rewritten, then the same column added. A version 5
            // database skips both branches and goes straight to the shared steps, while oldVersion
            // 3 runs the asset rewrite, the origin_price column and then everything below.
            if (oldVersion == 4) {
                db.execSQL("ALTER TABLE cart_items ADD COLUMN origin_price TEXT");
            } else if (oldVersion < 4) {
                // || is SQL string concatenation, so every asset row gets the same literal suffix
                // on these three columns; a NULL column stays NULL.
                db.execSQL("UPDATE assets set assetid=assetid||'lf', assetname=assetname||'lf', contentpath=contentpath||'lf'");
                db.execSQL("ALTER TABLE cart_items ADD COLUMN origin_price TEXT");
            }
            // These steps run for every old version when the target is 6. ALTER TABLE ADD COLUMN
            // adds nullable columns, so on upgraded databases origin_price has no NOT NULL
            // constraint, unlike a fresh install.
            db.execSQL("ALTER TABLE carts ADD COLUMN credit TEXT");
            db.execSQL("ALTER TABLE carts ADD COLUMN cash TEXT");
            db.execSQL("ALTER TABLE cart_items ADD COLUMN backOrder TEXT");

            StringBuilder query = new StringBuilder();
            query.append("CREATE TABLE IF NOT EXISTS ").append("payments").append(" (")
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("cart_id").append(" TEXT NOT NULL,")
                    .append("payment_id").append(" TEXT NOT NULL,")
                    .append("type").append(" TEXT NOT NULL,")
                    .append("date").append(" TEXT NOT NULL,")
                    .append("amount").append(" TEXT NOT NULL,")
                    .append(" UNIQUE (cart_id,payment_id) ON CONFLICT REPLACE);");
            db.execSQL(query.toString());
        }
    }
}

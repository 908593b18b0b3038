/*
 * Creates, versions and hands out access to the SDK's SQLite database through ORMLite. The TABLES
 * array drives both table creation and the drop on upgrade, so a class listed there gets a table
 * on a fresh install and after every version bump. The typed getters return an ORMLite DAO with
 * Integer ids for each table class.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selvara.database.dao.PermissionTimeDto;
import com.selvara.database.dao.S2iShowHistoryDto;
import com.selvara.okhttp.nanogrid.model.DecodeInfo;
import com.selvara.okhttp.nanogrid.model.DecodeRecord;
import com.selvara.okhttp.nanogrid.model.Nanogrid;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridProduct;
import com.selvara.util.RLog;

import java.sql.SQLException;

/**
 * The SDK's ORMLite database: scan history with the decode responses it reopens, and permission
 * request times.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "s2i_sdk.db";
    /**
     * Raising this number makes the open helper call onUpgrade on an existing install, which drops
     * every table in TABLES and so discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created and dropped in this order.
     */
    private static final Class<?>[] TABLES = {S2iShowHistoryDto.class, NanogridDecodersResponseModel.class,
            Nanogrid.class, NanogridProduct.class, DecodeRecord.class, DecodeInfo.class, PermissionTimeDto.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves a table that already exists unchanged. The first
            // SQLException ends the loop, so tables listed after the failing one are not created;
            // the error is only logged and the helper still opens.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            RLog.e(TAG, "onCreate " + e.getMessage());
        }
    }

    /**
     * The stored rows are a cache of server results, so an upgrade starts over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // With ignoreErrors true, a table that is missing from the old database does not
                // throw, so the loop goes on to the remaining tables.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            RLog.e(TAG, "onUpgrade " + e.getMessage());
        }
        // Runs even after a failed drop; any table that survived is skipped by
        // createTableIfNotExists rather than recreated.
        onCreate(database, connectionSource);
    }

    /**
     * Each getter throws SQLException if ORMLite cannot build the DAO for its class.
     */
    public Dao<NanogridDecodersResponseModel, Integer> getDecoderDao() throws SQLException {
        return getDao(NanogridDecodersResponseModel.class);
    }

    public Dao<Nanogrid, Integer> getNanogridDao() throws SQLException {
        return getDao(Nanogrid.class);
    }

    public Dao<NanogridProduct, Integer> getProductDao() throws SQLException {
        return getDao(NanogridProduct.class);
    }

    public Dao<S2iShowHistoryDto, Integer> getHistoryDao() throws SQLException {
        return getDao(S2iShowHistoryDto.class);
    }

    public Dao<DecodeRecord, Integer> getDecodeRecordDao() throws SQLException {
        return getDao(DecodeRecord.class);
    }

    public Dao<DecodeInfo, Integer> getDecodeInfoDao() throws SQLException {
        return getDao(DecodeInfo.class);
    }

    public Dao<PermissionTimeDto, Integer> getPermissionDao() throws SQLException {
        return getDao(PermissionTimeDto.class);
    }
}

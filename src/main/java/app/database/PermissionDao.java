/*
 * Saves and looks up permission time records through one ORMLite DAO taken from the shared
 * DatabaseHelper; SQL errors are logged rather than thrown.
 */
package app.database;

import app.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selvara.database.dao.PermissionTimeDto;
import com.selvara.main.S2iClientManager;
import com.selvara.util.RLog;

import java.sql.SQLException;

public class PermissionDao {
    private final static String TAG = "b";

    private Dao<PermissionTimeDto, Integer> permissionDao;


    /**
     * A SQLException from the helper is logged and leaves permissionDao null.
     */
    public PermissionDao() {
        DatabaseHelper databaseHelper = S2iClientManager.getInstance().getDatabaseHelper();
        try {
            permissionDao = databaseHelper.getPermissionDao();
        } catch (SQLException e) {
            RLog.e(TAG, "S2iHistoryPresenter exception " + e.getMessage());
        }
    }


    /**
     * createOrUpdate inserts the item when no row has its id and otherwise updates that row, so
     * saving the same id twice keeps one row.
     */
    public void saveOrUpdatePermission(PermissionTimeDto item) {
        try {
            permissionDao.createOrUpdate(item);
        } catch (SQLException e) {
            RLog.e(TAG, "createOrUpdatePermissionTime exception " + e.getMessage());
        }
    }

    /**
     * Returns the first record whose permissionName equals name, or null when none exists or the
     * query throws. With duplicate names, the row returned is whichever the database yields first.
     */
    public PermissionTimeDto findPermissionByName(String name) {
        QueryBuilder<PermissionTimeDto, Integer> permissionBuilder = permissionDao.queryBuilder();
        PermissionTimeDto dto = null;
        try {
            Where where_permissiontime = permissionBuilder.where();
            where_permissiontime.eq("permissionName", name);
            PreparedQuery preparedQuery = permissionBuilder.prepare();
            dto = permissionDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            RLog.e(TAG, "getPermissionTime exception " + e.getMessage());
        }
        return dto;
    }
}

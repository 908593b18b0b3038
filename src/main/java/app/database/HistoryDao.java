/*
 * Stores and reads decode history through ORMLite DAOs for six entity types, all fetched once from
 * the shared DatabaseHelper in the constructor. saveHistory writes a history item and a decoder
 * response along with its nanogrid, product, decode record and decode infos. It links the product,
 * record and infos to the decoder's id. The query methods build a where clause, prepare it and
 * return the first row or a list. SQL errors are caught and logged, so callers see null, an empty
 * list, false or no effect instead of an exception.
 */
package app.database;

import app.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selvara.database.dao.S2iShowHistoryDto;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.DecodeInfo;
import com.selvara.okhttp.nanogrid.model.DecodeRecord;
import com.selvara.okhttp.nanogrid.model.Nanogrid;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridProduct;
import com.selvara.util.RLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HistoryDao {

    private static final String TAG = "a";
    private Dao<Nanogrid, Integer> nanogridDao;
    private Dao<NanogridProduct, Integer> productDao;
    private Dao<NanogridDecodersResponseModel, Integer> decoderDao;
    private Dao<S2iShowHistoryDto, Integer> historyDao;
    private Dao<DecodeRecord, Integer> decodeRecordDao;
    private Dao<DecodeInfo, Integer> decodeInfoDao;

    /**
     * Fetches each DAO from the helper held by S2iClientManager, starting with decoderDao. If any
     * getter throws, the remaining assignments are skipped and those fields stay null.
     */
    public HistoryDao() {
        DatabaseHelper databaseHelper = S2iClientManager.getInstance().getDatabaseHelper();
        try {
            decoderDao = databaseHelper.getDecoderDao();
            nanogridDao = databaseHelper.getNanogridDao();
            productDao = databaseHelper.getProductDao();
            historyDao = databaseHelper.getHistoryDao();
            decodeRecordDao = databaseHelper.getDecodeRecordDao();
            decodeInfoDao=databaseHelper.getDecodeInfoDao();
            RLog.i("ormLite","decodeRecordDao="+decodeRecordDao);
        } catch (Exception e) {
            RLog.e(TAG, "S2iHistoryPresenter exception " + e.getMessage());
        }
    }

    /**
     * Saves in a fixed order: history item, decoder, nanogrid, product, decode record, then each
     * decode info. Each insert uses createIfNotExists, so a row whose id is already stored is not
     * written again. All steps share one try. A SQLException or NullPointerException is therefore
     * logged and skips every later step, while rows saved before it stay saved.
     */
    public void saveHistory(S2iShowHistoryDto item, NanogridDecodersResponseModel decoder) {
        try {
            if (historyDao != null && item != null) {
                historyDao.createIfNotExists(item);
            }

            if (decoder != null) {
                decoderDao.createIfNotExists(decoder);
            }

            if (decoder != null && decoder.getNanogrid() != null) {
                nanogridDao.createIfNotExists(decoder.getNanogrid());
            }
            // Product, record and info rows are stored under the decoder's id
            if (decoder != null && decoder.getNanogrid() != null && decoder.getNanogrid().getNanogridProduct() != null) {
                NanogridProduct nanogridProductDto = decoder.getNanogrid().getNanogridProduct();
                RLog.i(TAG, "保存历史记录NanogridProduct=" + nanogridProductDto.getId());
                // Replaces the product's own id with the decoder's id. A decoder with id 42 stores
                // its product as row 42, so findProductById(42) returns it. The id logged just
                // above is the value before this change.
                nanogridProductDto.setId(decoder.getId());
                productDao.createIfNotExists(nanogridProductDto);
            }


            if (decoder != null && decodeRecordDao != null && decoder.getDecodeRecord() != null) {
                // Links the record to its decoder before inserting it; for decoder id 42 the
                // record carries 42 as its nanogrid decoder id.
                decoder.getDecodeRecord().setNanogridDecoderId(decoder.getId());
                RLog.i(TAG, "保存历史记录decodeRecordDao" + decoder.getId() + decoder.getDecodeRecord().getDecodeInfos());
                decodeRecordDao.createIfNotExists(decoder.getDecodeRecord());
            }
            if (decoder != null && decodeInfoDao != null && decoder.getDecodeRecord() != null
                    && decoder.getDecodeRecord().getDecodeInfos() != null
                    && decoder.getDecodeRecord().getDecodeInfos().size() > 0) {
                for (int i = 0; i < decoder.getDecodeRecord().getDecodeInfos().size(); i++) {
                    DecodeInfo decodeInfosDto = decoder.getDecodeRecord().getDecodeInfos().get(i);
                    // Each info gets the decoder's id as its record id, so every info of decoder
                    // 42 stores 42.
                    decodeInfosDto.setRecordId(decoder.getId());
                    RLog.i(TAG, "保存历史记录DecodeInfosDto" + decodeInfosDto.getId());
                    decodeInfoDao.createIfNotExists(decodeInfosDto);
                }

            }
        } catch (NullPointerException | SQLException e) {
            RLog.e(TAG, "保存数据库出错 " + e.getMessage());
        }
    }

    /**
     * Returns the first DecodeRecord whose NanoGridDecoterId column equals id, or null when none
     * matches or the query throws. The column name is a literal string and must agree with the
     * DecodeRecord field mapping.
     */
    public DecodeRecord findDecodeRecord(int id) {
        QueryBuilder<DecodeRecord, Integer> decodeRecordBuilder = this.decodeRecordDao.queryBuilder();
        DecodeRecord record = null;
        try {
            Where<DecodeRecord, Integer> where = decodeRecordBuilder.where();
            where.eq("NanoGridDecoterId", id);
            PreparedQuery<DecodeRecord> preparedQuery = decodeRecordBuilder.prepare();
            record = this.decodeRecordDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            RLog.e(TAG, "getDecodeRecordById exception " + e.getMessage());
        }
        RLog.i(TAG, "查询单条decodeRecordDto=" + record);
        return record;
    }

    /**
     * Returns the decoder whose id column equals id, or null if none matches or a SQLException
     * occurs.
     */
    public NanogridDecodersResponseModel findDecoderById(int id) {
        QueryBuilder decoderBuilder = decoderDao.queryBuilder();
        NanogridDecodersResponseModel decoder = null;
        try {
            Where where_nanogridDecide = decoderBuilder.where();
            where_nanogridDecide.eq("id", id);
            PreparedQuery preparedQuery = decoderBuilder.prepare();
            decoder = decoderDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            RLog.e(TAG, "getHistoryNanogridById exception " + e.getMessage());
        }
        return decoder;
    }

    /**
     * Because saveHistory stores each product under its decoder's id, passing a decoder id here
     * finds that decoder's product.
     */
    public NanogridProduct findProductById(int id) {
        QueryBuilder<NanogridProduct, Integer> productBuilder = productDao.queryBuilder();
        NanogridProduct nanogridProduct = null;
        try {
            Where where_nanogridProduct = productBuilder.where();
            where_nanogridProduct.eq("id", id);
            PreparedQuery preparedQuery = productBuilder.prepare();
            nanogridProduct = productDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            RLog.e(TAG, "getProductById exception " + e.getMessage());
        }
        RLog.i(TAG, "查询单条NanogridProductDto=" + nanogridProduct + " id=" + id);
        return nanogridProduct;
    }

    /**
     * Updates the row matching historyItem's id; a failure is only logged, so the caller cannot
     * tell whether the row changed.
     */
    public void updateHistory(S2iShowHistoryDto historyItem) {
        try {
            historyDao.update(historyItem);
        } catch (SQLException e) {
            RLog.e(TAG, "update history fail" + e.getMessage());
        }
    }

    /**
     * Sorts newest id first, because orderBy with false sorts descending. On a SQLException the
     * empty list created first is returned.
     */
    public List<S2iShowHistoryDto> getAllHistory() {
        List<S2iShowHistoryDto> dtoList = new ArrayList<>();//creating arraylist of bean object to associate with db
        QueryBuilder<S2iShowHistoryDto, Integer> queryBuilder = historyDao.queryBuilder();
        queryBuilder.orderBy("id", false);
        try {
            PreparedQuery preparedQuery = queryBuilder.prepare();
            dtoList = historyDao.query(preparedQuery);
        } catch (SQLException e) {
            RLog.e(TAG, "getAllHistoryData exception " + e.getMessage());
        }
        RLog.i(TAG, "getAllDecodeInfos=" + dtoList.size());
        return dtoList;
    }

    /**
     * Deletes the history item, and only if that removed a row, deletes the decoder whose id
     * equals the item's nanogrid id. Returns true only when both deletes removed at least one row.
     * If the history row was already gone, the decoder is left untouched.
     */
    public boolean deleteHistory(S2iShowHistoryDto item) {
        DeleteBuilder decoderBuilder = decoderDao.deleteBuilder();
        try {
            int result1 = historyDao.delete(item);
            if (result1 > 0) {
                decoderBuilder.where().eq("id", item.getNanoGridId());
                PreparedDelete preparedDelete = decoderBuilder.prepare();
                int result2 = decoderDao.delete(preparedDelete);
                if (result2 > 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            RLog.e(TAG, "delHistoryDataById exception " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns all DecodeInfo rows whose NanoId column equals id, or an empty list if the query
     * fails.
     */
    public List<DecodeInfo> getDecodeInfos2(int id) {
        List<DecodeInfo> allDecodeInfos = new ArrayList<>();
        try {
            QueryBuilder queryBuilder = decodeInfoDao.queryBuilder();
            queryBuilder.where().eq("NanoId", id);
            PreparedQuery preparedQuery = queryBuilder.prepare();
            allDecodeInfos = decodeInfoDao.query(preparedQuery);
        } catch (SQLException e) {
            RLog.e(TAG, "getAllDecodeInfos exception " + e.getMessage());
        }
        RLog.i(TAG, "getAllDecodeInfos=" + allDecodeInfos.size() + " id=" + id);
        return allDecodeInfos;
    }
}

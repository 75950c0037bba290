/*
 * Rewrites every stored query and list row of IJC_CUSTOM_ITEMS in place: each row's DATA text
 * becomes the payload of a QueryInfo or ListInfo, and the marshalled result is written back.
 * replaceExtraAttributeWithNewValue streams the rows of one GENERIC_TYPE at a time through a
 * RowCallbackHandler. It collects them in a buffer of up to BATCH_SIZE rows, and each full buffer
 * is flushed by a JDBC batch UPDATE keyed on SCHEMA_ID and ID. All queries are handled before any
 * list. The nested factory reads each row's text and decides once per run, from the first row
 * seen, whether a DATA_LEN column exists, which lets short values be read as plain strings instead
 * of CLOBs.
 */
package com.im.df.impl.db.sprovider;

import com.google.common.collect.Lists;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Upgrade of the IJC queries and lists saved in the backend DB of IJC 6.3:
 * the stored data of every query and list is wrapped into the new info format.
 */
final class Upgrade63to64 {

    private static final Logger LOG = Logger.getLogger(Upgrade63to64.class.getName());

    /**
     * Rows are buffered up to this count before a batch is sent; for example 2500 queries give
     * batches of 1000, 1000 and a final 500.
     */
    private static final int BATCH_SIZE = 1000;

    private static final String SCHEMA_ID = "SCHEMA_ID";

    private static final String ITEM_ID = "ID";

    private static final String ITEM_VALUE = "DATA";

    private static final String GENERIC_TYPE = "GENERIC_TYPE";

    /**
     * Parameters are bound in this order: 1 the new CLOB text, 2 the schema id, 3 the item id.
     * Both update methods rely on this order.
     */
    private static final String SQL_UPDATE =
            "UPDATE IJC_CUSTOM_ITEMS SET " + ITEM_VALUE + " = ?  WHERE " + SCHEMA_ID + "=? AND  " + ITEM_ID + "= ?";

    private Upgrade63to64() {
    }

    /**
     * Holds one row's key (schema id and item id) and its current text between reading the row and
     * the batch update.
     */
    private static class CustomItemRowForUpgrade64 {

        private String schemaId;

        private String itemId;

        private String itemValue;

    }

    private static class CustomItemRowForUpgrade64Factory {

        /**
         * Decided once from the first row read and then reused for every later row of every query
         * in the current upgrade; null means not yet decided.
         */
        static volatile Boolean optimized = null;

        /**
         * Reads the key columns, then the text. When DATA_LEN is present and below 4000 the value
         * comes from DATA_STR, otherwise from the DATA CLOB through the LOB handler. Without
         * DATA_LEN the length is taken as Integer.MAX_VALUE, so the CLOB path is used every time.
         * For example DATA_LEN 150 reads DATA_STR, while 4000 reads the CLOB.
         */
        static CustomItemRowForUpgrade64 getRow(final ResultSet rs, final LobHandler lobH) throws SQLException {
            CustomItemRowForUpgrade64 row = new CustomItemRowForUpgrade64();
            row.schemaId = rs.getString(SCHEMA_ID);
            row.itemId = rs.getString(ITEM_ID);
            //The DATA_LEN column may not exist, in this case the complete, slow reading
            //has to be performed
            if (optimized == null) {
                // findColumn throws SQLException when the column is absent, and that is taken as
                // the signal to fall back to CLOB reading.
                try {
                    rs.findColumn("DATA_LEN");
                    optimized = true;
                } catch (SQLException ex) {
                    optimized = false;
                }
            }
            int len = optimized ? rs.getInt("DATA_LEN") : Integer.MAX_VALUE;
            String data;
            if (len < 4000) {
                data = rs.getString("DATA_STR");
            } else {
                data = lobH.getClobAsString(rs, ITEM_VALUE);
            }
            row.itemValue = data;
            return row;
        }

    }

    /**
     * The data column expression comes from the platform and has to yield the DATA_STR, DATA and,
     * optionally, DATA_LEN columns that getRow reads.
     */
    static String getSQLForCustomItem(String type, DatabasePlatformX platform) {
        return "SELECT " + SCHEMA_ID + ", " + ITEM_ID + ", " + platform.sqlDataColumn() + " FROM IJC_CUSTOM_ITEMS WHERE " + GENERIC_TYPE + "='" + type + "'";
    }

    static void replaceExtraAttributeWithNewValue(final DatabasePlatformX platform, final DFEnvironmentRO env) {
        // Resets the cached column check so each run detects DATA_LEN again on its own result set.
        CustomItemRowForUpgrade64Factory.optimized = null;
        final LobHandler lobH = platform.getDBInfo().getLobHandler();
        final JdbcTemplate jdbcTemplate = platform.getJdbcTemplate();
        final String msg = NbBundle.getMessage(Upgrade63to64.class, "MSG_Upgrading63toRollingRelease");
        LOG.log(Level.INFO, msg);
        env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
        // Queries and lists are wrapped differently, so each has its own buffer; a buffer is
        // reused after every flush.
        final List<CustomItemRowForUpgrade64> queries = Lists.newArrayListWithCapacity(BATCH_SIZE);
        final List<CustomItemRowForUpgrade64> lists = Lists.newArrayListWithCapacity(BATCH_SIZE);
        jdbcTemplate.query(getSQLForCustomItem("QUERY", platform), new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                queries.add(CustomItemRowForUpgrade64Factory.getRow(rs, lobH));
                // Flushing inside the callback keeps at most BATCH_SIZE rows in memory. The clear
                // is needed so the same rows are not written twice.
                if (queries.size() == BATCH_SIZE) {
                    updateQueryItems(queries, lobH, jdbcTemplate);
                    queries.clear();
                }
            }
        });
        // Writes the remaining partial batch; nothing is sent when the row count is zero or an
        // exact multiple of BATCH_SIZE.
        if (queries.size() > 0) {
            updateQueryItems(queries, lobH, jdbcTemplate);
        }
        // Lists are read only after every query batch has been written.
        jdbcTemplate.query(getSQLForCustomItem("LIST", platform), new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                lists.add(CustomItemRowForUpgrade64Factory.getRow(rs, lobH));
                if (lists.size() == BATCH_SIZE) {
                    updateListItems(lists, lobH, jdbcTemplate);
                    lists.clear();
                }
            }
        });
        if (lists.size() > 0) {
            updateListItems(lists, lobH, jdbcTemplate);
        }
    }

    /**
     * Sends one JDBC batch with one UPDATE per buffered row, converting each text only as its
     * statement is filled, and returns JdbcTemplate's per-statement update counts. The LOB creator
     * is closed after the batch.
     */
    static int[] updateQueryItems(final List<CustomItemRowForUpgrade64> itemsToUpgrade, final LobHandler lobH, JdbcTemplate jdbcTemplate) {
        final LobCreator lobCreator = lobH.getLobCreator();
        int[] batchUpdate = jdbcTemplate.batchUpdate(SQL_UPDATE, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                final CustomItemRowForUpgrade64 row = itemsToUpgrade.get(i);
                final String newItemValue = upgradeQueryXML(row.itemValue);
                lobCreator.setClobAsString(ps, 1, newItemValue);
                ps.setString(2, row.schemaId);
                ps.setString(3, row.itemId);
            }

            @Override
            public int getBatchSize() {
                // The batch size follows the list size, so the list must not change while the
                // batch runs.
                return itemsToUpgrade.size();
            }
        });
        lobCreator.close();
        return batchUpdate;
    }

    /**
     * Works like updateQueryItems, but wraps each text as a ListInfo.
     */
    static int[] updateListItems(final List<CustomItemRowForUpgrade64> itemsToUpgrade, final LobHandler lobH, JdbcTemplate jdbcTemplate) {
        final LobCreator lobCreator = lobH.getLobCreator();
        int[] batchUpdate = jdbcTemplate.batchUpdate(SQL_UPDATE, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                final CustomItemRowForUpgrade64 row = itemsToUpgrade.get(i);
                final String newItemValue = upgradeListXML(row.itemValue);
                lobCreator.setClobAsString(ps, 1, newItemValue);
                ps.setString(2, row.schemaId);
                ps.setString(3, row.itemId);
            }

            @Override
            public int getBatchSize() {
                return itemsToUpgrade.size();
            }
        });
        lobCreator.close();
        return batchUpdate;
    }

    /**
     * Puts the old stored text unchanged into a QueryInfo payload and returns its marshalled
     * string, which replaces the DATA value.
     */
    static String upgradeQueryXML(String data) {
        final QueryInfo.Builder builder = QueryInfo.builder();
        builder.setPayload(data);
        return InfoUtils.marshall(builder.build());
    }

    /**
     * Same wrapping as upgradeQueryXML, using ListInfo.
     */
    static String upgradeListXML(String data) {
        final ListInfo.Builder builder = ListInfo.builder();
        builder.setPayload(data);
        return InfoUtils.marshall(builder.build());
    }

}

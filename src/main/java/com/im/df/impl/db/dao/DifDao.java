package com.im.df.impl.db.dao;

import chemaxon.jchem.db.UpdateHandler;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.entity.DBEntityAbstractJChemImpl;
import com.im.ijcs.api.ddl.JChemCols;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * The rows of an entity in its first (main) table. Only the fields with columns in that table are
 * written; the fields of the cartridge's index table, the other table of a cartridge standard
 * entity, are read as well. Values are read and bound with the value handlers of the fields, and values
 * to write are first converted by the convertors of the fields.
 */
public class DifDao implements DFDao {

    /** Most ids bound in one IN list. */
    private static final int MAX_IDS = 500;

    private final DBEntityAbstractImpl entity;

    public DifDao(DBEntityAbstractImpl entity) {
        this.entity = entity;
    }

    @Override
    public int getRowCount(DFEnvironmentRO env) {
        // Counts only the rows of the first table.
        Integer count = jdbc().queryForObject("SELECT COUNT(*) FROM " + table(), Integer.class);
        // A null count is taken as zero.
        return count == null ? 0 : count;
    }

    /**
     * The id is the value given for the id field, else the one of the entity's value generator;
     * when both are null the database assigns it and the generated key is read back.
     */
    @Override
    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> options, DFEnvironmentRW env) {
        try {
            DFField idField = entity.getIdField();
            // A value given for the id field wins over the generator; only a null value falls
            // through to it.
            Object id = convert(idField, values.get(idField.getId()));
            if (id == null) {
                DFValueGenerator generator = entity.getValueGenerator();
                id = generator == null ? null : convert(idField, generator.createValue());
            }
            Map<DFField, Object> row = new LinkedHashMap<>();
            // With no id, the id column is left out of the INSERT so that the database fills it.
            if (id != null) {
                row.put(idField, id);
            }
            // Only fields with columns in the first table are written. Values for other fields are
            // ignored, and the id field is skipped because it is already first in the row.
            for (DFField f : columnFields(entity.getFields().getItems())) {
                if (f != idField && values.containsKey(f.getId())) {
                    row.put(f, convert(f, values.get(f.getId())));
                }
            }
            StringBuilder cols = new StringBuilder();
            StringBuilder params = new StringBuilder();
            // Columns and placeholders follow the insertion order of the row, which bindAll also
            // follows, so positions match. A field with two columns adds two placeholders.
            for (DFField f : row.keySet()) {
                for (String c : DifDaoUtils.columnNamesForField(f)) {
                    cols.append(cols.length() == 0 ? "" : ", ").append(c);
                    params.append(params.length() == 0 ? "?" : ", ?");
                }
            }
            String sql = "INSERT INTO " + table() + " (" + cols + ") VALUES (" + params + ")";
            if (id != null) {
                jdbc().update(sql, ps -> bindAll(ps, row, 1));
            } else {
                // the generated column by its name as the database keeps it
                String idColumn = entity.getFirstTableInfo().getColumn(idColumn()).getColumnName();
                KeyHolder keys = new GeneratedKeyHolder();
                jdbc().update(con -> {
                    // Naming the column asks the driver to return its generated value;
                    // KeyHolder.getKey() expects exactly one key.
                    PreparedStatement ps = con.prepareStatement(sql, new String[]{idColumn});
                    bindAll(ps, row, 1);
                    return ps;
                }, keys);
                // The raw key becomes the id field's value through its handler.
                id = assemble(idField, keys.getKey());
            }
            try {
                // Duplicate filtering applies only to JChem entities that have it switched on.
                recalculateStructures(List.of(id), entity instanceof DBEntityAbstractJChemImpl
                        && ((DBEntityAbstractJChemImpl) entity).isDuplicateFiltering());
            } catch (RuntimeException refused) {
                // the row the toolkit refuses is not kept
                deleteIds(List.of((Comparable<?>) id), env);
                // Rethrown so that the outer catch reports the insert as failed.
                throw refused;
            }
            return DFUpdateInfo.create(entity.getSchema().getHandle(), (Comparable<?>) id, false);
        } catch (RuntimeException ex) {
            // Failures are returned, not thrown.
            return DFUpdateInfo.createFailed(entity.getSchema().getHandle(), ex);
        }
    }

    /**
     * @return the ids of the rows that existed and are deleted
     */
    @Override
    public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        // Ids that do not exist are neither deleted nor returned, and a repeated id is returned
        // once.
        List<Comparable<?>> existing = existingIds(ids);
        for (List<? extends Comparable<?>> part : partition(existing)) {
            jdbc().update("DELETE FROM " + table() + " WHERE " + idIn(part.size()), ps -> bindIds(ps, part, 1));
        }
        return existing;
    }

    /**
     * Each description is one UPDATE of the columns of its fields for its ids. The changed ids are
     * those of the ids that exist; a failed description gives its exception.
     */
    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, boolean readOriginalData,
            DFEnvironmentRW env) {
        Map<DFUpdateDescription, DFUpdateResult> result = new LinkedHashMap<>();
        for (DFUpdateDescription ud : updates) {
            // Each description fails on its own, and the later ones still run.
            try {
                result.put(ud, update(ud, readOriginalData));
            } catch (RuntimeException ex) {
                result.put(ud, new DFUpdateResult(ex));
            }
        }
        return result;
    }

    private DFUpdateResult update(DFUpdateDescription ud, boolean readOriginalData) {
        Map<DFField, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ud.getValuesToUpdate().entrySet()) {
            DFField f = entity.getFields().findItemById(e.getKey());
            if (f == null) {
                throw new IllegalArgumentException("Field not found in entity: " + e.getKey());
            }
            // An unknown field id fails the whole description, but values of fields outside the
            // first table are dropped without notice.
            if (!columnFields(List.of(f)).isEmpty()) {
                row.put(f, convert(f, e.getValue()));
            }
        }
        Map<Object, Map<String, Object>> original = null;
        if (readOriginalData) {
            // The original values are read before the UPDATE, and only for the fields being
            // written.
            original = new HashMap<>(getData(ud.getIds(), new ArrayList<>(row.keySet())));
        }
        // With nothing to write, no id is reported changed, but any original values are still
        // returned.
        if (row.isEmpty()) {
            return new DFUpdateResult(new ArrayList<Comparable<?>>(), original);
        }
        StringBuilder set = new StringBuilder();
        int params = 0;
        for (DFField f : row.keySet()) {
            for (String c : DifDaoUtils.columnNamesForField(f)) {
                set.append(params++ == 0 ? "" : ", ").append(c).append(" = ?");
            }
        }
        // The id placeholders follow the SET placeholders. For example, SET on three columns puts
        // the first id at position 4.
        int first = params + 1;
        int count = 0;
        for (List<? extends Comparable<?>> part : partition(ud.getIds())) {
            count += jdbc().update("UPDATE " + table() + " SET " + set + " WHERE " + idIn(part.size()), ps -> {
                bindAll(ps, row, 1);
                bindIds(ps, part, first);
            });
        }
        // If every id updated one row, the given list is used as is. Otherwise the ids are read
        // back to find those that exist.
        List<? extends Comparable<?>> changed = count == ud.getIds().size() ? ud.getIds() : existingIds(ud.getIds());
        // Structure columns are recomputed for the changed rows without duplicate filtering.
        recalculateStructures(changed, false);
        return new DFUpdateResult(changed, original);
    }

    /**
     * @return the distinct values of the field's columns, empty for a field without columns in the
     * table
     */
    @Override
    public List<?> retrieveDistinctValues(String fieldId) {
        DFField f = entity.getFields().findItemById(fieldId);
        // An unknown field and a field outside the first table both give an empty list.
        if (f == null || columnFields(List.of(f)).isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "SELECT DISTINCT " + String.join(", ", DifDaoUtils.columnNamesForField(f)) + " FROM " + table();
        return jdbc().query(sql, handler(f).createRowMapper());
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids) {
        return getData(ids, entity.getFields().getItems());
    }

    /**
     * @return for each id that exists a modifiable map of the values of the fields with columns
     * in the tables of the entity, by field id
     */
    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids,
            List<? extends DFField> fields) {
        Map<Comparable<?>, Map<String, Object>> result = new HashMap<>();
        DBTableInfo[] tables = entity.getTableInfos();
        // An empty id list reads nothing. The first table decides which ids exist, and later
        // tables are read only for those ids.
        for (int t = 0; t < tables.length && !ids.isEmpty(); t++) {
            List<DFField> read = columnFields(fields, tables[t]);
            if (t == 0) {
                // The first table is read even when none of its fields is asked for, because that
                // read fills the map with the existing ids.
                getData(ids, read, tables[t], idColumn(), result);
            } else if (!read.isEmpty()) {
                // another table of the set is the cartridge's index table, which keeps the computed
                // columns of each row of the first table under the row's key in cd_id
                getData(new ArrayList<>(result.keySet()), read, tables[t], JChemCols.CD_ID.lowerCase(), result);
            }
        }
        return result;
    }

    /**
     * Adds the values of the fields, read from the table by its key column, to the maps of the ids.
     */
    private void getData(List<? extends Comparable<?>> ids, List<DFField> read, DBTableInfo table, String key,
            Map<Comparable<?>, Map<String, Object>> result) {
        DFField idField = entity.getIdField();
        List<String> cols = new ArrayList<>();
        for (DFField f : read) {
            for (String c : DifDaoUtils.columnNamesForField(f)) {
                // A column shared by several fields is selected once.
                if (!cols.contains(c)) {
                    cols.add(c);
                }
            }
        }
        // the key is read under the name of the id column, where the id field's handler finds it
        String idColumn = idColumn();
        if (!cols.contains(idColumn)) {
            cols.add(key.equals(idColumn) ? key : key + " AS " + idColumn);
        }
        // Reads the key through the id field's handler under the id column's name.
        RowMapper<?> idMapper = handler(idField).createRowMapper();
        List<RowMapper<?>> mappers = new ArrayList<>();
        for (DFField f : read) {
            mappers.add(handler(f).createRowMapper());
        }
        for (List<? extends Comparable<?>> part : partition(ids)) {
            String sql = "SELECT " + String.join(", ", cols) + " FROM " + table.schemaPlusTable() + " WHERE "
                    + keyIn(key, part.size());
            jdbc().query(sql, ps -> bindIds(ps, part, 1), (rs, rowNum) -> {
                // Later tables add to the maps made by the first table.
                Map<String, Object> values = result.computeIfAbsent((Comparable<?>) idMapper.mapRow(rs, rowNum),
                        id -> new HashMap<>());
                for (int i = 0; i < read.size(); i++) {
                    values.put(read.get(i).getId(), mappers.get(i).mapRow(rs, rowNum));
                }
                // Values are collected into the result, so the list of nulls that query returns is
                // not used.
                return null;
            });
        }
    }

    /**
     * Has the toolkit compute the columns of a structure table (formula, mass, fingerprints,
     * chemical terms) from the structures of the rows; nothing for other tables. With duplicate
     * filtering the toolkit refuses a row whose structure the table holds already.
     */
    private void recalculateStructures(List<?> ids, boolean duplicateFiltering) {
        // Only entities of a JChem table set have structure columns to compute.
        if (!(entity.getTableSetInfo() instanceof AbstractJChemTableSetInfo)) {
            return;
        }
        AbstractJChemTableSetInfo tsi = (AbstractJChemTableSetInfo) entity.getTableSetInfo();
        DataSource ds = entity.getSchemaImpl().getDatabasePlatform().getDataSource();
        ConnectionHandlerSupport.withConnectionHandler(ds, tsi.getPropertyTable().toString(),
                conh -> UpdateHandler.recalculate(conh, tsi.getJChemTableInfo().schemaPlusTable(), ids, duplicateFiltering));
    }

    private List<Comparable<?>> existingIds(List<? extends Comparable<?>> ids) {
        // Reading just the id field leaves as keys the ids that exist in the first table.
        return new ArrayList<>(getData(ids, List.of(entity.getIdField())).keySet());
    }

    /**
     * @return the fields with columns in the first table of the entity
     */
    private List<DFField> columnFields(List<? extends DFField> fields) {
        return columnFields(fields, entity.getFirstTableInfo());
    }

    /**
     * @return the fields with columns in the table
     */
    private List<DFField> columnFields(List<? extends DFField> fields, DBTableInfo table) {
        String name = table.schemaPlusTable();
        List<DFField> result = new ArrayList<>();
        for (DFField f : fields) {
            DBFieldCapability cap = DIFUtilities.findCapability(f, DBFieldCapability.class);
            // A field counts only if it has at least one column and a table whose schema-qualified
            // name matches, ignoring case.
            if (cap != null && !cap.getColumns().isEmpty() && cap.getTableInfo() != null
                    && name.equalsIgnoreCase(cap.getTableInfo().schemaPlusTable())) {
                result.add(f);
            }
        }
        return result;
    }

    private void bindAll(PreparedStatement ps, Map<DFField, Object> row, int position) throws SQLException {
        for (Map.Entry<DFField, Object> e : row.entrySet()) {
            // A field with several columns takes consecutive positions from the given one. For
            // example, fields of one and two columns bind at 1 and at 2–3.
            handler(e.getKey()).bindVariable(ps, e.getValue(), new int[]{position});
            position += DifDaoUtils.columnNamesForField(e.getKey()).length;
        }
    }

    private void bindIds(PreparedStatement ps, List<? extends Comparable<?>> ids, int position) throws SQLException {
        DFField idField = entity.getIdField();
        DBValueHandler h = handler(idField);
        for (Comparable<?> id : ids) {
            // Each id is first passed through the id field's convertor.
            h.bindVariable(ps, convert(idField, id), new int[]{position++});
        }
    }

    private String idIn(int count) {
        return keyIn(idColumn(), count);
    }

    private static String keyIn(String key, int count) {
        StringBuilder sb = new StringBuilder(key).append(" IN (");
        for (int i = 0; i < count; i++) {
            // A count of zero would give an empty IN list. Parts from partition are never empty.
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }

    private String idColumn() {
        String[] cols = DifDaoUtils.columnNamesForField(entity.getIdField());
        // Ids are bound and matched through one column, so an id field with zero or several
        // columns fails here.
        if (cols.length != 1) {
            throw new IllegalStateException("The id field of " + entity.getName() + " needs one column");
        }
        return cols[0];
    }

    private static <T> List<List<T>> partition(List<T> ids) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += MAX_IDS) {
            // The parts are views of the list, which must not change while they are used. For
            // example, 1201 ids give parts of 500, 500 and 201, and no ids give no part.
            parts.add(ids.subList(i, Math.min(ids.size(), i + MAX_IDS)));
        }
        return parts;
    }

    /**
     * @return the value converted to the field's type by its convertor; null stays null
     */
    private static Object convert(DFField field, Object value) {
        DFDataConvertor conv = field.getConvertor();
        // Without a convertor, the value is returned unchanged.
        return value == null || conv == null ? value : conv.convert(value, null);
    }

    @SuppressWarnings("unchecked")
    private static Object assemble(DFField field, Object columnValue) {
        // A generated key is one column, so it is assembled from a one-element array.
        return handler(field).assembleValue(new Object[]{columnValue});
    }

    private static DBValueHandler handler(DFField field) {
        // Precondition: the field has a database capability.
        return DIFUtilities.findCapability(field, DBFieldCapability.class).getValueHandler();
    }

    private String table() {
        return entity.getFirstTableInfo().schemaPlusTable();
    }

    private JdbcTemplate jdbc() {
        return entity.getSchemaImpl().getDatabasePlatform().getJdbcTemplate();
    }
}

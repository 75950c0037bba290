/*
 * Manages the metadata tables as a whole and the rows that drive security and upgrades.
 * createDatabaseArtifacts creates the missing tables in IjcTables order and seeds only the tables
 * it just created: the version row and one row per role, so running it again leaves existing rows
 * alone. The version is stored as the enum constant's name and read back with valueOf, and
 * security entries are written by trying an update before an insert. The upgrade helpers add
 * missing IJC_VIEWS columns and rewrite class names in stored security configurations.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.Roles;

import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;
import org.openide.util.BaseUtilities;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The metadata tables on the platform's JDBC template.
 */
public final class IjcMetadataDaoImpl extends AbstractIjcDao implements IjcMetadataDao {

    private static final Logger LOG = Logger.getLogger(IjcMetadataDaoImpl.class.getName());

    /** The roles stored in IJC_AUTHORITIES; their descriptions are in Bundle.properties. */
    private static final List<GrantedAuthority> ROLES = List.of(
            Roles.ADMIN, Roles.EDIT_SCHEMA, Roles.EDIT_DATA, Roles.USER);

    /** The key of the stored security configuration of a schema. */
    private static final String SECURITY_CONFIGURATION = "SECURITY_CONFIGURATION";

    /**
     * Captures the text between the quotes of each class="..." attribute; the captured value holds
     * no double quote, so each match ends at the first closing quote.
     */
    private static final Pattern BEAN_CLASS = Pattern.compile("class=\"([^\"]+)\"");

    public IjcMetadataDaoImpl(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    public void createDatabaseArtifacts() {
        // createMissingTables returns only the tables it created, so seeding never adds rows to a
        // table that existed before.
        for (String table : createMissingTables(IjcTables.names())) {
            if (IjcTables.SCHEMA_VERSION.equals(table)) {
                setSchemaVersionInDB(IjcSchemaVersion.getCurrentSoftwareVersion());
            } else if (IjcTables.AUTHORITIES.equals(table)) {
                insertRoles();
            }
        }
    }

    @Override
    public void dropDatabaseArtifacts() {
        List<String> tables = IjcTables.names();
        // Drops in reverse creation order; names() returns a fresh list, so reversing it leaves
        // the IjcTables order untouched.
        Collections.reverse(tables);
        dropExistingTables(tables);
    }

    @Override
    public IjcSchemaVersion getDBSchemaVersion() {
        // Only the first row is used. The text is trimmed and matched against constant names:
        // "VER_5_12" gives VER_5_12, while "5.12" is no constant name and gives UNKNOWN.
        List<String> versions = jdbc().queryForList("SELECT VERSION FROM IJC_SCHEMA_VERSION", String.class);
        if (versions.isEmpty() || versions.get(0) == null) {
            return IjcSchemaVersion.INITIAL;
        }
        try {
            return IjcSchemaVersion.valueOf(versions.get(0).trim());
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.INFO, "Unknown metadata version {0}", versions.get(0));
            return IjcSchemaVersion.UNKNOWN;
        }
    }

    @Override
    public void setSchemaVersionInDB(IjcSchemaVersion version) {
        // The table has no key and holds a single version row: the UPDATE rewrites every row, and
        // a row is inserted only when it touched none. name() is stored, the form
        // getDBSchemaVersion reads back.
        if (jdbc().update("UPDATE IJC_SCHEMA_VERSION SET VERSION = ?", version.name()) == 0) {
            jdbc().update("INSERT INTO IJC_SCHEMA_VERSION (VERSION) VALUES (?)", version.name());
        }
    }

    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        Map<GrantedAuthority, String> result = new LinkedHashMap<>();
        // Rows are read in AUTHORITY order into a LinkedHashMap, so the map iterates in that
        // order.
        jdbc().query("SELECT AUTHORITY, DESCRIPTION FROM IJC_AUTHORITIES ORDER BY AUTHORITY", rs -> {
            result.put(new SimpleGrantedAuthority(rs.getString(1)), rs.getString(2));
        });
        return result;
    }

    @Override
    public String[] getSecurityInfo(String schemaId, String scope, String key) {
        List<String[]> rows = jdbc().query(
                "SELECT SEC_TEXT, DESCRIPTION, CONTENT_TYPE FROM IJC_SECURITY"
                + " WHERE SCHEMA_ID = ? AND SEC_SCOPE = ? AND SEC_KEY = ?",
                (rs, i) -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)},
                schemaId, scope, key);
        // SCHEMA_ID, SEC_SCOPE and SEC_KEY are the table's key in IjcTables, so at most one row is
        // found.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void updateSecurityInfo(String schemaId, String scope, String key, String text, String[] extras) {
        // A null or empty extras array gives no description and no content type; an array of one
        // element gives a description only.
        String description = extras != null && extras.length > 0 ? extras[0] : null;
        String contentType = extras != null && extras.length > 1 ? extras[1] : null;
        int updated = jdbc().update("UPDATE IJC_SECURITY SET SEC_TEXT = ?, DESCRIPTION = ?, CONTENT_TYPE = ?"
                + " WHERE SCHEMA_ID = ? AND SEC_SCOPE = ? AND SEC_KEY = ?",
                text, description, contentType, schemaId, scope, key);
        // An existing entry is overwritten in place; a new row is inserted only when no row
        // matched.
        if (updated == 0) {
            jdbc().update("INSERT INTO IJC_SECURITY (SCHEMA_ID, SEC_SCOPE, SEC_KEY, SEC_TEXT, DESCRIPTION,"
                    + " CONTENT_TYPE) VALUES (?, ?, ?, ?, ?, ?)",
                    schemaId, scope, key, text, description, contentType);
        }
    }

    @Override
    public void deleteSecurityInfo(String schemaId, String scope, String key) {
        jdbc().update("DELETE FROM IJC_SECURITY WHERE SCHEMA_ID = ? AND SEC_SCOPE = ? AND SEC_KEY = ?",
                schemaId, scope, key);
    }

    @Override
    public void dropAuthorityTables(String[] tables) {
        // The caller's names are matched without regard to case, and dropExistingTables checks the
        // live table list again before dropping.
        if (Arrays.stream(tables).anyMatch(IjcTables.AUTHORITIES::equalsIgnoreCase)) {
            dropExistingTables(List.of(IjcTables.AUTHORITIES));
        }
    }

    @Override
    public void createAuthorityTables(String[] tables) {
        // Whether to create is decided from the current table list, which includes a drop done
        // after the caller read its names; roles go in only when the table was just created.
        if (!createMissingTables(List.of(IjcTables.AUTHORITIES)).isEmpty()) {
            insertRoles();
        }
    }

    @Override
    public boolean upgradeIJCViewsTable() {
        if (!existingTables().contains(IjcTables.VIEWS)) {
            return false;
        }
        // The WHERE clause is always false, so no rows come back but the result-set metadata still
        // does, and the column names present are collected from it without regard to case.
        Set<String> present = jdbc().query("SELECT * FROM IJC_VIEWS WHERE 1 = 0",
                (ResultSetExtractor<Set<String>>) rs -> {
                    ResultSetMetaData md = rs.getMetaData();
                    Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        names.add(md.getColumnName(i));
                    }
                    return names;
                });
        boolean added = false;
        // Each pre-5.12 column the table lacks is added with its type, e.g. ALTER TABLE IJC_VIEWS
        // ADD SHARING INTEGER; when every column is already present, false is returned.
        for (Map.Entry<String, String> col : IjcTables.VIEWS_BEFORE_5_12.entrySet()) {
            if (!present.contains(col.getKey())) {
                jdbc().execute("ALTER TABLE IJC_VIEWS ADD " + col.getKey() + " " + col.getValue());
                added = true;
            }
        }
        return added;
    }

    @Override
    public HashMap<String, List<String>> upgradeSecurityTemplates() {
        HashMap<String, List<String>> changed = new HashMap<>();
        List<String[]> rows = jdbc().query("SELECT SCHEMA_ID, SEC_SCOPE, SEC_TEXT FROM IJC_SECURITY WHERE SEC_KEY = ?",
                (rs, i) -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)},
                SECURITY_CONFIGURATION);
        for (String[] row : rows) {
            String oldText = row[2];
            if (oldText == null) {
                continue;
            }
            String newText = translateBeanClasses(oldText);
            // Only configurations the translation changed are written back and reported, with the
            // old text first; when a schema has several changed scopes, the map keeps only the
            // last one.
            if (!newText.equals(oldText)) {
                jdbc().update("UPDATE IJC_SECURITY SET SEC_TEXT = ? WHERE SCHEMA_ID = ? AND SEC_SCOPE = ? AND SEC_KEY = ?",
                        newText, row[0], row[1], SECURITY_CONFIGURATION);
                changed.put(row[0], List.of(oldText, newText));
            }
        }
        return changed;
    }

    @Override
    public void replaceDistinctValuesWithPickList63(DFEnvironmentRO env) {
        // The field descriptions of this layout carry no distinct-values setting, so there is
        // nothing to move to a pick list.
        LOG.info("No distinct-values settings to replace with pick lists");
    }

    private void insertRoles() {
        // Each role's description is the bundle message keyed by its authority string; the plain
        // insert relies on the table having just been created.
        for (GrantedAuthority role : ROLES) {
            jdbc().update("INSERT INTO IJC_AUTHORITIES (AUTHORITY, DESCRIPTION) VALUES (?, ?)",
                    role.getAuthority(), NbBundle.getMessage(IjcMetadataDaoImpl.class, role.getAuthority()));
        }
    }

    /**
     * Replaces each class="..." value by its NetBeans translation (META-INF/netbeans/translate.names).
     */
    private static String translateBeanClasses(String xml) {
        // appendReplacement copies the text between matches and then the translated attribute, and
        // quoteReplacement keeps any $ or backslash in a class name literal; text with no class
        // attribute comes back unchanged.
        Matcher m = BEAN_CLASS.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String translated = "class=\"" + BaseUtilities.translate(m.group(1)) + "\"";
            m.appendReplacement(sb, Matcher.quoteReplacement(translated));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

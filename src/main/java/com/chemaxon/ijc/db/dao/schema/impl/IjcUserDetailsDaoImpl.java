/*
 * Stores the built-in user accounts and their granted authorities for Spring Security in two
 * tables, reached through the platform's JDBC template. Writes that touch both tables (adding or
 * deleting a user, replacing authorities) run inside one transaction template call. Reads first
 * select the user rows and then query each user's authorities separately, building Spring User
 * objects. When a password is written, its expiry is stored as a timestamp computed from a day
 * count. Later it is compared with the clock, together with a must-change flag.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import com.chemaxon.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.im.commons.db.DatabasePlatform;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The built-in users (IJC_SECURITY_USERS, IJC_SECURITY_AUTHORITIES) on the platform's JDBC
 * template. A password expires PASSWORD_DAYS days after it is set; PASSWORD_DAYS of 0 or less
 * means never.
 */
public final class IjcUserDetailsDaoImpl extends AbstractIjcDao implements IjcUserDetailsDao {

    /**
     * tablesExist reports true only when both of these tables exist, and createTables is given the
     * same list.
     */
    private static final List<String> TABLES = List.of(IjcTables.SECURITY_USERS, IjcTables.SECURITY_AUTHORITIES);

    public IjcUserDetailsDaoImpl(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    public void addUser(String username, String password, boolean enabled, int passwordDays,
            boolean mustChangePassword, GrantedAuthority[] authorities) {
        // The user insert and the authority inserts run inside the same transaction template call.
        inTransaction(() -> {
            // The day count is stored beside the computed expiry so the two-argument
            // updatePassword can recompute the expiry later; for example, 90 stores now plus 90
            // days, and 0 stores a null expiry.
            jdbc().update("INSERT INTO IJC_SECURITY_USERS (USERNAME, PASSWORD, ENABLED, PASSWORD_EXPIRES,"
                    + " PASSWORD_DAYS, MUST_CHANGE) VALUES (?, ?, ?, ?, ?, ?)",
                    username, password, flag(enabled), expiry(passwordDays), passwordDays, flag(mustChangePassword));
            insertAuthorities(username, authorities);
        });
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // If several rows match the username, the first one returned is used.
        List<UserDetails> users = users(" WHERE USERNAME = ?", username);
        if (users.isEmpty()) {
            // Spring Security's UserDetailsService contract expects this exception, not null, for
            // an unknown name.
            throw new UsernameNotFoundException("No such user: " + username);
        }
        return users.get(0);
    }

    @Override
    public boolean tablesExist() {
        return existingTables().containsAll(TABLES);
    }

    @Override
    public void createTables() {
        createMissingTables(TABLES);
    }

    @Override
    public void deleteUser(String username) {
        // Deleting an unknown user changes no rows and raises nothing, because the update counts
        // are ignored.
        inTransaction(() -> {
            jdbc().update("DELETE FROM IJC_SECURITY_AUTHORITIES WHERE USERNAME = ?", username);
            jdbc().update("DELETE FROM IJC_SECURITY_USERS WHERE USERNAME = ?", username);
        });
    }

    @Override
    public void updateEnabled(String username, boolean enabled) {
        // Runs outside any transaction template; an unknown username updates no row and nothing
        // reports it.
        jdbc().update("UPDATE IJC_SECURITY_USERS SET ENABLED = ? WHERE USERNAME = ?", flag(enabled), username);
    }

    @Override
    public void updateAuthorities(String username, GrantedAuthority[] authorities) {
        // Replaces the whole set: all stored authorities are deleted, then the given ones are
        // inserted, so an empty array leaves the user with none.
        inTransaction(() -> {
            jdbc().update("DELETE FROM IJC_SECURITY_AUTHORITIES WHERE USERNAME = ?", username);
            insertAuthorities(username, authorities);
        });
    }

    @Override
    public void updatePassword(String username, String password, int passwordDays, boolean mustChangePassword) {
        // An empty password keeps the stored one and only resets the expiry, the day count and the
        // must-change flag; the password must not be null.
        if (password.isEmpty()) {
            jdbc().update("UPDATE IJC_SECURITY_USERS SET PASSWORD_EXPIRES = ?, PASSWORD_DAYS = ?, MUST_CHANGE = ?"
                    + " WHERE USERNAME = ?", expiry(passwordDays), passwordDays, flag(mustChangePassword), username);
        } else {
            jdbc().update("UPDATE IJC_SECURITY_USERS SET PASSWORD = ?, PASSWORD_EXPIRES = ?, PASSWORD_DAYS = ?,"
                    + " MUST_CHANGE = ? WHERE USERNAME = ?",
                    password, expiry(passwordDays), passwordDays, flag(mustChangePassword), username);
        }
    }

    @Override
    public boolean updatePassword(String username, String password) {
        // The expiry is recomputed from the user's stored day count, read by a separate query
        // first; for a user with no count, -1 gives a null expiry. MUST_CHANGE is cleared, and
        // false is returned when no row has the username.
        return jdbc().update("UPDATE IJC_SECURITY_USERS SET PASSWORD = ?, PASSWORD_EXPIRES = ?, MUST_CHANGE = 0"
                + " WHERE USERNAME = ?", password, expiry(getPasswordDays(username)), username) > 0;
    }

    @Override
    public int getPasswordDays(String username) {
        List<Integer> days = jdbc().query("SELECT PASSWORD_DAYS FROM IJC_SECURITY_USERS WHERE USERNAME = ?",
                (rs, i) -> rs.getObject(1) == null ? -1 : rs.getInt(1), username);
        // An unknown user also gives -1, which expiry treats as never expiring.
        return days.isEmpty() ? -1 : days.get(0);
    }

    @Override
    public List<UserDetails> getAllUsers() {
        return users(" ORDER BY USERNAME");
    }

    @Override
    public boolean isPasswordExpired(String username) {
        List<Boolean> expired = jdbc().query("SELECT PASSWORD_EXPIRES, MUST_CHANGE FROM IJC_SECURITY_USERS"
                + " WHERE USERNAME = ?", (rs, i) -> {
                    Timestamp expires = rs.getTimestamp(1);
                    // Expired when the must-change flag is set or the expiry time is reached; an
                    // expiry equal to the current millisecond counts as expired, and a null expiry
                    // never expires by time.
                    return rs.getInt(2) != 0 || (expires != null && expires.getTime() <= System.currentTimeMillis());
                }, username);
        // An unknown user is reported as not expired.
        return !expired.isEmpty() && expired.get(0);
    }

    /**
     * The users of a query on IJC_SECURITY_USERS, each with its authorities.
     */
    private List<UserDetails> users(String whereOrOrder, Object... args) {
        // The suffix is appended verbatim to the SQL, so it must start with a space; values go in
        // as bound parameters.
        List<Object[]> rows = jdbc().query("SELECT USERNAME, PASSWORD, ENABLED FROM IJC_SECURITY_USERS" + whereOrOrder,
                (rs, i) -> new Object[]{rs.getString(1), rs.getString(2), rs.getInt(3) != 0}, args);
        List<UserDetails> users = new ArrayList<>();
        for (Object[] row : rows) {
            String username = (String) row[0];
            String password = (String) row[1];
            // One extra authorities query runs per user row, ordered by authority name.
            List<GrantedAuthority> authorities = new ArrayList<>(jdbc().query(
                    "SELECT AUTHORITY FROM IJC_SECURITY_AUTHORITIES WHERE USERNAME = ? ORDER BY AUTHORITY",
                    (rs, i) -> new SimpleGrantedAuthority(rs.getString(1)), username));
            // Spring's User rejects a null password, so a NULL column becomes an empty string; the
            // account-expiry and lock flags are always true here, and password expiry is checked
            // only through isPasswordExpired.
            users.add(new User(username, password == null ? "" : password, (Boolean) row[2], true, true, true,
                    authorities));
        }
        return users;
    }

    private void insertAuthorities(String username, GrantedAuthority[] authorities) {
        // An empty array inserts nothing; each authority becomes one row.
        for (GrantedAuthority authority : authorities) {
            jdbc().update("INSERT INTO IJC_SECURITY_AUTHORITIES (USERNAME, AUTHORITY) VALUES (?, ?)",
                    username, authority.getAuthority());
        }
    }

    private void inTransaction(Runnable work) {
        // A new template is built over the platform's transaction manager on each call; with the
        // default REQUIRED propagation it joins a transaction already active on the thread.
        new TransactionTemplate(platform.getTransactionManager()).executeWithoutResult(status -> work.run());
    }

    private static Timestamp expiry(int passwordDays) {
        // For example, 30 days gives now plus 2,592,000,000 ms; 0 or a negative count gives null,
        // meaning no expiry.
        return passwordDays > 0
                ? new Timestamp(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(passwordDays))
                : null;
    }
}

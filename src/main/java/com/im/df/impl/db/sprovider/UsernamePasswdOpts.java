package com.im.df.impl.db.sprovider;

import com.im.commons.db.DBType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Options class for username and password dialog
 */
public class UsernamePasswdOpts {
    private static final Logger LOG = Logger.getLogger(UsernamePasswdOpts.class.getName());

    private final ConnectType type;
    private final DBType dbType;
    private final boolean disableUserPassInput;
    private final boolean disableRememberPassword;
    private String username;
    private String password;
    private boolean rememberUsername;
    private boolean rememberPassword;

    /**
     * Creates new instance.
     *
     * @param type Type of dialog.
     * @param disableUserPassInput If true the user and password fields of the dialog will be
     *                             disabled.
     * @param disableRememberPassword If true the user will not be able to store the password if
     * this option is needed.
     */
    public UsernamePasswdOpts(ConnectType type, boolean disableUserPassInput, boolean disableRememberPassword) {
        this(type, disableUserPassInput, disableRememberPassword, null);
    }

    /**
     * Creates new instance.
     *
     * @param type Type of dialog.
     * @param disableUserPassInput If true the user and password fields of the dialog will be
     *                             disabled.
     * @param disableRememberPassword If true the user will not be able to store the password if
     * this option is needed.
     * @param dbType concrete db type
     */
    public UsernamePasswdOpts(ConnectType type, boolean disableUserPassInput, boolean disableRememberPassword, final DBType dbType) {
        this.type = type;
        this.disableUserPassInput = disableUserPassInput;
        this.dbType = dbType;
        username = "";
        password = "";
        rememberUsername = false;
        rememberPassword = false;
        this.disableRememberPassword = disableRememberPassword;
    }

    public boolean isRemeberPasswordDisabled() {
        return disableRememberPassword;
    }

    /**
     * Gets type of login dialog.
     *
     * @return
     */
    public ConnectType getType() {
        return type;
    }

    /**
     * Gets username label.
     *
     * @return
     */
    public String getUsernameLabel() {
        return type.getUsernameLabel(dbType);
    }

    /**
     * Gets password label.
     *
     * @return
     */
    public String getPasswordLabel() {
        return type.getPasswordLabel(dbType);
    }

    /**
     * If the user and password fields should be disabled.
     *
     * @return
     */
    public boolean isUsernamePasswordDisabled() {
        return disableUserPassInput;
    }

    /**
     * Sets username.
     *
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets username.
     *
     * @return
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets password.
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets password.
     *
     * @return
     */
    public String getPassword() {
        return password;
    }

    /**
     * If username should be remembered.
     *
     * @return
     */
    public boolean isRememberUsername() {
        return rememberUsername;
    }

    /**
     * Sets if username should be remembered.
     *
     * @param remeberUser
     */
    public void setRememberUsername(boolean remeberUser) {
        this.rememberUsername = remeberUser;
    }

    /**
     * If password should be remembered.
     *
     * @return
     */
    public boolean isRememberPassword() {
        return rememberPassword;
    }

    /**
     * Sets if password should be remembered.
     *
     * @param remeberPassword
     */
    public void setRememberPassword(boolean remeberPassword) {
        // If remembering is disabled, a request to turn it on is logged and ignored; turning it
        // off is always accepted.
        if (remeberPassword && disableRememberPassword) {
            LOG.log(Level.INFO, "Password can't be remembered.", new IllegalStateException());
            return;
        }
        this.rememberPassword = remeberPassword;
    }

    /**
     * Gets properties to save due to “Remember options” check boxes
     *
     * @return
     */
    public Properties getPropertiesToRewrite() {
        // Only the values whose remember flag is set are included; unchecked ones go to
        // getPropertiesToClear() instead.
        Properties propsToRewrite = new Properties();
        if (rememberUsername) {
            propsToRewrite.put(type.getUsernamePropName(), username);
        }
        if (rememberPassword) {
            propsToRewrite.put(type.getPasswordPropName(), password);
        }
        return propsToRewrite;
    }
    
    /**
     * Gets properties to remove due to “Remember options” check boxes
     * @return 
     */
        public List<String> getPropertiesToClear(){
        List<String> propsToRemove = new ArrayList<>();
        if (!rememberUsername) {
            propsToRemove.add(type.getUsernamePropName());
        }
        if (!rememberPassword) {
            propsToRemove.add(type.getPasswordPropName());
        }
        return propsToRemove;
    }

    
}

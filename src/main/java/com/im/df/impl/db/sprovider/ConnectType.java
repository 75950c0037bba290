/*
 * Lists the two login modes, database and IJC. Each has an icon resource and the names of the
 * properties holding its username, password and show-options setting. All user-visible texts come
 * from the package's resource bundle under a key made of a fixed prefix plus the constant's name,
 * so each mode has its own wording.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.db.DBType;

import java.awt.Image;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public enum ConnectType {

    DATABASE(
            "com/im/df/resources/icons/loginDB.png",
            "database.username",
            "database.password",
            "showoptions.db.username"
            ),
    IJC(
            "com/im/df/resources/icons/loginIJC.png",
            "ijc.username",
            "ijc.password",
            "showoptions.ijc.username"
            );

    private final static String LBL_USERNAME_PARAM = "LBL_Username_Param_";
    private final static String LBL_PASSWORD_PARAM = "LBL_Password_Param_";
    private final static String LBL_USERNAME = "LBL_Username_";
    private final static String LBL_PASSWORD = "LBL_Password_";
    private final static String LBL_CONNECT_BUTTON = "LBL_ConnectButton_";
    private final static String MSG_CONNECT_PROGRESS = "MSG_ConectProgress_";
    private final static String MSG_SUCC_CONNECT = "MSG_SuccConnect_";
    private final static String MSG_FAIL_CONNECT = "MSG_FailConnect_";

    private String imageResource;
    private String usernamePropName;
    private String passwordPropName;
    private String showOptionsPropName;
    private Image image;

    ConnectType(String imageResource, String usernamePropName, String passwordPropName, String showOptionsPropName) {
        this.imageResource = imageResource;
        this.usernamePropName = usernamePropName;
        this.passwordPropName = passwordPropName;
        this.showOptionsPropName = showOptionsPropName;
    }

    /**
     * With a database type, the parameterised key is used and the type's display name is passed
     * in; for example, IJC with a type looks up LBL_Username_Param_IJC. With null, the plain
     * LBL_Username_IJC is used.
     */
    public String getUsernameLabel(DBType dbType) {
        return dbType == null ? 
                getMsg(LBL_USERNAME) :
                getMsg(LBL_USERNAME_PARAM, dbType.getDisplayName());
    }

    public String getPasswordLabel(DBType dbType) {
        return dbType == null ?
                getMsg(LBL_PASSWORD) :
                getMsg(LBL_PASSWORD_PARAM, dbType.getDisplayName());
    }

    public String getConnectButtonLabel() {
        return getMsg(LBL_CONNECT_BUTTON);
    }

    public String getConnectProgressMsg() {
        return getMsg(MSG_CONNECT_PROGRESS);
    }

    public String getSuccConnectMsg() {
        return getMsg(MSG_SUCC_CONNECT);
    }

    /**
     * Builds the key the same way as getMsg, with the failure detail as the single message
     * argument.
     */
    public String getFailConnectMsg(String param) {
        return NbBundle.getMessage(ConnectType.class, MSG_FAIL_CONNECT + toString(), param);
    }

    /**
     * The enum does not override toString, so it yields the constant name; for example, the
     * connect button of DATABASE reads LBL_ConnectButton_DATABASE.
     */
    private String getMsg(String key, String... params) {
        return NbBundle.getMessage(ConnectType.class, key + toString(), params);
    }

    /**
     * Loaded on the first request and cached in the enum constant, so every caller shares one
     * Image per mode.
     */
    public Image getImage() {
        if (image == null) {
            image = ImageUtilities.loadImage(imageResource);
        }
        return image;
    }

    public String getUsernamePropName() {
        return usernamePropName;
    }

    public String getPasswordPropName() {
        return passwordPropName;
    }

    public String getShowOptionsPropName() {
        return showOptionsPropName;
    }
    
}

package com.im.df.api.capabilities;

import com.im.df.api.support.DFUserLoginInfo;
import com.im.ijcs.api.util.DFUser;
import java.util.List;

/**
 * The logins of the users of a schema.
 */
public interface IJCUserLoginService extends SchemaServiceCapability {

    /**
     * @return the logins of all users that ever logged in
     */
    List<DFUserLoginInfo> getAllLogins();

    /**
     * @return the login of the user, or null
     */
    DFUserLoginInfo getLogin(String username);

    /**
     * @return the name of the current user
     */
    String whoAmI();

    /**
     * @return the current user
     */
    DFUser getMe();
}

/*
 * Stores full profile JSON by user id in the users_full cache and rebuilds a new UserProfile from
 * it on each read. A miss returns null.
 */
package app.cache;

import app.vk.model.UserProfile;

import org.json.JSONObject;

public class UserFullCache extends DiskJsonCache{

  @Override
  protected String getCacheName(  ){

    return "users_full";
  }

  @Override
  protected int getVersion(  ){

    return 1;
  }

  public UserProfile getUserFull( long userId ){

    JSONObject object = getObject( userId );
    if( object == null ) return null;
    else return new UserProfile( object );
  }

  public void saveUserFull( UserProfile user ){

    putObject( user.id, user.json );
  }
}

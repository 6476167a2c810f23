/*
 * Stores basic user JSON by user id in the users cache and rebuilds a new User from it on each
 * read. A miss returns null.
 */
package app.cache;

import app.vk.model.User;

import org.json.JSONObject;

public class UserCache extends DiskJsonCache{

  @Override
  protected String getCacheName(  ){

    return "users";
  }

  @Override
  protected int getVersion(  ){

    return 1;
  }

  public User getUser( long userId ){

    JSONObject object = getObject( userId );
    if( object == null ) return null;
    else return new User( object );
  }

  public void saveUser( User user ){

    putObject( user.id, user.json );
  }
}

/*
 * Holds one process-wide instance of each cache in static fields, created lazily by its getter, so
 * every caller shares the same memory and disk state. clearAll empties each cache and drops the
 * reference so the next getter call builds a fresh one, while initAll builds all of them at once.
 * loadProfilesAndGroups feeds the profiles and groups arrays of an API response into the user and
 * group caches.
 */
package app.cache;

import app.vk.model.Group2;
import app.vk.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager{

  private static UserCache userCache;
  private static UserFullCache userFullCache;
  private static GroupCache groupCache;
  private static GroupFullCache groupFullCache;
  private static FileCache fileCache;
  private static MessageCache messageCache;
  private static CityCache cityCache;

  public static CityCache getCityCache(  ){
    if( cityCache == null ){

      cityCache = new CityCache(  );
    }
    return cityCache;
  }

  public static void clearAll(  ){

    // Going through the getter means a cache that was never created is first constructed and then
    // cleared. Nulling the field afterwards makes the next getter build a new instance.
    getUserCache(  ).clear(  );
    userCache = null;
    getUserFullCache(  ).clear(  );
    userFullCache = null;
    getGroupCache(  ).clear(  );
    groupCache = null;
    getGroupFullCache(  ).clear(  );
    groupFullCache = null;
    // FileCache has its own clearAll, which deletes the app files directory rather than a cache
    // directory.
    getFileCache(  ).clearAll(  );
    fileCache = null;
    getMessageCache(  ).clear();
    messageCache = null;
    getCityCache().clear();
    cityCache = null;
  }

  public static FileCache getFileCache(  ){
    if( fileCache == null ){

      fileCache = new FileCache(  );
    }
    return fileCache;
  }

  public static GroupCache getGroupCache(  ){
    if( groupCache == null ){

      groupCache = new GroupCache(  );
    }
    return groupCache;
  }

  public static GroupFullCache getGroupFullCache(  ){
    if( groupFullCache == null ){

      groupFullCache = new GroupFullCache(  );
    }
    return groupFullCache;
  }

  /**
   * Replaces any existing instances without clearing them first.
   */
  public static void initAll(  ){

    userCache = new UserCache(  );
    userFullCache = new UserFullCache(  );
    groupCache = new GroupCache(  );
    groupFullCache = new GroupFullCache(  );
    fileCache = new FileCache(  );
    messageCache = new MessageCache(  );
    cityCache = new CityCache(  );
  }

  public static MessageCache getMessageCache(  ){
    if( messageCache == null ){

      messageCache = new MessageCache(  );
    }
    return messageCache;
  }

  public static void loadProfilesAndGroups( JSONObject json ){

    // Both arrays are optional: a missing key leaves that cache untouched, and entries that are
    // not JSON objects are skipped.
    JSONArray profiles = json.optJSONArray( "profiles" );
    if( profiles != null ){


      for( int i = 0; i < profiles.length(); i++ ){

        JSONObject profile = profiles.optJSONObject( i );
        if( profile == null ) continue;
        User user = new User( profile );
        // Stored by user id, so a later profile with the same id replaces the earlier one in
        // memory and on disk.
        getUserCache().saveUser( user );
      }
    }
    JSONArray array2 = json.optJSONArray( "groups" );
    if( array2 != null ){

      for( int i = 0; i < array2.length(); i++ ){

        JSONObject json2 = array2.optJSONObject( i );
        if( json2 == null ) continue;
        Group2 group = new Group2( json2 );
        getGroupCache().saveGroup( group );
      }
    }
  }

  public static UserCache getUserCache(  ){
    if( userCache == null ){

      userCache = new UserCache(  );
    }
    return userCache;
  }

  public static UserFullCache getUserFullCache(  ){
    if( userFullCache == null ){

      userFullCache = new UserFullCache(  );
    }
    return userFullCache;
  }
}

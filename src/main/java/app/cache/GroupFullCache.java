/*
 * Stores full group JSON by group id in the groups_full cache and rebuilds a new Group3 from it on
 * each read. A miss returns null.
 */
package app.cache;

import app.vk.model.Group3;

import org.json.JSONObject;

public class GroupFullCache extends DiskJsonCache{

  public Group3 getGroupFull( long groupId ){

    JSONObject object = super.getObject( groupId );
    if( object == null ) return null;
    else return new Group3( object );
  }

  @Override
  protected String getCacheName(  ){

    return "groups_full";
  }

  @Override
  protected int getVersion(  ){

    return 1;
  }

  public void saveGroupFull( Group3 group ){

    super.putObject( group.id, group.json );
  }
}

/*
 * Stores basic group JSON by group id in the groups cache and rebuilds a new Group2 from it on
 * each read. A miss returns null.
 */
package app.cache;

import app.vk.model.Group2;

import org.json.JSONObject;

public class GroupCache extends DiskJsonCache{

  public Group2 getGroup( long groupId ){

    JSONObject object = super.getObject( groupId );
    if( object == null ) return null;
    else return new Group2( object );
  }

  @Override
  protected String getCacheName(  ){

    return "groups";
  }

  @Override
  protected int getVersion(  ){

    return 1;
  }

  public void saveGroup( Group2 group ){

    super.putObject( group.id, group.json );
  }
}

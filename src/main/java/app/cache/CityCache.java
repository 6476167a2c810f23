/*
 * Stores city JSON by city id in the cities cache and rebuilds a new City from it on each read. A
 * miss returns null.
 */
package app.cache;

import app.vk.model.City;

import org.json.JSONObject;

public class CityCache extends DiskJsonCache{

  public City getCity( long cityId ){

    JSONObject object = super.getObject( cityId );
    if( object == null ) return null;
    else return new City( object );
  }

  @Override
  protected String getCacheName(  ){

    return "cities";
  }

  @Override
  protected int getVersion(  ){

    return 1;
  }

  public void saveCity( City group ){

    super.putObject( group.id, group.json );
  }
}

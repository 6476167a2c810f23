/*
 * Two-level cache of JSON text keyed by a long id. An LruCache of up to 256 strings sits in front
 * of a DiskLruCache directory under the app cache dir, named by the subclass. Subclasses supply
 * the name and version and wrap putObject and getObject in typed accessors. Writes go to both
 * levels, and reads try memory first, then disk.
 */
package app.cache;

import android.util.LruCache;

import java.io.File;

import core.Session;
import diskcache.DiskLruCache;

import org.json.JSONObject;

public abstract class DiskJsonCache{

  private DiskLruCache diskCache;
  private LruCache<Long, String> memoryCache;

  /**
   * getCacheName and getVersion run from this constructor, before subclass fields are initialized,
   * so overrides must not rely on instance state.
   */
  public DiskJsonCache(  ){

    try{
      //Настройка кеша в памяти
      memoryCache = new LruCache<>( 256 );

      //Настрйока Дискового кеша
      File file = new File( Session.getContext(  ).getCacheDir(  ), getCacheName(  ) );


      // Each entry holds one value, and the whole directory is capped at 1024 * 1024 * 8 =
      // 8,388,608 bytes.
      diskCache = DiskLruCache.open( file, getVersion(  ), 1, 1024 * 1024 * 8 );
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  /**
   <p>Saves json with specified key to cache (both memory and disk)</p>
   */
  protected synchronized void putObject( long key, JSONObject object ){

    try{
      String value = object.toString();
      memoryCache.put( key, value );
      if( diskCache != null ){

        DiskLruCache.Editor edit = diskCache.edit( Long.toString( key ) );
        // A null editor skips the disk write, but the memory copy stored just above is kept.
        if( edit == null ) return;
        try{
          edit.set( 0, value );
          edit.commit();
        }catch( Exception ex ){
          edit.abort();
          throw ex;
        }
      }
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  /**
   <h1>Clear disk cache</h1>
   */
  public void clear(  ){

    try{
      // Only the disk store is deleted: strings still in memoryCache stay readable through this
      // instance until it is discarded.
      diskCache.delete();
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  protected abstract String getCacheName(  );

  /**
   <p>Returns cache version</p>
   */
  protected abstract int getVersion(  );

  /**
   <p>Returns json object with specified key, or null</p>
   */
  protected synchronized JSONObject getObject( long key ){

    try{
      String value = memoryCache.get( key );
      if( value == null ){
        if( diskCache != null ){
          DiskLruCache.Snapshot snapshot = diskCache.get( Long.toString( key ) );
          if( snapshot != null ){

            // A disk hit is not copied back into memoryCache, so later reads of that key go to
            // disk again.
            value = snapshot.getString( 0 );
          }
        }
        if( value == null ) return null;
      }
      // The text is parsed on every call, so each caller gets its own JSONObject.
      return new JSONObject( value );
    }catch( Exception ex ){
      ex.printStackTrace();
    }
    return null;
  }

}

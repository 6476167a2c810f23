/*
 * Reads and writes JSON arrays and objects as files in the app's private files directory, found
 * through the Session context. Every failure is printed and swallowed: reads then return an empty
 * list or empty object instead of null, and writes simply do nothing. readList rebuilds typed
 * objects by reflection, and writeList stores each object's json field.
 */
package app.cache;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import core.Session;
import app.vk.model.ApiObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileCache{

  private void deleteRecursive( File fileOrDirectory ){

    // Children are deleted before their directory because File.delete removes only empty
    // directories.
    if( fileOrDirectory.isDirectory(  ) )
      for( File child : fileOrDirectory.listFiles(  ) )
        deleteRecursive( child );
    fileOrDirectory.delete(  );
  }

  /**
   <p>Clear all cached files</p>
   */
  public void clearAll(  ){

    try{
      File directory = Session.getContext(  ).getFilesDir(  );
      // This removes the whole directory returned by getFilesDir, including the directory itself,
      // not only files written by this class.
      deleteRecursive( directory );
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  /**
   <p>Read list of objects from local cache file</p>
   */
  public <T extends ApiObject> List<T> readList( String fileName, Class<T> c ){

    List<T> list = new ArrayList<>();
    // A null or empty name, or a missing file, gives the same empty list as a failed parse.
    if( TextUtils.isEmpty( fileName ) ) return list;

    try{
      File file = Session.getContext(  ).getFileStreamPath( fileName );
      if( file == null ) return list;
      if( !file.exists(  ) ) return list;
      FileInputStream inputStream = Session.getContext(  ).openFileInput( fileName );
      // The buffer is sized from available() and filled by a single read call.
      byte[] buffer = new byte[ inputStream.available(  ) ];
      inputStream.read( buffer );
      inputStream.close(  );
      String jsonInString = new String( buffer, "UTF-8" );
      JSONArray jsonArray = new JSONArray( jsonInString );
      for( int i = 0; i < jsonArray.length(  ); i++ ){

        // Each element becomes a T through T's public constructor taking a JSONObject. The first
        // failure ends the loop, and the items built so far are returned.
        T t = c.getConstructor( JSONObject.class ).newInstance( jsonArray.optJSONObject( i ) );
        list.add( t );
      }
    }catch( Exception e ){
      e.printStackTrace();
    }
    return list;
  }


  /**
   <p>Read single json object from local cache json file</p>
   */
  public JSONObject readJson( String fileName ){

    // Starts as an empty object, so callers get an empty object, not null, on a missing file or a
    // parse error.
    JSONObject object = new JSONObject();
    if( TextUtils.isEmpty( fileName ) ) return object;

    try{
      File file = Session.getContext(  ).getFileStreamPath( fileName );
      if( file == null ) return object;
      if( !file.exists(  ) ) return object;
      FileInputStream inputStream = Session.getContext(  ).openFileInput( fileName );
      byte[] buffer = new byte[ inputStream.available(  ) ];
      inputStream.read( buffer );
      inputStream.close(  );
      String jsonInString = new String( buffer, "UTF-8" );
      object = new JSONObject( jsonInString );
    }catch( Exception e ){
      e.printStackTrace();
    }
    return object;
  }

  /**
   <p>Save list of objects to local json cache file</p>
   */
  public <T extends ApiObject> void writeList( String fileName, List<T> objects ){

    if( TextUtils.isEmpty( fileName ) ) return;
    // A null list leaves any existing file unchanged.
    if( objects == null ) return;

    try{
      JSONArray array = new JSONArray();
      for( int i = 0; i < objects.size(  ); i++ ){
        ApiObject apiObject = objects.get( i );
        array.put( apiObject.json );
      }
      // MODE_PRIVATE replaces the existing file contents rather than appending to them.
      FileOutputStream outputStream = Session.getContext(  ).openFileOutput( fileName, Context.MODE_PRIVATE );
      outputStream.write( array.toString(  ).getBytes( "UTF-8" ) );
      outputStream.flush(  );
      outputStream.close(  );
    }catch( Exception e ){
      e.printStackTrace();
    }
  }

  /**
   <p>Write single json object to local cache file</p>
   */
  public <T extends ApiObject> void writeJson( String fileName, JSONObject object ){

    if( TextUtils.isEmpty( fileName ) ) return;

    try{
      // Overwrites the file with the object's string form encoded as UTF-8.
      FileOutputStream outputStream = Session.getContext(  ).openFileOutput( fileName, Context.MODE_PRIVATE );
      outputStream.write( object.toString(  ).getBytes( "UTF-8" ) );
      outputStream.flush(  );
      outputStream.close(  );
    }catch( Exception e ){
      e.printStackTrace();
    }
  }
}

/*
 * Persists messages on disk, one DiskLruCache entry per peer id, in a directory named after the
 * current user. Each entry is a Parcel holding a count followed by one JSON string per message.
 * The constructor opens the cache and reads every entry to build messageToGroup, which maps a
 * message id to its peer id so deleteMessage can find the entry that holds a message. Every read
 * and write goes to disk, and nothing besides that index is kept in memory.
 */
package app.cache;

import android.os.Parcel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import collection.IndexMap;
import core.Session;
import diskcache.DiskLruCache;
import app.vk.model.Message;

import org.json.JSONObject;

public class MessageCache{

  private DiskLruCache diskCache;

  /**
   * Filled by loadIndex and addMessage only, so saveMessages and deleteMessage leave it unchanged.
   */
  private HashMap<Long, Long> messageToGroup;

  public MessageCache(  ){

    loadIndex();
  }

  /**
   <p>Opens disk cache and builds message id to peer id index</p>
   */
  private void loadIndex(  ){

    try{
      // Appending the user id keeps each account's messages in a separate directory, fixed when
      // this instance is built.
      File file = new File( Session.getContext(  ).getCacheDir(  ), "messages" + Session.getUserId(  ) );
      diskCache = DiskLruCache.open( file, 1, 1, 1024 * 1024 * 8 );
      messageToGroup = new HashMap<>();
      // The loop walks a copy of the keys, so the reads made inside it do not touch the collection
      // being iterated.
      ArrayList<String> keys = new ArrayList<>( diskCache.keys() );
      for( String key : keys ){

        IndexMap<Message> messages = readMessages( key );
        if( messages == null ) continue;
        for( int i = 0; i < messages.size(); i++ ){

          Message message = messages.valueAt( i );
          messageToGroup.put( message.id, message.peerId );
        }
      }
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  /**
   * Returns an empty map, never null, when the entry is missing or unreadable. If parsing fails
   * midway, the messages read so far are returned. Messages marked deleted are dropped while
   * reading.
   */
  private IndexMap<Message> readMessages( String key ) {
    IndexMap<Message> messages = new IndexMap<>();
    Parcel parcel = Parcel.obtain();
    try{
      DiskLruCache.Snapshot snapshot = diskCache.get( key );
      if( snapshot == null ) return messages;
      InputStream stream = snapshot.getInputStream( 0 );
      int size = stream.available();
      byte[] array = new byte[ size ];
      stream.read( array );
      stream.close();
      parcel.unmarshall( array, 0, size );
      // unmarshall leaves the read position at the end of the data, so it must be reset before
      // readInt.
      parcel.setDataPosition( 0 );
      int count = parcel.readInt();
      for( int i = 0; i < count; i++ ){

        String string = parcel.readString();
        JSONObject object = new JSONObject( string );
        Message message = new Message( object );
        if( message.deleted ) continue;
        messages.put( message.id, message );
      }
    }catch( Exception ex ){
      ex.printStackTrace();
    }finally{
      parcel.recycle();
    }
    return messages;
  }

  private void writeMessages( String key, IndexMap<Message> messages ){

    Parcel parcel = Parcel.obtain();
    try{
      // The layout is a count followed by one JSON string per message, which is the order
      // readMessages reads back.
      parcel.writeInt( messages.size() );
      for( int i = 0; i < messages.size(); i++ )
        parcel.writeString( messages.valueAt( i ).json.toString() );
      DiskLruCache.Editor edit = diskCache.edit( key );
      // With no editor available, nothing is written and the entry keeps its old contents.
      if( edit == null ) return;
      OutputStream stream = edit.newOutputStream( 0 );
      stream.write( parcel.marshall() );
      stream.flush();
      stream.close();
      edit.commit();
    }catch( Exception ex ){
      ex.printStackTrace();
    }finally{
      parcel.recycle();
    }
  }

  /**
   <p>Clear cached messages</p>
   */
  public void clear(  ){

    try{
      diskCache.delete();
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  public Message getMessage( long author_id, long message_id ){

    try{
      IndexMap<Message> items = readMessages( Long.toString( author_id ) );
      if( items == null ) return null;
      // Returns null when the peer has no entry or the entry lacks this message id.
      return items.get( message_id );
    }catch( Exception ex ){
      ex.printStackTrace();
      return null;
    }
  }

  /**
   <p>Adds message to cache, keeping at most 100 messages per peer</p>
   */
  public void addMessage( long peerId, Message message ){

    try{
      IndexMap<Message> messages = readMessages( Long.toString( peerId ) );
      if( messages == null ) messages = new IndexMap<>();
      messages.put( message.id, message );
      // Example: if 100 are stored and a new id arrives, the map reaches 101 and index 0 is
      // dropped. Re-adding an existing id replaces it, and the size stays 100.
      while( messages.size() > 100 ){

        messages.removeAt( 0 );
      }
      writeMessages( Long.toString( peerId ), messages );
      // The index uses the message's own peerId, while the entry was written under the peerId
      // argument.
      messageToGroup.put( message.id, message.peerId );
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  /**
   <p>Removes message with specified id from cache</p>
   */
  public void deleteMessage( long message_id ){

    try{
      Long group = messageToGroup.get( message_id );
      // Only ids present in the index can be deleted. Any other id returns without touching disk.
      if( group == null ) return;
      IndexMap<Message> items = readMessages( Long.toString( group ) );
      if( items == null ) return;
      Message message = items.get( message_id );
      if( message == null ) return;
      items.remove( message_id );
      // The whole entry is rewritten without the message.
      writeMessages( Long.toString( group ), items );
    }catch( Exception ex ){
      ex.printStackTrace();
    }
  }

  public IndexMap<Message> getMessagesForGroup( long author_id ){

    return readMessages( Long.toString( author_id ) );
  }

  /**
   * Replaces the peer's entry with exactly these messages, without applying the 100-message limit.
   */
  public void saveMessages( long author_id, IndexMap<Message> messages ){

    writeMessages( Long.toString( author_id ), messages );
  }
}

/*
 * Connects to an SFTP server through JSch and plugs it into the FileCache base by overriding its
 * listing, transfer and connection hooks. connect opens a session and an sftp channel and records
 * a settings key, so later calls reuse the channel until the server settings change; isReady tears
 * both down. listFilesFiltered changes into a directory, lists it, turns each entry into a
 * CatalogEntry string and caches the list. downloadWithHash checks that cached list before
 * streaming a remote file to local storage, and downloadChunk streams a local file up to the
 * server. All of them share the session, the channel, the base class's byte counters and its
 * cancel flag, and report status through GlobalState and handler messages.
 */
package app.onedrive;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import activity.BaseActivity;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import app.settings.AppSettings;
import app.settings.ConflictPolicy;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import crypto.DhProvider;
import ssh.ConnectionParams;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.KeyAgreement;

/**
 * Holds one live SFTP connection per instance; the transfer methods assume connect has already set
 * up session and sftp.
 */
public class SftpStorage extends FileCache {

  /**
   * Created once and reused as the factory for every session that connect opens.
   */
  private final JSch   jsch;
  /**
   * Both stay null while disconnected; isConnected needs both set and the channel connected, and
   * isReady sets both back to null.
   */
  private Session      session = null;
  private ChannelSftp  sftp    = null;

  // ── Init ---------------------------------------------------------------

  public SftpStorage() {
    // kind must be assigned before getSettings().setProtocol reads it; cacheName comes out as
    // "easyview.ftp.cache.SFTP".
    super();
    kind      = ServerInfo.Protocol.SFTP;
    cacheType = "SFTP";
    cacheName = "easyview.ftp.cache." + cacheType;
    jsch      = new JSch();
    getSettings().setProtocol( kind );
  }

  // ── Internal helpers ---------------------------------------------------

  @SuppressWarnings( "unchecked" )
  private List< ChannelSftp.LsEntry > listEntries( BaseActivity act, String remoteDir, String filterExt ) {
    // SFTP-specific: returns list of LsEntry objects
    try {
      // ls returns a raw Vector, so each element is type-checked before the cast below.
      Vector< ChannelSftp.LsEntry > files = sftp.ls( remoteDir );
      if( files == null )
        return null;
      List< ChannelSftp.LsEntry > list = new ArrayList<>();
      for( Object object : files ) {
        try {
          if( !( object instanceof ChannelSftp.LsEntry ) )
            continue;
          ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) object;
          // Dropping the "." and ".." entries keeps deleteRecursive from walking back into the
          // same or a parent directory.
          if( entry.getFilename().equals( "." ) || entry.getFilename().equals( ".." ) )
            continue;
          // Only files are filtered, so directories stay visible for navigation; a null or empty
          // filterExt turns filtering off. The extension is tested on the name joined to the cache
          // dir, where only the name's suffix matters.
          if( filterExt != null && !filterExt.isEmpty() && !entry.getAttrs().isDir() ) {
            String cachePath = FileUtils.joinPath( getCacheDir(), entry.getFilename() );
            if( !FileUtils.hasExtension( cachePath, filterExt ) )
              continue;
          }
          list.add( entry );
        }
        catch( Exception e ) { }
      }
      return list;
    }
    catch( Exception e ) {
      // null means the listing itself failed, which callers treat differently from an empty
      // directory.
      return null;
    }
  }

  /**
   * Returns the size reported by stat, or -1 when stat gives no attributes or throws;
   * downloadWithHash then falls back to the size its caller passed in.
   */
  private long fileSize( BaseActivity act, String remotePath ) {
    try {
      GlobalState.setCurrent( -1 );
      GlobalState.setCurrent( -1 );
      SftpATTRS attrs = sftp.stat( remotePath );
      if( attrs == null )
        return -1;
      GlobalState.setCurrent( 0 );
      return attrs.getSize();
    }
    catch( Exception e ) {
      return -1;
    }
  }

  /**
   * On success the cache dir follows the new remote directory through setCurrentPath. On failure
   * the path is left as it was and false is returned, which drives the fallback chain in
   * listFilesFiltered.
   */
  private boolean changeDir( String remotePath ) {
    try {
      GlobalState.setCurrent( -1004 );
      sftp.cd( remotePath );
      GlobalState.setCurrent( 0 );
      setCurrentPath( remotePath );
      return true;
    }
    catch( Exception e ) {
      return false;
    }
  }

  /**
   * Whether the device runs API level 21 or later.
   */
  public static boolean
   supportsKeyAgreement() {

    return ( Build.VERSION.SDK_INT >= 21 );
  }


  // ── FileCache overrides --------------------------------------------------

  @Override
  public boolean
   isReady( Context ctx ) {

    // Reset the current path to the root, then tear down the existing connection.
    setCurrentPath( "/" );
    // Each disconnect has its own try so that an error closing the channel still lets the session
    // close. Afterwards isConnected is false and the next connect opens a fresh session. Always
    // returns true.
    try {
      if( sftp != null )
        sftp.disconnect();
    }
    catch( Exception e ) { }
    sftp = null;
    try {
      if( session != null )
        session.disconnect();
    }
    catch( Exception e ) { }
    session = null;
    return true;
  }

  // ── Public class methods ---------------------------------------------------

  @Override
  public boolean downloadFiles( BaseActivity act, Handler handler, String... fileNames ) {

    try {
      return deleteEntries( act, handler, new ArrayList<>( Arrays.asList( fileNames ) ) );
    }
    catch( Exception e ) {
      return false;
    }
  }

  /**
   * Streams the local file named by localFileName to the remote directory given by domainPath, or
   * to "/" when that is empty. The remote name is the local file's name placed under that
   * directory.
   */
  @Override
  public boolean downloadChunk( BaseActivity act,
          Handler handler, String domainPath, String localFileName, long fileSize ) {

    GlobalState.setCurrent( -1020 );
    boolean ret = false;
    FileCache.setCancelled( false );
    String remotePathRoot = "/";
    if( domainPath != null && !domainPath.isEmpty() )
      remotePathRoot = domainPath;

    CatalogEntry rootEntry = CatalogEntry.parse( remotePathRoot );
    if( rootEntry == null )
      return false;

    String remotePath      = FileUtils.addTrailingSlash( rootEntry.getName() );
    String remoteName      = FileUtils.getFileName( localFileName );
    String remoteFileName  = remotePath + remoteName;

    File localFile = new File( localFileName );
    // A missing local file stops the call before any connection is made.
    if( !localFile.exists() ) {
      GlobalState.setCurrent( -3 );
      return false;
    }
    setDisplayName( localFileName );

    try {
      try {
        GlobalState.setCurrent( -1020 );
        FileCache.setCancelled( false );

        // The remote directory is passed as the domain path, so connect also changes into it.
        if( !connect( act, handler, remotePath ) )
          return false;

        // mkdir errors are ignored because the directory usually exists already.
        try {
          sftp.mkdir( remotePath );
        }
        catch( Exception e ) { }

        // The local length sets the loop's end point and the completeness check after the loop.
        setExpectedLength( localFile.length() );

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
          setBytesRead( 0 );

          setDisplayName( localFileName );
          FileUtils.sendMessage( handler, 5051 );

          // Check if file save already exists and conflict policy=skip => skip
          // actual upload
          FileCache.setCancelled( false );
          // stat throws when the remote file is missing; the throw is caught and the upload goes
          // ahead. Only an existing remote file skips the transfer.
          if( AppSettings.getConflictPolicy() == ConflictPolicy.SKIP.getValue() ) {
            try {
              SftpATTRS attrs = sftp.stat( remoteFileName );
              if( attrs != null ) {
                GlobalState.setCurrent( 0 );
                // ret is set before returning so that the finally block does not remove the
                // existing remote file.
                ret = true;
                return true;
              }
            }
            catch( Exception e ) { }
          }


          inputStream = StorageHelper.openInputStream( act, localFile.getAbsolutePath() );
          outputStream = sftp.put( remoteFileName );
          if( inputStream == null || outputStream == null )
            return false;

          final int bufferSize = 65536;
          byte[] buffer = new byte[ bufferSize ];
          long lastProgressBytes = 0;
          long totalRead = 0;
          int stallCount = 0;
          // Cancel and skip are checked before every read. Zero-length reads add to stallCount,
          // which is never reset, so more than 10000 of them in total end the loop.
          while( true ) {
            if( FileCache.isCancelled() ) {
              GlobalState.setCurrent( -1021 );
              return false;
            }
            if( FileCache.isSkipped( act, this ) ) {
              GlobalState.setCurrent( -1 );
              return false;
            }
            long remaining = getExpectedLength() - getBytesRead();
            if( remaining <= 0 )
              break;
            long maxRead  = bufferSize;
            if( remaining <= bufferSize )
              maxRead  = 16;

            int bytesRead = inputStream.read(buffer, 0, (int)maxRead );
            if( bytesRead < 0 )
              return false;
            if( bytesRead == 0 ) {
              stallCount++;
              if( stallCount > 10000 )
                break;
            }
            else
              outputStream.write(buffer, 0, bytesRead);
            setBytesRead( getBytesRead() + bytesRead );

            // A progress message goes out each time another 32768 bytes have been sent since the
            // last one; with 65536-byte reads that means once per full read.
            if( getBytesRead() - lastProgressBytes >= 32768 ) {
              lastProgressBytes = getBytesRead();
              FileUtils.sendMessage( handler, 5053 );
            }

            totalRead += bytesRead;

            if( totalRead >= getExpectedLength() )
              break;
          }

          inputStream.close();
          inputStream = null;

          outputStream.close();
          outputStream = null;

          // Incomplete upload: the remote file is removed below
          if( getBytesRead() != getExpectedLength() )
            return false;

          GlobalState.setCurrent( 0 );
          ret = true;
          return ret;
        }
        finally {
          if( inputStream != null )
            inputStream.close();

          if( outputStream != null )
            outputStream.close();

          // Every exit with ret false, including cancel, skip and short reads, removes the partly
          // written remote file.
          if( !ret )
            try {
              sftp.rm( remoteFileName );
            }
            catch( Exception e ) { }
        }
      }
      finally {
        // The cancel flag is cleared on every exit so the next transfer does not start out
        // cancelled.
        FileCache.setCancelled( false );
      }
    }
    catch( Exception ex ) {
      // An exception drops the connection so that the next call reconnects; ret is usually still
      // false at this point.
      isReady( act );
      return ret;
    }
  }

  @Override
  public void findCacheDir( BaseActivity act, String path ) {
    // Points the cache dir at the normalized path without touching the server.
    setCurrentPath( StoragePaths.normalizePath( act, path ) );
  }

  @Override
  public boolean downloadWithSize( BaseActivity act, Handler handler, String domainPath, String remotePath, long fileSize,  boolean overwrite ) {
    // The local target is derived from the remote path by StoragePaths.resolvePath.
    return downloadWithHash( act, handler, domainPath, remotePath, fileSize,  StoragePaths.resolvePath( act, remotePath ), overwrite );
  }

  @Override
  public boolean downloadWithHash (BaseActivity act, Handler handler, String domainPath, String remotePath, long fileSize, String localFile, boolean overwrite ) {
    // Fetches remotePath into localFile unless a matching local copy already exists, and deletes
    // any partial file on failure.
    GlobalState.setCurrent( -1010 );
    boolean ret = false;
    FileCache.setCancelled( false );

    CatalogEntry rootEntry = CatalogEntry.parse( localFile );
    if( rootEntry == null )
      return false;

    File localFileCheck = new File( localFile );
    // A local copy whose length differs from the cached catalog entry for the same path is
    // deleted, so it gets fetched again below.
    if( localFileCheck.exists() && localFileCheck.isFile() ) {
      // Drop the local copy if its length differs from the cached catalog entry
      try {
        long fileSizeLocal = localFileCheck.length();

        String pathName = StoragePaths.normalizePath( act, rootEntry.getName() );
        String pathDir = FileUtils.stripTrailingSlash( FileUtils.getParentDir( pathName ) );
        List< String > catalogListing = getCachedList( act, pathDir );
        if( catalogListing != null ) {
          int catalogIndex = indexOfPath( act, catalogListing, pathName );
          if( catalogIndex >= 0 ) {
            String catalogLine = catalogListing.get( catalogIndex );
            CatalogEntry entry = CatalogEntry.parse( catalogLine );
            if( entry != null ) {
              if( fileSizeLocal != entry.getLength() ) {
                localFileCheck.delete();
              }
            }
          }
        }
      }
      catch( Exception ex ) { }
    }

    // The File is re-created after the possible delete. A non-empty local copy whose length equals
    // fileSize is touched and accepted without connecting: with fileSize 1000 a 1000-byte file
    // returns true, and a 0-byte file never counts.
    localFileCheck = new File( localFile );
    if( localFileCheck.exists() && localFileCheck.isFile() ) {
      if( localFileCheck.length() > 0 && localFileCheck.length() == fileSize ) {
        localFileCheck.setLastModified( System.currentTimeMillis() );
        return true;
      }
    }
    try {
      try {
        GlobalState.setCurrent( -1010 );
        FileCache.setCancelled( false );
        setDisplayName( remotePath );

        // remoteParent comes from the raw path and is used for cache lookups; dirPathRemote comes
        // from the resolved path and is used for listing the server.
        String remoteParent = FileUtils.getParentDir( FileUtils.stripTrailingSlash( remotePath ) );
        String remotePathResolved = resolvePath( act, remotePath );
        String dirPathRemote = FileUtils.getParentDir(FileUtils.stripTrailingSlash(remotePathResolved));

        GlobalState.setCurrent( -1010 );
        // The size from the server is preferred; when stat fails, the caller's fileSize becomes
        // the expected length.
        setExpectedLength( fileSize( act, remotePathResolved ) );
        if( getExpectedLength() < 0 )
          setExpectedLength( fileSize );

        // Local copy already complete
        try {
          File existingFile = new File( localFile );
          // Counts as complete only with overwrite set or a conflict policy value of 0.
          if( existingFile.exists() && existingFile.length() == getExpectedLength()
                  && ( overwrite || AppSettings.getConflictPolicy() == 0 ) ) {
            ret = true;
            GlobalState.setCurrent( 0 );
            return true;
          }
        }
        catch( Exception ex ) { }

        // When no cached listing exists, the parent directory is listed once to fill the cache,
        // and the lookup is tried again.
        List< String > catalogListing = getCachedPaths( act, remoteParent );
        if( catalogListing == null ) {
          listFiles( act, handler, dirPathRemote );
          catalogListing = getCachedPaths( act, remoteParent );
        }
        if( catalogListing == null ) {
          GlobalState.setCurrent( -1005 );
          return false;
        }

        // The remote file must appear in the catalog listing; if it does not, nothing is
        // downloaded.
        int catalogIndex = indexOfPath( act, catalogListing, remotePath );
        if( catalogIndex < 0 ) {
          GlobalState.setCurrent( -3 );
          return false;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
          setBytesRead( 0 );

          // The local parent directory is created before the output stream opens.
          FileUtils.ensureDirectory( FileUtils.getParentDir( localFile ) );

          // File already exists and conflict policy=skip => skip actual download
          if( AppSettings.getConflictPolicy() == ConflictPolicy.SKIP.getValue() ) {
            File skipFile = new File( localFile );
            if( skipFile.exists() && skipFile.length() == getExpectedLength() ) {
              GlobalState.setCurrent( 0 );
              ret = true;
              return true;
            }
          }

          inputStream = sftp.get( remotePathResolved );
          if( inputStream == null ) {
            GlobalState.setCurrent( -1010 );
            return false;
          }
          outputStream = StorageHelper.openOutputStream2( act, localFile );
          if( outputStream == null ) {
            GlobalState.setCurrent( -1010 );
            return false;
          }

          FileUtils.sendMessage( handler, 5041 );

          // Same read loop as the upload, with 8192-byte reads, so a progress message goes out
          // about every fourth full read.
          final int bufferSize = 8192;
          byte[] buffer = new byte[ bufferSize ];
          long lastProgressBytes = 0;
          long totalRead = 0;
          int stallCount = 0;
          while(true) {
            if( FileCache.isCancelled() ) {
              GlobalState.setCurrent( -1011 );
              return false;
            }
            if( FileCache.isSkipped( act, this ) ) {
              GlobalState.setCurrent( -1 );
              return false;
            }
            long remaining = getExpectedLength() - getBytesRead();
            if( remaining <= 0 )
              break;
            long maxRead  = bufferSize;
            if( remaining <= bufferSize )
              maxRead  = 16;

            int bytesRead = inputStream.read(buffer, 0, (int)maxRead );
            if( bytesRead < 0 )
              return false;
            if( bytesRead == 0 ) {
              stallCount++;
              if( stallCount > 10000 )
                break;
            }
            else
              outputStream.write(buffer, 0, bytesRead);
            setBytesRead( getBytesRead() + bytesRead );

            if( getBytesRead() - lastProgressBytes >= 32768 ) {
              lastProgressBytes = getBytesRead();
              FileUtils.sendMessage( handler, 5043 );
            }
            totalRead += bytesRead;

            if( totalRead >= getExpectedLength() )
              break;
          }
          inputStream.close();
          inputStream = null;

          outputStream.close();
          outputStream = null;

          // Incomplete download: the local file is removed below
          if( getBytesRead() != getExpectedLength() )
            return false;

          ret = true;
          GlobalState.setCurrent( 0 );
          return ret;
        }
        finally {
          if( inputStream != null )
            inputStream.close();
          if( outputStream != null )
            outputStream.close();
          // Any failed exit deletes the partial local file, so a later call cannot mistake it for
          // a finished copy.
          if( !ret ) {
            File localFileRemove = new File( localFile );
            if( localFileRemove.exists() )
              localFileRemove.delete();
          }
        }
      }
      finally {
        FileCache.setCancelled( false );
      }
    }
    catch( Exception ex ) {
      // An exception drops the connection so that the next call reconnects.
      isReady( act );
      return ret;
    }
  }

  @Override
  public boolean downloadByUrl( BaseActivity act, Handler handler, String domainPath, String remotePath, String localFile ) {

    // Renames remotePath to localFile on the server, with both paths resolved, then drops the
    // cache mapping for the original path.
    try {
      GlobalState.setCurrent( -1 );
      GlobalState.setCurrent( -1000 );
      GlobalState.setCurrent( -1006 );

      // The normalized form is taken before remotePath is overwritten on the next line, so
      // removeMapping gets the caller's original path.
      String remotePathResolved = StoragePaths.normalizePath( act, remotePath );
      remotePath          = resolvePath( act, remotePath );
      localFile           = resolvePath( act, localFile );

      sftp.rename( remotePath, localFile );

      removeMapping( act, remotePathResolved );

      GlobalState.setCurrent( 0 );
      return true;
    }
    catch( Exception ex ) {
      return false;
    }
  }

  /**
   * Directory paths must end with "/" because child names are appended directly: "/a/" plus "b"
   * gives "/a/b". Errors are swallowed and the method always returns true.
   */
  public boolean
   deleteRecursive( BaseActivity act, Handler handler, String remotePathRoot, ChannelSftp.LsEntry lsEntryRoot ) {

    String remotePath     = remotePathRoot;
    countSkip();
    if( lsEntryRoot.getAttrs().isDir() ) {
      try {
        List< ChannelSftp.LsEntry > lsEntries = listEntries( act, remotePath, "" );
        if( lsEntries != null ) {
          for( ChannelSftp.LsEntry lsEntry : lsEntries ) {
            String remotePathRecurse = remotePath + lsEntry.getFilename();
            if( lsEntry.getAttrs().isDir() ) {
              // A subdirectory is emptied by recursion before rmdir, because rmdir needs an empty
              // directory.
              deleteRecursive( act, handler, remotePathRecurse + "/", lsEntry );
              try {
                sftp.rmdir( remotePathRecurse );
              }
              catch( Exception ex ) { }
            }
            try {
              countSkip();
              setDisplayName( remotePathRecurse );
              FileUtils.sendMessage( handler, 5033 );
              sftp.rm( remotePathRecurse );
              addFailedFile( remotePathRecurse );
            }
            catch( Exception ex ) {
            }
          }
        }
      }
      catch( Exception ex ) {
      }
    }
    // Last of all the root itself is removed; the display name and message are sent only when the
    // root is a file.
    try {
      if( !lsEntryRoot.getAttrs().isDir() ) {
        setDisplayName( remotePath );
        FileUtils.sendMessage( handler, 5033 );
      }
      sftp.rm( remotePath );
      addFailedFile( remotePath );
    }
    catch( Exception ex ) { }
    return true;
  }

  /**
   * Establishes the SFTP connection, or reuses the current one while the server
   * settings are unchanged.
   */
  public boolean connect( BaseActivity act, Handler handler, String domainPath  ) {

    // Fails at once when no settings key is held.
    if( getSettingsKey().isEmpty() ) {
      onConnectResult( ConnectState.CONNECT_ERROR );
      return false;
    }
    try {
      GlobalState.setCurrent( -1000 );
      String serverIp               = getSettings().getUrl();
      int serverPort                = getSettings().getPort();
      String serverUsername         = getSettings().getAccount();
      String serverPassword         = getSettings().getLabel();
      boolean doPassive               = getSettings().isPassiveMode();
      if( serverIp.isEmpty() || serverPort <= 0 ) {
        onConnectResult( ConnectState.CONNECT_ERROR );
        return false;
      }
      // Passive mode replaces the configured credentials with fixed anonymous ones.
      if( doPassive ) {
        serverUsername    = "anonymous";
        serverPassword    = "anonymous@mail.example";
      }
      if( serverUsername.isEmpty() ) {
        GlobalState.setCurrent( -1002 );
        onConnectResult( ConnectState.CONNECT_ERROR );
        return false;
      }
      if( serverPassword.isEmpty() ) {
        GlobalState.setCurrent( -1003 );
        onConnectResult( ConnectState.CONNECT_ERROR );
        return false;
      }

      // Any settings change alters the key. A changed port, for example, gives a new key, and the
      // old session is dropped.
      String newSettingsKey = buildKey( getSettings() );
      boolean needReconnect = ( dirty || getSettingsKey().isEmpty() || !newSettingsKey.equals( getSettingsKey() ) );
      if( needReconnect ) {
        isReady( act );
      }
      dirty = false;

      GlobalState.setCurrent( -1000 );
      // An open channel that still matches the settings is reused as is.
      if( isConnected() ) {
        GlobalState.setCurrent( 0 );
        onConnectResult( ConnectState.CONNECT_OK );
        return true;
      }
      // Clears any half-open session or channel before a new one is built.
      isReady( act );
      try {
        // Registers the DH provider and probes for DH key generation and key agreement; a failure
        // here is ignored, and the connection attempt goes on.
        Security.addProvider( new DhProvider() );
        KeyPairGenerator.getInstance( "DH" );
        KeyAgreement.getInstance( "DH" );
      }
      catch( Exception e ) { }
      GlobalState.setCurrent( -1000 );
      ConnectionParams connectionParams =
              new ConnectionParams( serverIp, serverPort, serverUsername,
              serverPassword );
      session = jsch.getSession( connectionParams.getUsername(),
              connectionParams.getHost(), connectionParams.getPort() );
      session.setUserInfo( connectionParams );
      Properties sshConfig = new Properties();
      sshConfig.setProperty( "StrictHostKeyChecking", "no" );
      session.setConfig( sshConfig );
      String password = connectionParams.getPassword();
      session.setPassword( password );
      // 60000 ms is the socket timeout for the session; the connect calls each wait at most 10000
      // ms.
      session.setTimeout( 60000 );
      session.connect( 10000 );

      GlobalState.setCurrent( -1001 );
      Channel channel = session.openChannel( "sftp" );
      sftp = (ChannelSftp) channel;
      sftp.connect( 10000 );

      // The key is stored only after the channel connects, so a failed attempt leaves the previous
      // key in place.
      settingsKey = newSettingsKey;
      try {
        // An encoding that cannot be applied is ignored and the channel keeps its default.
        String encodingName = getSettings().getEncodingName();
        sftp.setFilenameEncoding( encodingName );
      }
      catch( Exception e ) { }
      try {
        // A failed cd does not fail the connection; the channel stays in its starting directory.
        if( domainPath != null && !domainPath.isEmpty() )
          sftp.cd( domainPath );
      }
      catch( Exception e ) { }
      GlobalState.setCurrent( 0 );
      onConnectResult( ConnectState.CONNECT_OK );
      return true;
    }
    catch( Exception ex ) {
      onConnectResult( ConnectState.CONNECT_ERROR );
      return false;
    }
  }

  /**
   * Each entry is a catalog line like the ones listFilesFiltered builds. Directories are emptied
   * entry by entry, subdirectories through deleteRecursive, and then the entry itself is removed.
   */
  public boolean deleteEntries( BaseActivity act, Handler handler, List< String > entries ) {

    try {
      setCancelled( false );

      resetFailures();

      GlobalState.setCurrent( -1030 );
      // A null or empty list returns false before any message is sent.
      if( entries == null || entries.size() == 0 )
        return false;

      GlobalState.setCurrent( -1000 );
      FileUtils.sendMessage( handler, 5031 );

      GlobalState.setCurrent( -1030 );
      for( String entryName : entries ) {
        CatalogEntry catalogEntry = CatalogEntry.parse( entryName );
        if( catalogEntry == null )
          continue;

        // listFilesFiltered stores the directory flag through setDeleted, so isDeleted reads it
        // back here as the folder flag.
        boolean isFolder = catalogEntry.isDeleted();

        String remotePathRoot = StoragePaths.toRelativePath( act, catalogEntry.getName() );
        if( isFolder ) {
          remotePathRoot = StoragePaths.toRelativePath( act, catalogEntry.getName() );
          List< ChannelSftp.LsEntry > lsEntries = listEntries( act, remotePathRoot, "" );
          if( lsEntries != null ) {
            for( ChannelSftp.LsEntry lsEntry : lsEntries ) {
              String remotePath = FileUtils.joinPath( remotePathRoot, lsEntry.getFilename() );
              if( lsEntry.getAttrs().isDir() ) {
                deleteRecursive( act, handler, remotePath + "/", lsEntry );
                try {
                  sftp.rmdir( remotePath );
                } catch (Exception ex) {
                }
                // The subdirectory has already been emptied and removed, so the file branch below
                // is skipped.
                continue;
              }
              try {
                setDisplayName( getSettingsName() + "/" + remotePath );
                FileUtils.sendMessage( handler, 5033 );
              } catch( Exception ex ) {
              }
              try {
                sftp.rm( remotePath );
                addFailedFile( remotePath );
              } catch (Exception ex) {
              }
            }
          }
        }
        try {

          setDisplayName( remotePathRoot );
          FileUtils.sendMessage( handler, 5033 );
          boolean deleted = false;
          try {
            sftp.rm( remotePathRoot );
            deleted = true;
            addFailedFile( remotePathRoot );
          } catch( Exception ex2 ) {
          }
          try {
            // Not removable as a file: try it as a directory
            if( !deleted )
              sftp.rmdir( remotePathRoot );
          }
          catch( Exception ex ) {
          }
        }
        catch( Exception ex ) {
        }
      }
      if( getFailCount() > 0 ) {
        GlobalState.setCurrent( 0 );
        return true;
      }
      return false;
    }
    catch( Exception ex ) {
      return false;
    }
  }

  public boolean
   isConnected() {

    // All three must hold: a settings key, a session, and an sftp channel that reports itself
    // connected.
    try {
      if( getSettingsKey().isEmpty() )
        return false;

      if( session == null )
        return false;

      if( sftp == null )
        return false;

      return ( sftp.isConnected() );
    }
    catch( Exception ex ) { }
    return false;
  }

  @Override
  public String getCacheDir() {

    // Built lazily from the settings name joined with the configured path when no path has been
    // set yet.
    if( cacheDir == null || cacheDir.isEmpty() )
      cacheDir = FileUtils.joinPath( getSettingsName(), getSettings().getPath() );

    return cacheDir;
  }

  public void
   setCurrentPath( String path ) {

    // The activity is passed as null, so resolvePath works on the path alone.
    cacheDir = FileUtils.joinPath( getSettings().getName(), resolvePath( null, path ) );
  }

  @Override
  public String
   getCacheDirFor( boolean listFiles ) {

    // Returns the field directly, so it stays null until getCacheDir or setCurrentPath has set it.
    return cacheDir;
  }

  @Override
  public List< String > listFiles( BaseActivity act, Handler handler, String listPath ) {

    // Lists with every known extension as the filter.
    return listFilesFiltered( act, handler, listPath, FileExtensions.getAllExtensions() );
  }

  @Override
  public List< String > listFilesFiltered( BaseActivity act, Handler handler, String path, String filterExt ) {

    try {
      GlobalState.setCurrent( -1005 );

      StoragePaths.normalizePath( act, path );
      // A null or empty relative path falls back to the root "/".
      String remotePath = StoragePaths.toRelativePath( act, path );
      if( remotePath == null )
        remotePath = "";
      if( remotePath.isEmpty() )
        remotePath = "/";

      GlobalState.setCurrent( -1000 );
      if( !isConnected() ) {
        // An empty domain path is passed, so no cd happens during the connect itself.
        if( !connect( act, handler, "" ) )
          return null;
      }
      FileUtils.sendMessage( handler, 5003 );

      GlobalState.setCurrent( -1004 );
      String dirPath = remotePath;
      String parentPath = FileUtils.getParentPath(FileUtils.stripTrailingSlash(dirPath));
      // Fallback order: the directory, then its parent, then the directory again after a
      // reconnect, then the parent, then "/". For "/docs/old", a missing "old" lists "/docs"
      // instead.
      boolean foundPath = changeDir(dirPath);
      if( !foundPath && changeDir(parentPath) ) {
        dirPath = parentPath;
        foundPath = true;
      }
      if( !foundPath ) {
        // Reconnect and try the path once more
        isReady( act );
        foundPath = connect( act, handler, "" ) && changeDir(dirPath);
      }
      if( !foundPath ) {
        // Fall back to the parent folder, then to the root
        if( changeDir(parentPath) ) {
          dirPath = parentPath;
        }
        else {
          dirPath = "/";
          if( !changeDir(dirPath) ) {
            return null;
          }
        }
      }
      // The directory finally reached, normalized, serves as both the listing path and the cache
      // key.
      String remotePathRoot = StoragePaths.normalizePath( act, dirPath );
      if( remotePathRoot.isEmpty() )
        remotePathRoot = "/";

      remotePath = remotePathRoot;
      if( remotePath.isEmpty() )
        remotePath = "/";
      GlobalState.setCurrent( -1005 );
      List< ChannelSftp.LsEntry > lsEntries = listEntries( act, remotePath, filterExt );
      if( lsEntries == null ) {
        return null;
      }
      // Must run before the loop, because getCacheDir reads cacheDir to build each entry's path.
      setCurrentPath( remotePath );
      List< String > listResult = new ArrayList<>();
      for( ChannelSftp.LsEntry lsEntry : lsEntries ) {
        String cachePath = FileUtils.joinPath( getCacheDir(), lsEntry.getFilename() );

        if( lsEntry.getAttrs().isDir() ) {
          // The trailing slash marks directories in the catalog paths that other methods parse.
          cachePath += "/";
        }

        CatalogEntry catalogEntryRecurse = new CatalogEntry();
        catalogEntryRecurse.setValue( 0, cachePath );
        // The size goes into both start offset and length. The directory flag goes into the
        // deleted flag, and mtime in seconds is scaled to milliseconds, so 1200 becomes 1200000.
        catalogEntryRecurse.setStartOffset( lsEntry.getAttrs().getSize() );
        catalogEntryRecurse.setLength( lsEntry.getAttrs().getSize() );
        catalogEntryRecurse.setDeleted( lsEntry.getAttrs().isDir() );
        catalogEntryRecurse.setModifiedTime( lsEntry.getAttrs().getMTime() * 1000L );
        catalogEntryRecurse.setCreatedTime( lsEntry.getAttrs().getMTime() * 1000L );

        String catalogRecurseString = catalogEntryRecurse.toString();
        listResult.add( catalogRecurseString );
      }
      setCurrentPath( remotePath );
      // Caches the list under the settings name joined with the directory that was actually
      // listed.
      putListAndReset( act, FileUtils.joinPath( getSettingsName(), remotePathRoot ), listResult );

      GlobalState.setCurrent( 0 );

      FileUtils.sendMessage( handler, 5001 );
      return listResult;
    }
    catch( Exception ex ) {
      return null;
    }
  }

  @Override
  public boolean connect( BaseActivity act, Handler handler ) {
    // Uses the configured server path as the directory to enter after connecting.
    return connect( act, handler, getSettings().getPath() );
  }
}

/*
 * Watches directories through one shared WatchService and relays their changes to listeners
 * registered either for a single file or for a whole folder. Each add method registers a directory
 * with the service, stores the listener in a lazily created map and then starts the single
 * background thread if it is not yet running. That thread blocks for signalled keys and rebuilds
 * each changed entry as a File from the watched directory plus the event's relative name. It
 * notifies folder listeners, keyed by that entry's parent, and then file listeners, keyed by the
 * entry itself. Listeners run on that thread, not the caller's.
 */
package de.braralia.io.filechange;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileChangeManager
{
  /**
   * Keys are the normalized absolute Files, which is how the watcher rebuilds them from events.
   * Callers change these while the watcher thread reads them.
   */
  private volatile Map<File, List<FileChangeListener>> singleFileListener;
  private volatile Map<File, List<FileChangeListener>> folderListener;
  private final WatchService service;
  /**
   * Created eagerly, so a failure to open the watch service surfaces during class initialization.
   */
  private static final FileChangeManager manager = new FileChangeManager();
  /**
   * Null until the first listener is added; once set it is never cleared.
   */
  private Thread watchThread;

  private FileChangeManager()
  {
    FileSystem fs = FileSystems.getDefault();
    try
    {
      service = fs.newWatchService();
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  public static FileChangeManager getManager()
  {
    return manager;
  }

  public void addFileListener(File file, FileChangeListener listener)
      throws IOException
  {
    // A WatchService can only watch directories, so the file's parent is registered after "." and
    // ".." names are resolved away.
    File fullPathFile = normalize(file);
    File fullPathFolder = fullPathFile.getParentFile();
    Path path = fullPathFolder.toPath();
    WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[]
    {
      StandardWatchEventKinds.ENTRY_MODIFY,
      StandardWatchEventKinds.ENTRY_CREATE,
      StandardWatchEventKinds.ENTRY_DELETE
    };
    // Registering an already watched directory again yields the same key, so repeated adds do not
    // multiply events.
    path.register(service, events);

    if (singleFileListener == null)
      singleFileListener = new ConcurrentHashMap<>();

    List<FileChangeListener> listeners = singleFileListener.get(fullPathFile);
    if (listeners == null)
    {
      listeners = new CopyOnWriteArrayList<>();
      singleFileListener.put(fullPathFile, listeners);
    }
    // The same listener added twice is stored twice and notified twice per event.
    listeners.add(listener);

    ensureWatcherRunning();
  }

  public void removeFileListener(File file, FileChangeListener listener)
  {
    if (singleFileListener == null)
      return;

    List<FileChangeListener> listeners = singleFileListener.get(normalize(file));
    if (listeners != null)
      listeners.remove(listener);
  }

  public void addFolderListener(File folder, FileChangeListener listener)
      throws IOException
  {
    File fullPathFolder = normalize(folder);
    Path path = fullPathFolder.toPath();
    WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[]
    {
      StandardWatchEventKinds.ENTRY_MODIFY,
      StandardWatchEventKinds.ENTRY_CREATE,
      StandardWatchEventKinds.ENTRY_DELETE
    };
    path.register(service, events);

    if (folderListener == null)
      folderListener = new ConcurrentHashMap<>();

    List<FileChangeListener> listeners = folderListener.get(fullPathFolder);
    if (listeners == null)
    {
      listeners = new CopyOnWriteArrayList<>();
      folderListener.put(fullPathFolder, listeners);
    }
    listeners.add(listener);

    ensureWatcherRunning();
  }

  public void removeFolderListener(File folder, FileChangeListener listener)
  {
    if (folderListener == null)
      return;

    List<FileChangeListener> listeners = folderListener.get(normalize(folder));
    if (listeners != null)
      listeners.remove(listener);
  }

  private void ensureWatcherRunning()
  {
    if (watchThread != null)
      return;

    watchThread = new Thread(new Watcher(), "fcm");
    // A daemon, so that the watcher does not keep the JVM alive after the caller's threads end.
    watchThread.setDaemon(true);
    watchThread.start();
  }

  private void fireFolderEvent(File folderEntry, WatchEvent.Kind<?> kind)
  {
    if (folderListener == null)
      return;
    // The parent of a changed entry is the watched directory, which is how folder listeners are
    // looked up.
    File folder = folderEntry.getParentFile();
    List<FileChangeListener> listeners = folderListener.get(folder);
    fireEventForFile(folderEntry, kind, listeners);
  }

  private void fireFileEvent(File folderEntry, WatchEvent.Kind<?> kind)
  {
    if (singleFileListener == null)
      return;
    List<FileChangeListener> listeners = singleFileListener.get(folderEntry);
    fireEventForFile(folderEntry, kind, listeners);
  }

  private void fireEventForFile(File folderEntry, WatchEvent.Kind<?> kind,
        List<FileChangeListener> listeners)
  {
    if (listeners == null || listeners.isEmpty())
      return;
    int type;
    if (kind == StandardWatchEventKinds.ENTRY_CREATE)
      type = FileChangeEvent.TYPE_CREATE;
    else if (kind == StandardWatchEventKinds.ENTRY_MODIFY)
      type = FileChangeEvent.TYPE_MODIFY;
    else if (kind == StandardWatchEventKinds.ENTRY_DELETE)
      type = FileChangeEvent.TYPE_DELETE;
    else
      type = FileChangeEvent.TYPE_UNKNOWN;

    // The source is always the singleton manager.
    FileChangeEvent event = new FileChangeEvent(this,
        type, folderEntry);
    for (FileChangeListener listener : listeners)
      listener.fileChanged(event);
  }

  /**
   * Walks from the absolute path up to the root and builds the result leaf-first: "." is dropped
   * and each ".." cancels the next real name above it. For "/a/b/../c" the names are c, .., b, a
   * and the root's empty name: c gives "c", ".." sets the counter to 1, b is skipped, a gives
   * "a/c", and the root gives "/a/c".
   */
  private File normalize(File file)
  {
    File normalized = null;
    int moveUpCounter = 0;
    File fullpath = file.getAbsoluteFile();
    while (fullpath != null)
    {
      String entry = fullpath.getName();
      if (entry.equals("."))
      {
        // current directory, nothing to add
      }
      else if (entry.equals(".."))
        moveUpCounter++;
      else
      {
        if (moveUpCounter > 0)
          moveUpCounter--;
        else
        {
          if (normalized == null)
            normalized = new File(entry);
          else if (entry.isEmpty())
            normalized = new File(fullpath.toString(), normalized.toString());
          else
            normalized = new File(entry, normalized.toString());
        }
      }
      fullpath = fullpath.getParentFile();
    }
    return normalized;
  }

  private class Watcher
      implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        while (true)
        {
          // Blocks until some registered directory signals a change; an interrupt here ends the
          // loop through the catch below.
          WatchKey key = service.take();

          if (key.isValid())
            for (WatchEvent<?> event : key.pollEvents())
            {
              WatchEvent.Kind<?> kind = event.kind();

              // Overflow events carry no file name, so they cannot be dispatched.
              if (kind == StandardWatchEventKinds.OVERFLOW)
                continue;

              // The context is the entry's name relative to the watched directory, not a full
              // path.
              String filename = event.context().toString();
              Path watchable = (Path) key.watchable();
              File folder = watchable.toFile();
              File file = new File(folder, filename);

              fireFolderEvent(file, kind);
              fireFileEvent(file, kind);
            }
          // Reset once all events are handled, even none, so the key is queued again; a key that
          // is no longer valid returns false, and the loop waits for the next key.
          key.reset();
        }
      }
      catch (InterruptedException ex)
      {
        try
        {
          // On interrupt the watch service is closed.
          service.close();
          Logger.getLogger(FileChangeManager.class.getName()).log(
              Level.SEVERE,
              ex.getLocalizedMessage(), ex);
        }
        catch (IOException ioe)
        {
          Logger.getLogger(FileChangeManager.class.getName()).log(
              Level.SEVERE,
              ioe.toString(), ioe);
        }
      }
    }
  }
}

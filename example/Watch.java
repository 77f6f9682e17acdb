/*
 * Prints each change of PATH, one line per event, until stopped with Ctrl-C: a folder gets a
 * folder listener, anything else a file listener. After the build:
 * java -cp target/classes example/Watch.java PATH
 */
import java.io.File;

import de.braralia.io.filechange.FileChangeEvent;
import de.braralia.io.filechange.FileChangeListener;
import de.braralia.io.filechange.FileChangeManager;

public class Watch
{
  public static void main(String[] args) throws Exception
  {
    File path = new File(args[0]);
    FileChangeListener listener = evt ->
    {
      String type = switch (evt.getType())
      {
        case FileChangeEvent.TYPE_CREATE -> "CREATE";
        case FileChangeEvent.TYPE_MODIFY -> "MODIFY";
        case FileChangeEvent.TYPE_DELETE -> "DELETE";
        default -> "UNKNOWN";
      };
      System.out.println(type + " " + evt.getFileEntry());
    };
    if (path.isDirectory())
      FileChangeManager.getManager().addFolderListener(path, listener);
    else
      FileChangeManager.getManager().addFileListener(path, listener);
    // The watcher thread is a daemon, so main waits here until Ctrl-C.
    Thread.currentThread().join();
  }
}

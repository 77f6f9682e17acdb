/*
 * Tests the caller's jobs through the shared manager; each test watches its own temporary folder
 * and waits for events on a queue with a timeout.
 */
package de.braralia.io.filechange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChangeManagerTest
{
  /**
   * The same manager instance is used by every test, and listeners stay registered after a test
   * ends unless it removes them, so each test uses its own temporary folder to keep its events
   * apart from the others.
   */
  private final FileChangeManager manager = FileChangeManager.getManager();

  /**
   * Takes events until one of the given type arrives; every event taken must be for the given file.
   */
  private static FileChangeEvent await(BlockingQueue<FileChangeEvent> events, File file, int type)
      throws InterruptedException
  {
    // Events of other types for the same file are skipped, so extra events reported before the
    // awaited one do not fail the test, but an event for any other file fails at once.
    while (true)
    {
      // poll returns null after five seconds with nothing queued, which the next assert turns into
      // a failure instead of a hang.
      FileChangeEvent evt = events.poll(5, TimeUnit.SECONDS);
      assertNotNull(evt, "no event of type " + type + " for " + file);
      assertEquals(file, evt.getFileEntry());
      if (evt.getType() == type)
        return evt;
    }
  }

  @Test
  void fileListenerGetsCreateModifyDeleteOfThatFileOnly(@TempDir Path dir) throws Exception
  {
    File file = dir.resolve("watched.txt").toFile();
    BlockingQueue<FileChangeEvent> events = new LinkedBlockingQueue<>();
    // offer on an unbounded LinkedBlockingQueue does not block, so the watcher thread hands each
    // event to the test thread without waiting.
    manager.addFileListener(file, events::offer);
    // The watcher thread must not keep the JVM alive once the caller's threads have ended.
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().equals("fcm")).allMatch(Thread::isDaemon));

    // A sibling is created first: if the file listener were also told about other.txt, await would
    // fail on the file comparison.
    Files.writeString(dir.resolve("other.txt"), "x");
    Files.createFile(file.toPath());
    // getFolder is expected to be the folder that holds the watched file.
    assertEquals(dir.toFile(), await(events, file, FileChangeEvent.TYPE_CREATE).getFolder());
    Files.writeString(file.toPath(), "changed");
    await(events, file, FileChangeEvent.TYPE_MODIFY);
    Files.delete(file.toPath());
    await(events, file, FileChangeEvent.TYPE_DELETE);
  }

  @Test
  void folderListenerGetsChangesOfEachEntry(@TempDir Path dir) throws Exception
  {
    BlockingQueue<FileChangeEvent> events = new LinkedBlockingQueue<>();
    // The folder is registered by a relative path, yet await compares against absolute files from
    // dir, so entries must be reported with their absolute path.
    File relative = Path.of("").toAbsolutePath().relativize(dir).toFile();
    manager.addFolderListener(relative, events::offer);

    Files.createFile(dir.resolve("a.txt"));
    Files.createFile(dir.resolve("b.txt"));
    // Because await fails on events for another file, a.txt must be fully reported before any
    // b.txt event arrives.
    await(events, dir.resolve("a.txt").toFile(), FileChangeEvent.TYPE_CREATE);
    await(events, dir.resolve("b.txt").toFile(), FileChangeEvent.TYPE_CREATE);
  }

  @Test
  void removedListenersAreNoLongerCalled(@TempDir Path dir) throws Exception
  {
    File file = dir.resolve("f.txt").toFile();
    BlockingQueue<FileChangeEvent> removed = new LinkedBlockingQueue<>();
    BlockingQueue<FileChangeEvent> keptForFile = new LinkedBlockingQueue<>();
    BlockingQueue<FileChangeEvent> keptForFolder = new LinkedBlockingQueue<>();
    // Held in a variable so that the very object that was added is the one passed to both remove
    // calls.
    FileChangeListener removedListener = removed::offer;
    manager.addFileListener(file, removedListener);
    manager.addFolderListener(dir.toFile(), removedListener);
    manager.addFileListener(file, keptForFile::offer);
    manager.addFolderListener(dir.toFile(), keptForFolder::offer);

    manager.removeFileListener(file, removedListener);
    manager.removeFolderListener(dir.toFile(), removedListener);
    Files.createFile(file.toPath());
    // Each kept listener was added after the removed one, so it is called after it.
    await(keptForFile, file, FileChangeEvent.TYPE_CREATE);
    await(keptForFolder, file, FileChangeEvent.TYPE_CREATE);
    assertTrue(removed.isEmpty());
  }

  @Test
  void listenerAddedWhileEventIsDispatchedGetsLaterEvents(@TempDir Path dir) throws Exception
  {
    File file = dir.resolve("f.txt").toFile();
    BlockingQueue<FileChangeEvent> added = new LinkedBlockingQueue<>();
    // This listener adds one more listener on each event it gets, during the dispatch of that
    // event.
    manager.addFileListener(file, evt ->
    {
      try
      {
        manager.addFileListener(file, added::offer);
      }
      catch (IOException ex)
      {
        // addFileListener throws the checked IOException, which a FileChangeListener lambda cannot
        // throw, so it is wrapped.
        throw new UncheckedIOException(ex);
      }
    });

    Files.createFile(file.toPath());
    Files.delete(file.toPath());
    // If the added listener also gets the CREATE, await skips it; only a later DELETE makes the
    // test pass.
    await(added, file, FileChangeEvent.TYPE_DELETE);
  }

  @Test
  void addFolderListenerOnMissingFolderThrowsAndAddsNothing(@TempDir Path dir) throws Exception
  {
    File folder = dir.resolve("missing").toFile();
    BlockingQueue<FileChangeEvent> failed = new LinkedBlockingQueue<>();
    BlockingQueue<FileChangeEvent> kept = new LinkedBlockingQueue<>();
    // The failed listener is kept apart so that the empty check at the end shows the throwing call
    // left nothing registered.
    assertThrows(IOException.class, () -> manager.addFolderListener(folder, failed::offer));

    assertTrue(folder.mkdir());
    manager.addFolderListener(folder, kept::offer);
    File entry = new File(folder, "a.txt");
    Files.createFile(entry.toPath());
    await(kept, entry, FileChangeEvent.TYPE_CREATE);
    assertTrue(failed.isEmpty());
  }

  @Test
  void fileListenerAddedThroughDotsIsCalledAndRemoved(@TempDir Path dir) throws Exception
  {
    File file = dir.resolve("f.txt").toFile();
    // The dotted path passes through a sub folder that never exists, yet it still names f.txt in
    // dir.
    File dotted = new File(dir.toFile(), "./sub/../f.txt");
    BlockingQueue<FileChangeEvent> events = new LinkedBlockingQueue<>();
    BlockingQueue<FileChangeEvent> kept = new LinkedBlockingQueue<>();
    FileChangeListener listener = events::offer;
    manager.addFileListener(dotted, listener);

    Files.createFile(file.toPath());
    await(events, file, FileChangeEvent.TYPE_CREATE);
    // Removal uses the dotted path again, so it must match the entry added under that path; the
    // DELETE reaching kept then shows events would have seen it too.
    manager.removeFileListener(dotted, listener);
    manager.addFileListener(file, kept::offer);
    Files.delete(file.toPath());
    await(kept, file, FileChangeEvent.TYPE_DELETE);
    assertTrue(events.isEmpty());
  }
}

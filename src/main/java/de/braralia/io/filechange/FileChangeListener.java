/*
 * Callback run on the manager's background watcher thread for each matching change.
 */
package de.braralia.io.filechange;

public interface FileChangeListener
{
  void fileChanged(FileChangeEvent evt);
}

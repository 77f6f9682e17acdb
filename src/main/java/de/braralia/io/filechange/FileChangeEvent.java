/*
 * Carries one file-system change to listeners: a type code from the constants below and the
 * affected file, with its parent folder derived on demand.
 */
package de.braralia.io.filechange;

import java.io.File;

import javax.swing.event.ChangeEvent;

public class FileChangeEvent
    extends ChangeEvent
{
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_CREATE = 1;
  public static final int TYPE_MODIFY = 2;
  public static final int TYPE_DELETE = 3;
  private final int type;
  private final File fileEntry;

  public FileChangeEvent(Object source, int type, File fileEntry)
  {
    super(source);
    this.type = type;
    this.fileEntry = fileEntry;
  }

  public int getType()
  {
    return type;
  }

  public File getFileEntry()
  {
    return fileEntry;
  }

  public File getFolder()
  {
    // Returns null when the entry has no parent path component.
    return fileEntry.getParentFile();
  }
}

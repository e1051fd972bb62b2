/*
 * Stores four named sync-state values, each as a Java-serialized object in its own file at a
 * shared path prefix plus the parameter name. setParameter wraps the value in a wrapper class
 * chosen by the name and writes it through saveParam. getParameter reads the file back through
 * readParam, checks that the wrapper is the class expected for that name, and unwraps it.
 * clearCache deletes all four files. I/O and deserialization failures are logged or swallowed and
 * come back as null or false rather than as exceptions.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.Assert;

public class PersistentStore {
  private static final String  TAG = "ContactsSync";

  /**
   * Files larger than FILE_SIZE_BIG bytes are read through a 4096-byte buffer and all others
   * through a 512-byte one. For example, a 250000-byte dump gets the big buffer.
   */
  private static final int   BUFFER_SIZE_BIG = 4096;
  private static final int   BUFFER_SIZE_SMALL = 512;
  private static final int   FILE_SIZE_BIG = 200000;

  /**
   * Each name is both the suffix of its file and the key that picks the wrapper class in
   * getParameter and setParameter.
   */
  public static final String PARAM_NAME_PAUSE = ".pause";
  public static final String PARAM_NAME_READING_ACDB = ".readingACDB";
  public static final String PARAM_NAME_REQUESTING_SRV = ".requestingSrv";
  public static final String PARAM_NAME_WRITING_ACDB = ".writingACDB";

  /**
   * The default prefix sits under the app's internal files directory, so the pause state lives at
   * that path plus ".pause".
   */
  String                     pFileNamePrefix = QikApp.context().getFilesDir() + "/com.obnetra.android.PersistentStore.dump";

  public PersistentStore() {};

  /**
   * The prefix is concatenated with the parameter name verbatim, so any directory separator must
   * already be part of it.
   */
  public PersistentStore(String aFNPrefix) {
    pFileNamePrefix = aFNPrefix;
  }

  /**
   * Files that are missing are skipped, and failed deletions are only logged, so this never throws
   * for I/O reasons.
   */
  public void clearCache() {
    QLog.d(TAG, "ContactsSync pers store clear");
    deleteCacheEntry(PARAM_NAME_READING_ACDB);
    deleteCacheEntry(PARAM_NAME_REQUESTING_SRV);
    deleteCacheEntry(PARAM_NAME_WRITING_ACDB);
    deleteCacheEntry(PARAM_NAME_PAUSE);
  }

  private void deleteCacheEntry(String aPARAM) {
    File pStoreFile = new File(pFileNamePrefix + aPARAM);
    if (pStoreFile.exists()) {
      if (!pStoreFile.delete()) {
        QLog.w(TAG, "can't delete file: " + pStoreFile.getAbsolutePath());
      }
    }
  }

  /**
   * Creates the parent directories before the output stream is opened. If they still do not exist,
   * it logs and returns the path anyway, so the following FileOutputStream fails and saveParam
   * returns false.
   */
  private String ensurePath(String aFilePath) {
    File f = new File(aFilePath);
    File p = f.getParentFile();
    p.mkdirs();
    if (!p.exists()) {
      QLog.e(TAG, "WARNING!!! seems that external storage is not mounted or used as USB drive");
    }
    return aFilePath;
  }

  public Object getParameter(String aPARAM) {
    QLog.d(TAG, "getParameter, PARAM = " + aPARAM);

    // readParam yields null when the file is missing, unreadable or not deserializable, so all
    // these cases end here.
    Object o = readParam(aPARAM);
    if (o == null) return null;

    Object value = null;

    // The instanceof checks reject a file that holds a different wrapper class and leave value
    // null.
    if (PARAM_NAME_READING_ACDB.equals(aPARAM)) {
      if (o instanceof PersistentSaveACDBContacts) {
        value = ((PersistentSaveACDBContacts) o).get();
      }
    }
    else if (PARAM_NAME_REQUESTING_SRV.equals(aPARAM)) {
      if (o instanceof PersistentSaveResolvedContacts) {
        value = ((PersistentSaveResolvedContacts) o).get();
      }
    }
    else if (PARAM_NAME_WRITING_ACDB.equals(aPARAM)) {
      if (o instanceof PersistentSavePushedContacts) {
        value = ((PersistentSavePushedContacts) o).get();
      }
    }
    else if (PARAM_NAME_PAUSE.equals(aPARAM)) {
      if (o instanceof PersistentSaveOldState) {
        value = ((PersistentSaveOldState) o).get();
      }
    }
    else {
      // junit's assertTrue(false) throws AssertionFailedError, so an unknown key stops here with
      // an error.
      Assert.assertTrue("persistent store: getParameter: no getter found", false);
      QLog.d(TAG, "persistent store: getParameter(): no getter found for a key " + aPARAM);
      return null;
    }

    // value is null both when the wrapper class did not match and when the stored value itself was
    // null.
    if (value == null) {
      QLog.d(TAG, "persistent store: getParameter():" + "file contained wrong object for name " + aPARAM);
    } else {
      QLog.d(TAG, "persistent store: getParameter():read successfully: " + value);
    }
    return value;
  }

  public boolean setParameter(String aPARAM, Object aParam) {
    QLog.d(TAG, "setParameter, PARAM = " + aPARAM + ": " + aParam);

    Object toEncapsulate = null;

    // A value must be read back under the same key, because getParameter expects exactly the
    // wrapper class chosen here.
    if (PARAM_NAME_READING_ACDB.equals(aPARAM)) {
      toEncapsulate = new PersistentSaveACDBContacts(aParam);
    }
    else if (PARAM_NAME_REQUESTING_SRV.equals(aPARAM)) {
      toEncapsulate = new PersistentSaveResolvedContacts(aParam);
    }
    else if (PARAM_NAME_WRITING_ACDB.equals(aPARAM)) {
      toEncapsulate = new PersistentSavePushedContacts(aParam);
    }
    else if (PARAM_NAME_PAUSE.equals(aPARAM)) {
      toEncapsulate = new PersistentSaveOldState(aParam);
    }
    else {
      Assert.assertTrue("persistent store: setParameter: no setter found", false);
      QLog.d(TAG, "persistent store: setParameter: no setter found for a key " + aPARAM);
    }

    // An unknown key has already thrown at the assertion, so toEncapsulate is set whenever this
    // line runs.
    return saveParam(toEncapsulate, aPARAM);
  }

  /*
   * PRIVATE METHODS
   */

  private Object readParam(String aPARAM) {
    String f = pFileNamePrefix + aPARAM;
    File pStoreFile = new File(f);
    long tStart = System.currentTimeMillis();

    long fs = 0;
    int  bufferSize = BUFFER_SIZE_SMALL;
    FileInputStream reader = null;
    try {
      // length() returns 0 for a missing file. The FileInputStream constructor then throws
      // FileNotFoundException, which the catch swallows.
      fs = pStoreFile.length();
      if (fs > FILE_SIZE_BIG) bufferSize = BUFFER_SIZE_BIG;

      reader = new FileInputStream(pStoreFile);

      ObjectInputStream bosRes = new ObjectInputStream(new BufferedInputStream(reader, bufferSize));
      Object res = bosRes.readObject();
      // Closing the ObjectInputStream also closes reader, and the second close in finally then has
      // no effect.
      bosRes.close();
      reader.close();
      QLog.v(TAG ,"readParam(" + aPARAM + "): done, fsz=" + fs
        + " bufsz=" + bufferSize
        + ", time taken (ms): " + (System.currentTimeMillis() - tStart));
      return res;
    } catch (Throwable b) {
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (Exception b1) {
      }
    }
    // Reached only after an exception, whether from I/O, a missing class or a corrupt stream.
    return null;
  }

  private boolean saveParam(Object aResult, String aPARAM) {
    FileOutputStream fileOp = null;
    ObjectOutputStream objOp = null;
    boolean saved = false;
    try {
      // An existing file is truncated and replaced, not appended to.
      fileOp = new FileOutputStream(ensurePath(pFileNamePrefix + aPARAM));
      objOp = new ObjectOutputStream(fileOp);
      objOp.writeObject(aResult);
      objOp.flush();
      saved = true;
    } catch (Exception b) {
      QLog.v(TAG, "pers. store: save param: error saving file: ", b);
    } finally {
      try {
        // Closing the ObjectOutputStream closes fileOp too. A failure while closing turns an
        // apparently successful write into false.
        if (objOp != null) objOp.close();
        if (fileOp != null) fileOp.close();
      } catch (Exception b1) {
        // a file that could not be closed is not considered saved
        saved = false;
      }
    }
    return saved;
  }

}
